package org.dralara.app;

import android.content.Context;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed private network configuration: authority key, profile, sync policy and endpoints.
 * Its body is {v:1, kind:"network-config", profile, revision, issuedAt, expiresAt,
 * policy:{start, epochMillis, windowMillis}, routes:[{epoch, url, routeRevision, expectedIps}]}.
 * Only documents signed by the trusted key of campaign.xml are installed, so an installed
 * config's key is always that key.
 */
final class NetworkConfig {
    static final String PREFS = "network-config";

    private NetworkConfig() {
    }

    /** Returns the installed configuration, or null when none is installed or it has expired. */
    static Config load(Context context) throws Exception {
        String raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("config", null);
        if (raw == null) return null;
        Config config = parse(raw, EnrollmentLink.trustedKey(context));
        return System.currentTimeMillis() < config.expiresAt ? config : null;
    }

    /** Verifies a signed configuration document against key and parses it; refuses a stale one. */
    static Config verifyAndParse(String json, String key) throws Exception {
        Config config = parse(json, key);
        if (System.currentTimeMillis() >= config.expiresAt)
            throw new IOException("Network configuration expired");
        return config;
    }

    /** Verifies and installs a signed configuration document. */
    static void install(Context context, String json, String key) throws Exception {
        if (!key.equals(EnrollmentLink.trustedKey(context)))
            throw new IOException("Network configuration of another authority");
        validateUpdate(load(context), verifyAndParse(json, key));
        if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("config", json).commit())
            throw new IOException("Network configuration not stored");
    }

    /** Throws when next may not replace installed: another key or profile, or an older revision. */
    static void validateUpdate(Config installed, Config next) throws Exception {
        if (installed == null) return;
        if (!installed.key.equals(next.key) || !installed.profile.equals(next.profile)
                || next.revision < installed.revision)
            throw new IOException("Network configuration may not replace the installed one");
    }

    private static Config parse(String json, String key) throws Exception {
        JSONObject envelope = new JSONObject(json);
        JSONObject body = EnrollmentLink.verify(envelope, key);
        EnrollmentLink.fields(body, "v", "kind", "profile", "revision", "issuedAt", "expiresAt",
                "policy", "routes");
        JSONObject policy = body.getJSONObject("policy");
        EnrollmentLink.fields(policy, "start", "epochMillis", "windowMillis");
        long epochMillis = Ledger.exactLong(policy, "epochMillis");
        long windowMillis = Ledger.exactLong(policy, "windowMillis");
        JSONArray array = body.getJSONArray("routes");
        if (Ledger.exactLong(body, "v") != 1L || !"network-config".equals(body.get("kind"))
                || !EnrollmentLink.uuid(body.optString("profile"))
                || Ledger.exactLong(body, "revision") < 1L
                || Ledger.exactLong(body, "issuedAt") > System.currentTimeMillis() + 5 * 60_000L
                || Ledger.exactLong(body, "expiresAt") <= Ledger.exactLong(body, "issuedAt")
                || windowMillis < 1L || epochMillis < windowMillis
                || array.length() < 1 || array.length() > 32)
            throw new IOException("Invalid network configuration");
        List<Endpoint> routes = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            routes.add(route(array.getJSONObject(index)));
        }
        return new Config(envelope.getString("key"), body.getString("profile"),
                new SyncPolicy(Ledger.exactLong(policy, "start"), epochMillis, windowMillis),
                Ledger.exactLong(body, "revision"), Ledger.exactLong(body, "expiresAt"), routes);
    }

    /** One route {epoch, url, routeRevision, expectedIps}, shared with the discovery document. */
    static Endpoint route(JSONObject route) throws Exception {
        EnrollmentLink.fields(route, "epoch", "url", "routeRevision", "expectedIps");
        JSONArray ips = route.getJSONArray("expectedIps");
        String url = route.getString("url");
        if (Ledger.exactLong(route, "epoch") < 0L || Ledger.exactLong(route, "routeRevision") < 1L
                || ips.length() > 16 || !url.equals(RescueBridge.endpoint(url)))
            throw new IOException("Invalid route");
        List<String> expected = new ArrayList<>();
        for (int index = 0; index < ips.length(); index++) {
            String ip = ips.getString(index);
            if (!ip.matches("[0-9a-fA-F.:]{2,45}")) throw new IOException("Invalid route address");
            expected.add(ip);
        }
        return new Endpoint(url, Ledger.exactLong(route, "epoch"),
                Ledger.exactLong(route, "routeRevision"), Collections.unmodifiableList(expected),
                null);
    }

    static final class Config {
        final String key;
        final String profile;
        final SyncPolicy policy;
        final long revision;
        final long expiresAt;
        /** Every route, in document order. */
        final List<Endpoint> routes;

        Config(String key, String profile, SyncPolicy policy, long revision, long expiresAt,
                List<Endpoint> routes) {
            this.key = key;
            this.profile = profile;
            this.policy = policy;
            this.revision = revision;
            this.expiresAt = expiresAt;
            this.routes = routes;
        }

        /**
         * The endpoint for the given epoch at now, or null when none applies: the routes of the
         * latest epoch not after epochIndex, while the configuration has not expired.
         */
        Endpoint endpoint(long epochIndex, long now) {
            if (now >= expiresAt) return null;
            long epoch = -1L;
            for (Endpoint route : routes) {
                if (route.epoch <= epochIndex) epoch = Math.max(epoch, route.epoch);
            }
            List<Endpoint> chosen = new ArrayList<>();
            for (Endpoint route : routes) {
                if (route.epoch == epoch) chosen.add(route);
            }
            if (chosen.isEmpty()) return null;
            Endpoint first = chosen.get(0);
            return new Endpoint(first.url, first.epoch, first.routeRevision, first.expectedIps,
                    Collections.unmodifiableList(chosen));
        }
    }

    /** A route; requests go to url, and expectedIps (when not empty) bound where it may resolve. */
    static final class Endpoint {
        final String url;
        final long epoch;
        final long routeRevision;
        final List<String> expectedIps;
        private final List<Endpoint> routes;

        Endpoint(String url, long epoch, long routeRevision, List<String> expectedIps,
                List<Endpoint> routes) {
            this.url = url;
            this.epoch = epoch;
            this.routeRevision = routeRevision;
            this.expectedIps = expectedIps;
            this.routes = routes;
        }

        /** The individual routes of this endpoint, in priority order (itself first). */
        List<Endpoint> routes() {
            return routes == null ? Collections.singletonList(this) : routes;
        }
    }
}
