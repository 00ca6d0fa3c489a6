/*
 * Drives the scenario lab end to end under Robolectric. Each test launches ScenarioActivity with
 * extras or taps its controls, then checks the sample that ScenarioState.load reads back from
 * storage. The private helpers find views by their visible text, tap them and drain the main
 * looper so that click handlers and dialogs settle before the next assertion. Form edits always go
 * to the latest dialog, so helper calls must follow the order in which dialogs open. Later tests
 * follow the sample out of the lab through ScenarioPreviewActivity into MainActivity's preview and
 * back, and check the size limit on the relayed snapshot.
 */
package org.dralara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

/** The scenario lab's jobs, from the lab screen to its preview in the main app. */
@RunWith(RobolectricTestRunner.class)
public class ScenarioJobsTest {
    /**
     * The lab, the stored sample and the clipboard are all reached through this application
     * context, so a sample saved by one launch is what the next launch in the same test loads.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Setup runs create, start and resume, so the launch extras are applied and the page is drawn
     * before the caller inspects it.
     */
    private static ScenarioActivity lab(Intent intent) {
        return Robolectric.buildActivity(ScenarioActivity.class, intent).setup().get();
    }

    private Intent labIntent() {
        return new Intent(app, ScenarioActivity.class);
    }

    /**
     * Reloads from storage on every call, so each assertion sees what the lab last committed.
     */
    private ScenarioState stored() throws Exception {
        return ScenarioState.load(app);
    }

