// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;

/** The persisted two-hour cooldown of the citizen missions ("share", "print"). */
final class CitizenMissionCooldown {
    CitizenMissionCooldown(Context context) {
    }

    /** Milliseconds left for mission key; 0 when ready, never negative. */
    long remaining(String key) {
        return 0;
    }

    /** Starts the cooldown of mission key; false when it did not start. */
    boolean start(String key) {
        return false;
    }

    /** The remaining time as readable text. */
    static String time(long remainingMs) {
        return "";
    }
}
