/*
 * Runs one background job at a time and sends its outcome back through an executor that the caller
 * supplies. create builds a Task. start submits the work to the shared one-thread pool, and
 * whatever run returns or throws is posted to the poster. There, deliver asks the Target whether
 * it keeps the resource and closes the resource if it does not. cancel marks the task and
 * interrupts the pool thread through its Future. When the Cancellation agrees, cancel also closes
 * connections on a separate daemon thread. A start made while the pool thread is busy still ends
 * in exactly one delivery, which carries the rejection.
 */
package org.dralara.app;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Runs one flyer-preview job off the main thread and hands its result back to the owner. */
final class FlyerPreviewWorker {
    /**
     * One worker thread and no queue: a new run is refused while an earlier one, even a cancelled
     * one, is still finishing.
     */
    private static final ExecutorService WORKER = new ThreadPoolExecutor(0, 1, 30L,
            TimeUnit.SECONDS, new SynchronousQueue<>(), task -> {
                // The thread is a daemon, so a preview never keeps the process alive. Because the
                // core size is 0, the thread ends after 30 s idle.
                Thread thread = new Thread(task, "flyer-preview220");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());

    private FlyerPreviewWorker() {
    }

    /** Receives a finished task on the poster; true means it kept the resource. */
    interface Target {
        boolean completed(Task task, Resource resource, Throwable failure);
    }

    /** A result that must be closed unless the target keeps it. */
    interface Resource {
        void close();
    }

    /** Cancels the work's network activity. */
    interface Cancellation {
        boolean request();

        void closeConnections();
    }

    /** The background work; it produces a resource or fails. */
    interface Work {
        Resource run() throws Exception;
    }

    /** One run of a work. */
    static final class Task {
        private final Work work;
        private final Cancellation cancellation;
        private final Target target;
        private final Executor poster;
        private volatile boolean cancelled;
        /**
         * start sets this field, and cancel reads it once. A cancel made before start only sets
         * the flag and finds nothing to interrupt.
         */
        private volatile Future<?> running;

        private Task(Work work, Cancellation cancellation, Target target, Executor poster) {
            this.work = work;
            this.cancellation = cancellation;
            this.target = target;
            this.poster = poster;
        }

        /** Never throws: a refused start reaches the target as a RejectedExecutionException. */
        void start() {
            try {
                // The submitted body catches every Exception from run and posts it as the failure,
                // so each accepted start reaches the target once.
                running = WORKER.submit(() -> {
                    Resource resource = null;
                    Exception failure = null;
                    try {
                        resource = work.run();
                    } catch (Exception error) {
                        failure = error;
                    }
                    // These effectively final copies let the posting lambda capture the result and
                    // the error.
                    Resource result = resource;
                    Exception error = failure;
                    poster.execute(() -> deliver(result, error));
                });
            } catch (RejectedExecutionException busy) {
                // With one thread and a SynchronousQueue, a second submit is refused while the
                // first job still runs. The refusal is posted like any other failure instead of
                // being thrown to the caller.
                poster.execute(() -> deliver(null, busy));
            }
        }

        private void deliver(Resource resource, Throwable failure) {
            // The target owns the resource only when it returns true. If it returns false, the
            // resource is closed here, on the poster thread.
            if (!target.completed(this, resource, failure) && resource != null) resource.close();
        }

        /**
         * Flags the work and interrupts its thread. Open connections are closed on a thread of
         * their own, because closing a socket can block.
         */
        void cancel() {
            // Repeated sequential calls return at once, so closeConnections is started at most
            // once for them.
            if (cancelled) return;
            cancelled = true;
            Future<?> future = running;
            // cancel(true) interrupts the pool thread but does not wait for it. That is why a new
            // start can still be refused until run returns.
            if (future != null) future.cancel(true);
            if (cancellation.request()) {
                // request decides whether there is anything to close. The close runs on its own
                // daemon thread, so cancel returns without blocking.
                Thread closer = new Thread(cancellation::closeConnections,
                        "flyer-preview220-close");
                closer.setDaemon(true);
                closer.start();
            }
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    static Task create(Work work, Cancellation cancellation, Target target, Executor poster) {
        return new Task(work, cancellation, target, poster);
    }
}
