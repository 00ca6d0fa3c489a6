/*
 * Drives the A5 flyer from MainActivity and DownloadHelpActivity: saving it, previewing both
 * faces, checking its layout, retrying after a storage fault, opening it from history, printing it
 * and serving files through the app's provider. Each test starts StandInHost and refreshes the
 * artwork relay, and each ends by waiting for the shared preview pool to go idle. ArtworkJobsTest
 * also uses the static helpers await, shown and previewsFinished. Saved PDFs are checked by
 * rendering a page with PdfRenderer and decoding its QR with ZXing.
 */
package org.dralara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.dralara.standin.StandInHost;
import org.dralara.standin.pdf.ShadowPrintManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/** The A5 flyer and the saved files, from the app's start against the stand-in host. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlyerJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void host() throws Exception {
        // The host must be up before the route is resolved and the relay refreshed.
        StandInHost.start();
        // The phone first holds the artwork that an earlier test left on the host, as its relay
        // brings it: until then a flyer refuses to print without the newest artwork.
        PdfFlyerArtworkRelay.refresh(app, FlyerDownloadRoute.resolveFresh(app),
                System.currentTimeMillis() + 10_000, new BoundedHttps.CancelToken());
    }

    @After
    public void previewsDone() throws Exception {
        previewsFinished();
    }

    /** A preview still rendering when a test ends would be handed to the next test's start. */
    static void previewsFinished() throws Exception {
        // Reads the private static WORKER by reflection; it has to be a ThreadPoolExecutor, or the
        // cast fails.
        java.lang.reflect.Field worker = FlyerPreviewWorker.class.getDeclaredField("WORKER");
        worker.setAccessible(true);
        java.util.concurrent.ThreadPoolExecutor previews =
                (java.util.concurrent.ThreadPoolExecutor) worker.get(null);
        // Up to 1200 polls of 50 ms, about 60 s, and then it carries on regardless; getActiveCount
        // is an approximation. The idle that follows delivers results the workers posted to the
        // main thread.
        for (int wait = 0; wait < 1200 && previews.getActiveCount() > 0; wait++) Thread.sleep(50);
        ShadowLooper.idleMainLooper();
    }

    /** Lets the main looper run until found gives a value (90 s at most). */
    static <T> T await(Supplier<T> found) throws Exception {
        // Each round idles the main looper before it asks, so posted work is seen; past 90 s, fail
        // throws an AssertionError.
        for (long end = System.currentTimeMillis() + 90_000; ; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            T value = found.get();
            if (value != null) return value;
            if (System.currentTimeMillis() > end) fail("timed out");
        }
    }

    /** The view with tag, or the first with text, in a dialog on screen. */
    static View shown(Object tagOrText) {
        // Only showing dialogs are searched, never the activity's own window (view covers that);
        // the first dialog in ShadowDialog's order that matches wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            View root = dialog.getWindow().getDecorView();
            // Within a dialog a tag match comes before a text match; the text match is on
            // substrings.
            View tagged = root.findViewWithTag(tagOrText);
            if (tagged != null) return tagged;
            ArrayList<View> texts = new ArrayList<>();
            // String.valueOf lets a tag object be tried as text as well.
            root.findViewsWithText(texts, String.valueOf(tagOrText), View.FIND_VIEWS_WITH_TEXT);
            if (!texts.isEmpty()) return texts.get(0);
        }
        return null;
    }

    private DownloadHelpActivity help(String kind) {
        // The kind extra picks which help screen opens.
        return Robolectric.buildActivity(DownloadHelpActivity.class,
                new Intent(app, DownloadHelpActivity.class).putExtra("kind", kind)).setup().get();
    }

    static View view(Activity activity, Object tag) {
        // Searches the activity's window only, not its dialogs.
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    /** The QR code on a page of the PDF behind uri, as the app's PDF renderer draws it. */
    private String qr(Uri uri, int page) throws Exception {
        try (ParcelFileDescriptor file = app.getContentResolver().openFileDescriptor(uri, "r");
             PdfRenderer pdf = new PdfRenderer(file);
             PdfRenderer.Page side = pdf.openPage(page)) {
            // Every saved flyer has two pages of 420×595 points.
            assertEquals(2, pdf.getPageCount());
            assertEquals(420, side.getWidth());
            assertEquals(595, side.getHeight());
            // Rendering at twice the page size gives the QR reader more pixels per module.
            Bitmap sheet = Bitmap.createBitmap(840, 1190, Bitmap.Config.ARGB_8888);
            // A new bitmap is transparent black, and RGBLuminanceSource ignores alpha, so without
            // this white fill unpainted areas would read as dark.
            sheet.eraseColor(0xFFFFFFFF);
            side.render(sheet, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
            int[] pixels = new int[840 * 1190];
            sheet.getPixels(pixels, 0, 840, 0, 0, 840, 1190);
            // TRY_HARDER makes ZXing search longer for a code on a full page.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(840, 1190, pixels))),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, true)).getText();
        }
    }

    /** "Print" on the journey's stage 2 saves the duplex A5 flyer with its route's codes. */
    @Test
    public void journeyPrintSavesTheDuplexFlyerWithTheCodesOfItsRoute() throws Exception {
        // This app's ledger is joined before launch.
        IndividualParticipation.join(app, Ledger.active(app), null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, app.getPackageManager()
                .getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // Stage 2 opens first; the idle lets it lay out before its print button is clicked.
        view(main, "journey221-mission-print").performClick();
        ShadowLooper.idleMainLooper();
        view(main, "individual-outreach-print").performClick();
        await(() -> shown("automatic-flyer-ready"));
        PdfDownloadHistory history = new PdfDownloadHistory(app);
        // Takes the first history entry as the file just saved and gets its URI.
        Uri saved = history.source(history.entries().get(0));
        // Saved flyers are served by the app's own provider.
        assertEquals("org.dralara.app.qr", saved.getAuthority());
        String route = FlyerDownloadRoute.cached(app);
        // The front page links the route's citizen start and the back page its developer start.
        assertEquals(PublicStart.link(route, "citizen"), qr(saved, 0));
        assertEquals(PublicStart.link(route, "developer"), qr(saved, 1));
    }

    /** Text that does not fit its box is refused, naming the field. */
    @Test
    public void layoutCheckRefusesTextThatDoesNotFitItsBox() throws Exception {
        PdfFlyerCopy.Snapshot copy = PdfFlyerCopy.snapshot(app);
        // The default copy passes the check without throwing.
        PublicInvitationPdf.checkLayout(app, copy);
        PdfFlyerCopy.Field title = PdfFlyerCopy.field("front.title");
        String wide = "از خودتان شروع کنید و دیگران را هم همراه کنید تا همه برسند";
        // A long title at the field's largest size must not fit and is refused.
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> PublicInvitationPdf.checkLayout(app,
                        copy.with("front.title", wide, title.maxSize)));
        // The message names the field by its label.
        assertTrue(refused.getMessage().contains(title.label));
    }

    /** The journey's stage 2 shows both faces of the live flyer as thumbnails. */
    @Test
    public void journeyStageTwoShowsLiveThumbnailsOfBothFaces() throws Exception {
        IndividualParticipation.join(app, Ledger.active(app), null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, app.getPackageManager()
                .getLaunchIntentForPackage(app.getPackageName())).setup().get();
        view(main, "journey221-mission-print").performClick();
        // Each face is awaited on its own, since the two thumbnails can finish at different times.
        for (String face : new String[]{"flyer220-preview-front", "flyer220-preview-back"}) {
            Bitmap page = await(() -> {
                ImageView image = (ImageView) view(main, face);
                return image.getDrawable() == null ? null
                        : ((BitmapDrawable) image.getDrawable()).getBitmap();
            });
            // Thumbnails are 300×425.
            assertEquals(300, page.getWidth());
            assertEquals(425, page.getHeight());
        }
        assertEquals("پیش‌نمایش برگه آماده است.",
                ((TextView) view(main, "flyer220-preview-status")).getText().toString());
    }

    /** The citizens' help screen previews the flyer's two faces in large. */
    @Test
    public void citizenHelpPreviewsTheFlyerInLarge() throws Exception {
        DownloadHelpActivity help = help("flyer");
        view(help, "citizen-flyer-preview").performClick();
        ImageView back = await(() -> (ImageView) shown("flyer-preview-back"));
        // The large preview is 840 pixels wide.
        assertEquals(840, ((BitmapDrawable) back.getDrawable()).getBitmap().getWidth());
        assertNotNull(shown("flyer-preview-front"));
    }

    /** The citizen guide's "print" saves the flyer, then views it and sends it. */
    @Test
    public void citizenGuidePrintSavesTheFlyerThenViewsAndSendsIt() throws Exception {
        DownloadHelpActivity help = help("flyer");
        view(help, "citizen-print-action").performClick();
        View ready = await(() -> shown("automatic-flyer-ready"));
        // The ready dialog's send button starts a chooser whose inner intent carries the PDF.
        ready.findViewWithTag("automatic-flyer-send").performClick();
        Intent send = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri saved = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream lies under the provider's saved-pdf path.
        assertTrue(saved.toString().startsWith("content://org.dralara.app.qr/saved-pdf/"));
        assertEquals("application/pdf", send.getType());
        ready.findViewWithTag("automatic-flyer-view").performClick();
        // Viewing opens a sheet found by its back face's label.
        View sheet = await(() -> shown("پشت برگه · برنامه‌نویسان"));
        List<View> images = new ArrayList<>();
        // Both faces show as bitmaps, each 840 wide.
        collect(sheet.getRootView(), images);
        assertEquals(2, images.size());
        for (View image : images) {
            Bitmap page = ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
            assertEquals(840, page.getWidth());
        }
    }

    private static void collect(View view, List<View> images) {
        // Only ImageViews that hold a BitmapDrawable are collected, depth first.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable)
            images.add(view);
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                collect(((android.view.ViewGroup) view).getChildAt(i), images);
    }

    /** A storage fault shows the failure dialog; its retry then saves. */
    @Test
    public void failedFlyerOffersRetryAndHistory() throws Exception {
        // An empty file takes the staging path, so saving the flyer fails; createNewFile returning
        // true shows nothing was there before.
        File staging = new File(app.getFilesDir(), "automatic-public-pdf");
        assertTrue(staging.createNewFile());
        DownloadHelpActivity help = help("flyer");
        view(help, "citizen-print-action").performClick();
        await(() -> shown("ذخیرهٔ برگه انجام نشد"));
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(failed).getMessage().toString().startsWith("ذخیرهٔ فایل داخل برنامه انجام نشد."));
        // The neutral button opens the history, still empty here.
        failed.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        await(() -> shown("هنوز برگه‌ای در سابقه ذخیره نشده است."));
        // With the obstacle removed, the positive button's retry saves.
        assertTrue(staging.delete());
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shown("automatic-flyer-ready"));
    }

    /** While "print" cools down it opens the history; a saved flyer prints A5 duplex. */
    @Test
    public void historyOpensASavedFlyerThatPrintsA5Duplex() throws Exception {
        // Saves a flyer directly, so the history has an entry before the screen opens.
        AutomaticFlyerDownload.perform(app, System.currentTimeMillis(), (context, out, stamp) ->
                PublicInvitationPdf.write(context, out, stamp, FlyerDownloadRoute.resolveFresh(context)));
        // While print cools down, the print action opens the history instead.
        new CitizenMissionCooldown(app).start("print");
        DownloadHelpActivity help = help("flyer");
        view(help, "citizen-print-action").performClick();
        PdfDownloadHistory.Entry entry = new PdfDownloadHistory(app).entries().get(0);
        await(() -> shown(entry.name)).performClick();
        await(() -> shown("چاپ همین فایل")).performClick();
        // Print jobs are recorded by the ShadowPrintManager in org.dralara.standin.pdf; the first
        // is the one just started.
        ShadowPrintManager.Job job = ShadowPrintManager.jobs().get(0);
        // Waits for the job's done count to reach zero.
        await(() -> job.done.getCount() == 0 ? job : null);
        assertEquals(null, job.failure);
        // Two pages were printed, and the document info agrees.
        assertEquals(2, job.pages);
        assertEquals(2, job.info.getPageCount());
        assertEquals(PrintAttributes.MediaSize.ISO_A5, job.attributes.getMediaSize());
        // A5 paper, printed on both sides and flipped on the long edge.
        assertEquals(PrintAttributes.DUPLEX_MODE_LONG_EDGE, job.attributes.getDuplexMode());
    }

    /** The help screen's last-flyer button opens the newest saved flyer. */
    @Test
    public void lastFlyerButtonOpensTheNewestSavedFlyer() throws Exception {
        DownloadHelpActivity help = help("flyer");
        view(help, "last-saved-public-pdf").performClick();
        // With nothing saved yet, the button reports an empty history.
        assertNotNull(await(() -> shown("هنوز برگه‌ای در سابقه ذخیره نشده است.")));
        ShadowDialog.getLatestDialog().dismiss();
        // Keeps the saved URI to compare with what the send step shares.
        Uri saved = AutomaticFlyerDownload.perform(app, System.currentTimeMillis(),
                (context, out, stamp) -> PublicInvitationPdf.write(context, out, stamp,
                        FlyerDownloadRoute.resolveFresh(context)));
        view(help, "last-saved-public-pdf").performClick();
        AlertDialog ready = (AlertDialog) await(() -> shown("برگهٔ شما آماده است") == null ? null
                : ShadowDialog.getLatestDialog());
        // The neutral button of the ready dialog sends the file.
        ready.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        Intent send = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The newest saved flyer is the one shared.
        assertEquals(saved, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** A document chosen in the file picker keeps its grant. */
    @Test
    public void chosenDocumentKeepsItsGrant() throws Exception {
        DownloadHelpActivity help = help("rescue");
        view(help, "developer-kit-save").performClick();
        // Saving the kit starts a create-document picker.
        Intent pick = shadowOf(help).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        Uri chosen = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fkit.zip");
        // The result grants read, write and persistable permission, as a real picker does.
        shadowOf(help).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        // The app has kept the grant as persisted, with write access.
        assertEquals(chosen, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertTrue(app.getContentResolver().getPersistedUriPermissions().get(0).isWritePermission());
    }

    /** A shared QR image reaches the receiving app through the provider, read-only. */
    @Test
    public void sharedQrImageIsServedReadOnlyByTheProvider() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, app.getPackageManager()
                .getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // Shows the QR dialog for a group link; its positive button shares the image.
        main.qr("dralara://group?data=x", QrPurpose.GROUP, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        ShadowLooper.idleMainLooper();
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The provider reports the image as PNG.
        assertEquals("image/png", app.getContentResolver().getType(image));
        try (InputStream in = app.getContentResolver().openInputStream(image)) {
            // A PNG begins with 0x89 followed by "PNG".
            assertEquals(0x89, in.read());
            assertEquals('P', in.read());
        }
        // The provider refuses opening the image for writing.
        assertThrows(SecurityException.class,
                () -> app.getContentResolver().openFileDescriptor(image, "w"));
        // A path that climbs out of saved-pdf with ".." is refused as not found.
        assertThrows(java.io.FileNotFoundException.class, () -> app.getContentResolver()
                .openFileDescriptor(Uri.parse("content://org.dralara.app.qr/saved-pdf/../x.pdf"), "r"));
    }
}
