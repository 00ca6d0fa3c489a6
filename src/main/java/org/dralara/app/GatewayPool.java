/*
 * Probes each known host and stores which ones answered, so later code can read the last result
 * without network work. initialize runs one check of InvitationHostRoute.candidates on a daemon
 * thread. check resolves the hosts one by one and replaces the stored online set. online reads
 * that set back.
 */
package org.dralara.app;

import android.content.Context;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The application-wide pool of network gateways: the known hosts, and which of them answered at
 * the last check. The pool is checked once at process start.
 */
final class GatewayPool {
    static final String PREFS = "gateway-pool";

    private GatewayPool() {
    }

    /** Starts the first check of the known hosts in the background. */
    static void initialize(Context context) {
        // The application context is kept, so the background thread holds no shorter-lived
        // context.
        Context application = context.getApplicationContext();
        Thread check = new Thread(() -> {
            try {
                // A RuntimeException, for example from candidates, ends this check and leaves the
                // previously stored set unchanged.
                check(application, InvitationHostRoute.candidates(application));
            } catch (RuntimeException unavailable) {
                // The next check records the pool.
            }
        }, "gateway-pool");
        check.setDaemon(true);
        check.start();
    }

    /** Checks each host's health (4 s each) and records the ones that answered; host to answer. */
    static Map<String, Boolean> check(Context context, List<String> hosts) {
        Map<String, Boolean> answers = new LinkedHashMap<>();
        Set<String> online = new LinkedHashSet<>();
        for (String host : hosts) {
            boolean live;
            try {
                // Each host is tried alone with a deadline 4 s from now, so n hosts can take about
                // 4n seconds in all. Any exception marks the host as unreachable.
                InvitationHostRoute.resolve(context, Collections.singletonList(host),
                        System.currentTimeMillis() + 4_000L, new BoundedHttps.CancelToken());
                live = true;
                online.add(host);
            } catch (Exception unreachable) {
                live = false;
            }
            answers.put(host, live);
        }
        // The whole set is replaced, even by an empty one when no host answered. apply writes in
        // the background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putStringSet("online", online).apply();
        return answers;
    }

    /** The hosts that answered at the last check. */
    static Set<String> online(Context context) {
        // Before the first check has stored anything, this returns the empty set.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getStringSet("online", Collections.emptySet());
    }
}
