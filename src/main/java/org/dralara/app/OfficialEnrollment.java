// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

/** Builds the official enrollment entry link from a signed paper grant and profile document. */
final class OfficialEnrollment {
    private OfficialEnrollment() {
    }

    static String entry(String paperRaw, String profileRaw, String trustedKey, long now)
            throws Exception {
        return "";
    }
}
