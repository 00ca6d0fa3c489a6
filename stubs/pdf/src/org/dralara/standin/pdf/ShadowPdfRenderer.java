// Stand-in for android.graphics.pdf.PdfRenderer, which Robolectric lacks (its pdfium part is
// absent). Robolectric shadows of PdfRenderer and PdfRenderer.Page, loaded only in test and start
// runs (src/test/resources/robolectric.properties). The file behind the descriptor is opened with
// Apache PDFBox; a page is drawn by PDFBox's renderer into the app's bitmap under the same clip and
// transform rules as the real Page.render. It renders nothing itself.
package org.dralara.standin.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.RenderDestination;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer real;
    private ParcelFileDescriptor input;
    private PDDocument document;
    private PdfRenderer.Page open;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        if (input == null) throw new NullPointerException("input cannot be null");
        byte[] bytes;
        try {
            bytes = read(input);
        } catch (IOException notSeekable) {
            throw new IllegalArgumentException("file descriptor not seekable");
        }
        try {
            document = Loader.loadPDF(bytes);
        } catch (InvalidPasswordException locked) {
            throw new SecurityException("password required or incorrect password");
        } catch (IOException corrupt) {
            throw new IOException("file not in PDF format or corrupted", corrupt);
        }
        // As with the real renderer, the descriptor now belongs to it and closes with it.
        this.input = input;
    }

    /** Reads the whole file from its start without closing the descriptor. */
    private static byte[] read(ParcelFileDescriptor input) throws IOException {
        FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
        channel.position(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        while (channel.read(buffer) != -1) {
            out.write(buffer.array(), 0, buffer.position());
            buffer.clear();
        }
        return out.toByteArray();
    }

    private void throwIfClosed() {
        if (document == null) throw new IllegalStateException("Already closed");
    }

    @Implementation
    protected int getPageCount() {
        throwIfClosed();
        return document.getNumberOfPages();
    }

    @Implementation
    protected boolean shouldScaleForPrinting() {
        throwIfClosed();
        return document.getDocumentCatalog().getViewerPreferences() == null
                || !"None".equals(document.getDocumentCatalog().getViewerPreferences()
                        .getPrintScaling());
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        throwIfClosed();
        if (open != null) throw new IllegalStateException("Current page not closed");
        if (index < 0 || index >= document.getNumberOfPages())
            throw new IllegalArgumentException("Invalid page index");
        open = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        return open;
    }

    @Implementation
    protected void close() {
        throwIfClosed();
        if (open != null) throw new IllegalStateException("Current page not closed");
        try {
            document.close();
            input.close();
        } catch (IOException ignored) {
            // Closing quietly, as the real renderer does.
        }
        document = null;
        input = null;
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer owner;
        private int index = -1;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.owner = Shadow.extract(renderer);
            this.index = index;
        }

        private PDPage page() {
            if (index < 0) throw new IllegalStateException("Already closed");
            owner.throwIfClosed();
            return owner.document.getPage(index);
        }

        /** The page box in points as a viewer shows it: the crop box, turned by the rotation. */
        private float[] size() {
            PDPage page = page();
            PDRectangle box = page.getCropBox();
            boolean turned = page.getRotation() % 180 != 0;
            return new float[]{turned ? box.getHeight() : box.getWidth(),
                    turned ? box.getWidth() : box.getHeight()};
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return Math.round(size()[0]);
        }

        @Implementation
        protected int getHeight() {
            return Math.round(size()[1]);
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform,
                int renderMode) {
            if (destination.getConfig() != Bitmap.Config.ARGB_8888)
                throw new IllegalArgumentException("Unsupported pixel format");
            if (destClip != null && (destClip.left < 0 || destClip.top < 0
                    || destClip.right > destination.getWidth()
                    || destClip.bottom > destination.getHeight()))
                throw new IllegalArgumentException("destBounds not in destination");
            if (transform != null && !transform.isAffine())
                throw new IllegalArgumentException("transform not affine");
            if (renderMode != PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
                    && renderMode != PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                throw new IllegalArgumentException("Unsupported render mode");
            int w = destination.getWidth(), h = destination.getHeight();
            Rect clip = destClip != null ? destClip : new Rect(0, 0, w, h);
            // Without a transform the page fills the clip, as with the real renderer.
            AffineTransform place;
            if (transform == null) {
                place = new AffineTransform();
                place.translate(clip.left, clip.top);
                float[] page = size();
                place.scale(clip.width() / (double) page[0], clip.height() / (double) page[1]);
            } else {
                float[] m = new float[9];
                transform.getValues(m);
                place = new AffineTransform(m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y],
                        m[Matrix.MSKEW_X], m[Matrix.MSCALE_Y], m[Matrix.MTRANS_X],
                        m[Matrix.MTRANS_Y]);
            }
            int[] argb = new int[w * h];
            destination.getPixels(argb, 0, w, 0, 0, w, h);
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, w, h, argb, 0, w);
            Graphics2D graphics = image.createGraphics();
            try {
                graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                graphics.clipRect(clip.left, clip.top, clip.width(), clip.height());
                graphics.transform(place);
                // The pixels come from PDFBox's renderer, so antialiasing, font substitution and
                // colour handling can differ from what Android's pdfium-based renderer draws for
                // the same page.
                new PDFRenderer(owner.document).renderPageToGraphics(index, graphics, 1f, 1f,
                        renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT
                                ? RenderDestination.PRINT : RenderDestination.VIEW);
            } catch (IOException unreadable) {
                throw new IllegalStateException("Cannot render page", unreadable);
            } finally {
                graphics.dispose();
            }
            image.getRGB(0, 0, w, h, argb, 0, w);
            destination.setPixels(argb, 0, w, 0, 0, w, h);
        }

        @Implementation
        protected void close() {
            if (index < 0) throw new IllegalStateException("Already closed");
            owner.open = null;
            index = -1;
        }
    }
}
