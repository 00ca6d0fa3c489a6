/*
 * Tests how FlyerPreviewWorker hands a work result or failure to a target callback through a
 * posting executor, and how cancellation reaches the work and the network. Every task is built by
 * create, whose target records each resource and failure it receives in outcomes and answers
 * whether it keeps the resource. startFree hands worker-thread completions to posted, and next
 * runs them one at a time on the test thread. The tests rely on a refused result being closed and
 * a refused start posting its completion at once on the calling thread.
 */
package org.dralara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/** The flyer preview worker's hand-over: results, refusals and cancellation. */
public class FlyerPreviewWorkerTest {
    /** What the target received. */
    static final class Outcome {
        /**
         * Null when the work threw; the failure then carries the thrown exception itself.
         */
        final FlyerPreviewWorker.Resource resource;
        final Throwable failure;

        Outcome(FlyerPreviewWorker.Resource resource, Throwable failure) {
            this.resource = resource;
            this.failure = failure;
        }
    }

    static final class Closable implements FlyerPreviewWorker.Resource {
        /**
         * Counts close calls, so a test can tell a kept result (0) from one the worker closed
         * after the target refused it (1).
         */
        int closed;

        @Override
        public void close() {
            closed++;
        }
    }

    static final class Network implements FlyerPreviewWorker.Cancellation {
        final boolean open;
        /**
         * Each latch opens on the first call, so a count of 0 proves the method ran at least once.
         */
        final CountDownLatch requested = new CountDownLatch(1), closed = new CountDownLatch(1);

        Network(boolean open) {
            this.open = open;
        }

        @Override
        public boolean request() {
            requested.countDown();
            // The value given to the constructor; with true the cancel test expects
            // closeConnections to follow.
            return open;
        }

        @Override
        public void closeConnections() {
            closed.countDown();
        }
    }

    /**
     * Filled by the target on whichever thread runs the completion; here that is always the test
     * thread inside next.
     */
    private final BlockingQueue<Outcome> outcomes = new LinkedBlockingQueue<>();
    /** Stands in for the main thread: completions wait here until the test runs them. */
    private final BlockingQueue<Runnable> posted = new LinkedBlockingQueue<>();

    /** The target keeps the resource when keep is set and the task was not cancelled. */
    private FlyerPreviewWorker.Task create(FlyerPreviewWorker.Work work, boolean keep,
            Network network, Executor poster) {
        return FlyerPreviewWorker.create(work, network, (done, resource, failure) -> {
            outcomes.add(new Outcome(resource, failure));
            // Keep is true and the task is not cancelled, so the resource is kept; after cancel
            // this yields false, and the worker closes the resource.
            return keep && !done.isCancelled();
        }, poster);
    }

    /**
     * Starts work once the worker thread of an earlier test has gone back to waiting. Only a
     * refused start posts on the calling thread; that completion is dropped and the start retried.
     */
    private FlyerPreviewWorker.Task startFree(FlyerPreviewWorker.Work work, boolean keep,
            Network network) throws InterruptedException {
        Thread caller = Thread.currentThread();
        for (int attempt = 0; attempt < 50; attempt++) {
            // A one-slot array so the poster lambda can record the refusal for the loop to read.
            boolean[] refused = {false};
            FlyerPreviewWorker.Task task = create(work, keep, network, completion -> {
                if (Thread.currentThread() == caller) refused[0] = true;
                else posted.add(completion);
            });
            task.start();
            if (!refused[0]) return task;
            // 50 attempts of 10 ms give the earlier worker about half a second to become free.
            Thread.sleep(10);
        }
        throw new AssertionError("worker stayed busy");
    }

    /** Runs the next posted completion and returns what the target received. */
    private Outcome next() throws InterruptedException {
        // If nothing is posted within 5 seconds, poll yields null and the test fails on this call
        // instead of hanging.
        posted.poll(5, TimeUnit.SECONDS).run();
        // No wait is needed: the completion just run calls the target synchronously, which adds
        // the outcome.
        return outcomes.poll();
    }

    @Test
    public void keptResultStaysOpenWhileRefusedResultIsClosed() throws Exception {
        Closable kept = new Closable(), refused = new Closable();
        startFree(() -> kept, true, new Network(false));
        assertEquals(kept, next().resource);
        assertEquals(0, kept.closed);
        startFree(() -> refused, false, new Network(false));
        next();
        assertEquals(1, refused.closed);
        IllegalStateException broken = new IllegalStateException("no route");
        // The target gets a null resource and the very exception the work threw.
        startFree(() -> { throw broken; }, true, new Network(false));
        Outcome failed = next();
        assertNull(failed.resource);
        assertEquals(broken, failed.failure);
    }

    @Test
    public void secondRunIsRefusedWhileTheFirstIsStillFinishing() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        Closable late = new Closable();
        // The work blocks on release, so the worker stays busy for the next start.
        startFree(() -> { release.await(); return late; }, true, new Network(false));
        // This task posts straight to posted, so its refusal is queued before the first run's
        // completion and next runs it first.
        create(Closable::new, true, new Network(false), posted::add).start();
        Outcome second = next();
        assertTrue(second.failure instanceof RejectedExecutionException);
        assertNull(second.resource);
        release.countDown();
        assertEquals(late, next().resource);
    }

    @Test
    public void cancelInterruptsTheWorkAndClosesOnlyOpenConnections() throws Exception {
        CountDownLatch running = new CountDownLatch(1), interrupted = new CountDownLatch(1);
        Network open = new Network(true);
        FlyerPreviewWorker.Task task = startFree(() -> {
            running.countDown();
            try {
                Thread.sleep(10_000);
            } catch (InterruptedException stop) {
                interrupted.countDown();
            }
            return new Closable();
        }, true, open);
        // Cancel only after the work is inside sleep, so the interrupt lands there.
        assertTrue(running.await(5, TimeUnit.SECONDS));
        task.cancel();
        assertTrue(task.isCancelled());
        assertTrue(interrupted.await(5, TimeUnit.SECONDS));
        assertTrue(open.closed.await(5, TimeUnit.SECONDS));
        // The target refused the cancelled run's result, so the worker closed it.
        assertEquals(1, ((Closable) next().resource).closed);

        Network idle = new Network(false);
        // A task that is cancelled without ever being started.
        FlyerPreviewWorker.Task unstarted = FlyerPreviewWorker.create(Closable::new, idle,
                (done, resource, failure) -> false, Runnable::run);
        unstarted.cancel();
        // request is still called for an unstarted task.
        assertEquals(0, idle.requested.getCount());
        // request returned false here, so closeConnections must not run; 100 ms is given for it to
        // show up.
        assertFalse(idle.closed.await(100, TimeUnit.MILLISECONDS));
    }
}
