// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

/** The default Arabic verse and meaning texts of the Quran page sources. */
final class ArabicQuranDefaults {
    private ArabicQuranDefaults() {
    }

    static String defaultForSource(String source) {
        return "";
    }
}
