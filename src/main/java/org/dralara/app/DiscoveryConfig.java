// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;

/** The signed public discovery document that points a campaign profile at its route. */
final class DiscoveryConfig {
    private DiscoveryConfig() {
    }

    /** Returns the installed discovery, or null when none is installed. */
    static Discovery load(Context context) throws Exception {
        return null;
    }

    /** Verifies a signed discovery document against key and parses it. */
    static Discovery parse(String json, String key) throws Exception {
        return null;
    }

    /** Installs a signed discovery document. */
    static void install(Context context, String json, boolean force) throws Exception {
    }

    /** Throws when the discovery contradicts the installed full configuration (which may be null). */
    static void validateAgainstFull(Discovery discovery, NetworkConfig.Config full)
            throws Exception {
    }

    /** Throws when candidate may not replace installed (which may be null). */
    static void validateUpdate(Discovery installed, Discovery candidate) throws Exception {
    }

    static final class Discovery {
        final String key;
        final String profile;
        final NetworkConfig.Endpoint route;

        Discovery(String key, String profile, NetworkConfig.Endpoint route) {
            this.key = key;
            this.profile = profile;
            this.route = route;
        }

        /** The endpoint active at now, or null. */
        NetworkConfig.Endpoint endpoint(long now) {
            return null;
        }
    }
}
