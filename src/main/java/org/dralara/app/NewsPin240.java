// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;

/** The pinned-news control: which news item is pinned, and which sources carry the pin. */
final class NewsPin240 {
    private NewsPin240() {
    }

    /** The current pin; target is the pinned news id, or "" when nothing is pinned. */
    static final class State {
        final String target;

        State(String target) {
            this.target = target;
        }
    }

    static State state(Context context, Ledger ledger, boolean arabic) {
        return null;
    }

    static boolean control(String source) {
        return false;
    }
}
