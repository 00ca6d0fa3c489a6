// Stand-in host area "network": health, the signed network configuration (bootstrap), the signed
// discovery document of the host's profile and its signed public paper grant.
package org.dralara.standin;

import org.json.JSONArray;
import org.json.JSONObject;

final class NetworkActions {
    /** Policy epochs count from 2026-01-01 UTC; an epoch is a day of four six-hour windows. */
    static final long START = 1_767_225_600_000L;
    static final long DAY = 86_400_000L;
    static final long WINDOW = 21_600_000L;

    private NetworkActions() {
    }

    static void register() throws Exception {
        StandInHost.ACTIONS.put("health", request ->
                StandInHost.Reply.json(new JSONObject().put("v", 1).put("health", "ok")));
        StandInHost.ACTIONS.put("bootstrap", request -> StandInHost.Reply.json(config()));
        StandInHost.ACTIONS.put("/profiles/" + StandInHost.setting("profile") + ".json",
                request -> StandInHost.Reply.json(discovery()));
        StandInHost.ACTIONS.put("/paper.json", request -> StandInHost.Reply.json(grant()));
    }

    /** The host's one route: its own endpoint, reached on the loopback address. */
    static JSONObject route() throws Exception {
        return new JSONObject().put("epoch", 0).put("url", StandInHost.setting("endpoint"))
                .put("routeRevision", 1).put("expectedIps", new JSONArray().put("127.0.0.1"));
    }

    /** The signed network configuration, valid for a week from now. */
    static JSONObject config() throws Exception {
        long now = System.currentTimeMillis();
        return StandInHost.signed(new JSONObject().put("v", 1).put("kind", "network-config")
                .put("profile", StandInHost.setting("profile")).put("revision", 1)
                .put("issuedAt", now).put("expiresAt", now + 7 * DAY)
                .put("policy", new JSONObject().put("start", START).put("epochMillis", DAY)
                        .put("windowMillis", WINDOW))
                .put("routes", new JSONArray().put(route())));
    }

    /** The signed discovery document of the profile, valid for a week from now. */
    static JSONObject discovery() throws Exception {
        long now = System.currentTimeMillis();
        return StandInHost.signed(new JSONObject().put("v", 1).put("kind", "discovery")
                .put("profile", StandInHost.setting("profile")).put("revision", 1)
                .put("issuedAt", now).put("expiresAt", now + 7 * DAY).put("route", route()));
    }

    /** The signed "create" grant printed on the public paper, valid for thirty days. */
    static JSONObject grant() throws Exception {
        long now = System.currentTimeMillis();
        return StandInHost.signed(new JSONObject().put("v", 1).put("kind", "create")
                .put("profile", StandInHost.setting("profile")).put("issuedAt", now)
                .put("expiresAt", now + 30 * DAY));
    }
}
