// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/** The "original text" mode: marker sources and the forced replacements they switch on. */
final class UiTextOriginal244 {
    private UiTextOriginal244() {
    }

    static boolean isMarker(String source) {
        return false;
    }

    static boolean enabled(Context context, boolean arabic) {
        return false;
    }

    static String phrase(boolean arabic) {
        return "";
    }

    /** The forced text for source while the mode is on, or null when no replacement applies. */
    static String replacement(Context context, boolean arabic, String source, String storedValue) {
        return null;
    }

    static Set<String> resetSources(boolean arabic) {
        return Collections.emptySet();
    }

    static String target(String source, String baseline, boolean arabic) {
        return "";
    }

    static String fallbackSnapshot(Map<String, UiTextResetPlan233.Record> current, String source,
                                   String defaultValue, boolean arabic) throws Exception {
        return "";
    }
}
