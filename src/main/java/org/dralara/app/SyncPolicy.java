package org.dralara.app;

import org.json.JSONObject;

import java.io.IOException;

/**
 * The sync schedule of a network configuration: from start, a fixed number of epochs of equal
 * length, each split into sync windows of equal length (the last one cut at the epoch's end).
 */
final class SyncPolicy {
    final long start;
    final long epochMillis;
    final long windowMillis;
    final int epochs;

    SyncPolicy(long start, long epochMillis, long windowMillis, int epochs) {
        this.start = start;
        this.epochMillis = epochMillis;
        this.windowMillis = windowMillis;
        this.epochs = epochs;
    }

    /**
     * Parses the policy object of a configuration: exactly start, epochMillis, windowMillis and
     * epochs, with windows of 1 s up to one epoch and epochs of at most a year.
     */
    static SyncPolicy parse(JSONObject policy) throws Exception {
        EnrollmentLink.fields(policy, "start", "epochMillis", "windowMillis", "epochs");
        long start = Ledger.exactLong(policy, "start");
        long epoch = Ledger.exactLong(policy, "epochMillis");
        long window = Ledger.exactLong(policy, "windowMillis");
        long epochs = Ledger.exactLong(policy, "epochs");
        if (start < 0 || window < 1000 || window > epoch || epoch > 366L * 24 * 60 * 60 * 1000
                || epochs < 1 || epochs > 1000) {
            throw new IOException("Invalid sync policy");
        }
        return new SyncPolicy(start, epoch, window, (int) epochs);
    }

    /** The window active at now, or null before start and after the last epoch. */
    Window activeWindow(long now) {
        if (now < start || (now - start) / epochMillis >= epochs) {
            return null;
        }
        long epochIndex = (now - start) / epochMillis;
        long epochStart = start + epochIndex * epochMillis;
        long windowIndex = (now - epochStart) / windowMillis;
        return new Window((int) epochIndex, (int) windowIndex,
                Math.min(epochStart + (windowIndex + 1) * windowMillis, epochStart + epochMillis));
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
