/*
 * Stores in private preferences the time the app first asked, and uses it as a cut-off so older
 * announcements are not notified. initialize sets it once; eligible compares a message time
 * against it.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;

/** The persisted delivery baseline, so announcements older than it are not notified. */
final class AnnouncementDeliveryBaseline {
    private AnnouncementDeliveryBaseline() {
    }

    /** Returns the persisted baseline time, setting it to now on first use. */
    static long initialize(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences("announcement-delivery", Context.MODE_PRIVATE);
        // 0 means no baseline has been stored yet.
        long baseline = preferences.getLong("baseline", 0L);
        if (baseline == 0L) {
            baseline = System.currentTimeMillis();
            // apply() writes in the background, so the value returned now is the one stored. Later
            // calls read the same value back.
            preferences.edit().putLong("baseline", baseline).apply();
        }
        return baseline;
    }

    /** True when a message at messageTime may be delivered; every message when baseline is 0. */
    static boolean eligible(long baseline, long messageTime) {
        // Inclusive: a message stamped exactly at the baseline is delivered.
        return baseline == 0L || messageTime >= baseline;
    }
}
