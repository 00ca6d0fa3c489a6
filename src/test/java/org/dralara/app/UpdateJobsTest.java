/*
 * Runs MainActivity against releases offered by StandInHost through ReleaseActions, and checks
 * that RequiredUpdateGate blocks an older app, downloads and verifies the offered package, and
 * hands a verified one to the installer. PublicDownloadRoute is checked the same way: an intact
 * release is resolved and cached, a damaged one is refused, and malformed origins fail before any
 * fetch. Gate work finishes off the main thread, so await idles the main looper and sleeps in
 * turns until the gate's checking or busy flag clears. The @After hook offers version 1 again, so
 * each test starts with no newer release.
 */
package org.dralara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.net.ssl.HttpsURLConnection;
import org.dralara.standin.ReleaseActions;
import org.dralara.standin.StandInHost;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The required update (RequiredUpdateGate) and the public download route (PublicDownloadRoute)
 * against the release the stand-in host offers. The host signs its package with its own key: the
 * package manager reads that signer through the stand-in of stubs/installer.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    /**
     * The direct download URL in refusal is built on this base.
     */
    private static final String HOST = "https://localhost/index.php";
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        StandInHost.start();
    }

    /** The host offers the app's own version again, as at its start. */
    @After
    public void restore() throws Exception {
        ReleaseActions.offer(1, "1.0");
    }

    private static void await(BooleanSupplier done) throws Exception {
        // At most 600 turns of 50 ms, about 30 seconds, each letting background work finish and
        // the main looper run what it posted.
        for (int step = 0; step < 600 && !done.getAsBoolean(); step++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // One last idle before the final check, so a condition that turned true on the last turn
        // is still seen.
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    private static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    /** The gate's dialog once its check has ended. */
    private static AlertDialog blocked(MainActivity activity) throws Exception {
        // The dialog is read only after the check ends, so the one shown is the gate's final
        // state.
        await(() -> !activity.requiredUpdate.checking);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String texts(View view) {
        // Each TextView's text, buttons included, is followed by a newline and collected depth
        // first, so one contains() covers the whole dialog.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                out.append(texts(((ViewGroup) view).getChildAt(index)));
        return out.toString();
    }

    /** Why the gate's own file check refuses the package the host serves now. */
    private String refusal(JSONObject release) throws Exception {
        // The package is fetched straight from the host with a ten-second deadline and written
        // over any earlier copy in the cache.
        File file = new File(app.getCacheDir(), "served.apk");
        HttpsURLConnection connection = RequiredUpdateGate.open(
                HOST + "?action=download&file=app-release.apk", System.currentTimeMillis() + 10_000);
        try (InputStream in = connection.getInputStream()) {
            Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        try {
            RequiredUpdateGate.verifyFile(app, file, release);
            // Null means verifyFile accepted the file; otherwise the refusal's message names the
            // check that failed.
            return null;
        } catch (Exception refused) {
            return refused.getMessage();
        }
    }

    @Test
    public void newerReleaseBlocksTheAppAndAPackageOfAnotherSignerIsRefused() throws Exception {
        // Version 2 is newer than the installed app, so the gate must block it.
        ReleaseActions.offer(2, "2.0");
        MainActivity activity = launch().get();
        AlertDialog dialog = blocked(activity);
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(
                "برای ادامه باید نسخهٔ 2.0 را نصب کنید. اطلاعات و عضویت شما حفظ می‌شود."));
        // While blocked the app stays uninitialized.
        assertFalse(activity.initialized);

        View install = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("دریافت و نصب", ((TextView) install).getText().toString());
        install.performClick();
        // The download ends refused: no file is kept and no installer is started.
        await(() -> !activity.requiredUpdate.busy);
        assertTrue(texts(dialog.getWindow().getDecorView())
                .contains("دریافت یا تأیید فایل از مسیرهای موجود کامل نشد."));
        assertFalse(RequiredUpdateGate.file(activity).exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Size, hash, package and version pass; the stand-in's certificate is not the campaign's.
        assertEquals("Update signer", refusal(activity.requiredUpdate.required));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void verifiedPackageGoesToTheInstallerAndTheInstalledVersionReleasesTheApp()
            throws Exception {
        ReleaseActions.offer(2, "2.0");
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        AlertDialog dialog = blocked(activity);
        // Only the campaign's own certificate passes verifyFile's signer check, and it is not
        // here: the state a verified download leaves is set as download() sets it.
        RequiredUpdateGate gate = activity.requiredUpdate;
        // One byte is enough, since the gate then reads only these fields and not the package
        // contents.
        File ready = RequiredUpdateGate.file(activity);
        Files.write(ready.toPath(), new byte[] {1});
        gate.verifiedReady = ready;
        gate.verifiedLength = ready.length();
        gate.verifiedModified = ready.lastModified();
        gate.verifiedRelease = gate.required;
        // show() redraws the dialog from the fields, so the positive button now installs the
        // package that is already there.
        gate.show();
        View install = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("نصب نسخهٔ آماده", ((TextView) install).getText().toString());

        // Package installs are not yet permitted, so the first click opens the unknown-sources
        // settings for this package.
        install.performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:org.dralara.app", settings.getDataString());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once installs are allowed, a pause and resume brings the gate back and it starts the
        // installer with a content URI, the APK type, a read grant and the same URI in its
        // ClipData.
        controller.pause().resume();
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://org.dralara.app.qr/required-update.apk",
                installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(installer.getData(), installer.getClipData().getItemAt(0).getUri());

        // With the installed versionCode raised to 2, the next resume finds the requirement met,
        // closes the dialog and initializes the app.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("org.dralara.app")
                .versionCode = 2;
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertTrue(activity.initialized);
    }

    @Test
    public void olderReleaseDoesNotReplaceTheRequiredOne() throws Exception {
        ReleaseActions.offer(3, "3.0");
        MainActivity activity = launch().get();
        AlertDialog dialog = blocked(activity);
        // Lowering the offer to 2 after version 3 was required must not lower the requirement.
        ReleaseActions.offer(2, "2.0");
        View again = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("بررسی دوباره", ((TextView) again).getText().toString());
        again.performClick();
        await(() -> !activity.requiredUpdate.checking);
        // After the recheck the required release is still 3 and the dialog still names it.
        assertEquals(3, activity.requiredUpdate.required.getLong("versionCode"));
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("نسخهٔ 3.0"));
    }

    @Test
    public void damagedPackageIsRefusedByItsHash() throws Exception {
        ReleaseActions.offer(2, "2.0");
        // A damaged package fails the hash check, so nothing is kept or started.
        ReleaseActions.damage();
        MainActivity activity = launch().get();
        AlertDialog dialog = blocked(activity);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !activity.requiredUpdate.busy);
        assertFalse(RequiredUpdateGate.file(activity).exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Update hash", refusal(activity.requiredUpdate.required));
        // The public download route checks the same package and finds no valid site.
        try {
            PublicDownloadRoute.resolveFresh(app);
            fail();
        } catch (java.io.IOException refused) {
            // resolveFresh wraps the integrity refusal in an IOException, and no route is cached.
            assertEquals("APK integrity failed", refused.getCause().getMessage());
        }
        assertNull(PublicDownloadRoute.cached(app, System.currentTimeMillis()));
    }

    @Test
    public void launchLetsTheAppThroughAndCachesTheVerifiedPublicRoute() throws Exception {
        MainActivity activity = launch().get();
        // cached may throw before a route has been written; that counts as not ready yet.
        await(() -> {
            try {
                return PublicDownloadRoute.cached(app, System.currentTimeMillis()) != null;
            } catch (Exception unreadable) {
                return false;
            }
        });
        assertTrue(activity.initialized);
        assertFalse(activity.requiredUpdate.blocks());
        PublicDownloadRoute.Route route = PublicDownloadRoute.cached(app, System.currentTimeMillis());
        assertEquals("https://127.0.0.1/", route.origin);
        assertEquals("https://127.0.0.1/", PublicDownloadRoute.cachedOrigin(app));
        // The route's release is JSON whose "body" is a string that holds the release JSON itself.
        JSONObject release = new JSONObject(new JSONObject(route.release).getString("body"));
        assertEquals(1, release.getLong("versionCode"));
        assertTrue(route.entry.startsWith("dralara://enroll?data="));
    }

    @Test
    public void badOriginsAreRefusedBeforeAnyFetch() throws Exception {
        // Any fetch throws AssertionError, which the catch of IOException below does not take, so
        // reaching one fails the test.
        PublicDownloadRoute.Fetcher none = new PublicDownloadRoute.Fetcher() {
            public String text(String url, long deadline) { throw new AssertionError(url); }
            public void apk(String url, long bytes, String sha, long deadline) {
                throw new AssertionError(url);
            }
        };
        long now = System.currentTimeMillis();
        try {
            PublicDownloadRoute.choose(Arrays.asList("https://localhost/", "https://127.0.0.1:443/",
                    "http://127.0.0.1/", "https://127.0.0.1/app/", "https://u@127.0.0.1/"),
                    EnrollmentLink.trustedKey(app), "", now, now + 5_000, none);
            fail();
        } catch (java.io.IOException refused) {
            assertEquals("Invalid download origin", refused.getCause().getMessage());
        }
    }
}
