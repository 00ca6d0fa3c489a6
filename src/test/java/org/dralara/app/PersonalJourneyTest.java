/*
 * Robolectric tests that drive MainActivity's personal journey through its page views: they find
 * each control by tag, click it, and then check both what the screen shows and what
 * IndividualParticipation, ReadinessAccess and the ledger store. Each test calls
 * StandInHost.start(), opens a Ledger.active handle, often seeds progress straight through
 * IndividualParticipation, and then launches through the helper that answers the notification
 * dialog. waitFor mixes real sleeps with runs of the main looper, so work finished off the main
 * looper is seen. Stored state is read again through state() at each check rather than kept as a
 * snapshot.
 */
package org.dralara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.dralara.standin.StandInHost;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** The personal journey on the main screen, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class PersonalJourneyTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set anew before every test; seeding calls, state() and the ledger event scan all go through
     * this one handle.
     */
    private Ledger ledger;

    @Before
    public void start() throws Exception {
        StandInHost.start();
        ledger = Ledger.active(app);
    }

    /**
     * Returns only once the notification dialog has been put off and the window has focus, so
     * every test starts on the plain page; if that dialog never appears, waitFor fails the test.
     */
    private MainActivity launch(Intent intent) throws InterruptedException {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        // The update gate lets the app through once its first check ends; then the app asks for
        // notifications, which the user puts off, and the screen has the focus again.
        waitFor(() -> activity.notificationGateDialog != null);
        ((AlertDialog) activity.notificationGateDialog).getButton(AlertDialog.BUTTON_NEGATIVE)
                .performClick();
        controller.windowFocusChanged(true);
        // Runs the redraws that the click and the focus change posted before the activity is
        // handed back.
        idle();
        return activity;
    }

    /**
     * Uses the package's launcher intent, so the activity starts as it would from the home screen.
     */
    private MainActivity launch() throws InterruptedException {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Moves the main looper's clock ahead 50 ms and runs every task due in that span, delayed
     * posts included.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Polls at most 200 rounds, each sleeping 50 ms of real time and then running the main looper,
     * so it waits about 10 seconds at most. A condition that is already true returns at once; one
     * still false at the end fails the final assertTrue.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int round = 0; round < 200 && !condition.getAsBoolean(); round++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Gives null when no view has the tag; the cast fails only if the tagged view is of another
     * type.
     */
    private static IndividualJourneyScreen screen(MainActivity activity) {
        return (IndividualJourneyScreen) activity.page.findViewWithTag("individual-journey");
    }

    /**
     * The second assertion needs performClick to return true, meaning a click listener ran, so
     * tapping an inert view fails with the tag as its message.
     */
    private static View tap(MainActivity activity, String tag) {
        View view = activity.page.findViewWithTag(tag);
        assertNotNull(tag, view);
        assertTrue(tag, view.performClick());
        idle();
        return view;
    }

    /**
     * FIND_VIEWS_WITH_TEXT matches text contained in a view's text, ignoring case, across root and
     * all its descendants.
     */
    private static boolean shows(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /**
     * A missing tag ends in a NullPointerException, which fails the test.
     */
    private static String text(MainActivity activity, String tag) {
        return ((TextView) activity.page.findViewWithTag(tag)).getText().toString();
    }

    /**
     * Built fresh on each call, so lambdas given to waitFor see each new stored value.
     */
    private IndividualParticipation.State state() {
        return IndividualParticipation.state(app, ledger);
    }

    /**
     * Seeds a joined user with the print intention stored, the step the pledge stage waits for;
     * the strip test checks the locked button shown when it is missing.
     */
    private void joinedAndPrinted() throws Exception {
        IndividualParticipation.join(app, ledger, null);
        IndividualParticipation.outreach(app, ledger, "print");
    }

    @Test
    public void homeJoinsByItselfAndShowsTheCampaignFigures() throws Exception {
        // No join is seeded here, so the join must come from the app after launch.
        MainActivity activity = launch();
        waitFor(() -> state().joined);
        // Waiting for the automatic-entry view to leave ensures the page was redrawn after the
        // join before stage and figures are read.
        waitFor(() -> activity.page.findViewWithTag("journey222-automatic-entry") == null);
        IndividualJourneyScreen home = screen(activity);
        assertEquals(1, home.selectedStage);
        assertNotNull(home.findViewWithTag("individual-quran-section"));
        // With only this user joined, the total people figure is 1.
        assertEquals("1", text(activity, "individual-total-people"));
        assertEquals("شما هنوز نپیوسته‌اید", text(activity, "journey221-readiness-status"));
        tap(activity, "individual-total-ready241");
        AlertDialog statistics = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shows(statistics.getWindow().getDecorView(), "افراد آمادهٔ حرکت"));
        // Dismissed so that the next latest-dialog lookup returns the dialog opened by the money
        // tap.
        statistics.dismiss();
        tap(activity, "individual-total-money-value241");
        assertNotNull(ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewWithTag("why-dollar-panel"));
    }

    @Test
    public void aFailedAutomaticEntryShowsItsErrorAndTriesAgain() throws Exception {
        // The data in this link makes the automatic join fail, as the error check and the
        // unchanged joined state below require.
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("dralara://individual?data=AAAA")).setClass(app, MainActivity.class));
        waitFor(() -> !activity.automaticJoinError.isEmpty());
        idle();
        assertTrue(shows(activity.page, activity.automaticJoinError));
        // Kept so that a retry can be told apart by a changed attempt time.
        long first = activity.automaticJoinLastAttempt;
        ArrayList<View> retry = new ArrayList<>();
        activity.page.findViewsWithText(retry, "تلاش دوباره برای ثبت خودکار",
                View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first view carrying the retry label; get(0) throws if no such view is shown.
        retry.get(0).performClick();
        waitFor(() -> activity.automaticJoinLastAttempt != first);
        // The retry uses the same link and fails again, so the user stays not joined.
        assertFalse(state().joined);
    }

    @Test
    public void supportingMissionsOpenTheHelpScreensAndTheRowStartsBluetooth() throws Exception {
        IndividualParticipation.join(app, ledger, null);
        MainActivity activity = launch();
        tap(activity, "individual-developers");
        // getNextStartedActivity takes the intent queued by the tap off the queue, so the second
        // call below reads the publication tap's intent rather than this one again.
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadHelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("rescue", help.getStringExtra("kind"));
        tap(activity, "individual-publication");
        help = shadowOf(activity).getNextStartedActivity();
        assertEquals("flyer", help.getStringExtra("kind"));
        assertEquals("print", help.getStringExtra("publicationMission"));
        View status = activity.page.findViewWithTag("individual-network-status");
        ((View) status.getParent()).performClick();
        idle();
        // Checks only that the row click requested some runtime permission.
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void printRecordsTheIntentionAndOpensThePledgeStage() throws Exception {
        IndividualParticipation.join(app, ledger, null);
        MainActivity activity = launch();
        tap(activity, "journey221-mission-print");
        // selectedStage is the stage on screen; state().actualStage, checked below, is the
        // progress stored for the user.
        assertEquals(2, screen(activity).selectedStage);
        assertNotNull(activity.page.findViewWithTag("flyer220-preview"));
        tap(activity, "individual-outreach-print");
        assertEquals("print", state().outreachMethod);
        // Storing the print intention moves stored progress on to stage 3.
        assertEquals(3, state().actualStage);
        assertTrue(shows(activity.page, "✓ نیت چاپ و پخش برگه ثبت شده است"));
        tap(activity, "individual-next-mission");
        assertEquals(3, screen(activity).selectedStage);
        assertEquals("آمادهٔ ثبت مبلغ همراهی", screen(activity).stepStatus());
    }

    @Test
    public void aWholeDollarPledgeIsSaved() throws Exception {
        joinedAndPrinted();
        MainActivity activity = launch();
        tap(activity, "journey221-mission-pledge");
        ((EditText) activity.page.findViewWithTag("community-amount-input")).setText("25");
        tap(activity, "individual-pledge-submit");
        // Amounts are whole dollars stored in cents: 25 becomes 2500.
        assertEquals(2500, state().ownCents);
        assertTrue(shows(activity.page, "پاسخ شما ثبت شده است"));
        assertTrue(shows(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(),
                "سپاس از همراهی شما"));
    }

    @Test
    public void aPartDollarAmountIsRefusedAndNoThanksSavesZero() throws Exception {
        joinedAndPrinted();
        MainActivity activity = launch();
        tap(activity, "journey221-mission-pledge");
        ((EditText) activity.page.findViewWithTag("community-amount-input")).setText("12.5");
        // 12.5 is not a whole dollar amount, so submit shows the error and stores nothing.
        tap(activity, "individual-pledge-submit");
        assertEquals("مبلغ را فقط با عددِ کاملِ دلار بنویسید.", text(activity, "community-pledge-error"));
        assertFalse(state().pledged);
        // Declining still counts as an answer: pledged turns true with ownCents 0, whereas the
        // refused amount left pledged false.
        tap(activity, "community-pledge-decline");
        assertTrue(state().pledged);
        assertEquals(0, state().ownCents);
    }

    @Test
    public void thePledgeButtonFirstBringsTheAmountIntoViewAndAStageKeepsItsPlace()
            throws Exception {
        joinedAndPrinted();
        MainActivity activity = launch();
        tap(activity, "journey221-mission-pledge");
        ((EditText) activity.page.findViewWithTag("community-amount-input")).setText("40");
        ScrollView page = activity.page.findViewWithTag("individual-content-viewport");
        // Scrolling by the content child's full height reaches the bottom, so the amount field is
        // off screen before the first tap.
        page.scrollTo(0, page.getChildAt(0).getHeight());
        idle();
        // The amount is out of sight: the tap brings it into view, keeping what was typed.
        tap(activity, "individual-pledge-submit");
        // That first tap only brought the field into view; nothing is stored yet.
        assertFalse(state().pledged);
        EditText amount = activity.page.findViewWithTag("community-amount-input");
        Rect seen = new Rect();
        assertTrue(amount.getGlobalVisibleRect(seen));
        // Equal heights mean the whole field is visible, not just part of it.
        assertEquals(amount.getHeight(), seen.height());
        assertEquals("40", amount.getText().toString());
        tap(activity, "individual-pledge-submit");
        // The second tap saves the same typed 40 dollars, which is 4000 cents.
        assertEquals(4000, state().ownCents);
        // Another draw of the same stage, as after any change, keeps the reading place.
        page = activity.page.findViewWithTag("individual-content-viewport");
        page.scrollTo(0, 200);
        idle();
        activity.render();
        idle();
        // The viewport is looked up again after render, so the check reads whichever ScrollView
        // the redraw leaves in place.
        assertEquals(200, ((ScrollView) activity.page.findViewWithTag(
                "individual-content-viewport")).getScrollY());
    }

    @Test
    public void theReadinessChoiceIsASignedLedgerEventAndCanBeWithdrawn() throws Exception {
        joinedAndPrinted();
        // Print and a 1000-cent pledge are seeded first, so both stored steps come before the
        // readiness choice.
        IndividualParticipation.pledge(app, ledger, 1000);
        MainActivity activity = launch();
        tap(activity, "journey221-readiness-join");
        // The join tap opens a confirmation, and the choice is checked only after its positive
        // button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ReadinessAccess.allowed(app, ledger));
        JSONObject body = null;
        // Scans every envelope for a body naming the individual-ready type, with the last match
        // winning; if none matches, body stays null and the getString below fails.
        for (JSONObject envelope : ledger.events.values()) {
            if (envelope.getString("body").contains("\"individual-ready\"")) {
                // Ledger.event turns the envelope into the event's JSON text, which is parsed
                // here.
                body = new JSONObject(Ledger.event(envelope));
            }
        }
        assertEquals(ledger.me, body.getString("who"));
        assertEquals("individual", body.getString("group"));
        assertTrue(body.getJSONObject("data").getBoolean("ready"));
        assertEquals("شما به جمع پیوسته‌اید", text(activity, "journey221-readiness-status"));
        // Withdrawing also goes through a confirmation, then clears access and brings the join
        // button back.
        tap(activity, "journey221-readiness-withdraw");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(ReadinessAccess.allowed(app, ledger));
        assertNotNull(activity.page.findViewWithTag("journey221-readiness-join"));
    }

    @Test
    public void newsForThoseReadyListsTheAnnouncementsAndMarksThemRead() throws Exception {
        joinedAndPrinted();
        IndividualParticipation.pledge(app, ledger, 1000);
        ReadinessAccess.choose(app, ledger, true);
        // Readiness is reached by direct calls, and one announcement is published with the admin
        // code, so news exists before the screen opens.
        AdminClient.publish(app, ledger, AdminClient.login(app, StandInHost.setting("admin.code")),
                "خبر آزمون", "متن خبر آزمون", false, 1);
        MainActivity activity = launch();
        tap(activity, "journey221-readiness-news");
        // The news list is shown as stage 5.
        assertEquals(5, screen(activity).selectedStage);
        ArrayList<View> items = new ArrayList<>();
        activity.page.findViewsWithText(items, "خبر آزمون", View.FIND_VIEWS_WITH_TEXT);
        ((View) items.get(0).getParent()).performClick();
        idle();
        assertTrue(CharityAnnouncements.messages(app, ledger).get(0).read);
    }

    @Test
    public void theStripBrowsesTheStagesAndLockedStepsSayWhatIsMissing() throws Exception {
        IndividualParticipation.join(app, ledger, null);
        MainActivity activity = launch();
        tap(activity, "journey203-stage-2");
        assertEquals(2, screen(activity).selectedStage);
        tap(activity, "journey203-stage-3");
        assertEquals(3, screen(activity).selectedStage);
        // Without the print intention, the pledge submit button carries a locked label, and
        // tapping it explains the missing step in a dialog instead of saving.
        assertEquals("ابتدا نیت چاپ برگه را ثبت کنید", text(activity, "individual-pledge-submit"));
        tap(activity, "individual-pledge-submit");
        assertTrue(shows(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(),
                "برای فعال‌شدن این مرحله"));
        // The news stays locked: the strip's last step leads to the hub, which says what is missing.
        tap(activity, "journey203-stage-5");
        assertEquals(1, screen(activity).selectedStage);
        assertEquals("برای مشاهدهٔ اخبار، دو مأموریت را انجام دهید و «می‌پیوندم» را بزنید.",
                text(activity, "journey221-readiness-hint"));
    }
}
