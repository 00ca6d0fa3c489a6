/*
 * Drives the flyer artwork end to end under Robolectric with native graphics, with StandInHost
 * started before each test. The helpers sign in as the admin and reach the artwork editor through
 * the text lab, answer its document picker with bytes held in memory, and render a freshly built
 * flyer to sample one pixel. The tests import and publish a face, take the blank template back in
 * as a duplex design, push a locally installed newer manifest to the host through the help
 * screen's background sync, and check that the relay refuses a manifest edited after signing. The
 * await and shown helpers, and the wait for previews after each test, come from FlyerJobsTest.
 */
package org.dralara.app;

import static org.dralara.app.FlyerJobsTest.await;
import static org.dralara.app.FlyerJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.dralara.standin.StandInHost;
import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

/** The flyer artwork: the lab's editor, the relay against the host and the blank template. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArtworkJobsTest {
    /**
     * The Robolectric application; the content resolver shadow, the cache directory and every
     * static call in these tests go through it.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set only by openEditor, so pick and countTexts work only in tests that opened the editor
     * first.
     */
    private MainActivity main;

    @Before
    public void host() throws Exception {
        // Must run before anything that resolves the host route or reads a setting such as
        // admin.code.
        StandInHost.start();
    }

    @After
    public void previewsDone() throws Exception {
        // Blocks until the shared preview pool is idle, so a render started by this test cannot
        // finish during the next one.
        FlyerJobsTest.previewsFinished();
    }

    /** Signs in as the admin, opens the text lab and its flyer artwork editor. */
    private void openEditor() throws Exception {
        // Builds MainActivity from the launcher intent and takes it through setup, so it is
        // created, started and resumed before the lab is opened.
        main = Robolectric.buildActivity(MainActivity.class, app.getPackageManager()
                .getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // The admin session comes from logging in with the host's admin.code setting, and the text
        // lab opens with that session.
        main.openTextLaboratory(AdminClient.login(app, StandInHost.setting("admin.code")));
        ArrayList<View> flyer = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT also matches views whose text only contains the label, so longer
        // labels can land in this list; the next step keeps exact matches only.
        main.getWindow().getDecorView().findViewsWithText(flyer, "برگهٔ فراخوان",
                View.FIND_VIEWS_WITH_TEXT);
        flyer.removeIf(view -> !"برگهٔ فراخوان".equals(((TextView) view).getText().toString()));
        // Clicking the first exact match opens a list dialog.
        flyer.get(0).performClick();
        // Clicks the fourth entry of that list (index 3), which opens the artwork editor; the
        // await then waits for the editor's ready message.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        await(() -> shown("طرح فعلی آماده است. فایل خود را انتخاب کنید، پیش‌نمایش را ببینید و سپس منتشر کنید."));
    }

    private void tap(Object tagOrText) throws Exception {
        // Waits until a showing dialog holds a view with this tag or text, clicks it, then idles
        // the main looper so work posted by the click runs before the next step.
        await(() -> shown(tagOrText)).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Answers the editor's file pick with a document of these bytes. */
    private void pick(String name, byte[] document) {
        // Takes the request the editor started for a result; without an earlier tap on an import
        // button there is none, and this fails.
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        // The file name is appended to a document URI under the external-storage provider;
        // registerInputStream makes the shadow resolver serve the given bytes for exactly that
        // URI.
        Uri chosen = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A" + name);
        shadowOf(app.getContentResolver()).registerInputStream(chosen,
                new ByteArrayInputStream(document));
        // Delivers RESULT_OK with the URI to the activity, as if the user had chosen the file.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, new Intent().setData(chosen));
    }

    /** A PNG of the A5 shape in one colour. */
    private static byte[] png(int color) {
        // 840×1190 is twice the 420×595 page rendered in flyerBodyColour, so it has the same
        // proportions as the page.
        Bitmap page = Bitmap.createBitmap(840, 1190, Bitmap.Config.ARGB_8888);
        page.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless and Android ignores the quality value for it, so the colour survives
        // exactly and only the flyer's rendering can shift it.
        page.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The colour at the middle of the front's artwork box on a flyer built now. */
    private int flyerBodyColour() throws Exception {
        // The file is overwritten on each call.
        File pdf = new File(app.getCacheDir(), "check.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            // The flyer is built at this moment with the freshly resolved route, so it uses
            // whatever artwork is installed when this runs.
            PublicInvitationPdf.write(app, out, System.currentTimeMillis(),
                    FlyerDownloadRoute.resolveFresh(app));
        }
        try (ParcelFileDescriptor file = ParcelFileDescriptor.open(pdf,
                ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(file);
             PdfRenderer.Page front = renderer.openPage(0)) {
            // One bitmap pixel per page point; with a null clip and a null transform the renderer
            // scales the page to fill the bitmap.
            Bitmap sheet = Bitmap.createBitmap(420, 595, Bitmap.Config.ARGB_8888);
            front.render(sheet, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
            // x 210 is the horizontal middle of the 420 width; y 266 is taken as lying inside the
            // front's artwork box.
            return sheet.getPixel(210, 266);
        }
    }

    /** Import a face, preview it privately, publish it; the printed flyer then shows it. */
    @Test
    public void editorPublishesAnImportedFaceThatTheFlyerPrints() throws Exception {
        openEditor();
        // This tag starts the picker for the front face, which pick answers next.
        tap("artwork-front-import231");
        // The opaque colour has red 0x1E and blue 0xA8, the two channels the final assertion
        // checks.
        pick("front.png", png(0xFF1E5AA8));
        // After this message the acknowledgement checkbox is ticked directly through setChecked,
        // without a click.
        await(() -> shown("فایل آماده شد. بیرون کادر از طرح حذف شده است؛ هر دو طرف را در پیش‌نمایش نهایی بررسی کنید."));
        ((CheckBox) shown("می‌دانم فقط نوشته‌های داخل کادر چاپ می‌شوند؛ بالای صفحه و پایین کد، حفاظت‌شده‌اند.")).setChecked(true);
        tap("پیش‌نمایش نهایی با تاریخ و کد تازه");
        // The supplier returns null until the preview-ready text shows, which keeps await polling;
        // after that it returns the newest dialog, taken to be the review.
        AlertDialog review = (AlertDialog) await(() -> shown("پیش‌نمایش آماده است؛ روی برگه و پشت آن را بررسی کنید.") == null
                ? null : ShadowDialog.getLatestDialog());
        // The positive button accepts the reviewed preview before publishing.
        review.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tap("انتشار سراسری طرح بررسی‌شده");
        // Waits for the confirmation that the signed artwork was stored.
        await(() -> shown("طرح امضاشده با تأیید زندهٔ میزبان ذخیره شد. گوشی‌ها پس از دریافت کامل همین طرح، برگهٔ تازه را با آن می‌سازند. فایل‌های قبلی تغییر نمی‌کنند."));
        int body = flyerBodyColour();
        // Allows a rendering drift of under 12 per channel, and green is not checked: a pixel
        // 0xFF1F59A6 passes, since |0x1F−0x1E| is 1 and |0xA6−0xA8| is 2. The message is the pixel
        // in hex.
        assertTrue(Integer.toHexString(body), Math.abs(Color.blue(body) - 0xA8) < 12
                && Math.abs(Color.red(body) - 0x1E) < 12);
    }

    /** The blank A5 template is shared, comes back as a duplex PDF, and a face resets. */
    @Test
    public void blankTemplateComesBackAsADuplexDesignAndAFaceResets() throws Exception {
        openEditor();
        // Downloading the guide leads to a dialog whose send button starts a chooser.
        tap("artwork-guide-download231");
        tap("ارسال");
        // The started activity is the chooser; its EXTRA_INTENT holds the inner send intent that
        // carries the stream.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri template = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(PdfFlyerArtworkGuide.uri(), template);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads the shared template back through the resolver, just as a receiving app would read
        // it.
        try (java.io.InputStream in = app.getContentResolver().openInputStream(template)) {
            in.transferTo(bytes);
        }
        // The download dialog is closed so that shown searches the editor and not that dialog.
        ShadowDialog.getLatestDialog().dismiss();
        // The duplex import takes one document for both faces, here the template just shared.
        tap("artwork-duplex-import231");
        pick("filled.pdf", bytes.toByteArray());
        await(() -> shown("فایل آماده شد. بیرون کادر از طرح حذف شده است؛ هر دو طرف را در پیش‌نمایش نهایی بررسی کنید."));
        // After a duplex import both faces carry the imported-image label; resetting the front
        // leaves one.
        assertEquals(2, countTexts("تصویر بارگذاری‌شده"));
        tap("بازگشت به طرح برنامه");
        assertEquals(1, countTexts("تصویر بارگذاری‌شده"));
        assertTrue(shown("روی برگه به طرح متنی برنامه برگشت؛ پیش‌نمایش تازه را بررسی کنید.") != null);
    }

    /**
     * Counts matching views in the editor's whole window, reached through the root of a view known
     * by its tag; the match is on substrings.
     */
    private int countTexts(String text) {
        ArrayList<View> found = new ArrayList<>();
        shown("artwork-front-import231").getRootView().findViewsWithText(found, text,
                View.FIND_VIEWS_WITH_TEXT);
        return found.size();
    }

    /** The help screen's background sync hands the phone's newer artwork to the host. */
    @Test
    public void backgroundSyncHandsNewerArtworkToTheHost() throws Exception {
        // Resolves the host route and brings the phone up to the host's current artwork, with a 10
        // s deadline.
        String host = FlyerDownloadRoute.resolveFresh(app);
        PdfFlyerArtworkRelay.refresh(app, host, System.currentTimeMillis() + 10_000,
                new BoundedHttps.CancelToken());
        // Null when nothing is installed yet; the publish then uses revision 0 as its base.
        PdfFlyerArtwork.SignedManifest held = PdfFlyerArtwork.latest(app);
        File picked = new File(app.getCacheDir(), "back.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(png(0xFF2E8B57));
        }
        // Reads the picked PNG through a file URI into a draft face that holds a descriptor and
        // bytes.
        PdfFlyerArtwork.DraftFace back = PdfFlyerArtwork.importFace(app, Uri.fromFile(picked));
        // Publishes a manifest with no front and the new back, based on the held revision, with a
        // nonce from nanoTime that differs on each call.
        UiTextUpdates.Patch patch = AdminClient.publishText(app, Ledger.active(app),
                AdminClient.login(app, StandInHost.setting("admin.code")), PdfFlyerArtwork.SOURCE,
                new PdfFlyerArtwork.Manifest(null, back.descriptor).value(),
                held == null ? 0 : held.revision, "artwork-sync-" + System.nanoTime());
        // Verifies the returned envelope into a signed manifest and installs it with the back's
        // bytes; true means the phone now holds it.
        PdfFlyerArtwork.SignedManifest signed = PdfFlyerArtwork.verify(app, patch.envelope);
        assertTrue(PdfFlyerArtwork.install(app, signed, null, back.bytes()));
        // The relay's own pause between background runs of this process has passed.
        ShadowSystemClock.advanceBy(Duration.ofDays(30));
        // Launching the help screen for the flyer starts its background sync.
        help();
        // Polls the host's public-artwork endpoint over the real relay IO. The reply counts only
        // when it carries a manifest whose verified id equals the installed one; an unreachable
        // host, a bad reply or a failed verification all give null, so await retries for up to 90
        // s.
        JSONObject hosted = await(() -> {
            try {
                JSONObject reply = new JSONObject(new String(new PdfFlyerArtworkRelay.Live()
                        .exchange(host + "?action=public-artwork", "GET", null, "application/json",
                                PdfFlyerArtworkRelay.MAX_METADATA,
                                System.currentTimeMillis() + 5_000, new BoundedHttps.CancelToken()),
                        StandardCharsets.UTF_8));
                return reply.isNull("manifest") || !signed.id.equals(
                        PdfFlyerArtwork.verify(app, reply.getJSONObject("manifest")).id) ? null : reply;
            } catch (Exception unreachable) {
                return null;
            }
        });
        // The reply's format field v must be 1.
        assertEquals(1, hosted.getInt("v"));
    }

    private void help() {
        Robolectric.buildActivity(DownloadHelpActivity.class,
                new Intent(app, DownloadHelpActivity.class).putExtra("kind", "flyer")).setup();
    }

    /** An artwork manifest changed after signing is refused by the relay. */
    @Test
    public void relayRefusesAManifestChangedAfterSigning() throws Exception {
        // The key pin supplies the record's who value through Ledger.hash.
        String pin = EnrollmentLink.trustedKey(app);
        // A descriptor with a 64-character value, "ab" repeated 32 times, and size 1000, and no
        // back face.
        String value = new PdfFlyerArtwork.Manifest(new PdfFlyerArtwork.Descriptor(
                "ab".repeat(32), 1000), null).value();
        // StandInHost.signed wraps this record into an envelope whose body string is what gets
        // signed.
        JSONObject genuine = StandInHost.signed(new JSONObject().put("type", "announcement")
                .put("group", "charity-announcements").put("round", 0)
                .put("who", Ledger.hash(pin)).put("name", "خیریه")
                .put("time", System.currentTimeMillis()).put("nonce", "artwork-nonce-0001")
                .put("data", new JSONObject().put("title", "متن برنامه")
                        .put("text", "به\u200cروزرسانی متن رابط").put("uiText", new JSONObject()
                                .put("v", 1).put("key", UiTextUpdates.key(PdfFlyerArtwork.SOURCE))
                                .put("source", PdfFlyerArtwork.SOURCE).put("value", value)
                                .put("revision", 1))));
        // Unchanged, the envelope verifies and yields revision 1.
        assertEquals(1, PdfFlyerArtwork.verify(app, genuine).revision);
        // The copy made through toString leaves genuine untouched; only the body text changes,
        // from revision 1 to 9, and the signature stays as it was.
        JSONObject changed = new JSONObject(genuine.toString()).put("body",
                genuine.getString("body").replace("\"revision\":1", "\"revision\":9"));
        // Injected IO that ignores every argument and always answers with the edited manifest.
        PdfFlyerArtworkRelay.IO host = (url, method, body, accept, max, deadline, token) ->
                new JSONObject().put("v", 1).put("manifest", changed).toString()
                        .getBytes(StandardCharsets.UTF_8);
        // The refresh must throw instead of accepting the changed body.
        assertThrows(Exception.class, () -> PdfFlyerArtworkRelay.refresh(app,
                FlyerDownloadRoute.resolveFresh(app), System.currentTimeMillis() + 5_000,
                new BoundedHttps.CancelToken(), host));
        // Nothing was installed from the refused reply.
        assertNull(PdfFlyerArtwork.latest(app));
    }
}
