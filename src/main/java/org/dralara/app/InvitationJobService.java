/*
 * Runs the background step that hands out due invitation assignments. schedule() keeps one job,
 * keyed by JOB_ID, set to wake when the ledger's earliest open invitation falls due, and cancels
 * it when none is open. onStartJob then runs InvitationAssignments.process on a worker thread
 * against the shared Ledger.active instance and reports completion itself.
 */
package org.dralara.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

/** Background job that applies due invitation assignments and notifies about them. */
public class InvitationJobService extends JobService {
    static final int JOB_ID = 2403;
    /** When a due invitation found no member to take it, the job looks again after this long. */
    static final long RETRY = 60 * 60 * 1000L;

    /**
     * Schedules the next run for when the ledger's next open invitation falls due, and cancels
     * the job when none is open.
     */
    static void schedule(Context context, Ledger ledger) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        // delegationDue() returns 0 when no open invitation exists, so 0 is never a real due time
        // here.
        long due = ledger.delegationDue(), now = System.currentTimeMillis();
        if (due == 0) {
            scheduler.cancel(JOB_ID);
            return;
        }
        // A due time already past gives RETRY instead of a zero wait: due 10 minutes ahead waits
        // 10 minutes, due 5 minutes ago waits an hour. Scheduling again under the same JOB_ID
        // replaces the pending job.
        scheduler.schedule(new JobInfo.Builder(JOB_ID,
                new ComponentName(context, InvitationJobService.class))
                .setMinimumLatency(due > now ? due - now : RETRY).build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // The work runs off the main thread; returning true below tells the system the job keeps
        // running until jobFinished is called.
        new Thread(() -> {
            try {
                InvitationAssignments.process(this, Ledger.active(this));
            } catch (Exception e) {
                Log.w("DralaRaAssignments", "Background invitation assignment deferred", e);
            }
            // false means the framework does not retry this run, even after a caught failure.
            jobFinished(params, false);
        }, "invitation-assignments").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // true asks the system to reschedule the job when it is stopped early.
        return true;
    }
}
