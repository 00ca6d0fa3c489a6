// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;
import java.io.IOException;
import java.util.Collection;

/** Finds, verifies and remembers the host route printed on the invitation flyer. */
final class FlyerDownloadRoute {
    private FlyerDownloadRoute() {
    }

    /** The last verified route, or "" when none is stored. */
    static String cached(Context context) {
        return "";
    }

    /** Verifies a route now, ignoring the cache, with the default deadline and resolver. */
    static String resolveFresh(Context context) throws Exception {
        return "";
    }

    /** Verifies a route now before deadline, picking hosts through resolver. */
    static String resolveFresh(Context context, long deadline, BoundedHttps.CancelToken token,
            HostResolver resolver) throws Exception {
        return "";
    }

    /** Resolves the download route within its own time bound, reporting each retry. */
    static String resolveForDownload(Context context, RetryListener listener) throws Exception {
        return "";
    }

    /** The reason code found in error's cause chain, or null. */
    static String reason(Throwable error) {
        return null;
    }

    interface HostResolver {
        String resolve(Context context, Collection<String> candidates, long deadline,
                BoundedHttps.CancelToken token) throws Exception;
    }

    interface RetryListener {
        void retry(int attempt, Throwable cause);
    }

    static final class DownloadFailure extends IOException {
        final String reason;

        DownloadFailure(String reason, String message) {
            super(message);
            this.reason = reason;
        }
    }
}
