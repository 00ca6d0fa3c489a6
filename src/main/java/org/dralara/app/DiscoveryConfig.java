/*
 * Verifies, validates and stores the signed discovery document that gives a profile its route.
 * read checks the signature and body fields and builds a Discovery. parse and load then add the
 * expiry test through endpoint, and load reads the copy kept under the "discovery" preference.
 * install parses a candidate, checks it against the installed discovery and the full network
 * configuration unless forced, and then stores the raw JSON, which load verifies again on every
 * call.
 */
package org.dralara.app;

import android.content.Context;
import java.io.IOException;
import org.json.JSONObject;

/**
 * The signed public discovery document that points a campaign profile at its route. Its body is
 * {v:1, kind:"discovery", profile, revision, issuedAt, expiresAt, route:{epoch, url,
 * routeRevision, expectedIps}}.
 */
final class DiscoveryConfig {
    static final String PREFS = "discovery-config";

    private DiscoveryConfig() {
    }

    /** Returns the installed discovery, or null when none is installed or it has expired. */
    static Discovery load(Context context) throws Exception {
        String raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("discovery", null);
        if (raw == null) return null;
        // If a stored document no longer verifies or validates, read throws, so load throws rather
        // than returning null.
        Discovery discovery = read(raw, EnrollmentLink.trustedKey(context));
        return discovery.endpoint(System.currentTimeMillis()) == null ? null : discovery;
    }

    /** Verifies a signed discovery document against key and parses it; refuses a stale one. */
    static Discovery parse(String json, String key) throws Exception {
        Discovery discovery = read(json, key);
        if (discovery.endpoint(System.currentTimeMillis()) == null)
            throw new IOException("Discovery expired");
        return discovery;
    }

    /**
     * Installs a signed discovery document of the trusted key. Unless forced, it must be a valid
     * update of the installed one and agree with the installed full configuration.
     */
    static void install(Context context, String json, boolean force) throws Exception {
        Discovery candidate = parse(json, EnrollmentLink.trustedKey(context));
        if (!force) {
            // load returns null for an expired installed document, so an expired discovery never
            // blocks its replacement.
            validateUpdate(load(context), candidate);
            validateAgainstFull(candidate, NetworkConfig.load(context));
        }
        // commit writes synchronously and reports failure, so a document that was not stored
        // surfaces as an exception.
        if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("discovery", json).commit())
            throw new IOException("Discovery not stored");
    }

    /** Throws when the discovery contradicts the installed full configuration (which may be null). */
    static void validateAgainstFull(Discovery discovery, NetworkConfig.Config full)
            throws Exception {
        if (full != null && (!full.key.equals(discovery.key)
                || !full.profile.equals(discovery.profile)))
            throw new IOException("Discovery contradicts the network configuration");
    }

    /** Throws when candidate may not replace installed (which may be null). */
    static void validateUpdate(Discovery installed, Discovery candidate) throws Exception {
        // An equal revision is accepted: with revision 3 installed, a candidate of revision 3 or 4
        // passes and one of revision 2 is refused. Nothing constrains the first install.
        if (installed != null && (!installed.key.equals(candidate.key)
                || !installed.profile.equals(candidate.profile)
                || candidate.revision < installed.revision))
            throw new IOException("Discovery may not replace the installed one");
    }

    private static Discovery read(String json, String key) throws Exception {
        JSONObject envelope = new JSONObject(json);
        JSONObject body = EnrollmentLink.verify(envelope, key);
        EnrollmentLink.fields(body, "v", "kind", "profile", "revision", "issuedAt", "expiresAt",
                "route");
        // Example with now at 1,000,000 ms: an issuedAt up to 1,300,000 is accepted. expiresAt
        // must be strictly greater than issuedAt, so an equal pair is refused.
        if (Ledger.exactLong(body, "v") != 1L || !"discovery".equals(body.get("kind"))
                || !EnrollmentLink.uuid(body.optString("profile"))
                || Ledger.exactLong(body, "revision") < 1L
                || Ledger.exactLong(body, "issuedAt") > System.currentTimeMillis() + 5 * 60_000L
                || Ledger.exactLong(body, "expiresAt") <= Ledger.exactLong(body, "issuedAt"))
            throw new IOException("Invalid discovery");
        // The signer key kept here is the envelope's own key string, which verify has already
        // matched against key.
        return new Discovery(envelope.getString("key"), body.getString("profile"),
                NetworkConfig.route(body.getJSONObject("route")), Ledger.exactLong(body, "revision"),
                Ledger.exactLong(body, "expiresAt"));
    }

    static final class Discovery {
        final String key;
        final String profile;
        final NetworkConfig.Endpoint route;
        final long revision;
        final long expiresAt;

        Discovery(String key, String profile, NetworkConfig.Endpoint route, long revision,
                long expiresAt) {
            this.key = key;
            this.profile = profile;
            this.route = route;
            this.revision = revision;
            this.expiresAt = expiresAt;
        }

        /** The endpoint active at now (the route until the document expires), or null. */
        NetworkConfig.Endpoint endpoint(long now) {
            // A document is valid strictly before expiresAt, and at expiresAt itself this yields
            // null.
            return now < expiresAt ? route : null;
        }
    }
}
