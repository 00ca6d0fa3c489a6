/*
 * Replaces the campaign's former name with the app's name wherever a text still carries it, so
 * older texts display the current name.
 */
package org.dralara.app;

import java.util.regex.Pattern;

/**
 * The display form of a text as shown to users. Older texts and published edits still carry the
 * campaign's former name; it is shown as the app's name, as on the individual masthead and the
 * flyer's "نام برنامه" field.
 */
final class AppBrand {
    static final String NAME = "میرزای حرم";
    // The former name with its ezafe written as hamza above, as a ligature, with a joined yeh or
    // with none.
    private static final Pattern FORMER = Pattern.compile(
            "زنجیر(?:ه\u0654|ۀ|ه\u200cی|ه)\\s*اتحاد");

    private AppBrand() {
    }

    /**
     * Idempotent: the app's name never contains the former one, so a displayed text passes
     * through unchanged. UiTextWindows relies on that to recognise its own output.
     */
    static String display(String text) {
        // Texts without the second word skip the regex entirely; the pattern needs that word to
        // match. All matches are replaced.
        return text.indexOf("اتحاد") < 0 ? text
                : FORMER.matcher(text).replaceAll(NAME);
    }
}
