// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import java.util.concurrent.Executor;

/** Runs one flyer-preview job off the main thread and hands its result back to the owner. */
final class FlyerPreviewWorker220 {
    private FlyerPreviewWorker220() {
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
        void start() {
        }

        void cancel() {
        }

        boolean isCancelled() {
            return false;
        }
    }

    static Task create(Work work, Cancellation cancellation, Target target, Executor poster) {
        return null;
    }
}
