/*
 * Drives announcement flows end to end against the host that StandInHost starts, advancing
 * Robolectric's main looper by hand while host calls finish on background threads. Admin tests
 * reach the composer through the hidden circle and a typed code, and then follow dialogs by the
 * tags of their views. Helper ledgers on LegacyPreviewContext publish as another phone, so the
 * tested phone's ledger receives news only through sync. Device tests mark the phone online, reset
 * the sync pause, and let the main screen fetch, verify and show the news. The refusal tests merge
 * hand-built events and ask the host to retract an unknown id.
 */
package org.dralara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.dralara.standin.StandInHost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/**
 * Announcements from the app's start against the stand-in host: the admin side (hidden sign-in,
 * composer, page news, pin, history, Arabic news) and the device side (sync, notifications, popup,
 * page news and history).
 */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The admin code, read from the host's settings before each test. Sign-in types it, and the
     * wrong-code test alters one character of it.
     */
    private String code;

    @Before
    public void start() throws Exception {
        // Started before each test so that every client call below has a host to reach.
        StandInHost.start();
        code = StandInHost.setting("admin.code");
    }

    /**
     * The admin panel checks its hosts every 30 s while its screen lives; the checks end with the
     * test, so that none reaches the next test's start.
     */
    @After
    public void stopHostChecks() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!thread.getName().equals("online-host-status")) continue;
            // Each thread with that name is interrupted and then joined for up to 30 s, so its
            // last check ends before the looper is drained.
            thread.interrupt();
            thread.join(30_000);
        }
        // Runs whatever the ended checks posted to the main thread, so it does not spill into the
        // next test.
        ShadowLooper.idleMainLooper();
    }

    private MainActivity launch() {
        // windowFocusChanged(true) gives the launched window focus, as on a real screen.
        return Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()))
                .setup().windowFocusChanged(true).get();
    }

    /** Runs the main loop (and its clock) while background work ends, until done holds. */
    private static void await(BooleanSupplier done) throws Exception {
        // At most 300 rounds. Each round advances the main looper's clock by 100 ms and sleeps 30
        // ms of real time for background threads, giving about 30 s of app time and at least 9 s
        // of wall time before giving up.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(30);
        }
        // The condition is checked once more, so one met on the last round still passes, and a
        // miss fails with "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }

    private static Dialog dialog() {
        // Always the newest dialog, so the helpers act on whatever opened last.
        return ShadowDialog.getLatestDialog();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T view(Dialog dialog, String tag) {
        // Unchecked cast: a tag on the wrong kind of view fails only where the result is used as
        // the expected type.
        return (T) dialog.getWindow().getDecorView().findViewWithTag(tag);
    }

    private static boolean showing(String tag) {
        Dialog latest = dialog();
        // Needs both a dialog that is still showing and a view with the tag inside it.
        return latest != null && latest.isShowing() && view(latest, tag) != null;
    }

    private static void click(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** True once the owner tools showed this message. */
    private static boolean toast(String message) {
        // The message goes through OwnerUi.text first, so callers pass the plain text and compare
        // it with what was shown.
        return ShadowToast.showedToast(OwnerUi.text(message));
    }

    /** The invisible field that the hidden circle opens. */
    private static EditText hiddenField(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Relies on the hidden field being the content view's last child at that moment.
        return (EditText) content.getChildAt(content.getChildCount() - 1);
    }

    /** Taps (or long-presses, for the text lab) the hidden circle and types the host's code. */
    private EditText signIn(MainActivity activity, boolean lab) throws Exception {
        // Child 1 of root is the hidden circle. A tap leads to the composer, and a long press
        // leads to the text lab.
        View circle = activity.root.getChildAt(1);
        if (lab) circle.performLongClick();
        else circle.performClick();
        EditText field = hiddenField(activity);
        field.setText(code);
        // 300 ms of looper time lets the field act on the typed code before the caller starts
        // waiting.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        return field;
    }

    /** The composer after a sign-in through the hidden circle. */
    private MainActivity composer() throws Exception {
        MainActivity activity = launch();
        signIn(activity, false);
        // The composer is recognised by its body field's tag.
        await(() -> showing("admin-news-body"));
        return activity;
    }

    /** Another phone's admin publishes on the host; its own ledger is kept apart. */
    private CharityAnnouncements.Message published(String title, String text, boolean alert,
            int level) throws Exception {
        // A ledger on a LegacyPreviewContext wrapper has an identity apart from Ledger.active, so
        // publishing through it never writes to the tested phone's ledger.
        Ledger admin = new Ledger(new Ledger.LegacyPreviewContext(app));
        AdminClient.publish(app, admin, AdminClient.login(app, code), title, text, alert, level);
        for (CharityAnnouncements.Message message :
                CharityAnnouncements.messages(app, admin, EnrollmentLink.trustedKey(app))) {
            if (message.title.equals(title) && message.text.equals(text)) return message;
        }
        // No match means the publish never became a verified message.
        throw new AssertionError("not published");
    }

    /**
     * This phone is online: the main screen's next tick syncs (the first sync fetches the host's
     * network configuration).
     */
    private Ledger online() throws Exception {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Marks the active network as having internet, so the app's online checks pass.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        // Earlier tests of this JVM started the sync; its one-minute pause is theirs, not ours.
        Field last = PeerSummarySync.class.getDeclaredField("lastStart");
        last.setAccessible(true);
        // lastStart is static, so it is set with a null receiver. Setting it to 0 puts the last
        // start far in the past.
        last.setLong(null, 0L);
        return Ledger.active(app);
    }

    /** The index of the first list item that starts with start, or -1. */
    private static int item(Dialog list, String start) {
        // A dialog that is not an AlertDialog, or one without a list, counts as not found.
        if (!(list instanceof AlertDialog) || ((AlertDialog) list).getListView() == null) return -1;
        for (int i = 0; i < ((AlertDialog) list).getListView().getCount(); i++)
            if (((AlertDialog) list).getListView().getItemAtPosition(i).toString()
                    .startsWith(start)) return i;
        return -1;
    }

    // Admin side

    @Test
    public void hiddenSignInRefusesAWrongCodeThenOpensTheComposer() throws Exception {
        MainActivity activity = launch();
        activity.root.getChildAt(1).performClick();
        EditText field = hiddenField(activity);
        // Keeps the first 11 characters and flips the twelfth between '0' and '1'. The result is a
        // 12-character code that always differs from the right one at that position, provided the
        // code has at least 12 characters.
        field.setText(code.substring(0, 11) + (code.charAt(11) == '0' ? '1' : '0'));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        await(() -> toast("رمز مدیر پذیرفته نشد."));
        // After a refusal, the field is emptied and left enabled, ready for another try.
        assertEquals("", field.getText().toString());
        assertTrue(field.isEnabled());
        field.setText(code);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        await(() -> showing("admin-news-body"));
        // The admin panel reports itself open once the composer shows.
        assertTrue(activity.adminPanel.isOpen());
    }

    @Test
    public void composerPublishesAnAnnouncementWithItsSirenAfterReview() throws Exception {
        composer();
        Dialog composer = dialog();
        // A random suffix keeps this title unique, so the message read back later is this one.
        String title = "فراخوان " + UUID.randomUUID().toString().substring(0, 8);
        ((EditText) view(composer, "admin-news-title")).setText(title);
        ((EditText) view(composer, "admin-news-body")).setText("فردا ساعت ده در میدان");
        ((CheckBox) view(composer, "admin-news-alarm")).setChecked(true);
        ((SeekBar) view(composer, "admin-news-volume")).setProgress(4);
        // The first positive button leaves the composer for a separate review dialog, and the
        // second confirms the publish.
        click(AlertDialog.BUTTON_POSITIVE);
        Dialog review = dialog();
        assertTrue(review != composer && review.isShowing());
        click(AlertDialog.BUTTON_POSITIVE);
        await(() -> toast("اطلاعیه ثبت شد؛ اعضا پس از دریافت پیام اعلان خواهند داشت."));
        // The composer closes once the publish is recorded.
        assertFalse(composer.isShowing());
        CharityAnnouncements.Message message =
                CharityAnnouncements.messages(app, Ledger.active(app)).get(0);
        assertEquals(title, message.title);
        assertTrue(message.alert);
        assertEquals(5, message.alertLevel);
        JSONObject history = AdminClient.announcementHistory(app, Ledger.active(app),
                AdminClient.login(app, code), 0);
        // The host's announcement history, page 0, leads with the same id, so the host and the
        // phone agree on it.
        assertEquals(message.id, history.getJSONArray("items").getJSONObject(0).getString("id"));
    }

    @Test
    public void pageNewsEditorPublishesThePageText() throws Exception {
        composer();
        // The tagged button picks the page; page-2 opens the editor for page 2.
        view(dialog(), "admin-news-page-2").performClick();
        Dialog editor = dialog();
        String text = "خبر صفحهٔ دوم " + UUID.randomUUID();
        ((EditText) view(editor, "admin-page-news-input")).setText(text);
        view(editor, "admin-news-save-page-2").performClick();
        // The editor closing is the sign that the save finished.
        await(() -> !editor.isShowing());
        assertEquals(text, PageUrgentNews.text(app, 2));
        // Page 3 does not get the text, so a per-page save leaves the other pages as they were.
        assertFalse(text.equals(PageUrgentNews.text(app, 3)));
    }

    @Test
    public void pageNewsEditorSignsInAgainWhenTheSessionExpiredAndSendsTheKeptText()
            throws Exception {
        MainActivity activity = launch();
        // An expiry 1 ms in the past makes the session already expired, so saving must sign in
        // again.
        AdminClient.Session expired = new AdminClient.Session("https://localhost/index.php",
                Ledger.hash("old"), null, System.currentTimeMillis() - 1);
        new PageNewsEditor(activity, Ledger.active(app), expired, 0, null).open();
        Dialog editor = dialog();
        String text = "خبر همهٔ صفحه‌ها " + UUID.randomUUID();
        ((EditText) view(editor, "admin-page-news-input")).setText(text);
        // Saving to all pages asks for the code in a new dialog and keeps the typed text to send
        // after sign-in.
        view(editor, "admin-news-save-all-pages").performClick();
        AlertDialog login = (AlertDialog) dialog();
        assertTrue(login != editor && login.isShowing());
        EditText field = findEdit(login.getWindow().getDecorView());
        field.setText("12345");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A wrong code marks the field with an error.
        assertNotNull(field.getError());
        field.setText(code);
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pages 4 and 1 both receive the kept text, so the save after sign-in covered every page.
        await(() -> !login.isShowing() && text.equals(PageUrgentNews.text(app, 4)));
        assertEquals(text, PageUrgentNews.text(app, 1));
    }

    private static EditText findEdit(View root) {
        // Depth-first: returns the first EditText under root, or null when there is none.
        if (root instanceof EditText) return (EditText) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = findEdit(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void pinnedNewsPinsAnAnnouncementForEveryone() throws Exception {
        CharityAnnouncements.Message message = published("خبر سنجاق", "بالای فهرست بماند", false, 3);
        Ledger ledger = online();
        composer();
        // The test waits until sync has brought the message to this phone before choosing it to
        // pin.
        await(() -> CharityAnnouncements.find(app, ledger, message.id) != null);
        view(dialog(), "admin-news-pin-choose").performClick();
        // The list labels pass through OwnerUi.text, so the title is matched in that form.
        shadowOf((AlertDialog) dialog()).clickOnItem(item(dialog(), OwnerUi.text("خبر سنجاق")
                .toString()));
        // The pin state's target becomes the message id once the host's pin reaches this phone.
        await(() -> message.id.equals(NewsPin.state(app, ledger, false).target));
    }

    @Test
    public void historyPagesAndRetractsAnAnnouncementForEveryone() throws Exception {
        AdminClient.Session session = AdminClient.login(app, code);
        Ledger admin = new Ledger(new Ledger.LegacyPreviewContext(app));
        String oldest = "قدیمی " + UUID.randomUUID().toString().substring(0, 8);
        // The oldest message is published from the tested phone's ledger, and the twenty newer
        // ones from a separate admin ledger.
        AdminClient.publish(app, Ledger.active(app), session, oldest, "متن قدیمی", false, 3);
        for (int i = 0; i < 20; i++)
            AdminClient.publish(app, admin, session, "تازه " + i, "متن " + i, false, 3);
        // target is this phone's first inbox message, read before the retraction.
        String target = CharityAnnouncements.messages(app, Ledger.active(app)).get(0).id;
        composer();
        view(dialog(), "admin-news-history").performClick();
        // Twenty a page, then the row of older ones.
        await(() -> item(dialog(), "اطلاعیه‌های قدیمی‌تر") == 20);
        shadowOf((AlertDialog) dialog()).clickOnItem(20);
        // Once the older page loads, the oldest title appears. It is chosen, and the positive
        // button then confirms the retraction.
        await(() -> item(dialog(), oldest) >= 0);
        shadowOf((AlertDialog) dialog()).clickOnItem(item(dialog(), oldest));
        click(AlertDialog.BUTTON_POSITIVE);
        await(() -> toast("حذف سراسری ثبت شد؛ گوشی‌ها پس از همگام‌سازی اعمال می‌کنند."));
        // After the retraction, target is gone from this phone's inbox.
        assertNull(CharityAnnouncements.find(app, Ledger.active(app), target));
    }

    @Test
    public void arabicNewsIsPublishedListedAndRetractedFromTheTextLab() throws Exception {
        MainActivity activity = launch();
        // A long press on the hidden circle signs in to the text lab instead of the composer.
        signIn(activity, true);
        await(() -> activity.textLab != null);
        ArrayList<View> buttons = new ArrayList<>();
        activity.root.findViewsWithText(buttons, "اخبار عربی", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        Dialog panel = dialog();
        String body = "خبر عربي " + UUID.randomUUID().toString().substring(0, 8);
        ((EditText) view(panel, "arabic-news-body")).setText(body);
        // Two positive clicks, as in the composer's review step, publish the text.
        click(AlertDialog.BUTTON_POSITIVE);
        click(AlertDialog.BUTTON_POSITIVE);
        // The body field empties once the publish has finished.
        await(() -> ((EditText) view(panel, "arabic-news-body")).getText().length() == 0);
        view(panel, "arabic-news-history").performClick();
        Dialog history = dialog();
        await(() -> rowOf(history, body) != null);
        ArrayList<View> remove = new ArrayList<>();
        // The remove button is looked up inside the row that holds this body, so no other row's
        // button is pressed.
        rowOf(history, body).findViewsWithText(remove, "حذف این خبر عربی برای همه",
                View.FIND_VIEWS_WITH_TEXT);
        remove.get(0).performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        await(() -> rowOf(history, body) == null);
        // The host's own Arabic history, first page, no longer lists the body.
        JSONArray left = AdminClient.arabicNewsHistory(app, Ledger.active(app),
                AdminClient.login(app, code), 0).getJSONArray("items");
        for (int i = 0; i < left.length(); i++)
            assertFalse(body.equals(left.getJSONObject(i).getString("text")));
        // Arabic news stays off the Persian inbox.
        assertTrue(CharityAnnouncements.messages(app, Ledger.active(app)).isEmpty());
    }

    private static View rowOf(Dialog history, String body) {
        ArrayList<View> found = new ArrayList<>();
        history.getWindow().getDecorView().findViewsWithText(found, body, View.FIND_VIEWS_WITH_TEXT);
        // The text view's parent is taken as the row, which holds the remove button beside the
        // text.
        return found.isEmpty() ? null : (View) found.get(0).getParent();
    }

    // Device side

    @Test
    public void syncBringsVerifiedAnnouncementsAndRetractionsToThePhone() throws Exception {
        CharityAnnouncements.Message kept = published("خبر رسیده", "از میزبان", false, 3);
        CharityAnnouncements.Message removed = published("خبر حذفی", "حذف می‌شود", false, 3);
        Ledger admin = new Ledger(new Ledger.LegacyPreviewContext(app));
        // Retracted through the admin ledger before the phone comes online, so one sync brings
        // both the announcement and its retraction.
        AdminClient.retractAnnouncement(app, admin, AdminClient.login(app, code), removed.id,
                UUID.randomUUID().toString());
        Ledger ledger = online();
        launch();
        await(() -> CharityAnnouncements.find(app, ledger, kept.id) != null);
        // The retracted announcement's event stays in the ledger; only the inbox hides it.
        assertTrue(ledger.events.containsKey(removed.id));
        assertNull(CharityAnnouncements.find(app, ledger, removed.id));
        // The sync also stores the host's campaign summary.
        assertNotNull(GlobalCampaignSummary.load(app));
    }

    @Test
    public void hostSummaryCountsThePhonesMembersPledgesGroupsAndReadiness() throws Exception {
        Ledger ledger = online();
        IndividualParticipation.join(app, ledger, null);
        // An exchange right after joining sets the baseline, so the member count below stays
        // unchanged.
        PeerSummarySync.exchange(app, ledger);
        GlobalCampaignSummary before = GlobalCampaignSummary.load(app);
        IndividualParticipation.pledge(app, ledger, 25_000);
        ledger.create(10, "سارا", null);
        ReadinessAccess.choose(app, ledger, true);
        PeerSummarySync.exchange(app, ledger);
        GlobalCampaignSummary after = GlobalCampaignSummary.load(app);
        // Only differences are checked: 25 000 pending cents from the pledge, one more group, one
        // more ready member and no new member.
        assertEquals(25_000, after.pendingCents - before.pendingCents);
        assertEquals(1, after.groupCount - before.groupCount);
        assertEquals(1, after.readyCount - before.readyCount);
        assertEquals(before.memberCount, after.memberCount);
    }

    @Test
    public void urgentNewsRingsOnItsLevelsChannelAndPopsUpForReadyMembers() throws Exception {
        // Android 13 and later post no notifications without this permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.POST_NOTIFICATIONS);
        Ledger ledger = online();
        // A member who did both missions and chose to join those ready to move.
        IndividualParticipation.join(app, ledger, null);
        IndividualParticipation.outreach(app, ledger, "print");
        IndividualParticipation.pledge(app, ledger, 10_000);
        ReadinessAccess.choose(app, ledger, true);
        // Alert on, at level 4.
        CharityAnnouncements.Message urgent = published("آژیر", "همه به میدان", true, 4);
        MainActivity activity = launch();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        await(() -> activity.urgentPopup.isShowing());
        Notification notification = null;
        for (android.service.notification.StatusBarNotification posted :
                manager.getActiveNotifications())
            if (urgent.id.equals(posted.getTag())) notification = posted.getNotification();
        assertNotNull(notification);
        // Level 4 selects its own channel, whose sound is the raw resource charity_siren_4.
        assertEquals("charity-announcements-alert-v2-4", notification.getChannelId());
        assertTrue(manager.getNotificationChannel(notification.getChannelId()).getSound()
                .toString().endsWith("/raw/charity_siren_4"));
        Dialog popup = dialog();
        // A ready member sees the real title in the popup.
        assertEquals("آژیر", ((TextView) view(popup, "readiness241-alert-title")).getText()
                .toString());
        click(AlertDialog.BUTTON_POSITIVE);
        // Pressing the positive button marks the announcement read.
        assertTrue(CharityAnnouncements.find(app, ledger, urgent.id).read);
    }

    @Test
    public void groupScreenShowsPageNewsAndTheNewsHistory() throws Exception {
        Ledger ledger = online();
        // A group member who never chose readiness.
        ledger.create(10, "سارا", null);
        String text = "خبر صفحهٔ یک " + UUID.randomUUID().toString().substring(0, 8);
        // Titled with PageUrgentNews.title(1), the announcement becomes page 1's news, shown on
        // the community screen's card.
        published(PageUrgentNews.title(1), text, false, 3);
        MainActivity activity = launch();
        await(() -> {
            View card = activity.page.findViewWithTag("community-news-text");
            return activity.urgentPopup.isShowing() && card != null
                    && ((TextView) card).getText().toString().equals(text);
        });
        // Not ready to move: the popup keeps the news behind its teaser.
        assertEquals("خبر جدیدی وجود دارد",
                ((TextView) view(dialog(), "readiness241-alert-title")).getText().toString());
        click(AlertDialog.BUTTON_NEGATIVE);
        // The news history is for those ready to move; the text lab shows it to the admin.
        pressed(activity, "سابقهٔ اخبار ←");
        // No view in the history dialog holds the text for this member.
        assertTrue(texts(activity.newsHistoryDialog, text).isEmpty());
        activity.newsHistoryDialog.dismiss();
        // After the text-lab sign-in, the same button lists the text.
        signIn(activity, true);
        await(() -> activity.textLab != null);
        pressed(activity, "سابقهٔ اخبار ←");
        View notice = texts(activity.newsHistoryDialog, text).get(0);
        while (!(notice instanceof CharityNoticeView)) notice = (View) notice.getParent();
    }

    private static void pressed(MainActivity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views whose text contains label. Idling afterwards lets the dialog the click
        // opens exist before the caller reads it.
        activity.page.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static ArrayList<View> texts(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views whose text contains the given text.
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    // Refusals

    @Test
    public void forgedAndUnsignedAnnouncementsNeverReachTheInbox() throws Exception {
        Ledger ledger = Ledger.active(app);
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("EC");
        // A P-256 key signs like any real account but is not the trusted authority's key.
        generator.initialize(new java.security.spec.ECGenParameterSpec("secp256r1"));
        java.security.KeyPair forger = generator.generateKeyPair();
        String forgerKey = Ledger.b64(forger.getPublic().getEncoded());
        JSONObject body = Ledger.obj("type", "announcement", "group", "charity-announcements",
                "round", 0, "who", Ledger.hash(forgerKey), "name", "خیریه",
                "time", System.currentTimeMillis(), "nonce", "forged-nonce-0123456789",
                "data", Ledger.obj("title", "جعلی", "text", "خبر جعلی"));
        JSONObject forged = Ledger.sign(forger, body.toString());
        // A correctly signed event from an unknown key merges without error, yet the inbox does
        // not list it.
        ledger.merge(new JSONArray().put(forged).toString());
        assertTrue(CharityAnnouncements.messages(app, ledger).isEmpty());
        // Body and key now claim the trusted authority while the forger's signature stays, so the
        // signature cannot match the key.
        JSONObject unsigned = new JSONObject(forged.toString()).put("body",
                body.put("who", Ledger.hash(EnrollmentLink.trustedKey(app))).toString())
                .put("key", EnrollmentLink.trustedKey(app));
        try {
            ledger.merge(new JSONArray().put(unsigned).toString());
            fail("unsigned event merged");
        } catch (Exception expected) {
            // Its signature is not the authority's.
        }
        // Neither attempt reached the inbox.
        assertTrue(CharityAnnouncements.messages(app, ledger).isEmpty());
    }

    @Test
    public void retractionOfAnUnknownIdIsRefused() throws Exception {
        try {
            // The host answers an id it does not hold with an IOException carrying its own
            // message.
            AdminClient.retractAnnouncement(app, Ledger.active(app), AdminClient.login(app, code),
                    Ledger.hash("no such announcement"), UUID.randomUUID().toString());
            fail("unknown target retracted");
        } catch (IOException expected) {
            assertEquals("این مورد روی میزبان پیدا نشد.", expected.getMessage());
        }
    }
}
