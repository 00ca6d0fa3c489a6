// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import org.json.JSONObject;

import java.util.Map;

/** Verification of the individual authority's signed policy and of invitation proofs. */
final class IndividualProtocol {
    private IndividualProtocol() {
    }

    /** Verifies a signed envelope of at most maxBytes under pin. */
    static Verified envelope(JSONObject envelope, String pin, int maxBytes) throws Exception {
        return null;
    }

    /** Verifies an invitation proof under authority at now. */
    static Verified proof(JSONObject proof, Authority authority, long now) throws Exception {
        return null;
    }

    /** The trusted individual authority. */
    static final class Authority {
        final String profile;
        final String pin;
        final String policyId;
        /** The signed policy envelope that goes into packets. */
        final JSONObject policy;
        final String legacyGeneration;
        final Map<String, String> legacyMembers;
        final long issuedAt;

        Authority(String profile, String pin, String policyId, JSONObject policy,
                String legacyGeneration, Map<String, String> legacyMembers, long issuedAt) {
            this.profile = profile;
            this.pin = pin;
            this.policyId = policyId;
            this.policy = policy;
            this.legacyGeneration = legacyGeneration;
            this.legacyMembers = legacyMembers;
            this.issuedAt = issuedAt;
        }
    }

    /** A verified envelope or proof. */
    static final class Verified {
        final String id;
        final long expiresAt;
        final String inviter;
        final JSONObject body;
        final long inviteTime;
        /** The original envelope. */
        final JSONObject wire;

        Verified(String id, long expiresAt, String inviter, JSONObject body, long inviteTime,
                JSONObject wire) {
            this.id = id;
            this.expiresAt = expiresAt;
            this.inviter = inviter;
            this.body = body;
            this.inviteTime = inviteTime;
            this.wire = wire;
        }

        /** True when this proof is an invitation. */
        boolean invitation() {
            return false;
        }
    }
}
