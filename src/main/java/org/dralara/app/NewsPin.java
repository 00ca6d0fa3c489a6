/*
 * Reads the pinned news id from the current signed UI-text patches and checks it against the
 * listed announcements. state picks the Persian or Arabic patch map and key. It returns the pin
 * only if a listed message carries that id, and otherwise returns an empty target. control tells
 * whether a source string is the pin's own source.
 */
package org.dralara.app;

import android.content.Context;

import java.util.Map;

/**
 * The pinned-news control: which news item is pinned, and which sources carry the pin. The pin is
 * a signed UI-text update of SOURCE whose value is the pinned message id, or "" for none; the
 * Arabic edition keeps its own pin in the Arabic namespace.
 */
final class NewsPin {
    static final String SOURCE = "@news-pin-v1";

    private NewsPin() {
    }

    /** The current pin; target is the pinned news id, or "" when nothing is pinned. */
    static final class State {
        final String target;

        State(String target) {
            this.target = target;
        }
    }

    /** A pin counts only while its news is listed, so a retracted item reads as no pin. */
    static State state(Context context, Ledger ledger, boolean arabic) {
        Map<String, UiTextUpdates.Patch> current = arabic
                ? ArabicUiTextState.current(context) : UiTextUpdates.current(context);
        // In the Arabic edition the key is built from the ArControl form of SOURCE, so the two
        // editions read separate pins.
        UiTextUpdates.Patch patch = current.get(
                UiTextUpdates.key(arabic ? ArControl.source(SOURCE) : SOURCE));
        // A missing patch and an empty value both mean no pin.
        if (patch == null || patch.value.isEmpty()) return new State("");
        for (CharityAnnouncements.Message message : CharityAnnouncements.messages(context, ledger)) {
            if (message.id.equals(patch.value)) return new State(patch.value);
        }
        return new State("");
    }

    static boolean control(String source) {
        // ArControl.canonical is applied first, so any source that canonicalises to SOURCE counts
        // as the pin control.
        return SOURCE.equals(ArControl.canonical(source));
    }
}
