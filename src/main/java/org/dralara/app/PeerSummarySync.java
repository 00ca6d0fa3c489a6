// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;

/** Background peer-summary exchange with the network, throttled so repeated starts are cheap. */
final class PeerSummarySync {
    private PeerSummarySync() {
    }

    /** Starts one exchange for ledger unless one is running or was run recently. */
    static void start(Context context, Ledger ledger) throws Exception {
    }
}
