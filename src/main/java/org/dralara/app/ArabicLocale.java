/*
 * Reports the Arabic edition as on whenever the default locale's language is "ar".
 */
package org.dralara.app;

import java.util.Locale;

/** Tells whether the app runs in its Arabic edition, which follows an Arabic system language. */
final class ArabicLocale {
    private ArabicLocale() {
    }

    static boolean enabled() {
        // The locale is read at each call, so a change of system language shows up on the next
        // check.
        return "ar".equals(Locale.getDefault().getLanguage());
    }
}
