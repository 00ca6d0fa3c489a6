/*
 * Runs MainActivity under Robolectric against StandInHost, with the text lab opened before each
 * test, and drives the lab's tools. It clicks tool captions, taps views through the window's touch
 * dispatch and answers dialogs, idling the main looper after each step so that dialogs, toasts and
 * view changes exist before the assertions read them. Steps that wait on the host go through until
 * instead. Edits are really published to the host, so the @After hook republishes each edited
 * Persian text with its source as value, and later tests in the same JVM see the starting texts.
 */
package org.dralara.app;

import static org.dralara.app.FlyerJobsTest.shown;
import static org.dralara.app.QuranJobsTest.openLab;
import static org.dralara.app.QuranJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.dralara.standin.StandInHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The text laboratory, entered as the admin does: long press on the corner circle. */
@RunWith(RobolectricTestRunner.class)
public class TextLabJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> screen;
    private MainActivity main;

    @Before
    public void labOpen() throws Exception {
        // The host is started before the activity is built, so everything the launch and openLab
        // do reaches a running host.
        StandInHost.start();
        // The launch intent comes from the package manager, so the activity starts as the launcher
        // starts it; windowFocusChanged(true) gives its window focus before the lab is opened.
        screen = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()))
                .setup().windowFocusChanged(true);
        main = screen.get();
        openLab(main);
    }

    /** The host keeps its texts for this JVM's later tests: the Persian texts edited here go back. */
    @After
    public void textsBack() throws Exception {
        // Only these two sources are restored: the money placeholder text and the readiness hint
        // that the revision test edits, which is shown here by its starting value.
        List<String> edited = Arrays.asList("{مبلغ همراهی}",
                "برای مشاهدهٔ اخبار، دو مأموریت را انجام دهید و «می‌پیوندم» را بزنید.");
        AdminClient.Session session = AdminClient.login(app, StandInHost.setting("admin.code"));
        // The inventory for "fa" holds one patch per source, with its current value and revision.
        for (UiTextUpdates.Patch patch
                : UiTextInventory.fetch(app, main.ledger, session, "fa").values()) {
            // A patch whose value already equals its source is skipped, so the hook adds no
            // revision to texts that were never changed; the current revision is passed as the
            // expected one, and a fresh random key is used per send.
            if (edited.contains(patch.source) && !patch.value.equals(patch.source))
                AdminClient.publishText(app, main.ledger, session, patch.source, patch.source,
                        patch.revision, UUID.randomUUID().toString());
        }
    }

    /** The lab bar's tool with exactly this caption, or null. */
    private TextView tool(String caption) {
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the caption, ignoring case, so
        // the loop below keeps only an exact match and skips longer captions that contain this
        // one.
        ArrayList<View> found = new ArrayList<>();
        main.root.findViewsWithText(found, caption, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // Every match is cast to TextView, so a caption must only appear on text views.
            if (caption.equals(((TextView) view).getText().toString())) return (TextView) view;
        }
        // Returning null rather than failing lets tests assert that a tool has gone after the
        // session ends.
        return null;
    }

    private void use(String caption) {
        // A missing caption gives a NullPointerException here; the idle runs whatever the click
        // handler posted, so the dialog it opens is the latest one.
        tool(caption).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog dialog() {
        // Robolectric tracks the most recently shown dialog; the cast fails if that dialog is not
        // an AlertDialog.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void pick(int index) {
        // Clicks the list item at this index in the latest dialog, then idles so that any dialog
        // it opens becomes the new latest one.
        shadowOf(dialog()).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    /** A short tap on the view, through its window as a finger gives it. */
    private static void tap(View view) {
        Rect at = new Rect();
        // The global visible rect is in window coordinates, so its center is where a finger would
        // land on the visible part of the view.
        view.getGlobalVisibleRect(at);
        long time = SystemClock.uptimeMillis();
        // DOWN and UP share one timestamp and one position, which makes a short tap and never a
        // long press.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(time, time, action, at.exactCenterX(),
                    at.exactCenterY(), 0);
            // Dispatching through the window callback sends the touch down the whole view tree, so
            // anything in the window that intercepts touches sees it, which a direct performClick
            // on the view would bypass.
            UiTextWindows.activity(view.getContext()).getWindow().getCallback()
                    .dispatchTouchEvent(event);
            // Each obtained event goes back to the pool once it has been dispatched.
            event.recycle();
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth first, in child order, so get(0) is the first EditText in layout order and the last
     * element is the last one.
     */
    private static List<EditText> fields(View root) {
        List<EditText> found = new ArrayList<>();
        if (root instanceof EditText) found.add((EditText) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(fields(((ViewGroup) root).getChildAt(i)));
        }
        return found;
    }

    private static void save(AlertDialog editor) {
        // The dialog is not dismissed here: a refused save leaves it open, and the tests reuse the
        // same editor afterwards.
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private TextView money() {
        // Returns null if no view carries the tag, and the tests then fail on the null.
        return main.root.findViewWithTag("individual-total-money-value241");
    }

    private IndividualJourneyScreen journey() {
        return main.page.findViewWithTag("individual-journey");
    }

    @Test public void labOpensWithItsToolsOverTheMainScreenAndClosesWhenTheSessionEnds() {
        // Each caption must match exactly one tool by its full text; a missing one fails with that
        // caption as the message.
        for (String caption : new String[] {"صفحه‌های مشارکت", "انتخاب آمادگی", "خبر قفل‌شده",
                "پیش‌نمایش انصراف", "متن‌های آمادگی", "اخبار عربی", "پیش‌نمایش نیت",
                "پیش‌نمایش چاپ", "قرآن", "برگهٔ فراخوان", "ویرایش متن", "آزمایشگاه", "متن‌ها",
                "بازیابی متن‌ها", "یادآور بلوتوث", "خروج"}) {
            assertNotNull(caption, tool(caption));
        }
        ArrayList<View> arrows = new ArrayList<>();
        // Two views carry the lab caption as their content description rather than as text.
        main.root.findViewsWithText(arrows, "آزمایشگاه", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(2, arrows.size());
        // Moving the main looper five minutes forward runs the session's end; afterwards the lab
        // field is cleared and the exit tool is gone.
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        assertNull(main.textLab);
        assertNull(tool("خروج"));
    }

    @Test public void aTappedTextIsPublishedForEveryoneAndKeepsItsPlaceholders() throws Exception {
        // The size is read before any edit, so the later check proves the size step grew it.
        float size = money().getTextSize();
        tap(money());
        AlertDialog editor = dialog();
        EditText input = fields(editor.getWindow().getDecorView()).get(0);
        // The editor opens on the source itself, placeholder included.
        assertEquals("{مبلغ همراهی}", input.getText().toString());
        input.setText("جمع همراهی");
        // The value without the placeholder is refused with the message below, and the editor
        // stays open for the next try.
        save(editor);
        assertNotNull(shown("جای‌نگهدار {مبلغ همراهی} را در متن نگه دارید؛ مقدار آن خودکار درج می‌شود."));
        input.setText("جمع: {مبلغ همراهی}");
        // One press of the size control, so one save carries both the text and the size change.
        shown("font-size-plus").performClick();
        save(editor);
        until(() -> !editor.isShowing());
        // The toast is matched by prefix because it can carry more text after this.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("متن و تنظیم اندازه ثبت شد"));
        // The next tick takes the signed update in; the screen shows it, larger.
        until(() -> money().getText().toString().startsWith("جمع: $"));
        until(() -> money().getTextSize() > size);
        // The published-texts list offers it for another edit.
        use("متن‌ها");
        // indexOf gives -1 if the source is not listed, and the pick then fails.
        pick(Arrays.asList(shadowOf(dialog()).getItems()).indexOf("{مبلغ همراهی}"));
        assertEquals("جمع: {مبلغ همراهی}", fields(dialog().getWindow().getDecorView()).get(0)
                .getText().toString());
    }

    @Test public void anEditOnAnOldRevisionIsRefusedAndTheHostListsTheNewOne() throws Exception {
        TextView hint = main.root.findViewWithTag("journey221-readiness-hint");
        String source = hint.getText().toString();
        tap(hint);
        AlertDialog editor = dialog();
        // Another admin changes the same text while this editor is open.
        AdminClient.publishText(app, main.ledger, AdminClient.login(app,
                StandInHost.setting("admin.code")), source, "نسخهٔ دیگر", 0,
                UUID.randomUUID().toString());
        fields(editor.getWindow().getDecorView()).get(0).setText("نسخهٔ من");
        save(editor);
        // The save is refused as stale, and the editor stays open until it is dismissed here.
        until(() -> shown("این متن در این فاصله تغییر کرده است؛ دوباره باز کنید.") != null);
        editor.dismiss();
        // The screen only shows the other admin's value after it syncs, hence the wait.
        until(() -> "نسخهٔ دیگر".equals(((TextView) main.root
                .findViewWithTag("journey221-readiness-hint")).getText().toString()));
        // A fresh tap opens a fresh editor on the new revision, so this save is accepted.
        tap(main.root.findViewWithTag("journey221-readiness-hint"));
        AlertDialog again = dialog();
        fields(again.getWindow().getDecorView()).get(0).setText("نسخهٔ من");
        save(again);
        until(() -> !again.isShowing());
        UiTextUpdates.Patch listed = UiTextResetInventory.fetch(app, main.ledger,
                main.textLab.session).get(UiTextUpdates.key(source));
        assertEquals("نسخهٔ من", listed.value);
        // Revision 2 is 0 to 1 by the other admin plus 1 to 2 by this save.
        assertEquals(2, listed.revision);
    }

    /**
     * The "ar" qualifier runs this test under an Arabic locale.
     */
    @Test @Config(qualifiers = "ar")
    public void arabicLabFindsATextAndItsEditIsAcknowledged() throws Exception {
        use("متن‌ها");
        View list = dialog().getWindow().getDecorView();
        // The first field in the list dialog is its search box.
        EditText search = fields(list).get(0);
        search.setText("همراهان ثبت‌شده");
        list.findViewWithTag("arabic-text-entry").performClick();
        AlertDialog editor = dialog();
        // A save with nothing changed sends nothing and leaves the later edit free to publish.
        save(editor);
        assertNotNull(shown("تغییری برای ثبت وجود ندارد."));
        List<EditText> inputs = fields(editor.getWindow().getDecorView());
        // The last input in the editor takes the Arabic value.
        inputs.get(inputs.size() - 1).setText("المشاركون المسجلون");
        save(editor);
        until(() -> shown("ویرایش عربی تأیید شد؛ پس از همگام‌سازی نمایش داده می‌شود.") != null);
        // Once the device takes the update in, the list finds the text by its new Arabic value.
        until(() -> {
            // The search text is set again on every poll because the list filters as the text
            // changes, and the entry only matches once the update is synced.
            search.setText("المشاركون المسجلون");
            return list.findViewWithTag("arabic-text-entry") != null;
        });
    }

    @Test public void labPreviewsShowTheirPagesWithoutRecordingAnything() throws Exception {
        use("انتخاب آمادگی");
        assertNotNull(shown("فقط همراهی مالی"));
        use("خبر قفل‌شده");
        assertNotNull(shown(ReadinessAccess.LOCKED_TITLE));
        use("پیش‌نمایش انصراف");
        // Confirms the withdrawal preview's dialog, which must record nothing, as the final checks
        // show.
        save(dialog());
        use("متن‌های آمادگی");
        assertNotNull(shown("$\u202f6,500"));
        assertNotNull(shown("100,000,000"));
        use("پیش‌نمایش نیت");
        // Item 2 opens stage 3 and, below, item 1 opens stage 2: the stage is the item index plus
        // one.
        pick(2);
        assertEquals(3, journey().selectedStage);
        assertNotNull(tool("پس از ثبت نیت · نمونهٔ صفر"));
        use("پیش‌نمایش چاپ");
        pick(1);
        assertEquals(2, journey().selectedStage);
        // After every preview, the member's real participation state is still unpledged and the
        // invitation is still not completed.
        IndividualParticipation.State real = IndividualParticipation.state(app, main.ledger);
        assertFalse(real.pledged);
        assertFalse(real.invitationCompleted);
    }

    @Test public void labToolsOpenTheirScreensAndExitEndsTheLab() throws Exception {
        use("صفحه‌های مشارکت");
        pick(1);
        // The lab goes along to the help screen, whose texts a tap edits too.
        Intent help = shadowOf(main).getNextStartedActivity();
        // The main screen is paused while the help screen is up, as a real switch of activities
        // would do.
        screen.pause();
        ActivityController<DownloadHelpActivity> helpScreen =
                Robolectric.buildActivity(DownloadHelpActivity.class, help).setup();
        DownloadHelpActivity page = helpScreen.get();
        ArrayList<View> texts = new ArrayList<>();
        page.getWindow().getDecorView().findViewsWithText(texts, "مشارکت برنامه‌نویسان",
                View.FIND_VIEWS_WITH_TEXT);
        // Tapping a help text opens the live editor, which shows the lab still applies on that
        // screen.
        tap(texts.get(0));
        assertEquals("ویرایش زندهٔ متن", shadowOf(dialog()).getTitle().toString());
        dialog().dismiss();
        ShadowLooper.idleMainLooper();
        page.finish();
        helpScreen.pause();
        // Back on the main screen the lab is still open, since its session outlives the switch to
        // the help screen.
        screen.resume();
        assertNotNull(main.textLab);
        use("برگهٔ فراخوان");
        pick(0);
        String label = null;
        // Takes the label of the first page-0 field in the order fields() returns them.
        for (PdfFlyerCopy.Field field : PdfFlyerCopy.fields()) {
            if (label == null && field.page == 0) label = field.label;
        }
        // The first pick chooses from the flyer dialog and the second picks the first entry of the
        // list it opens; that entry's editor must be titled with the label above.
        pick(0);
        assertEquals(label, shadowOf(dialog()).getTitle().toString());
        dialog().dismiss();
        use("یادآور بلوتوث");
        assertNotNull(dialog().getWindow().getDecorView().findViewWithTag("bluetooth-reminder-root"));
        use("آزمایشگاه");
        // Using the lab tool while in the lab only shows this message.
        assertNotNull(shown("پایان نشست: پنج دقیقه پس از ورود؛ ورود دوباره از دایرهٔ چپ."));
        // Exit clears the lab at once, so its tools disappear without waiting for the timer.
        use("خروج");
        assertNull(main.textLab);
        assertNull(tool("آزمایشگاه"));
    }

    @Test public void textResetRefusesVisiblyWithoutItsPinnedBaseline() throws Exception {
        use("بازیابی متن‌ها");
        // Without its pinned baseline the reset reports a read failure and keeps the existing
        // data.
        until(() -> shown("پشتیبان خوانده نشد؛ اطلاعات قبلی حفظ شده است.") != null);
        // Both reset and undo are disabled rather than hidden, so the refusal stays visible.
        assertFalse(shown("ریست متن‌ها به حالت اورجینال").isEnabled());
        assertFalse(shown("بازگشت به متن‌های قبل از ریست").isEnabled());
    }
}
