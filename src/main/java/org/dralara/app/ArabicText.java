// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.widget.TextView;

/** Shows Arabic text as is, outside UI-text rewriting, and knows the original sizes of Arabic texts. */
final class ArabicText {
    private ArabicText() {
    }

    static float originalSize(String source, float fallback) {
        return 0f;
    }

    static void raw(TextView view, String text) {
    }

    static CharSequence trustedText(String text) {
        return null;
    }
}
