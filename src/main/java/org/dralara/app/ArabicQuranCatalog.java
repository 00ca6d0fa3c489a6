// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;

/** The bundled Quran catalogue of the Arabic edition, loaded once. */
final class ArabicQuranCatalog {
    private ArabicQuranCatalog() {
    }

    static QuranCatalog get(Context context) throws Exception {
        return null;
    }
}
