/*
 * Drives MainActivity and DownloadHelpActivity under Robolectric, with StandInHost started and the
 * notification permission granted before every test. Each test walks from a launched or linked
 * main screen through tagged views into a help screen, then checks toasts, started intents, the
 * clipboard and bytes written to picked documents. until is the shared wait: it advances the main
 * looper and then polls a condition, so that work answered off the main thread can land. The
 * cooldown test edits the "citizen-missions" preferences directly, and the screen's text follows
 * those edits. Direct calls to PortableHostArchive and PublicInstaller check their refusals
 * without any UI.
 */
package org.dralara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.dralara.standin.ReleaseActions;
import org.dralara.standin.StandInHost;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The help screens, the mission tiles and the public files, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class HelpJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void host() throws Exception {
        // StandInHost.start runs before every test, so each test begins with a running host,
        // whatever earlier tests did.
        StandInHost.start();
        // The permission is granted on the application's shadow, so every activity built later
        // sees it as already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Runs the main loop and its clock until found gives a value (90 s at most). */
    private static <T> T until(Supplier<T> found) throws Exception {
        // The deadline uses the wall clock, while each pass moves the shadow clock 250 ms and runs
        // what is then due. Only null means "not yet": any other value ends the wait, even Boolean
        // false. That is why the callers map a false result to null with "? true : null".
        for (long end = System.currentTimeMillis() + 90_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            T value = found.get();
            if (value != null) return value;
            // This real sleep lets threads off the main looper make progress between passes.
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private ActivityController<MainActivity> start(Intent intent) throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent)
                .setup().windowFocusChanged(true);
        // start returns only after requiredUpdate stops blocking. If it still blocks after 90 s,
        // the test fails with "timed out".
        until(() -> main.get().requiredUpdate.blocks() ? null : true);
        return main;
    }

    private MainActivity launch() throws Exception {
        // Uses the package's own launcher intent, so the activity starts as it would from the home
        // screen.
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
    }

    /** Taps the view with tag and opens the help screen that the tap started. */
    private DownloadHelpActivity help(Activity from, String tag, String kind) {
        // performClick returns true only when the view has a click listener, so this also checks
        // that the tag is wired. getNextStartedActivity takes that intent off the queue, and a
        // later call returns the next one or null.
        assertTrue(FlyerJobsTest.view(from, tag).performClick());
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(kind, next.getStringExtra("kind"));
        // The help activity is built only through setup, without windowFocusChanged, unlike start.
        return Robolectric.buildActivity(DownloadHelpActivity.class, next).setup().get();
    }

    private static String text(Activity activity, String tag) {
        return ((TextView) FlyerJobsTest.view(activity, tag)).getText().toString();
    }

    /**
     * Collects text depth-first: a TextView's text with a newline, then each child of a ViewGroup
     * in order. Any other view adds nothing.
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++)
            out.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /** The entries of a ZIP, in order, with their bytes. */
    private static Map<String, byte[]> entries(byte[] zip) throws IOException {
        // LinkedHashMap keeps the archive's entry order, so callers can compare the names as a
        // list. A repeated name overwrites the bytes but keeps its first position.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // readAllBytes on a ZipInputStream reads only up to the end of the current entry.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; )
                entries.put(entry.getName(), in.readAllBytes());
        }
        return entries;
    }

    /** "Share the app" starts its cooldown; the build's foreign signer is refused. */
    @Test
    public void citizenShareStartsItsCooldownAndTheForeignSignerIsRefused() throws Exception {
        DownloadHelpActivity help = help(launch(), "individual-publication", "flyer");
        FlyerJobsTest.view(help, "citizen-share-action").performClick();
        // The cooldown toast appears as soon as share is tapped, before any share file exists.
        assertTrue(ShadowToast.showedToast("این کار تا 2 ساعت دیگر دوباره در دسترس قرار می‌گیرد."));
        // The failure toast comes later, and no activity is started after it. Yet the action
        // already reads as done, so the cooldown holds even when the share fails.
        until(() -> ShadowToast.showedToast("فایل اشتراک آماده نشد؛ دوباره تلاش کنید.") ? true : null);
        assertNull(shadowOf(help).getNextStartedActivity());
        assertEquals("مأموریت انجام شد", text(help, "citizen-share-action"));
    }

    /** The cooldown: two hours, kept for every screen, never longer, then ready again. */
    @Test
    public void citizenMissionsCoolDownForTwoHours() throws Exception {
        // The second instance sees the first one's start, so the state lives in preferences and
        // not in the object.
        assertTrue(new CitizenMissionCooldown(app).start("share"));
        assertFalse(new CitizenMissionCooldown(app).start("share"));
        DownloadHelpActivity help = Robolectric.buildActivity(DownloadHelpActivity.class,
                new Intent(app, DownloadHelpActivity.class).putExtra("kind", "flyer"))
                .setup().windowFocusChanged(true).get();
        View share = FlyerJobsTest.view(help, "citizen-share-action");
        // A screen opened during the cooldown shows share disabled with its status. The print
        // action keeps its normal label, because the cooldown is kept per mission key.
        assertFalse(share.isEnabled());
        assertEquals("مأموریت انجام شد.\nزمان دریافت دوباره: 2 ساعت", text(help, "citizen-share-status"));
        assertEquals("دریافت فایل PDF", text(help, "citizen-print-action"));
        android.content.SharedPreferences missions = app.getSharedPreferences("citizen-missions", 0);
        long now = System.currentTimeMillis();
        // A start one hour in the future still gives exactly COOLDOWN remaining, so remaining
        // never exceeds COOLDOWN.
        missions.edit().putLong("share", now + 3_600_000L).commit();
        assertEquals(CitizenMissionCooldown.COOLDOWN, new CitizenMissionCooldown(app).remaining("share"));
        // A start of now − COOLDOWN + 30 000 ms leaves 30 s, and the status shows "1" minute, so
        // part of a minute counts as a whole one. The wait is needed because the screen refreshes
        // on its own schedule.
        missions.edit().putLong("share", now - CitizenMissionCooldown.COOLDOWN + 30_000L).commit();
        until(() -> text(help, "citizen-share-status").endsWith(": 1 دقیقه") ? true : null);
        // With the start exactly COOLDOWN ago, nothing remains. The share button turns enabled
        // again, its label returns and the status view is GONE.
        missions.edit().putLong("share", now - CitizenMissionCooldown.COOLDOWN).commit();
        until(() -> share.isEnabled() ? true : null);
        assertEquals("اشتراک برنامه", text(help, "citizen-share-action"));
        assertEquals(View.GONE, FlyerJobsTest.view(help, "citizen-share-status").getVisibility());
    }

    /**
     * The developers' help walks through the VPS route and copies its install
     * command; "save hosting package" writes the package with the host kit and its descriptor.
     */
    @Test
    public void developerHelpSavesTheHostingPackageWithItsKit() throws Exception {
        // The campaign's release of this version is the build the phone runs.
        ReleaseActions.offer(Files.readAllBytes(new File(app.getApplicationInfo().sourceDir).toPath()),
                RequiredUpdateGate.version(app), "1.0");
        // The finally block puts the offer of version 1 back even when an assertion fails, so
        // later tests never see this APK offered.
        try {
            developerHelpSaves();
        } finally {
            ReleaseActions.offer(1, "1.0");
        }
    }

    private void developerHelpSaves() throws Exception {
        DownloadHelpActivity help = help(launch(), "individual-developers", "rescue");
        // The install command is copied only after the VPS route is chosen. The clipboard must
        // then hold that exact command.
        FlyerJobsTest.view(help, "developer-route-vps").performClick();
        FlyerJobsTest.view(help, "developer-install-command").performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("sudo bash install-vps.sh", clipboard.getPrimaryClip().getItemAt(0).getText());
        View files = FlyerJobsTest.view(help, "developer-offline-files");
        // Both offline lines must show their on-this-phone mark before the save is tapped.
        until(() -> texts(files).contains("بستهٔ کد میزبانی · روی همین گوشی ✓")
                && texts(files).contains("فایل نصب فارسی · روی همین گوشی ✓") ? true : null);
        FlyerJobsTest.view(help, "developer-kit-save").performClick();
        // The save goes through a document picker started for result, and its title extra is the
        // file name it suggests.
        android.content.Intent pick = shadowOf(help).getNextStartedActivityForResult().intent;
        assertEquals("AlexSample-Hosting-Portable.zip", pick.getStringExtra(Intent.EXTRA_TITLE));
        Uri chosen = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Ahost.zip");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Registering the stream makes the app's writes to the chosen URI land in saved, where the
        // test can read them.
        shadowOf(app.getContentResolver()).registerOutputStream(chosen, saved);
        shadowOf(help).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
        until(() -> FlyerJobsTest.shown("فایل ذخیره شد"));
        Map<String, byte[]> parts = entries(saved.toByteArray());
        // The archive holds exactly these five entries, in this order.
        assertEquals(Arrays.asList("public-rescue-host-kit.zip", "public-rescue-package.json",
                "public-files/app-release.apk", "public-files/public-android-release.json",
                "READ-FIRST-fa.txt"), new ArrayList<>(parts.keySet()));
        byte[] kit = parts.get("public-rescue-host-kit.zip");
        // The kit is itself a ZIP, and it contains the host source.
        assertTrue(entries(kit).containsKey("host/src/org/dralara/standin/StandInHost.java"));
        JSONObject descriptor = new JSONObject(new String(parts.get("public-rescue-package.json"), "UTF-8"));
        // The descriptor agrees with the kit: its byte count is the kit's length, its sha256 is
        // the lowercase-hex SHA-256 of the kit, and its versionCode is the running build's.
        assertEquals(kit.length, descriptor.getLong("bytes"));
        assertEquals(PublicDownloadRoute.hex(java.security.MessageDigest.getInstance("SHA-256").digest(kit)),
                descriptor.getString("sha256"));
        assertEquals(RequiredUpdateGate.version(app), descriptor.getLong("versionCode"));
    }

    /** The package limits: sources beyond their bounds, or unlike their digest, are refused. */
    @Test
    public void hostingPackageRefusesSourcesBeyondItsLimits() throws Exception {
        File source = File.createTempFile("source", ".bin");
        // A 3-byte source with its real digest passes every check, so each call below breaks
        // exactly one limit.
        Files.write(source.toPath(), new byte[] {1, 2, 3});
        String sha = HostKitStore.sha256(source);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A kit one byte over HostKitStore.MAX_KIT is refused.
        assertEquals("Invalid public package bounds", assertThrows(IOException.class, () ->
                PortableHostArchive.write(source, HostKitStore.MAX_KIT + 1, sha, source, 3, sha,
                        "{}", "{}", out)).getMessage());
        // A second source of 100 × 1024 × 1024 + 1 = 104 857 601 bytes is refused.
        assertEquals("Invalid public package bounds", assertThrows(IOException.class, () ->
                PortableHostArchive.write(source, 3, sha, source, 100L * 1024 * 1024 + 1, sha,
                        "{}", "{}", out)).getMessage());
        // 16 × 1024 + 1 = 16 385 chars is one over the metadata limit for the first metadata
        // string.
        char[] large = new char[16 * 1024 + 1];
        assertEquals("Public metadata exceeds bounds", assertThrows(IOException.class, () ->
                PortableHostArchive.write(source, 3, sha, source, 3, sha, new String(large), "{}",
                        out)).getMessage());
        // Nothing reaches out after these three refusals, so the bounds are checked before any
        // byte is written.
        assertEquals(0, out.size());
        // Every occurrence of the digest's first character is swapped ('a' becomes 'b', anything
        // else becomes 'a'), so the digest no longer matches the file.
        assertEquals("Public source checksum differs", assertThrows(IOException.class, () ->
                PortableHostArchive.write(source, 3, sha.replace(sha.charAt(0), sha.charAt(0) == 'a' ? 'b' : 'a'),
                        source, 3, sha, "{}", "{}", out)).getMessage());
    }

    /**
     * The group's pledge takes the amount in the pledge mission panel, with its dollar
     * guide; the guided page it leads to ends with the mission tiles and the printed-QR notice.
     */
    @Test
    public void pledgePanelThenTheGuidedPageTilesAndNotice() throws Exception {
        Ledger.Group group = new GroupJourneyTest().group(1, 1, 3);
        MainActivity main = launch();
        // Opening the group shows a dialog, and its positive button leads to the pledge panel.
        main.openGroupDetails(group);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        View panel = FlyerJobsTest.shown("pledge-mission-panel");
        // The dollar guide opens its own dialog, which is dismissed so the later lookups find the
        // panel again.
        panel.findViewWithTag("why-dollar-input").performClick();
        assertNotNull(FlyerJobsTest.shown("why-dollar-panel"));
        ShadowDialog.getLatestDialog().dismiss();
        // Submitting with no amount shows pledge-error instead of saving.
        panel.findViewWithTag("pledge-submit").performClick();
        assertEquals(View.VISIBLE, panel.findViewWithTag("pledge-error").getVisibility());
        ((EditText) panel.findViewWithTag("pledge-manual-dollars")).setText("40");
        panel.findViewWithTag("pledge-submit").performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(FlyerJobsTest.shown("سپاس از همراهی شما"));
        // 40 typed dollars are stored as 4000, a hundred times the typed amount, under this
        // device's own member id.
        assertEquals(4000L, (long) main.ledger.groups().get(group.id).pledges.get(main.ledger.me));
        assertEquals("guided-journey", main.page.getTag());
        // The guided page's developer tile opens the rescue help.
        help(main, "developer-mission", "rescue");
        FlyerJobsTest.view(main, "citizen-cycle-title").performClick();
        // The print tile opens the flyer help with publicationMission "print".
        assertEquals("print", help(main, "citizen-print-mission", "flyer").getIntent()
                .getStringExtra("publicationMission"));
        FlyerJobsTest.view(main, "qr-freshness-notice").performClick();
        FlyerJobsTest.shown("qr-explanation-close").performClick();
        // Closing the QR explanation removes its panel, so shown finds nothing.
        assertNull(FlyerJobsTest.shown("qr-explanation-panel"));
    }

    /** The installer ZIP's picker answers with request 75; the foreign signer is refused. */
    @Test
    public void installerZipOfAForeignSignerIsRefused() throws Exception {
        DownloadHelpActivity help = help(launch(), "individual-publication", "flyer");
        FlyerJobsTest.view(help, "citizen-install-save").performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick =
                shadowOf(help).getNextStartedActivityForResult();
        assertEquals(PublicInstaller.REQUEST, pick.requestCode);
        assertEquals("DralaRa-Android-Install.zip", pick.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri chosen = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Ainstall.zip");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(chosen, saved);
        // Once the picker answers with a URI, the save fails with a toast and not a single byte is
        // written.
        shadowOf(help).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        until(() -> ShadowToast.showedToast("ذخیرهٔ بستهٔ نصب کامل نشد؛ دوباره تلاش کنید.") ? true : null);
        assertEquals(0, saved.size());
        // A direct write refuses with a SecurityException before it touches the stream.
        assertEquals("Installed signer differs", assertThrows(SecurityException.class,
                () -> PublicInstaller.write(app, new ByteArrayOutputStream())).getMessage());
    }

    /** A start link or the clipboard command opens the developers' help, once each. */
    @Test
    public void startRoleOpensTheDevelopersHelpOnce() throws Exception {
        String link = "dralara://start?role=developer";
        // setClass sends the link to MainActivity explicitly.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, MainActivity.class);
        // Opening the link starts the rescue help once start's wait ends.
        ActivityController<MainActivity> main = start(view);
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(DownloadHelpActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("rescue", next.getStringExtra("kind"));
        // Losing and regaining focus does not open it again, so the link is handled only once.
        main.windowFocusChanged(false).windowFocusChanged(true);
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard command is PublicStart.PREFIX followed by the link. It is read when focus
        // returns, it opens the rescue help, and then the clipboard is cleared so it cannot open
        // again.
        clipboard.setPrimaryClip(ClipData.newPlainText("", PublicStart.PREFIX + link));
        main.windowFocusChanged(false).windowFocusChanged(true);
        assertEquals("rescue", shadowOf(main.get()).getNextStartedActivity().getStringExtra("kind"));
        assertFalse(clipboard.hasPrimaryClip());
    }
}
