// Stand-in for the native part of android.graphics.pdf.PdfDocument, which Robolectric lacks (its
// startPage throws "document is closed!"). A Robolectric shadow, loaded only in test and start runs
// (src/test/resources/robolectric.properties). Each page's canvas is an ordinary Android canvas
// over a bitmap at 3 pixels per point, so the app's own drawing code runs as written; writeTo hands
// the finished pages to Apache PDFBox, which writes a PDF of the same page sizes, each page one
// lossless (Flate) image with its transparency. It renders nothing itself.
package org.dralara.standin.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /** Pixels per PDF point of the page bitmaps (216 dpi). */
    static final int SCALE = 3;

    @RealObject private PdfDocument real;
    private final List<Sheet> finished = new ArrayList<>();
    private Sheet current;

    private static final class Sheet {
        final Bitmap pixels;
        final int width, height;

        Sheet(Bitmap pixels, int width, int height) {
            this.pixels = pixels;
            this.width = width;
            this.height = height;
        }
    }

    @Implementation
    protected long nativeCreateDocument() {
        return 1L;
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        ReflectionHelpers.callInstanceMethod(real, "throwIfClosed");
        ReflectionHelpers.callInstanceMethod(real, "throwIfCurrentPageNotFinished");
        if (info == null) throw new IllegalArgumentException("page cannot be null");
        Bitmap pixels = Bitmap.createBitmap(info.getPageWidth() * SCALE,
                info.getPageHeight() * SCALE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pixels);
        canvas.scale(SCALE, SCALE);
        Rect content = info.getContentRect();
        canvas.translate(content.left, content.top);
        canvas.clipRect(0, 0, content.width(), content.height());
        PdfDocument.Page page = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
        ReflectionHelpers.setField(real, "mCurrentPage", page);
        current = new Sheet(pixels, info.getPageWidth(), info.getPageHeight());
        return page;
    }

    @Implementation
    protected void nativeFinishPage(long document) {
        finished.add(current);
        current = null;
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        try (PDDocument pdf = new PDDocument()) {
            for (Sheet sheet : finished) {
                PDPage page = new PDPage(new PDRectangle(sheet.width, sheet.height));
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    // Whatever the app draws, text included, reaches the PDF only as pixels, so a
                    // reader can neither select nor search its text and zooming shows the 216 dpi
                    // grid, unlike Android's PdfDocument, which writes vector drawing and real
                    // text.
                    content.drawImage(image(pdf, sheet.pixels), 0, 0, sheet.width, sheet.height);
                }
            }
            // The caller's stream stays open, as with the real writeTo.
            pdf.save(new FilterOutputStream(out) {
                @Override
                public void write(byte[] data, int offset, int length) throws IOException {
                    out.write(data, offset, length);
                }

                @Override
                public void close() throws IOException {
                    flush();
                }
            });
        }
    }

    /** The bitmap as an RGB image with its alpha as soft mask, both Flate-compressed. */
    private static PDImageXObject image(PDDocument pdf, Bitmap pixels) throws IOException {
        int w = pixels.getWidth(), h = pixels.getHeight();
        int[] argb = new int[w * h];
        pixels.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] rgb = new byte[w * h * 3], alpha = new byte[w * h];
        for (int i = 0; i < argb.length; i++) {
            rgb[3 * i] = (byte) (argb[i] >> 16);
            rgb[3 * i + 1] = (byte) (argb[i] >> 8);
            rgb[3 * i + 2] = (byte) argb[i];
            alpha[i] = (byte) (argb[i] >>> 24);
        }
        PDImageXObject image = new PDImageXObject(pdf, new ByteArrayInputStream(flate(rgb)),
                COSName.FLATE_DECODE, w, h, 8, PDDeviceRGB.INSTANCE);
        image.getCOSObject().setItem(COSName.SMASK, new PDImageXObject(pdf,
                new ByteArrayInputStream(flate(alpha)), COSName.FLATE_DECODE, w, h, 8,
                PDDeviceGray.INSTANCE));
        return image;
    }

    private static byte[] flate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();
        return out.toByteArray();
    }

    @Implementation
    protected void nativeClose(long document) {
        for (Sheet sheet : finished) sheet.pixels.recycle();
        finished.clear();
        if (current != null) current.pixels.recycle();
        current = null;
    }
}
