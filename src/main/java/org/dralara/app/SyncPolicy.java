// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

/** The sync schedule of a network configuration: epochs split into sync windows. */
final class SyncPolicy {
    /** The window active at now, or null when none is. */
    Window activeWindow(long now) {
        return null;
    }

    /** One sync window. */
    static final class Window {
        final int epochIndex;
        final int windowIndex;
        final long endMillis;

        Window(int epochIndex, int windowIndex, long endMillis) {
            this.epochIndex = epochIndex;
            this.windowIndex = windowIndex;
            this.endMillis = endMillis;
        }
    }
}
