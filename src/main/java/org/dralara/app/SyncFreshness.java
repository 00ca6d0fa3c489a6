/*
 * Defines the freshness states of synced network statistics and maps each to a long Persian
 * explanation and a short chip label. FRESH_MILLIS is 900,000 ms, fifteen minutes.
 */
package org.dralara.app;

/** How fresh the last verified network data is, with its display labels. */
final class SyncFreshness {
    /** Data verified within this long counts as fresh. */
    static final long FRESH_MILLIS = 15 * 60 * 1000L;

    private SyncFreshness() {
    }

    /** Freshness of the synced data; anything but FRESH counts as stale. */
    enum State {
        /** Verified within FRESH_MILLIS. */
        FRESH,
        /** Verified once, but longer ago. */
        STALE,
        /** Counts fewer members than this phone already knows. */
        BEHIND,
        /** Nothing verified yet: the figures are this phone's own. */
        LOCAL
    }

    /** The full description of state. */
    static String label(State state) {
        // LOCAL falls to default in both switches, so any state without its own case gets the
        // local texts. A null state throws NullPointerException at the switch.
        switch (state) {
            case FRESH:
                return "آمار شبکه تازه است و امضای آن تأیید شده است.";
            case STALE:
                return "آخرین آمار تأییدشدهٔ شبکه قدیمی است؛ برای آمار تازه به اینترنت یا بلوتوث همراهان وصل شوید.";
            case BEHIND:
                return "این گوشی همراهانی را می‌شناسد که هنوز در آمار شبکه نیامده‌اند؛ آمار پس از همگام‌سازی کامل می‌شود.";
            default:
                return "هنوز آماری از شبکه دریافت نشده است؛ اعداد فقط از همین گوشی است.";
        }
    }

    /** The short chip text of state. */
    static String shortLabel(State state) {
        switch (state) {
            case FRESH:
                return "آمار به‌روز";
            case STALE:
                return "آمار قدیمی";
            case BEHIND:
                return "در انتظار همگام‌سازی";
            default:
                return "آمار محلی";
        }
    }
}
