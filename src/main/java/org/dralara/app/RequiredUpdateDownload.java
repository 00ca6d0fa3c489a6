/*
 * Fetches a required update package by trying a list of routes in order, each bounded by its own
 * deadline and by one overall deadline. fetch first reuses an existing destination that has the
 * expected size and passes the verifier. Otherwise, for each route, it asks the Source to confirm
 * the release, streams the APK connection into staging through transfer, verifies the staging file
 * and atomically moves it over destination. A shared Control carries cancellation from another
 * thread: cancel flags every later check and disconnects whatever connection transfer has bound. A
 * single daemon scheduler disconnects a connection once its route deadline passes, so a blocked
 * read ends in an exception instead of hanging.
 */
package org.dralara.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.HttpsURLConnection;

/** Downloads the required update APK over a list of routes into a verified file. */
final class RequiredUpdateDownload {
    /** Disconnects a transfer when its route's time is up, so a stalled read cannot outlast it. */
    private static final ScheduledExecutorService CUTOFF =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "required-update-cutoff");
                // A daemon thread never keeps the JVM alive, so the shared scheduler needs no
                // shutdown.
                thread.setDaemon(true);
                return thread;
            });

    private RequiredUpdateDownload() {
    }

    /**
     * Tries each route in turn within perRouteMs and totalMs; throws when every route fails. Per
     * route: the signed release must be the required one, then exactly expectedBytes stream into
     * staging, the verifier accepts it and it replaces destination. Unless fresh, a destination
     * that already passes the verifier is returned at once with route "". Progress kinds are
     * "checking", "downloading", "verifying", "fallback" and "ready"; index counts from 1.
     */
    static Result fetch(List<String> routes, File destination, File staging, long expectedBytes,
            Source source, Verifier verifier, Progress progress, Control control,
            long perRouteMs, long totalMs, boolean fresh) throws Exception {
        // The overall deadline is fixed once, before the cached check, so time spent verifying an
        // existing file also counts against totalMs.
        long end = System.currentTimeMillis() + totalMs;
        // The cheap length test runs first, so a file of the wrong size is never handed to the
        // verifier; fresh skips the cached file entirely.
        if (!fresh && destination.isFile() && destination.length() == expectedBytes) {
            try {
                verifier.verify(destination);
                // Index 0 marks that no route was tried.
                progress.report(0, routes.size(), expectedBytes, expectedBytes, "ready");
                return new Result(destination, "");
            } catch (Exception stale) {
                // Downloaded again below.
            }
        }
        // Becomes the cause of the final exception; it stays null when no route was attempted, for
        // example with an empty list or totalMs already spent.
        Exception last = null;
        for (int position = 0; position < routes.size(); position++) {
            // This check sits outside the try, so a cancellation leaves fetch at once instead of
            // counting as a failed route.
            control.check();
            // Once totalMs is spent the remaining routes are skipped and the loop falls through to
            // the final throw.
            if (System.currentTimeMillis() >= end) break;
            String route = routes.get(position);
            int index = position + 1;
            // Each route gets perRouteMs but never beyond the overall end; with totalMs 60000,
            // perRouteMs 25000 and 50000 ms already spent, this route gets only 10000 ms.
            long deadline = Math.min(end, System.currentTimeMillis() + perRouteMs);
            try {
                progress.report(index, routes.size(), 0, expectedBytes, "checking");
                // A release mismatch throws here, before any APK bytes are requested, and sends
                // control to the next route.
                source.release(route, deadline, control);
                transfer(source.apk(route, deadline, control), staging, expectedBytes, deadline,
                        control, progress, index, routes.size());
                progress.report(index, routes.size(), expectedBytes, expectedBytes, "verifying");
                // The move happens only after verification, so destination is never replaced by an
                // unverified file; ATOMIC_MOVE makes Files.move throw when staging and destination
                // cannot be moved atomically, which counts as a route failure.
                verifier.verify(staging);
                Files.move(staging.toPath(), destination.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                progress.report(index, routes.size(), expectedBytes, expectedBytes, "ready");
                return new Result(destination, route);
            } catch (Exception failure) {
                // Removes a partial or rejected staging file so the next route starts empty; the
                // boolean result is ignored.
                staging.delete();
                // A cancel during a route shows up as an exception from the disconnected
                // connection; rechecking here turns it into the cancellation error instead of
                // moving on to the next route.
                control.check();
                last = failure;
                // No fallback is reported after the last route, since none follows it.
                if (index < routes.size())
                    progress.report(index, routes.size(), 0, expectedBytes, "fallback");
            }
        }
        // Reached when every route failed, time ran out or routes was empty.
        throw new IOException("No route delivered the verified update", last);
    }

    /**
     * Streams one APK connection into staging. It refuses a non-200 status, a declared length
     * other than expected, any byte beyond expected, and reading past deadline. The connection is
     * bound to control first so cancel can reach it, and the cutoff disconnects it at deadline.
     * The finally block always undoes both and disconnects.
     */
    private static void transfer(HttpsURLConnection connection, File staging, long expected,
            long deadline, Control control, Progress progress, int index, int count)
            throws Exception {
        control.bind(connection);
        ScheduledFuture<?> cutoff = CUTOFF.schedule(connection::disconnect,
                Math.max(1L, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        try {
            // This runs after bind, so a cancel that happened just before binding, and therefore
            // found no connection to close, is still caught here.
            control.check();
            if (connection.getResponseCode() != 200) throw new IOException("APK unavailable");
            long length = connection.getContentLengthLong();
            // -1 means the server declared no length; then only the byte count during the read
            // enforces the size.
            if (length != -1L && length != expected) throw new IOException("APK size differs");
            long total = 0;
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(staging)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    control.check();
                    // The chunk is tested against the remaining allowance before writing, so
                    // staging never holds more than expected bytes; with expected 100 and total
                    // 90, a read of 20 is refused. The time test catches a slow trickle between
                    // cutoff firings.
                    if (n > expected - total || System.currentTimeMillis() >= deadline)
                        throw new IOException("APK exceeds its bounds");
                    out.write(buffer, 0, n);
                    total += n;
                    progress.report(index, count, total, expected, "downloading");
                }
                // A stream that ends early fails here.
                if (total != expected) throw new IOException("APK incomplete");
                // Forces the bytes to storage before the caller verifies and moves the file.
                out.getFD().sync();
            }
        } finally {
            // false leaves a cutoff that is already running uninterrupted.
            cutoff.cancel(false);
            control.release(connection);
            // The disconnect comes after release, so a later cancel no longer finds this
            // connection.
            connection.disconnect();
        }
    }

    /**
     * Shared between the thread running fetch and any thread that calls cancel.
     */
    static final class Control {
        /**
         * volatile, so check on the download thread sees a cancel made on another thread without
         * taking the lock.
         */
        volatile boolean cancelled;
        private HttpsURLConnection connection;

        Control() {
        }

        /** Remembers the live connection so cancel can close it. */
        synchronized void bind(HttpsURLConnection connection) {
            this.connection = connection;
        }

        /** Forgets the connection. */
        synchronized void release(HttpsURLConnection connection) {
            // The slot is cleared only while it still holds this connection, so releasing an older
            // connection cannot drop a newer binding.
            if (this.connection == connection) this.connection = null;
        }

        /** Throws when the transfer was cancelled. */
        void check() throws IOException {
            if (cancelled) throw new IOException("Update download cancelled");
        }

        /** Marks the transfer cancelled and disconnects the bound connection off this thread. */
        void cancel() {
            HttpsURLConnection bound;
            // Setting the flag and taking the connection under one lock keeps bind and release
            // from interleaving with cancel.
            synchronized (this) {
                cancelled = true;
                bound = connection;
                connection = null;
            }
            if (bound != null) {
                // Disconnecting on its own thread keeps cancel from blocking its caller while the
                // connection shuts down.
                Thread closer = new Thread(bound::disconnect, "required-update-cancel");
                closer.setDaemon(true);
                closer.start();
            }
        }
    }

    interface Source {
        /** Throws when the route serves another release than the required one. */
        void release(String route, long deadline, Control control) throws Exception;

        /** Opens the APK connection for the route. */
        HttpsURLConnection apk(String route, long deadline, Control control) throws Exception;
    }

    /**
     * fetch treats any exception as rejecting the file.
     */
    interface Verifier {
        void verify(File downloaded) throws Exception;
    }

    /**
     * Called on the thread running fetch, once per chunk while downloading.
     */
    interface Progress {
        void report(int index, int count, long downloaded, long total, String kind);
    }

    static final class Result {
        final File file;
        /** The route that served the file, or "" when no network was used. */
        final String route;

        Result(File file, String route) {
            this.file = file;
            this.route = route;
        }
    }
}
