// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import org.json.JSONObject;

/** Verification of legacy peer admission grants. */
final class PeerAdmission {
    private PeerAdmission() {
    }

    /** Verifies a legacy peer invitation grant under pin and profile at now; returns the grant. */
    static JSONObject invitation(JSONObject envelope, String pin, String profile, long now)
            throws Exception {
        return null;
    }
}
