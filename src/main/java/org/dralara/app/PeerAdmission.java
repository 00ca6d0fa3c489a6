/*
 * Checks a legacy peer invitation grant and returns it, throwing on any failure. The ledger event
 * comes out of the envelope, and its data must pass EnrollmentLink.fields for policy, kind, token
 * and expiresAt. The embedded policy must open under the pin and name the given profile, kind and
 * token must be strings, and expiresAt must still lie after now.
 */
package org.dralara.app;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Verification of legacy peer admission grants: a member's signed ledger event whose data holds
 * exactly the authority-signed policy of its time, the kind, the round token and expiresAt.
 */
final class PeerAdmission {
    private PeerAdmission() {
    }

    /** Verifies a legacy peer invitation grant under pin and profile at now; returns the grant. */
    static JSONObject invitation(JSONObject envelope, String pin, String profile, long now)
            throws Exception {
        JSONObject grant = new JSONObject(Ledger.event(envelope));
        JSONObject data = grant.getJSONObject("data");
        EnrollmentLink.fields(data, "policy", "kind", "token", "expiresAt");
        JSONObject policy = IndividualProtocol.envelope(data.getJSONObject("policy"), pin, 65536).body;
        if (!profile.equals(policy.opt("profile")) || !(data.opt("kind") instanceof String)
                || !(data.opt("token") instanceof String)) {
            throw new IOException("دعوت قبلی معتبر نیست.");
        }
        // An expiresAt equal to now already counts as expired, because the test is <=.
        if (Ledger.exactLong(data, "expiresAt") <= now) {
            throw new IOException("این دعوت منقضی شده است؛ دعوت تازه بگیرید.");
        }
        return grant;
    }
}
