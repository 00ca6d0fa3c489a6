/*
 * Records when the alert siren last started and reports how much of the fixed 30-second pulse is
 * left.
 */
package org.dralara.app;

import android.os.SystemClock;

/** The period after an alert siren during which screens show a red visual pulse. */
final class SirenVisualPulse {
    /**
     * Long enough for someone who heard the siren to open the app and still see the red tint.
     * StageAppearance holds its tint for at most 8 s of it.
     */
    static final long DURATION = 30_000L;
    // 0 means no siren has played in this process.
    private static volatile long startedAt;

    private SirenVisualPulse() {
    }

    static void started() {
        startedAt = SystemClock.elapsedRealtime();
    }

    /** Milliseconds left in the current pulse, 0 or less when none. */
    static long remaining() {
        // Read once into a local, so a concurrent started() cannot mix two timestamps. For
        // example, a start at 100000 with now at 112000 leaves 18000 ms.
        long start = startedAt;
        return start == 0L ? 0L : start + DURATION - SystemClock.elapsedRealtime();
    }
}
