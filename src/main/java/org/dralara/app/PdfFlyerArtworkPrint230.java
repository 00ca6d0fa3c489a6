// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;

/** Brings the print flyer artwork up to the host's newest signed manifest before a PDF is built. */
final class PdfFlyerArtworkPrint230 {
    private PdfFlyerArtworkPrint230() {
    }

    static void refresh(Context context, String host, long deadline,
            BoundedHttps.CancelToken token) throws Exception {
    }
}
