/*
 * Divides time from start into equal epochs, splits each epoch into windows, and finds the window
 * that contains a given moment.
 */
package org.dralara.app;

/**
 * The sync schedule of a network configuration: from start on, epochs of epochMillis, each split
 * into sync windows of windowMillis (the last one ends with its epoch).
 */
final class SyncPolicy {
    final long start;
    final long epochMillis;
    final long windowMillis;

    SyncPolicy(long start, long epochMillis, long windowMillis) {
        this.start = start;
        this.epochMillis = epochMillis;
        this.windowMillis = windowMillis;
    }

    /** The window active at now, or null when none is (before start). */
    Window activeWindow(long now) {
        // epochMillis and windowMillis must be positive, or the divisions below throw
        // ArithmeticException.
        if (now < start) return null;
        long epoch = (now - start) / epochMillis;
        long epochStart = start + epoch * epochMillis;
        int window = (int) ((now - epochStart) / windowMillis);
        // The last window is cut at the epoch end. With start 0, epochs of 100 and windows of 30,
        // now 295 is window 3 of epoch 2 and ends at 300, not 320.
        long end = Math.min(epochStart + (window + 1) * windowMillis, epochStart + epochMillis);
        return new Window((int) epoch, window, end);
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
