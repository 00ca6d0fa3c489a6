/*
 * Gives each Quran page source its Arabic default text: the verse itself for verse sources, and an
 * empty string for meaning sources.
 */
package org.dralara.app;

/**
 * The default Arabic texts of the Quran page sources. A page's verse text is already Arabic, so
 * its default is the page's verse; the meaning rows are Persian, so in Arabic they start empty
 * and the verse is shown alone until an Arabic meaning is published.
 */
final class ArabicQuranDefaults {
    private ArabicQuranDefaults() {
    }

    static String defaultForSource(String source) {
        return QuranVerses.isMeaningSource(source) ? "" : QuranVerses.defaultForSource(source);
    }
}
