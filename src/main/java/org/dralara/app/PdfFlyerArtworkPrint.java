/*
 * Brings the installed flyer artwork up to date through the relay refresh and then requires that
 * installed pair to be the newest manifest. The order matters because the check reads what the
 * refresh installed.
 */
package org.dralara.app;

import android.content.Context;

/** Brings the print flyer artwork up to the host's newest signed manifest before a PDF is built. */
final class PdfFlyerArtworkPrint {
    private PdfFlyerArtworkPrint() {
    }

    /**
     * Runs the relay's refresh against host within deadline (wall clock), then checks that the
     * installed pair is the newest known manifest, so the PDF can print it. Succeeds with no
     * artwork on either side; throws when the artwork cannot be brought up to date in time.
     */
    static void refresh(Context context, String host, long deadline,
            BoundedHttps.CancelToken token) throws Exception {
        PdfFlyerArtworkRelay.refresh(context, host, deadline, token);
        // Reached only when refresh returns normally; any exception from it skips this check.
        PdfFlyerArtwork.requirePrintPair(context);
    }
}
