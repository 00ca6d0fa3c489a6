/*
 * Keeps one start time per mission key in private preferences and derives the wait from it on
 * every read, with no timer running. remaining compares that stored time with the clock, start
 * writes a new time only once the wait has run out, and time turns a remaining wait into
 * minute-and-hour text.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;

/** The persisted two-hour cooldown of the citizen missions ("share", "print"). */
final class CitizenMissionCooldown {
    static final long COOLDOWN = 2 * 60 * 60 * 1000L;
    private final SharedPreferences preferences;

    CitizenMissionCooldown(Context context) {
        preferences = context.getSharedPreferences("citizen-missions", Context.MODE_PRIVATE);
    }

    /**
     * Milliseconds left for mission key; 0 when ready, never negative. A start time ahead of the
     * clock counts as a full cooldown, never as more.
     */
    long remaining(String key) {
        // An unset key reads as 0, so left is far below zero and a mission that never started is
        // ready. Started 30 minutes ago, left is 90 minutes.
        long left = preferences.getLong(key, 0) + COOLDOWN - System.currentTimeMillis();
        return Math.max(0, Math.min(COOLDOWN, left));
    }

    /** Starts the cooldown of mission key; false when it is still running or was not saved. */
    boolean start(String key) {
        // The && skips the write while the cooldown runs; commit saves synchronously and reports
        // whether the save succeeded.
        return remaining(key) == 0
                && preferences.edit().putLong(key, System.currentTimeMillis()).commit();
    }

    /** The remaining time as readable text, in whole minutes rounded up. */
    static String time(long remainingMs) {
        // Rounds up: 61 000 ms gives 2 minutes, 0 gives 0.
        long minutes = (remainingMs + 59_999) / 60_000;
        if (minutes < 60) return minutes + " دقیقه";
        // 120 minutes gives hours alone; 125 gives 2 hours and 5 minutes.
        return minutes % 60 == 0 ? minutes / 60 + " ساعت"
                : minutes / 60 + " ساعت و " + minutes % 60 + " دقیقه";
    }
}
