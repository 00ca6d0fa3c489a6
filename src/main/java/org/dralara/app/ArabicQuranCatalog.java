/*
 * Loads the Arabic Quran catalogue from a raw resource found by name and caches it after the first
 * successful parse. A missing or empty resource ends the call with a Persian IOException and
 * leaves nothing cached.
 */
package org.dralara.app;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The Quran catalogue of the Arabic edition, in QuranCatalog's format with Arabic meanings, loaded
 * once from the raw resource "quran_catalog_ar". The resource is made at build time and may be
 * missing or empty in a build; the catalogue is then refused with a message and the callers keep
 * their previous choice.
 */
final class ArabicQuranCatalog {
    static final String RESOURCE = "quran_catalog_ar";
    private static QuranCatalog cached;

    private ArabicQuranCatalog() {
    }

    /**
     * Synchronized like QuranCatalog.get: concurrent first calls parse once, and a failure leaves
     * nothing cached, so the next call tries again.
     */
    static synchronized QuranCatalog get(Context context) throws Exception {
        if (cached != null) return cached;
        // Looked up by name because a build without the file has no R.raw field for it.
        int id = context.getResources().getIdentifier(RESOURCE, "raw", context.getPackageName());
        if (id == 0) throw new IOException("فهرست عربی قرآن در این نسخه نیست.");
        InputStream stream = new BufferedInputStream(context.getResources().openRawResource(id));
        // Marking one byte lets the stream be read once to test for emptiness and then rewound, so
        // the parser still sees the first byte.
        stream.mark(1);
        if (stream.read() < 0) {
            stream.close();
            throw new IOException("فهرست عربی قرآن در این نسخه خالی است.");
        }
        stream.reset();
        // The cache is assigned only if read returns, so a parse exception leaves it null for the
        // next call to try again.
        return cached = QuranCatalog.read(stream);
    }
}
