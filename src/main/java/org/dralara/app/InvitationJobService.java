// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

/** Background job that applies due invitation assignments and notifies about them. */
public class InvitationJobService extends JobService {
    /** Schedules the next run for the ledger's pending assignments. */
    static void schedule(Context context, Ledger ledger) {
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
