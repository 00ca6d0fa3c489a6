// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;

/** The persisted delivery baseline, so announcements older than it are not notified. */
final class AnnouncementDeliveryBaseline222 {
    private AnnouncementDeliveryBaseline222() {
    }

    /** Returns the persisted baseline time, setting it on first use. */
    static long initialize(Context context) {
        return 0L;
    }

    /** True when a message at messageTime may be delivered; every message when baseline is 0. */
    static boolean eligible(long baseline, long messageTime) {
        return baseline == 0L || messageTime >= baseline;
    }
}
