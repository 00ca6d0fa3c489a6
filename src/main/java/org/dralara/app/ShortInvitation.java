/*
 * Tests whether a whole string is the short invitation link form, using one pattern compiled once
 * for every call.
 */
package org.dralara.app;

import java.util.regex.Pattern;

/** Recognises short personal-invitation links: https://host/path#i=<43 base64url characters>. */
final class ShortInvitation {
    private static final Pattern SHORT = Pattern.compile("https://[^\\s?#]+#i=[A-Za-z0-9_-]{43}");

    private ShortInvitation() {
    }

    /** True for the short form of an invitation link. */
    static boolean matches(String value) {
        // matches() needs the entire string to fit, so trailing text or a query part after the
        // host path fails.
        return value != null && SHORT.matcher(value).matches();
    }
}
