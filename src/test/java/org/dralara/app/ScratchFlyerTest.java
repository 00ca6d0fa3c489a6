package org.dralara.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import org.dralara.standin.StandInHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchFlyerTest {
    @Test
    public void scratch() throws Exception {
        StandInHost.start();
        Context app = RuntimeEnvironment.getApplication();
        long t0 = System.currentTimeMillis();
        String host = FlyerDownloadRoute.resolveFresh(app);
        System.out.println("host " + host + " " + (System.currentTimeMillis() - t0));
        File pdf = new File("target/scratch-flyer.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            PublicInvitationPdf.write(app, out, System.currentTimeMillis(), host);
        }
        System.out.println("pdf " + pdf.length() + " " + (System.currentTimeMillis() - t0));
        try (ParcelFileDescriptor d = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer r = new PdfRenderer(d)) {
            System.out.println("pages " + r.getPageCount());
            for (int i = 0; i < 2; i++) try (PdfRenderer.Page p = r.openPage(i)) {
                Bitmap b = Bitmap.createBitmap(840, 1190, Bitmap.Config.ARGB_8888);
                b.eraseColor(0xffffffff);
                p.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                try (FileOutputStream o = new FileOutputStream("target/scratch-page" + i + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
                System.out.println("page " + p.getWidth() + "x" + p.getHeight());
            }
        }
        System.out.println("done " + (System.currentTimeMillis() - t0));
    }
}
