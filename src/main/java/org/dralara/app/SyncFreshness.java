// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

/** How fresh the last verified network data is, with its display labels. */
final class SyncFreshness {
    private SyncFreshness() {
    }

    /** Freshness of the synced data; anything but FRESH counts as stale. */
    enum State {
        FRESH
    }

    /** The full description of state. */
    static String label(State state) {
        return "";
    }

    /** The short chip text of state. */
    static String shortLabel(State state) {
        return "";
    }
}
