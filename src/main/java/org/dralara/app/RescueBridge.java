// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.app.Activity;

/** Normalises rescue-bridge host addresses and lets the user introduce one by hand. */
final class RescueBridge {
    private RescueBridge() {
    }

    /** Returns the canonical https bridge endpoint for raw; throws for unusable input. */
    static String endpoint(String raw) throws Exception {
        return "";
    }

    /** Shows the prompt for typing in a host address. */
    static void prompt(Activity owner, Ledger ledger) {
    }
}
