/*
 * Walks the invitation host candidates until one serves a signed release document that
 * PublicDownloadRoute accepts, with a versionCode at least equal to the installed app version.
 * That host is then recorded in preferences together with a check time. The resolver picks the
 * next host from the remaining set, and each picked host is removed, so no host is tried twice.
 * resolveForDownload repeats resolveFresh in short tries under its own bound, and reason recovers
 * the failure code from a wrapped exception.
 */
package org.dralara.app;

import android.content.Context;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import org.json.JSONObject;

/**
 * Finds, verifies and remembers the host route printed on the invitation flyer: a live host whose
 * signed release document is valid and not older than this app, so the flyer's QR leads to a
 * working download.
 */
final class FlyerDownloadRoute {
    static final String PREFS = "flyer-download-route";
    /** Default time for resolveFresh(Context). */
    static final long BUDGET = 20_000L;
    /** The bound of resolveForDownload. */
    static final long DOWNLOAD_BUDGET = 40_000L;

    private FlyerDownloadRoute() {
    }

    /** The last verified route, or "" when none is stored. */
    static String cached(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("route", "");
    }

    /** Verifies a route now, ignoring the cache, with the default deadline and resolver. */
    static String resolveFresh(Context context) throws Exception {
        return resolveFresh(context, System.currentTimeMillis() + BUDGET,
                new BoundedHttps.CancelToken(), InvitationHostRoute::resolve);
    }

    /**
     * Verifies a route now before deadline, picking hosts through resolver. Each picked host must
     * serve ?action=download&file=public-android-release.json signed by the trusted key with a
     * versionCode not below this app's. The route found is stored for cached().
     */
    static String resolveFresh(Context context, long deadline, BoundedHttps.CancelToken token,
            HostResolver resolver) throws Exception {
        String key = EnrollmentLink.trustedKey(context);
        long installed = RequiredUpdateGate.version(context);
        // The LinkedHashSet drops duplicate hosts while keeping the candidates' order.
        Collection<String> candidates = new LinkedHashSet<>(InvitationHostRoute.candidates(context));
        Exception last = null;
        boolean older = false;
        while (!candidates.isEmpty() && System.currentTimeMillis() < deadline) {
            String host;
            try {
                host = resolver.resolve(context, candidates, deadline, token);
            } catch (Exception none) {
                // A resolver failure after cancellation is rethrown unchanged. Otherwise it ends
                // the search and becomes the cause of the final failure.
                if (token.cancelled) throw none;
                last = none;
                break;
            }
            // The host is removed before it is contacted, so a failing host is never picked again.
            candidates.remove(host);
            try {
                String raw = new String(BoundedHttps.exchange(RescueBridge.endpoint(host)
                        + "?action=download&file=public-android-release.json", null, 65_536,
                        deadline, token, Collections.emptyList()), StandardCharsets.UTF_8);
                JSONObject release = PublicDownloadRoute.release(raw, key,
                        System.currentTimeMillis());
                // An older release is not a hard failure: the next host is tried, and only the
                // flag records what happened.
                if (release.getLong("versionCode") < installed) {
                    older = true;
                    continue;
                }
                if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putString("route", host)
                        .putLong("checkedAt", System.currentTimeMillis()).commit())
                    throw new DownloadFailure("route-cache",
                            "مسیر دریافت برنامه بررسی شد، اما روی گوشی نگهداری نشد.");
                return host;
            } catch (DownloadFailure notStored) {
                throw notStored;
            } catch (Exception rejected) {
                if (token.cancelled) throw rejected;
                last = rejected;
            }
        }
        // An older release seen on any host takes precedence over other errors, even when later
        // hosts failed for other reasons. FlyerPreview.failureText matches both messages by their
        // text, so rewording them changes what the preview shows.
        DownloadFailure failure = older
                ? new DownloadFailure("installer-older",
                        "Invitation installer is older than this application")
                : new DownloadFailure("route", "مسیر دریافت برنامه در دسترس نیست؛ "
                        + "اینترنت و دسترسی به میزبان را بررسی کنید و دوباره تلاش کنید.");
        failure.initCause(last);
        throw failure;
    }

    /**
     * Resolves the download route within its own time bound (40 s, at most three tries of 15 s),
     * reporting each retry to listener before it starts.
     */
    static String resolveForDownload(Context context, RetryListener listener) throws Exception {
        long end = System.currentTimeMillis() + DOWNLOAD_BUDGET;
        for (int attempt = 1; ; attempt++) {
            try {
                // Example: if all three tries run out of time, they get 15 s, 15 s and then the
                // remaining 10 s of the 40 s bound. Tries that fail sooner leave more time for the
                // next one.
                return resolveFresh(context, Math.min(end, System.currentTimeMillis() + 15_000L),
                        new BoundedHttps.CancelToken(), InvitationHostRoute::resolve);
            } catch (Exception failure) {
                // The listener hears only about failures that will be retried, never about the
                // last one.
                if (attempt >= 3 || System.currentTimeMillis() >= end) throw failure;
                listener.retry(attempt, failure);
            }
        }
    }

    /** The reason code found in error's cause chain, or null. */
    static String reason(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            // The first DownloadFailure in the chain wins, so an outer one hides any inner one.
            if (current instanceof DownloadFailure) return ((DownloadFailure) current).reason;
        }
        return null;
    }

    interface HostResolver {
        String resolve(Context context, Collection<String> candidates, long deadline,
                BoundedHttps.CancelToken token) throws Exception;
    }

    interface RetryListener {
        void retry(int attempt, Throwable cause);
    }

    /** A route failure with its reason: "route", "installer-older" or "route-cache". */
    static final class DownloadFailure extends IOException {
        final String reason;

        DownloadFailure(String reason, String message) {
            super(message);
            this.reason = reason;
        }
    }
}
