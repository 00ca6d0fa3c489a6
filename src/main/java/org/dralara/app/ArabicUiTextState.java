// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;

import java.util.Collections;
import java.util.Map;

/** The verified Arabic UI-text patches found in the ledger, and the current Arabic value of a text. */
final class ArabicUiTextState {
    private ArabicUiTextState() {
    }

    static Map<String, UiTextUpdates.Patch> current(Context context) {
        return Collections.emptyMap();
    }

    static String resolve(Context context, String source) {
        return "";
    }

    static void process(Context context, Ledger ledger) {
    }
}
