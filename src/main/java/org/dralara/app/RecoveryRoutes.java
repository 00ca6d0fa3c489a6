/*
 * Builds an ordered list of recovery endpoint URLs with duplicates removed, drawn from three
 * sources in turn.
 */
package org.dralara.app;

import android.content.Context;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** Lists the recovery endpoints this device can introduce on a rescue card. */
final class RecoveryRoutes {
    private RecoveryRoutes() {
    }

    /**
     * Endpoint URLs usable at now, in preference order: the routes of the installed network
     * configuration's active window, the installed discovery route, then the known online hosts.
     */
    static List<String> candidates(Context context, long now) throws Exception {
        // A URL found in more than one source keeps its first, highest-preference position.
        LinkedHashSet<String> routes = new LinkedHashSet<>();
        NetworkConfig.Config config = NetworkConfig.load(context);
        SyncPolicy.Window window = config == null ? null : config.policy.activeWindow(now);
        NetworkConfig.Endpoint endpoint =
                window == null ? null : config.endpoint(window.epochIndex, now);
        if (endpoint != null) {
            for (NetworkConfig.Endpoint route : endpoint.routes()) routes.add(route.url);
        }
        DiscoveryConfig.Discovery discovery = DiscoveryConfig.load(context);
        // The discovery route is added only while its endpoint is valid at now.
        if (discovery != null && discovery.endpoint(now) != null) routes.add(discovery.route.url);
        // Known online hosts come last and are not filtered by now.
        routes.addAll(OnlineHostStatus.known(context));
        return new ArrayList<>(routes);
    }
}
