// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

/** The sync status texts of individual participation. */
final class IndividualSyncState {
    private IndividualSyncState() {
    }

    /** The individual-mode description of state. */
    static String label(SyncFreshness.State state) {
        return "";
    }
}
