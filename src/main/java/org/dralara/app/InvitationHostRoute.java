/*
 * Builds an ordered, de-duplicated list of host endpoints from the app's resources and two
 * preference files, then probes them in turn for a healthy host. add normalises every value
 * through RescueBridge.endpoint and enforces the 32-host cap, so earlier sources win once the cap
 * is reached.
 */
package org.dralara.app;

import android.content.Context;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

/** Lists known invitation hosts and picks a live one among them. */
final class InvitationHostRoute {
    static final int MAX_HOSTS = 32;

    private InvitationHostRoute() {
    }

    /** The host endpoints of the campaign_hosts setting, in its order. */
    static List<String> configured(Context context) {
        List<String> hosts = new ArrayList<>();
        // Going through add normalises and de-duplicates the configured values and drops any that
        // RescueBridge.endpoint rejects.
        add(hosts, Arrays.asList(context.getResources().getStringArray(R.array.campaign_hosts)));
        return hosts;
    }

    /**
     * Known host routes in preference order: the campaign_hosts setting, hosts typed in by hand
     * (RescueBridge.prompt), then the host hints saved with accepted invitations; at most 32.
     */
    static List<String> candidates(Context context) {
        List<String> hosts = configured(context);
        add(hosts, context.getSharedPreferences(RescueBridge.PREFS, Context.MODE_PRIVATE)
                .getStringSet("hosts", Collections.emptySet()));
        // Only peer-sync entries whose key starts with hosts. and whose value is a string set are
        // read; other entries in that file are passed over.
        for (Map.Entry<String, ?> hint : context.getSharedPreferences("peer-sync",
                Context.MODE_PRIVATE).getAll().entrySet()) {
            if (hint.getKey().startsWith("hosts.") && hint.getValue() instanceof Set) {
                @SuppressWarnings("unchecked")
                Set<String> saved = (Set<String>) hint.getValue();
                add(hosts, saved);
            }
        }
        return hosts;
    }

    private static void add(List<String> hosts, Collection<String> raw) {
        for (String host : raw) {
            try {
                String endpoint = RescueBridge.endpoint(host);
                // The cap is checked per value, so once 32 endpoints are listed, every later value
                // is dropped, whatever its source.
                if (hosts.size() < MAX_HOSTS && !hosts.contains(endpoint)) hosts.add(endpoint);
            } catch (Exception ignored) {
                // A saved value that is no endpoint is skipped.
            }
        }
    }

    /**
     * Returns a live host among candidates before the deadline: the first, in their order, whose
     * health action answers exactly {v:1, health:"ok"}. The result is the candidate itself.
     */
    static String resolve(Context context, Collection<String> candidates, long deadline,
            BoundedHttps.CancelToken token) throws Exception {
        Exception last = null;
        for (String host : candidates) {
            // The deadline is checked before each host, so once it has passed the remaining hosts
            // are not tried.
            if (System.currentTimeMillis() >= deadline) break;
            try {
                JSONObject reply = BoundedHttps.request(RescueBridge.endpoint(host)
                        + "?action=health", null,
                        Math.min(deadline, System.currentTimeMillis() + 4_000L), token);
                EnrollmentLink.fields(reply, "v", "health");
                if (Ledger.exactLong(reply, "v") == 1L && "ok".equals(reply.get("health")))
                    return host;
            } catch (Exception failure) {
                // A cancelled token ends the search at once with the current failure instead of
                // moving on to further hosts.
                if (token.cancelled) throw failure;
                last = failure;
            }
        }
        // Reached when no host answered in time, including for an empty candidate list; the last
        // failure, if any, becomes the cause.
        throw new IOException("هیچ میزبان زنده‌ای در دسترس نیست.", last);
    }
}
