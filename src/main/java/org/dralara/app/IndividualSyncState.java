/*
 * Maps each sync freshness state to the status line shown in individual mode; state() stores the
 * result in State.status.
 */
package org.dralara.app;

/** The sync status texts of individual participation. */
final class IndividualSyncState {
    private IndividualSyncState() {
    }

    /** The individual-mode description of state. */
    static String label(SyncFreshness.State state) {
        switch (state) {
            case FRESH:
                return "همراهی شما با شبکه همگام است.";
            case STALE:
                return "مدتی است اطلاعات تازه‌ای از شبکه نرسیده؛ همراهی شما روی همین گوشی محفوظ است.";
            case BEHIND:
                return "همراهی شما ثبت شده و در انتظار رسیدن به آمار شبکه است.";
            // Any freshness value not listed above gets this last text.
            default:
                return "همراهی شما روی همین گوشی ثبت است و با نخستین اتصال به شبکه فرستاده می‌شود.";
        }
    }
}
