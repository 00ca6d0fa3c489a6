// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;

import java.util.Collections;
import java.util.List;

/** The catalogue of translatable UI-text sources with their original Arabic defaults. */
final class ArabicCatalog {
    private ArabicCatalog() {
    }

    static void initialize(Context context) {
    }

    static List<String> sources() {
        return Collections.emptyList();
    }

    /** The original Arabic default of source, or source itself when there is none. */
    static String originalDefault(String source) {
        return "";
    }
}
