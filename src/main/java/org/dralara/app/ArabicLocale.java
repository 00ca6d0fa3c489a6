// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

/** Tells whether the app runs in its Arabic edition. */
final class ArabicLocale {
    private ArabicLocale() {
    }

    static boolean enabled() {
        return false;
    }
}
