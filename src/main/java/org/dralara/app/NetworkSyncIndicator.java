// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.widget.TextView;

/** Shows a sync freshness state on a text chip: its label, colour and stale blink. */
final class NetworkSyncIndicator {
    private NetworkSyncIndicator() {
    }

    static void apply(TextView view, SyncFreshness.State state) {
    }
}
