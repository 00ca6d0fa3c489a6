// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import java.io.File;
import java.io.IOException;
import java.util.List;
import javax.net.ssl.HttpsURLConnection;

/** Downloads the required update APK over a list of routes into a verified file. */
final class RequiredUpdateDownload {
    private RequiredUpdateDownload() {
    }

    /** Tries each route in turn within perRouteMs and totalMs; throws when every route fails. */
    static Result fetch(List<String> routes, File destination, File staging, long expectedBytes,
            Source source, Verifier verifier, Progress progress, Control control,
            long perRouteMs, long totalMs, boolean fresh) throws Exception {
        return null;
    }

    static final class Control {
        volatile boolean cancelled;

        Control() {
        }

        /** Remembers the live connection so cancel can close it. */
        void bind(HttpsURLConnection connection) {
        }

        /** Forgets the connection. */
        void release(HttpsURLConnection connection) {
        }

        /** Throws when the transfer was cancelled. */
        void check() throws IOException {
        }

        /** Marks the transfer cancelled and disconnects the bound connection. */
        void cancel() {
        }
    }

    interface Source {
        /** Throws when the route serves another release than the required one. */
        void release(String route, long deadline, Control control) throws Exception;

        /** Opens the APK connection for the route. */
        HttpsURLConnection apk(String route, long deadline, Control control) throws Exception;
    }

    interface Verifier {
        void verify(File downloaded) throws Exception;
    }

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
