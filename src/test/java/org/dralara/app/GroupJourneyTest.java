/*
 * Robolectric tests of MainActivity's group journey. Groups are built by real Ledger instances,
 * one per simulated phone, and then merged into this phone's ledger. group() creates a group on
 * this phone and adds friends through its invitations. It then takes the group through leader
 * invitations that new phones use, $25 pledges and votes until the wanted stage is reached. Each
 * test then launches the activity and waits for the update check. It finds views by tag, clicks
 * them, reads the topmost AlertDialog's text, and checks both the screen and the merged ledger
 * state.
 */
package org.dralara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.dralara.standin.StandInHost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The group journey, from the launcher, on groups built by the phones' own ledgers. */
@RunWith(RobolectricTestRunner.class)
public class GroupJourneyTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /** The other phones; each keeps its ledger on storage of its own. */
    private final List<Ledger> devices = new ArrayList<>();
    /**
     * Each new device wraps the storage of the one before it, so storage nests one level deeper
     * per phone.
     */
    private Context storage = app;
    /**
     * This phone's ledger, taken from Ledger.active on the application context by group() or by
     * the test itself.
     */
    private Ledger mine;

    /** Notifications are allowed, so no permission request comes between the dialogs. */
    @Before
    public void allowNotifications() throws Exception {
        // Started before every test; the announcement test later signs an event through
        // StandInHost.
        StandInHost.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private Ledger device() throws Exception {
        storage = new Ledger.LegacyPreviewContext(storage);
        Ledger device = new Ledger(storage);
        devices.add(device);
        return device;
    }

    /** This phone's copy of the group once every other phone's events reached it. */
    private Ledger.Group synced(String id) throws Exception {
        // Each call sends every device's full event set again, so it can follow any step; members
        // made on other phones appear here only after this.
        for (Ledger device : devices) mine.merge(new JSONArray(device.events.values()).toString());
        return mine.groups().get(id);
    }

    /**
     * A group of capacity that this phone created, with members phones in it, taken to stage by
     * the members' own calls: leader invitations that friends used, pledges of $25, then votes
     * for this phone's member.
     */
    Ledger.Group group(int capacity, int members, int stage) throws Exception {
        mine = Ledger.active(app);
        // The null third argument means no leader invitation was used; the stage-3 loop and the
        // stage-two test pass one when they create a group.
        Ledger.Group group = mine.create(capacity, "سارا", null);
        List<Ledger> team = new ArrayList<>();
        team.add(mine);
        // Starts at 1 because this phone is the first member; members 3 adds two friends.
        for (int i = 1; i < members; i++) {
            Ledger friend = device();
            friend.join(mine.invite(group, mine.me), "همراه " + i);
            team.add(friend);
        }
        group = synced(group.id);
        // Below stage 3 the empty list skips the loop. From stage 3 on, a fresh device uses each
        // member's leader invitation to create a group of 10 of its own.
        for (Ledger member : stage > 2 ? team : new ArrayList<Ledger>()) {
            device().create(10, "سرگروه تازه", member.leaderInvite(group, member.me));
        }
        for (Ledger member : stage > 3 ? team : new ArrayList<Ledger>()) {
            // 2500 cents, the $25 shown on screen.
            member.emit("pledge", group, Ledger.obj("cents", 2500L));
        }
        // Synced before voting so the group passed to emit already holds every pledge.
        group = synced(group.id);
        for (Ledger member : stage > 4 ? team : new ArrayList<Ledger>()) {
            member.emit("vote", group, Ledger.obj("candidate", mine.me));
        }
        group = synced(group.id);
        // Fails at once if the calls above did not reach the requested stage.
        assertEquals(stage, group.stage());
        return group;
    }

    /** Starts the screen and waits, as its user does, until the update check lets the app on. */
    private ActivityController<MainActivity> start(Intent intent) throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, intent)
                .setup().windowFocusChanged(true);
        // Polls for up to 300 × 50 ms = 15 s, idling the main looper each time so that work posted
        // by the check is delivered.
        for (int wait = 0; wait < 300 && screen.get().requiredUpdate.blocks(); wait++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return screen;
    }

    private MainActivity launch() throws Exception {
        // The launcher intent, as when the user taps the app icon.
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
    }

    private static View tagged(View root, String tag) {
        View view = root.findViewWithTag(tag);
        assertNotNull(tag, view);
        return view;
    }

    private static View tagged(MainActivity activity, String tag) {
        return tagged(activity.page, tag);
    }

    private static void click(View view) {
        // performClick returns true only when a click listener ran; idling then delivers anything
        // the click posted.
        assertTrue(view.performClick());
        ShadowLooper.idleMainLooper();
    }

    /** Every text inside view, a line each. */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Depth first with parent before children; buttons are TextViews too, so their labels
        // appear.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** The dialog on top: the last one shown that is still showing. */
    private static AlertDialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Newest first, skipping dismissed dialogs and those that are not AlertDialogs.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog) return (AlertDialog) shown.get(i);
        }
        throw new AssertionError("no dialog");
    }

    private static View content(AlertDialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    /** The invitation link that the QR dialog shows. */
    private static String link(AlertDialog qr, String prefix) {
        // The prefix is quoted so its '?' is literal; the match runs over the letters, digits, '_'
        // and '-' that follow.
        Matcher link = Pattern.compile(Pattern.quote(prefix) + "[A-Za-z0-9_-]+").matcher(texts(content(qr)));
        assertTrue(link.find());
        return link.group();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void stageOneSharesTheGroupInvitation() throws Exception {
        // Capacity 10 with 3 members leaves 7 free seats, and the panel shows the count in Persian
        // digits.
        Ledger.Group group = group(10, 3, 1);
        MainActivity activity = launch();
        View seats = tagged(activity, "community-group-panel");
        assertTrue(texts(seats).contains("هنوز ۷ جای خالی دارید"));
        click(tagged(activity, "community-primary-action"));
        AlertDialog qr = dialog();
        assertTrue(texts(content(qr)).startsWith(QrPurpose.GROUP.title + "\n\n" + QrPurpose.GROUP.explanation
                + "\n۳ از ۱۰ همراه\n"));
        String link = link(qr, "dralara://group?data=");
        // The neutral button copies the link and the positive one shares it.
        press(qr, AlertDialog.BUTTON_NEUTRAL);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        press(qr, AlertDialog.BUTTON_POSITIVE);
        // The started intent wraps the share intent in EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(QrPurpose.GROUP.shareText(link), share.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("org.dralara.app.qr", image.getAuthority());
        // The shared image is a non-empty file in the cache directory, named by the URI's last
        // segment.
        assertTrue(new File(activity.getCacheDir(), image.getLastPathSegment()).length() > 0);
        // A friend who opens the link joins this very group.
        device().join(link, "مینا");
        // group() made two friend devices at indices 0 and 1, so the phone that just joined sits
        // at index 2.
        assertEquals("مینا", synced(group.id).members.get(devices.get(2).me));
    }

    @Test
    public void stageTwoInvitesAFriendToLeadAndShowsEachMembersInvitation() throws Exception {
        // Capacity 2 filled by 2 members gives stage 2.
        Ledger.Group group = group(2, 2, 2);
        MainActivity activity = launch();
        click(tagged(activity, "community-primary-action"));
        String link = link(dialog(), "dralara://leader?data=");
        // The friend who opens it creates a group of their own; that completes this member's task.
        Ledger.Group created = device().create(10, "لیلا", link);
        // invites maps the inviting member to the id of the group made with the link.
        assertEquals(created.id, synced(group.id).invites.get(mine.me));
        // Relaunching makes the screen read the ledger again after the merge.
        activity = launch();
        click(tagged(activity, "community-primary-action"));
        View orbit = tagged(content(dialog()), "invitation-status-orbit");
        assertEquals("سارا، شما؛ دعوت موفق", tagged(orbit, mine.me).getContentDescription());
        View friend = tagged(orbit, devices.get(0).me);
        assertEquals("همراه 1؛ دعوت ناتمام", friend.getContentDescription());
        click(friend);
        assertEquals("همراه 1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stageThreePledgeIsThankedSavedAndNotTakenTwice() throws Exception {
        // Stage 3: leader invitations done, no pledge yet.
        Ledger.Group group = group(2, 2, 3);
        MainActivity activity = launch();
        CommunityPledgeInput input = (CommunityPledgeInput) tagged(activity, "community-pledge-input");
        input.amount.setText("25");
        click(tagged(activity, "community-pledge-submit"));
        assertTrue(texts(content(dialog())).contains("نیت همراهی شما ثبت شد: $25.00"));
        // $25 entered is stored as 2500 cents.
        assertEquals(Long.valueOf(2500), mine.groups().get(group.id).pledges.get(mine.me));
        assertTrue(texts(tagged(activity, "community-pledge-input")).contains("پاسخ شما ثبت شده است\n$"));
        // The form of the page before: its answer is stale and the second one is refused.
        int events = mine.events.size();
        // input still points at the form that was shown before the save.
        click(input.save);
        assertEquals("وضعیت گروه تغییر کرده است؛ صفحه را دوباره باز کنید.", input.error.getText().toString());
        assertEquals(events, mine.events.size());
    }

    @Test
    public void stageFourElectsTheAminAndStageFiveShowsTheFinalPageWithItsNews() throws Exception {
        // Stage 4: both members pledged $25 and nobody has voted.
        Ledger.Group group = group(2, 2, 4);
        Ledger friend = devices.get(0);
        MainActivity activity = launch();
        // The community screen has no stage-4 page; the guided one's action opens the details.
        assertEquals("guided-journey", activity.page.getTag());
        click(tagged(activity, "guided-primary-action"));
        AlertDialog details = dialog();
        // The member-tagged view sits inside the grid, whose texts are the two $25.00 answers.
        FinancialGrid answers = (FinancialGrid) tagged(content(details), mine.me).getParent();
        assertEquals("$25.00\n$25.00\n", texts(answers));
        press(details, AlertDialog.BUTTON_POSITIVE);
        // A click on the friend in the next dialog plus the friend's own vote gives the friend
        // both votes, which yields the amin asserted below.
        click(tagged(content(dialog()), friend.me));
        friend.emit("vote", group, Ledger.obj("candidate", friend.me));
        group = synced(group.id);
        assertEquals(friend.me, group.amin);
        // An announcement event signed through StandInHost, whose who field is the hash of the
        // trusted key; it carries the stage-4 title and a text the final page must show.
        mine.merge(new JSONArray().put(StandInHost.signed(Ledger.obj("type", "announcement",
                "group", "charity-announcements", "round", 0, "who", Ledger.hash(EnrollmentLink.trustedKey(app)), "name", "خیریه", "time", System.currentTimeMillis(),
                "nonce", UUID.randomUUID().toString(), "data", Ledger.obj("title", PageUrgentNews.title(4),
                        "text", "همه در میدان اصلی")))).toString());
        activity = launch();
        View last = tagged(activity, "community-final-news");
        assertTrue(texts(last).contains("همه در میدان اصلی\nکنار هم می‌مانیم"));
    }

    @Test
    public void guidedScreenShowsItsStepsLocksTheOneAheadAndLeadsBack() throws Exception {
        // Stage 4, so steps 1 to 3 show as done and step 5 lies ahead.
        group(2, 2, 4);
        MainActivity activity = launch();
        assertEquals("3 · نیت پشتیبانی\nانجام شد\n", texts(tagged(activity, "guided-stage-3")));
        assertTrue(texts(tagged(activity, "guided-task-card")).contains("2 از 2 · پاسخ ثبت‌شده"));
        // Viewing a step ahead of the current one disables the primary action.
        click(tagged(activity, "guided-stage-5"));
        assertFalse(tagged(activity, "guided-primary-action").isEnabled());
        click(tagged(activity, "guided-lock-band"));
        assertTrue(texts(content(dialog())).contains("○ اعضا امین گروه را انتخاب کنند: 0 از 1 امین"));
        click(tagged(activity, "guided-return-current"));
        // Returning to the current step sets guidedStage back to 0.
        assertEquals(0, activity.guidedStage);
        assertTrue(tagged(activity, "guided-primary-action").isEnabled());
    }

    @Test
    public void aNewStageIsAnnouncedOnceAndTheFiguresShowTheirFreshness() throws Exception {
        // Capacity 2 with only this phone keeps the group at stage 1.
        Ledger.Group group = group(2, 1, 1);
        ActivityController<MainActivity> first = start(
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        View freshness = tagged(first.get(), "community-statistics-freshness");
        assertEquals("● آمار محلی", ((TextView) freshness).getText().toString());
        click(freshness);
        assertTrue(texts(content(dialog())).contains("همراهان: 1"));
        // The first screen is destroyed, so the next launch is a new activity that sees the stage
        // change.
        first.pause().stop().destroy();
        // The friend fills the second seat, moving the group to stage 2.
        device().join(mine.invite(group, mine.me), "مینا");
        synced(group.id);
        MainActivity activity = launch();
        String banner = "✦ مرحلهٔ 2 باز شد؛ وارد مرحلهٔ جدید شدید";
        assertTrue(texts(activity.page).contains(banner));
        // Seven seconds of main-looper time later the banner is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertFalse(texts(activity.page).contains(banner));
    }

    @Test
    public void anInvitationAssignedToThisPhoneIsNotifiedAndOpensItsGroup() throws Exception {
        // The group filled a day ago: both phones' first events carry yesterday's time.
        mine = Ledger.active(app);
        Ledger friend = device();
        // DELEGATION_DUE plus one more minute in the past, so the invitation deadline has already
        // passed.
        long day = System.currentTimeMillis() - Ledger.DELEGATION_DUE - 60_000;
        String id = "g2-" + UUID.randomUUID() + "-" + mine.me;
        // Built with event() so the stored time is the past one rather than the moment of the
        // call.
        mine.merge(new JSONArray().put(event(mine, "create", id, Ledger.obj("capacity", 2), day))
                .put(event(friend, "join", id, Ledger.obj("by", mine.me), day + 1)).toString());
        Ledger.Group group = mine.groups().get(id);
        // This phone's own leader invitation is used, so only the friend's task is left open.
        device().create(10, "لیلا", mine.leaderInvite(group, mine.me));
        synced(id);
        InvitationJobService job = Robolectric.buildService(InvitationJobService.class).create().bind().get();
        // The job is run directly with otherwise empty parameters and its id.
        job.onStartJob(new JobParameters(null, null, InvitationJobService.JOB_ID, null, null, null,
                0, false, false, false, null, null, null));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Polls for up to 100 × 50 ms = 5 s until the notification is posted.
        for (int wait = 0; wait < 100 && shadowOf(manager).getNotification(InvitationAssignments.NOTIFICATION_ID) == null; wait++) {
            Thread.sleep(50);
        }
        Notification notice = shadowOf(manager).getNotification(InvitationAssignments.NOTIFICATION_ID);
        assertEquals("این دعوت به شما واگذار شده؛ انجام آن بر عهده شماست",
                shadowOf(notice).getContentText().toString());
        // helpers records that the friend's task now falls to this phone.
        assertEquals(mine.me, mine.groups().get(id).helpers.get(friend.me));
        // Opening the notification's saved intent should show the group's invitation dialog.
        start(shadowOf(notice.contentIntent).getSavedIntent());
        View orbit = tagged(content(dialog()), "invitation-status-orbit");
        assertEquals("همراه؛ مهلت دعوت گذشته؛ بر عهده شما", tagged(orbit, friend.me).getContentDescription());
        click(tagged(orbit, friend.me));
        // The friend's invitation, passed on by this phone, completes the friend's task.
        device().create(10, "نوید", link(dialog(), "dralara://leader?data="));
        assertTrue(synced(id).invites.containsKey(friend.me));
    }

    @Test
    public void theVoteOpensWithTheLastAnswerAndClosesWithTheAmin() throws Exception {
        Ledger.Group group = group(2, 2, 3);
        Ledger friend = devices.get(0);
        // A vote before every member answered counts for nothing.
        friend.emit("vote", group, Ledger.obj("candidate", friend.me));
        // A pledge of 0 cents; the group stays at stage 3 until the friend pledges.
        mine.emit("pledge", group, Ledger.obj("cents", 0L));
        group = synced(group.id);
        assertEquals(3, group.stage());
        friend.emit("pledge", group, Ledger.obj("cents", 2500L));
        group = synced(group.id);
        assertEquals(4, group.stage());
        // The early vote left no trace.
        assertTrue(group.votes.isEmpty());
        // Only members stand; once both voted for one of them, the round has its amin.
        mine.emit("vote", group, Ledger.obj("candidate", devices.get(1).me));
        mine.emit("vote", group, Ledger.obj("candidate", friend.me));
        friend.emit("vote", group, Ledger.obj("candidate", friend.me));
        group = synced(group.id);
        assertEquals(5, group.stage());
        // Cast after stage 5 is reached, so it does not change the amin.
        mine.emit("vote", group, Ledger.obj("candidate", mine.me));
        assertEquals(friend.me, synced(group.id).amin);
    }

    /** An event of device made at time, as a phone holds one made a day ago. */
    private static JSONObject event(Ledger device, String type, String group, JSONObject data,
            long time) throws Exception {
        // Signed with the device's own keys; the name depends on whether the event creates the
        // group.
        return Ledger.sign(device.keys, Ledger.obj("type", type, "group", group, "round", 0,
                "who", device.me, "name", "create".equals(type) ? "سارا" : "همراه", "time", time,
                "nonce", UUID.randomUUID().toString(), "data", data).toString());
    }
}