    /** The view showing text: an exact match first, else the first that contains it. */
    private static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // FIND_VIEWS_WITH_TEXT also matches views whose text only contains the query, so a short
        // label such as the edit button can match longer labels too; this pass prefers the exact
        // one.
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(text)) return view;
        }
        // Fails with the searched text as the message when nothing matched, before get(0) could
        // throw an index error.
        assertFalse(text, found.isEmpty());
        return found.get(0);
    }

    private static View dialog() {
        // Always the most recently shown dialog, so a tap that opens a nested dialog changes what
        // every later lookup sees.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void tap(View view) {
        view.performClick();
        // A click posts work to the main looper, such as dismissing a dialog, showing a new one or
        // starting an activity; idling runs that work so the next lookup sees the result.
        ShadowLooper.idleMainLooper();
    }

    /** The form control that follows its label. */
    private static View after(View root, String label) {
        View title = find(root, label);
        ViewGroup parent = (ViewGroup) title.getParent();
        // Assumes the control is the next sibling of its label in the same ViewGroup; if the label
        // is the last child, getChildAt returns null and the caller's cast or tap fails.
        return parent.getChildAt(parent.indexOfChild(title) + 1);
    }

    private static void type(View root, String label, String value) {
        ((EditText) after(root, label)).setText(value);
    }

    private static void save() {
        save(ShadowDialog.getLatestDialog());
    }

    private static void save(Dialog dialog) {
        // Goes through tap so the looper is drained; a validation failure that keeps the dialog
        // open can then be checked straight away.
        tap(((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private static void choose(int item) {
        // Picks a list entry of the latest AlertDialog by its zero-based index, then drains the
        // looper like tap.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void labShowsTheStoredSampleAsTheLaunchExtrasChangeIt() throws Exception {
        // Its launch requests come from outside the app too.
        assertTrue(app.getPackageManager().getActivityInfo(labIntent().getComponent(), 0).exported);
        // Capacity 5 with 2 completed and 1 expired: the stored sample has 5 members, its stage is
        // 2, 2 members are successful, and the overdue mark falls on the last member (index 4) and
        // not on index 3.
        lab(labIntent().putExtra("sampleCapacity", 5).putExtra("sampleCompleted", 2)
                .putExtra("sampleExpired", 1).putExtra("studioSelftest", true));
        ScenarioState sample = stored();
        assertEquals(5, sample.members.size());
        assertEquals(2, sample.stage());
        assertEquals(2, sample.successful());
        assertTrue(sample.members.get(4).overdue);
        assertFalse(sample.members.get(3).overdue);
        // A second opening loads the stored sample and draws its stage-2 page.
        ScenarioActivity reopened = lab(labIntent());
        View page = reopened.getWindow().getDecorView();
        assertNotNull(find(page, "گروه نمونه · ۲ · دعوت یک نفر"));
        assertNotNull(find(page, "۵ / ۵"));
        // The selftest result may be logged after setup returns, so the test polls the tag every
        // 50 ms for up to 20 seconds before reading the first entry.
        long until = System.currentTimeMillis() + 20_000;
        while (ShadowLog.getLogsForTag("CharityStudioTest").isEmpty()
                && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        assertEquals("Scenario model: 6/6 passed",
                ShadowLog.getLogsForTag("CharityStudioTest").get(0).msg);
    }

    @Test
    public void aLaunchExtraOutOfBoundsRollsTheWholeChangeBack() throws Exception {
        lab(labIntent().putExtra("sampleCapacity", 5));
        // Capacity 7 alone would be valid, but stage 9 is not; the lab shows the stage error and
        // keeps capacity 5, so the extras are applied together or not at all.
        lab(labIntent().putExtra("sampleCapacity", 7).putExtra("sampleStage", 9));
        assertTrue(find(dialog(), "مرحله نامعتبر است.").isShown());
        assertEquals(5, stored().capacity);
        // 101 is outside the 1 to 100 capacity range and is refused in the same way.
        lab(labIntent().putExtra("sampleCapacity", 101));
        assertEquals(5, stored().capacity);
    }

    @Test
    public void sampleEditorCommitsOrKeepsTheFormOpenWithTheReason() throws Exception {
        ScenarioActivity lab = lab(labIntent());
        tap(find(lab.getWindow().getDecorView(), "ویرایش"));
        Dialog editor = ShadowDialog.getLatestDialog();
        View form = dialog();
        // Persian digits are parsed, so ۱۰۱ is read as 101; it is out of range, so saving leaves
        // the editor open with the reason and the stored capacity stays at the default 10.
        type(form, "ظرفیت گروه · از ۱ تا ۱۰۰", "۱۰۱");
        save();
        assertTrue(find(dialog(), "ظرفیت باید بین ۱ و ۱۰۰ باشد.").isShown());
        assertTrue(editor.isShowing());
        assertEquals(10, stored().capacity);
        // Latin digits are accepted as well; capacity 4 with 4 current members stores exactly 4
        // members.
        type(form, "ظرفیت گروه · از ۱ تا ۱۰۰", "4");
        type(form, "تعداد اعضای فعلی · حداکثر برابر ظرفیت", "4");
        // Spaces around the name are trimmed before the title is stored, as the assertion on the
        // title shows.
        type(form, "نام گروه نمونه", "  گروه محله  ");
        save(editor);
        assertFalse(editor.isShowing());
        ScenarioState sample = stored();
        assertEquals(4, sample.members.size());
        assertEquals("گروه محله", sample.title);
        assertEquals(2, sample.stage());
        // "Go to any stage" forces the page of the stage picked.
        tap(find(lab.getWindow().getDecorView(), "رفتن به هر مرحله"));
        // Item 3 sets forcedStage to 3, whatever the sample's data would give.
        choose(3);
        assertEquals(3, stored().forcedStage);
        // The stage map below the stage's title opens its menu, which prepares the sample's data
        // for the stage instead.
        View map = after(lab.getWindow().getDecorView(), "گروه محله · ۳ · نیت کمک");
        assertTrue(map instanceof StageMap);
        tap(map);
        // Entry 1 of the map's menu clears the force (forcedStage 0) and rewrites the data so that
        // stage() derives 3 by itself, with all 4 members successful.
        choose(1);
        sample = stored();
        assertEquals(0, sample.forcedStage);
        assertEquals(3, sample.stage());
        assertEquals(4, sample.successful());
    }

    @Test
    public void pledgeVoteAndMemberEditorsRecordWhatTheyAreGiven() throws Exception {
        // Three members, all completed; a sampleStage of 0 leaves the stage to be derived, as
        // forcedStage 0 does.
        lab(labIntent().putExtra("sampleCapacity", 3).putExtra("sampleCompleted", 3)
                .putExtra("sampleStage", 0));
        ScenarioActivity lab = lab(labIntent());
        tap(find(lab.getWindow().getDecorView(), "ویرایش نیت‌ها و مبالغ"));
        View form = dialog();
        // ۲۵٫۵ uses the Persian decimal separator and is stored as 2550 cents for every member;
        // with three responses the derived stage reaches 4.
        type(form, "مبلغ یکسان برای تمام اعضا · دلار", "۲۵٫۵");
        save();
        ScenarioState sample = stored();
        assertEquals(3, sample.responses());
        assertEquals(2550, sample.members.get(2).cents);
        assertEquals(4, sample.stage());
        // Stage 4's editor leads on to the voting editor; everyone votes for the first candidate.
        tap(find(lab.getWindow().getDecorView(), "ویرایش امین و تحویل‌ها"));
        tap(find(dialog(), "ویرایش رأی هر عضو و مهلت رأی‌گیری"));
        // With this box ticked, saving casts every member's vote for the first candidate, which is
        // stored as member-1.
        tap(find(dialog(), "هنگام ذخیره همه به این نامزد رأی بدهند"));
        save();
        assertEquals(3, stored().votes());
        assertEquals("member-1", stored().members.get(2).voteFor);
        // The members grid opens a member's own editor.
        tap(find(lab.getWindow().getDecorView(), "ویرایش"));
        tap(find(dialog(), "ویرایش نام و وضعیت تک‌تک اعضا"));
        View grid = after(dialog(), "برای ویرایش نام، دعوت، واگذاری و کمک مالی روی عضو بزنید.");
        assertTrue(grid instanceof InvitationGrid);
        // Three members take two columns; the first member's cell is the top right one.
        float cell = Math.min(grid.getWidth() / 2f, grid.getHeight() / 2f);
        StageViewsTest.tap(grid, (grid.getWidth() + 2 * cell) / 2 - cell / 2, cell / 2);
        ShadowLooper.idleMainLooper();
        View member = dialog();
        type(member, "نام عضو", "سارا");
        // 20 dollars is stored as 2000 receipt cents; with delivery also confirmed, paidTotal
        // reports 2000.
        type(member, "مبلغ واقعی دریافت‌شده نزد امین · دلار", "20");
        tap(find(member, "مبلغ به امین تحویل و دریافتش تأیید شده"));
        save();
        // The member in the first cell is the one own() returns, so the new name and receipt are
        // on it.
        ScenarioState.Member own = stored().own();
        assertEquals("سارا", own.name);
        assertEquals(2000, own.receiptCents);
        assertEquals(2000, stored().paidTotal());
        // The lab's total: what was delivered, and what the two others pledged and not delivered.
        assertNotNull(find(lab.getWindow().getDecorView(),
                CampaignStats.contributionValue(2000, 2 * 2550).full));
    }

    @Test
    public void sampleQrSharesItsImageAndLink() throws Exception {
        ScenarioActivity lab = lab(labIntent());
        tap(find(lab.getWindow().getDecorView(), "دعوت دوستان به گروه"));
        View qr = dialog();
        // The dialog's link starts with the preview scheme and the default sample of capacity 10
        // with one member; find falls back to a contains match, so the whole link text is read.
        String link = ((TextView) find(qr, "dralara-preview://studio/group?capacity=10&members=1&sample="))
                .getText().toString();
        tap(find(qr, "ارسال QR و لینک دعوت"));
        // Sharing goes through a chooser that wraps an ACTION_SEND of a PNG. Its content URI is
        // under the app's qr authority and points to a non-empty file in the cache directory.
        Intent chooser = shadowOf(lab).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        assertEquals("org.dralara.app.qr", image.getAuthority());
        assertTrue(new File(app.getCacheDir(), image.getLastPathSegment()).length() > 0);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
        // The same URI is also put in ClipData and the read grant flag is set, so the receiving
        // app can open the image.
        assertEquals(image, send.getClipData().getItemAt(0).getUri());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        tap(find(qr, "کپی لینک دعوت"));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Sending only the link shares plain text with no image attached.
        tap(find(qr, "ارسال فقط لینک"));
        send = shadowOf(lab).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
    }

    @Test
    public void saveAndApplyShowsTheSampleInTheMainAppUntilBackToTheRealGroup() throws Exception {
        lab(labIntent().putExtra("sampleCapacity", 4));
        ScenarioActivity lab = lab(labIntent());
        // Save and apply hands the sample to ScenarioPreviewActivity, which starts MainActivity
        // and finishes straight away.
        tap(find(lab.getWindow().getDecorView(), "ذخیره و اعمال"));
        Intent relay = shadowOf(lab).getNextStartedActivity();
        assertEquals(ScenarioPreviewActivity.class.getName(), relay.getComponent().getClassName());
        ScenarioPreviewActivity preview = Robolectric.buildActivity(
                ScenarioPreviewActivity.class, relay).setup().get();
        assertTrue(preview.isFinishing());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(preview).getNextStartedActivity()).setup();
        // MainActivity enters demo mode and starts its Preview for a result; that result is what
        // ends demo mode further down.
        assertTrue(main.get().demoMode);
        Intent shown = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        MainActivity.Preview sample = Robolectric.buildActivity(MainActivity.Preview.class, shown)
                .setup().get();
        assertNotNull(find(sample.getWindow().getDecorView(), "گروه نمونه · ۲ · دعوت یک نفر"));
        // A recreated main screen does not open the preview a second time.
        shadowOf(main.get()).clearNextStartedActivities();
        // Recreating the activity mimics a configuration change; the preview is already open, so
        // no second start is made.
        main.recreate();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        // An edit made in the preview is kept: the next start of the app shows it again.
        tap(find(sample.getWindow().getDecorView(), "ویرایش"));
        type(dialog(), "نام گروه نمونه", "گروه محله");
        save();
        // A fresh launch from the package's launch intent opens the preview again with the edited
        // title, so the edit made in the preview was stored.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        shown = shadowOf(restarted).getNextStartedActivityForResult().intent;
        sample = Robolectric.buildActivity(MainActivity.Preview.class, shown).setup().get();
        View page = sample.getWindow().getDecorView();
        assertNotNull(find(page, "گروه محله · ۲ · دعوت یک نفر"));
        tap(find(page, "بازگشت به گروه واقعی"));
        assertTrue(sample.isFinishing());
        // Going back ends the preview with RESULT_OK; once that result reaches MainActivity, demo
        // mode is off and the stored sample key is removed from the preview preferences.
        assertEquals(Activity.RESULT_OK, shadowOf(sample).getResultCode());
        shadowOf(restarted).receiveResult(shown, Activity.RESULT_OK, null);
        assertFalse(restarted.demoMode);
        assertFalse(app.getSharedPreferences(ScenarioPreviewActivity.PREVIEW_PREFS,
                Context.MODE_PRIVATE).contains("sample"));
    }

    @Test
    public void aSampleOver64KiBIsNotApplied() throws Exception {
        // Persian text takes two UTF-8 bytes a letter: 40,000 letters fit the characters, not the bytes.
        String over = new ScenarioState().encode().toString()
                .replace("\"notice\":\"", "\"notice\":\"" + "ن".repeat(40_000));
        // The relay checks the snapshot before starting anything: an oversized one shows a toast,
        // starts no activity, and the relay still finishes.
        ScenarioPreviewActivity relay = Robolectric.buildActivity(ScenarioPreviewActivity.class,
                new Intent(app, ScenarioPreviewActivity.class)
                        .putExtra(ScenarioActivity.EXTRA_SCENARIO, over)).setup().get();
        assertTrue(relay.isFinishing());
        assertNull(shadowOf(relay).getNextStartedActivity());
        assertEquals("پیش‌نمایش اعمال نشد: اندازهٔ نمونه بیش از حد مجاز است.",
                ShadowToast.getTextOfLatestToast());
    }
}
