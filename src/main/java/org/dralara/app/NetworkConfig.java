// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;
import java.util.Collections;
import java.util.List;

/** The signed private network configuration: authority key, profile, sync policy and endpoints. */
final class NetworkConfig {
    private NetworkConfig() {
    }

    /** Returns the installed configuration, or null when none is installed. */
    static Config load(Context context) throws Exception {
        return null;
    }

    /** Verifies a signed configuration document against key and parses it. */
    static Config verifyAndParse(String json, String key) throws Exception {
        return null;
    }

    /** Verifies and installs a signed configuration document. */
    static void install(Context context, String json, String key) throws Exception {
    }

    /** Throws when next may not replace installed. */
    static void validateUpdate(Config installed, Config next) throws Exception {
    }

    static final class Config {
        final String key;
        final String profile;
        final SyncPolicy policy;

        Config(String key, String profile, SyncPolicy policy) {
            this.key = key;
            this.profile = profile;
            this.policy = policy;
        }

        /** The endpoint for the given epoch at now, or null when none applies. */
        Endpoint endpoint(long epochIndex, long now) {
            return null;
        }
    }

    static final class Endpoint {
        final String url;
        final long epoch;
        final long routeRevision;
        final List<String> expectedIps;

        Endpoint(String url, long epoch, long routeRevision, List<String> expectedIps) {
            this.url = url;
            this.epoch = epoch;
            this.routeRevision = routeRevision;
            this.expectedIps = expectedIps;
        }

        /** The individual routes of this endpoint, in priority order. */
        List<Endpoint> routes() {
            return Collections.emptyList();
        }
    }
}
