/*
 * Renders a two-page PDF flyer: each page gets a white background and a header carrying a
 * Persian-calendar date, then either supplied artwork (or an editor's draft) or a fallback layout
 * of text, numbered step badges and panels, followed by a QR link, its caption and a footer. The
 * public write overloads resolve an origin and a text snapshot, render, and stream the document;
 * checkLayout renders without QR codes only to surface fitting errors. A fresh renderer is built
 * per page around that page's canvas, sharing one snapshot, artwork pair and draft across both
 * pages. Every text block is measured against a fixed box and throws IllegalArgumentException when
 * it overflows, so a bad layout stops rendering instead of clipping.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.icu.util.Calendar;
import android.icu.util.TimeZone;
import android.icu.util.ULocale;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * Text and vector flyer scene. Press-ready artwork supplies the full card.
 */
final class PublicInvitationPdf {
    /**
     * Page size in PDF points (1/72 inch), roughly A5; all coordinates below assume this box, with
     * 25-point side margins (25..395).
     */
    static final int WIDTH = 420;
    static final int HEIGHT = 595;

    private final Context context;
    private final Canvas canvas;
    private final PdfFlyerCopy.Snapshot copy;
    private final PdfFlyerArtwork.Pair artwork;
    /**
     * Two-slot array indexed by side (0 front, 1 back); null means the stored artwork pair is used
     * instead.
     */
    private final byte[][] draft;
    /**
     * Shared paint whose style, colour and stroke width carry over between calls, so each helper
     * sets the attributes it draws with before drawing.
     */
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);

    private PublicInvitationPdf(Context context, Canvas canvas, PdfFlyerCopy.Snapshot copy,
            PdfFlyerArtwork.Pair artwork, byte[][] draft) {
        this.context = context;
        this.canvas = canvas;
        this.copy = copy;
        this.artwork = artwork;
        this.draft = draft;
    }

    /**
     * Month is zero-based in the Calendar API, hence the +1; Locale.US keeps the digits ASCII,
     * zero-padded to four, two and two places.
     */
    static String downloadDate(long instantMillis) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran"),
                new ULocale("fa_IR@calendar=persian"));
        calendar.setTimeInMillis(instantMillis);
        return String.format(Locale.US, "%04d/%02d/%02d", calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    static void write(Context context, OutputStream destination, long instantMillis)
            throws Exception {
        // An empty cached flyer route falls back to the public download origin; the result may
        // still be empty.
        String origin = FlyerDownloadRoute.cached(context);
        if (origin.isEmpty()) origin = PublicDownloadRoute.cachedOrigin(context);
        write(context, destination, instantMillis, origin);
    }

    static void write(Context context, OutputStream destination, long instantMillis,
            String origin) throws Exception {
        write(context, destination, instantMillis, origin, PdfFlyerCopy.snapshot(context));
    }

    static void write(Context context, OutputStream destination, long instantMillis,
            String origin, PdfFlyerCopy.Snapshot snapshot) throws Exception {
        // Checked before rendering so no PDF work is done for a missing sink.
        if (destination == null) throw new IOException("Missing destination");
        PdfDocument document = render(context, snapshot, instantMillis, origin, true);
        try {
            // The finally block closes the document whether writing or flushing fails, releasing
            // its page resources.
            document.writeTo(destination);
            destination.flush();
        } finally {
            document.close();
        }
    }

    /** Editor preview that draws the given draft artwork; the drafts are not stored. */
    static void writeArtworkDraft(TextLaboratory laboratory, OutputStream destination,
            long instantMillis, String origin, byte[] front, byte[] back) throws Exception {
        // The laboratory must be live and still be the one its owner points to; a replaced or
        // ended session is rejected before anything is rendered.
        if (laboratory == null || !laboratory.active() || laboratory.owner.textLab != laboratory)
            throw new IOException("نشست آزمایشگاه پایان یافته است.");
        if (destination == null) throw new IOException("Missing destination");
        // The byte arrays are cloned so later edits by the caller cannot change the pages
        // mid-render.
        byte[][] draft = new byte[][]{
                front == null ? null : front.clone(), back == null ? null : back.clone()};
        PdfDocument document = render(laboratory.owner, PdfFlyerCopy.snapshot(laboratory.owner),
                instantMillis, origin, true, draft);
        try {
            document.writeTo(destination);
            destination.flush();
        } finally {
            document.close();
        }
    }

    /** Renders both pages without QR codes to verify that the text fits. */
    static void checkLayout(Context context, PdfFlyerCopy.Snapshot snapshot) throws Exception {
        // Rendering throws on any overflowing text box; the document is closed right away because
        // only the checks matter.
        render(context, snapshot, System.currentTimeMillis(), "", false).close();
    }

    private static PdfDocument render(Context context, PdfFlyerCopy.Snapshot snapshot,
            long instantMillis, String origin, boolean withQr) throws Exception {
        return render(context, snapshot, instantMillis, origin, withQr, null);
    }

    private static PdfDocument render(Context context, PdfFlyerCopy.Snapshot snapshot,
            long instantMillis, String origin, boolean withQr, byte[][] draft) throws Exception {
        // A null snapshot would fail on the first text lookup, so it is rejected up front with a
        // readable message.
        if (snapshot == null) throw new IOException("متن برگه در دسترس نیست.");
        PdfDocument document = new PdfDocument();
        try {
            String persianDate = downloadDate(instantMillis);
            // Print artwork is required only for a real export; drafts bring their own artwork and
            // layout checks skip it, leaving the pair null.
            PdfFlyerArtwork.Pair artwork = withQr && draft == null
                    ? PdfFlyerArtwork.requirePrintPair(context) : null;
            for (int index = 0; index < 2; index++) {
                // Page numbers are 1-based, so index 0 becomes page 1 (front) and index 1 page 2
                // (back).
                PdfDocument.Page page = document.startPage(
                        new PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, index + 1).create());
                try {
                    PublicInvitationPdf renderer = new PublicInvitationPdf(context,
                            page.getCanvas(), snapshot, artwork, draft);
                    renderer.header(persianDate, index == 0);
                    if (index == 0) renderer.front(origin, withQr);
                    else renderer.back(origin, withQr);
                } finally {
                    // A page must be finished even when drawing throws, otherwise the document
                    // cannot be closed cleanly.
                    document.finishPage(page);
                }
            }
            return document;
        } catch (Throwable failure) {
            document.close();
            throw failure;
        }
    }

    /** Draws the side's artwork or draft; returns false when the text layout must be drawn instead. */
    private boolean artwork(int side) throws Exception {
        // A draft takes precedence over the stored pair; draft[side] may be null.
        return draft == null
                ? PdfFlyerArtwork.draw(artwork, side, canvas)
                : PdfFlyerArtwork.drawDraft(draft[side], canvas);
    }

    /**
     * Shorthand that draws the snapshot's text for key, start-aligned.
     */
    private int text(String key, float left, float top, int width, int maxHeight,
            int color) {
        return text(key, copy.text(key), left, top, width, maxHeight, color,
                Layout.Alignment.ALIGN_NORMAL);
    }

    private int text(String key, String value, float left, float top, int width, int maxHeight,
            int color, Layout.Alignment alignment) {
        // The field spec supplies the weight and the label used in error messages; the size comes
        // from the snapshot.
        PdfFlyerCopy.Field spec = PdfFlyerCopy.field(key);
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setTypeface(AppTypography.font(context, spec.bold));
        paint.setTextSize(copy.size(key));
        paint.setColor(color);
        // Right-to-left direction with 1.5x line spacing and no extra padding, so the measured
        // height is exactly what is compared with maxHeight.
        StaticLayout layout = StaticLayout.Builder.obtain(value, 0, value.length(), paint, width)
                .setTextDirection(TextDirectionHeuristics.RTL).setAlignment(alignment)
                .setIncludePad(false).setLineSpacing(1.5f, 1f)
                .setBreakStrategy(android.text.Layout.BREAK_STRATEGY_HIGH_QUALITY).build();
        // Height overflow throws rather than clipping; for example a body needing three lines of
        // about 15 points each exceeds a 31-point box.
        if (layout.getHeight() > maxHeight)
            throw new IllegalArgumentException("متن یا اندازهٔ «" + spec.label
                    + "» در جای برگه جا نمی\u200cشود؛ متن را کوتاه\u200cتر یا فونت را کوچک\u200cتر کنید.");
        // Each line is also checked for width, catching unbreakable runs wider than the box; the
        // half-point slack absorbs rounding.
        for (int line = 0; line < layout.getLineCount(); line++) {
            if (layout.getLineRight(line) - layout.getLineLeft(line)
                    > width + 0.5f) {
                throw new IllegalArgumentException("عرض متن «" + spec.label
                        + "» بیش از جای برگه است.");
            }
        }
        canvas.save();
        canvas.translate(left, top);
        layout.draw(canvas);
        canvas.restore();
        // Returns the laid-out height; the callers here place blocks at fixed offsets and ignore
        // it.
        return layout.getHeight();
    }

    private void line(float x1, float y1, float x2, float y2, float width, int color) {
        pen.setShader(null);
        pen.setColor(color);
        pen.setAlpha(255);
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeWidth(width);
        canvas.drawLine(x1, y1, x2, y2, pen);
    }

    private void panel(float left, float top, float width, float height, int fill, int border,
            float radius) {
        pen.setShader(null);
        pen.setStyle(Paint.Style.FILL);
        pen.setColor(fill);
        pen.setAlpha(255);
        canvas.drawRoundRect(left, top, left + width, top + height, radius, radius, pen);
        // Passing Color.TRANSPARENT skips the outline and leaves a plain filled rounded box.
        if (border != Color.TRANSPARENT) {
            pen.setStyle(Paint.Style.STROKE);
            pen.setStrokeWidth(0.65f);
            pen.setColor(border);
            canvas.drawRoundRect(left, top, left + width, top + height, radius, radius, pen);
        }
    }

    private void header(String persianDate, boolean front) {
        // Clears the page to white first, so everything drawn later, including artwork, sits on an
        // opaque background.
        canvas.drawColor(Color.WHITE);
        line(25, 18, 395, 18, 1.4f, Color.BLACK);
        // The brand box is right-aligned at the right margin: 420 - 25 - 145 = 250 is its left
        // edge.
        text("header.brand", WIDTH - 25 - 145, 24, 145, 19,
                Color.BLACK);
        // The date text is taken from the snapshot and its placeholder token is swapped for the
        // formatted date before layout.
        text("header.date", copy.text("header.date").replace("{تاریخ}", persianDate), 25, 25,
                210, 17, 0xFF444444, Layout.Alignment.ALIGN_NORMAL);
        line(25, 45, 395, 45, 0.5f, Color.BLACK);
        text(front ? "front.eyebrow" : "back.eyebrow", 25, 53, 370, 19,
                0xFF444444);
    }

    /**
     * Draws one numbered step: a black badge at the right margin, a title and body to its left,
     * and a connector down to the next step.
     */
    private void step(String sideKey, int number, float top, int height) {
        String stepKey = sideKey + ".step" + number;
        // The badge circle of radius 13 spans x 368..394 and y top+2..top+28.
        float badgeCenterY = top + 15;
        int badge = 26;
        pen.setStyle(Paint.Style.FILL);
        pen.setColor(Color.BLACK);
        pen.setAlpha(255);
        canvas.drawCircle(381f, badgeCenterY, 13f, pen);
        // The step number is centred inside the round badge.
        TextPaint numPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        numPaint.setTypeface(AppTypography.font(context, true));
        numPaint.setTextSize(copy.size(stepKey + ".number"));
        numPaint.setColor(Color.WHITE);
        String numberText = copy.text(stepKey + ".number");
        StaticLayout numberLayout = StaticLayout.Builder.obtain(numberText, 0,
                        numberText.length(), numPaint, badge)
                .setTextDirection(TextDirectionHeuristics.RTL)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(false).build();
        // The number layout is 26 wide starting at x 368, so it centres on the badge at x 381;
        // text taller than the badge is rejected.
        if (numberLayout.getHeight() > badge)
            throw new IllegalArgumentException("شمارهٔ قدم در نشان برگه جا نمی\u200cشود.");
        canvas.save();
        canvas.translate(368f, badgeCenterY - numberLayout.getHeight() / 2f);
        numberLayout.draw(canvas);
        canvas.restore();
        // Back steps are 52 tall against 56 on the front, so the body starts one point higher
        // there.
        int bodyGap = "back".equals(sideKey) ? 20 : 21;
        text(stepKey + ".title", 25, top, 327, 19, Color.BLACK);
        text(stepKey + ".body", 25, top + bodyGap, 327, height - bodyGap, 0xFF333333);
        // Steps 1 to 3 get a connector at x 381 from just under the badge (top+31) to 4 points
        // above the next step; step 4 has none.
        if (number < 4)
            line(WIDTH - 25 - 14, top + 31, WIDTH - 25 - 14, top + height - 4, .65f, 0xFF999999);
    }

    private void front(String origin, boolean withQr) throws Exception {
        // When artwork covers the side, only the QR block and footer are drawn on top of it.
        if (!artwork(0)) {
            text("front.title", 25, 74, 370, 40, Color.BLACK);
            text("front.subtitle", 25, 117, 370, 23, 0xFF444444);
            for (int step = 1; step <= 4; step++)
                step("front", step, 145 + (step - 1) * 56, 56);
            panel(25, 376, 370, 82, 0xFFF4F4F4, 0xFF777777, 7);
            line(25 + 11, 376, 25 + 80, 376, 2, Color.BLACK);
            text("front.money.title", 25 + 11, 383, 348, 21,
                    Color.BLACK);
            text("front.money.body", 25 + 11, 406, 348, 46, 0xFF252525);
        }
        // The citizen link goes into a 95-point square whose top-left is 25,466; the caption
        // starts at x 141, 21 points to its right.
        if (withQr) qr(PublicStart.link(origin, "citizen"), 25, 466, 95);
        int textLeft = 141;
        text("front.qr.title", textLeft, 473, WIDTH - 25 - textLeft, 24,
                Color.BLACK);
        text("front.qr.body", textLeft, 500, WIDTH - 25 - textLeft, 39, Color.BLACK);
        text("front.developer", textLeft, 542, WIDTH - 25 - textLeft, 19, 0xFF333333);
        line(25, 564, 395, 564, 0.5f, Color.BLACK);
        text("front.footer", 25, 565, 370, 15, 0xFF444444);
    }

    private void back(String origin, boolean withQr) throws Exception {
        if (!artwork(1)) {
            text("back.title", 25, 74, 370, 36, Color.BLACK);
            text("back.subtitle", 25, 113, 370, 22, 0xFF444444);
            panel(25, 143, 370, 64, 0xFFF4F4F4, 0xFFAAAAAA, 7);
            text("back.intro.title", 36, 149, 348, 20,
                    Color.BLACK);
            text("back.intro.body", 36, 171, 348, 34, 0xFF333333);
            for (int step = 1; step <= 4; step++)
                step("back", step, 212 + (step - 1) * 52, 52);
            panel(25, 426, 370, 54, Color.WHITE, 0xFFAAAAAA, 5);
            text("back.network.title", 25 + 10, 430, 350, 16,
                    Color.BLACK);
            text("back.network.body", 25 + 10, 447, 350, 31, 0xFF444444);
        }
        // The back uses the developer link in a smaller 80-point square, so its caption starts
        // further left at x 120.
        if (withQr) qr(PublicStart.link(origin, "developer"), 25, 481, 80);
        int textLeft = 120;
        text("back.qr.title", textLeft, 481, WIDTH - 25 - textLeft, 22,
                Color.BLACK);
        text("back.qr.body", textLeft, 507, WIDTH - 25 - textLeft, 31, Color.BLACK);
        text("back.qr.note", textLeft, 541, WIDTH - 25 - textLeft, 20, 0xFF444444);
        line(25, 564, 395, 564, 0.5f, Color.BLACK);
        text("back.footer", 25, 565, 370, 15, 0xFF444444);
    }

    private void qr(String value, float left, float top, float side) throws Exception {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // Four modules of quiet zone and medium error correction are requested from ZXing.
        hints.put(EncodeHintType.MARGIN, 4);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        // Encoded at 600x600 and scaled down onto the page; each pixel is set from the matrix, 600
        // x 600 = 360,000 entries.
        BitMatrix matrix = new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE,
                600, 600, hints);
        Bitmap image = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        try {
            int[] pixels = new int[360_000];
            // Direct, opaque rasterization of every QR module.
            for (int y = 0; y < 600; y++)
                for (int x = 0; x < 600; x++) pixels[y * 600 + x] = matrix.get(x, y)
                        ? Color.BLACK : Color.WHITE;
            image.setPixels(pixels, 0, 600, 0, 0, 600, 600);
            pen.setColor(Color.BLACK);
            pen.setAlpha(255);
            pen.setShader(null);
            // Filtering off keeps module edges hard when the bitmap is shrunk into the target
            // square.
            pen.setFilterBitmap(false);
            canvas.drawBitmap(image, null, new RectF(left, top, left + side, top + side), pen);
        } finally {
            // The bitmap is only needed for this draw call, so it is recycled even when drawing
            // throws.
            image.recycle();
        }
    }
}
