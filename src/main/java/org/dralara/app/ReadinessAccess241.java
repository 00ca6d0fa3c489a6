// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;

/** Decides whether the user has joined the ready members and may read urgent news. */
final class ReadinessAccess241 {
    private ReadinessAccess241() {
    }

    static boolean allowed(Context context) {
        return false;
    }

    static boolean allowed(Context context, Ledger ledger) {
        return false;
    }

    /** The message to show in a notification; a locked one carries a teaser instead of the news. */
    static CharityAnnouncements.Message notification(Context context,
                                                     CharityAnnouncements.Message message,
                                                     boolean locked) {
        return null;
    }

    static void clearLockedActive(Context context, Ledger ledger) {
    }
}
