/*
 * Checks signed JSON envelopes for the individual flow. envelope pins the signer to one expected
 * key, and proof accepts the two invitation kinds under an Authority. Both bound the serialised
 * size before any signature work and take the body from Ledger.verifiedBody. Both return a
 * Verified whose id is the hash of that body. Authority and Verified are plain holders passed
 * between the participation and invitation code.
 */
package org.dralara.app;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Map;

/**
 * Verification of the individual authority's signed documents and of invitation proofs. A
 * personal proof is signed by the inviting device; a legacy proof is the authority's conversion
 * of an older invitation.
 */
final class IndividualProtocol {
    static final String PERSONAL = "individual-invite";
    static final String LEGACY = "individual-legacy-invite";
    /** Clock skew an invitation time may be ahead of this device by. */
    static final long SKEW = 5 * 60 * 1000L;

    private IndividualProtocol() {
    }

    /** Verifies a signed envelope of at most maxBytes whose signer is pin. */
    static Verified envelope(JSONObject envelope, String pin, int maxBytes) throws Exception {
        // The size is checked on the serialised envelope first, so an oversized document is
        // rejected before its signature is examined.
        if (envelope.toString().getBytes(StandardCharsets.UTF_8).length > maxBytes) {
            throw new IOException("Signed document too large");
        }
        String raw = Ledger.verifiedBody(envelope);
        // Both keys are brought to canonical form and compared with MessageDigest.isEqual, whose
        // running time does not depend on where the bytes differ.
        if (!MessageDigest.isEqual(Ledger.canonical64(pin, 512),
                Ledger.canonical64(envelope.getString("key"), 512))) {
            throw new GeneralSecurityException("Untrusted signer");
        }
        // An envelope carries no expiry, inviter or invite time, so those fields are 0 and empty.
        return new Verified(Ledger.hash(raw), 0, "", new JSONObject(raw), 0, envelope);
    }

    /**
     * Verifies an invitation proof under authority at now: exactly kind, profile, policy (or
     * source), inviter, inviteTime, expiresAt and nonce, for the authority's profile, with an
     * invite time not ahead of now. Expiry is the caller's to judge.
     */
    static Verified proof(JSONObject proof, Authority authority, long now) throws Exception {
        if (proof.toString().getBytes(StandardCharsets.UTF_8).length > 65536) {
            throw new IOException("Invitation proof too large");
        }
        String raw = Ledger.verifiedBody(proof);
        JSONObject body = new JSONObject(raw);
        if (PERSONAL.equals(body.opt("kind"))) {
            EnrollmentLink.fields(body, "kind", "profile", "policy", "inviter", "inviteTime",
                    "expiresAt", "nonce");
            // For a personal proof the signer is the inviter: the hash of the signing key must
            // equal inviter, and policy must be the authority's current policyId.
            if (!Ledger.hash(proof.getString("key")).equals(body.opt("inviter"))
                    || !authority.policyId.equals(body.opt("policy"))) {
                throw new GeneralSecurityException("Invalid personal invitation");
            }
        } else if (LEGACY.equals(body.opt("kind"))) {
            EnrollmentLink.fields(body, "kind", "profile", "source", "inviter", "inviteTime",
                    "expiresAt", "nonce");
            // A converted proof must be signed by the authority's own key and name a source in
            // identity form; it carries no policy field to compare.
            if (!MessageDigest.isEqual(Ledger.canonical64(authority.pin, 512),
                    Ledger.canonical64(proof.getString("key"), 512))
                    || !Ledger.identityShape(body.optString("source"))) {
                throw new GeneralSecurityException("Invalid converted invitation");
            }
        } else {
            throw new IOException("Unknown invitation proof");
        }
        long inviteTime = Ledger.exactLong(body, "inviteTime");
        long expiresAt = Ledger.exactLong(body, "expiresAt");
        // Example: with now at 1,000,000, an inviteTime up to 1,300,000 passes the skew check, and
        // expiresAt must be strictly later than inviteTime. The nonce must be 16 to 128 letters,
        // digits, underscores or hyphens.
        if (!authority.profile.equals(body.opt("profile"))
                || !Ledger.identityShape(body.optString("inviter"))
                || !body.optString("nonce").matches("[A-Za-z0-9_-]{16,128}")
                || inviteTime > now + SKEW || expiresAt <= inviteTime) {
            throw new IOException("Invalid invitation proof");
        }
        return new Verified(Ledger.hash(raw), expiresAt, body.getString("inviter"), body,
                inviteTime, proof);
    }

    /** The trusted individual authority. */
    static final class Authority {
        final String profile;
        final String pin;
        /**
         * Hash of the policy envelope's verified body; personal proofs must carry this value.
         */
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

        /** True when this proof is an invitation, personal or converted. */
        boolean invitation() {
            // Results of envelope, such as the authority document, answer false unless their
            // body's kind is one of the two invitation kinds.
            return PERSONAL.equals(body.opt("kind")) || LEGACY.equals(body.opt("kind"));
        }
    }
}
