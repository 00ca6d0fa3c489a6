// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;
import android.content.ContextWrapper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** The device's local store of signed events and groups, plus the shared JSON and hash helpers. */
final class Ledger {
    final Context context;
    /** This device's member identity. */
    String me;
    /** Every synced signed envelope by id; writers and readers lock on the ledger. */
    final Map<String, JSONObject> events = new LinkedHashMap<>();

    Ledger(Context context) {
        this.context = context;
    }

    /** The app's current ledger. */
    static Ledger active(Context context) throws Exception {
        return null;
    }

    /** Groups by group id. */
    Map<String, Group> groups() {
        return Collections.emptyMap();
    }

    /** Applies due automatic invitation delegations; returns how many were newly assigned. */
    int autoDelegateDue() throws Exception {
        return 0;
    }

    /** Creates the group-completion invitation of member for group. */
    String invite(Group group, String member) throws Exception {
        return "";
    }

    /** Merges a JSON array of signed envelopes into the ledger. */
    void merge(String envelopes) throws Exception {
    }

    /** Unpadded base64url text of bytes, the inverse of canonical64. */
    static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Strictly decodes unpadded base64url of at most maxChars characters. Re-encoding must give the
     * same text, which refuses padding, other alphabets and stray trailing bits.
     */
    static byte[] canonical64(String value, int maxChars) throws Exception {
        if (value == null || value.isEmpty() || value.length() > maxChars
                || !value.matches("[A-Za-z0-9_-]+"))
            throw new IOException("Invalid base64");
        byte[] bytes = Base64.getUrlDecoder().decode(value);
        if (!b64(bytes).equals(value)) throw new IOException("Non-canonical base64");
        return bytes;
    }

    /** The P-256 public key of its base64url X.509 form. */
    static PublicKey publicKey(String key) throws Exception {
        return KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(canonical64(key, 512)));
    }

    /** A signed envelope {key, body, sig}: body signed with SHA256withECDSA. */
    static JSONObject sign(KeyPair pair, String body) throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(body.getBytes(StandardCharsets.UTF_8));
        return obj("key", b64(pair.getPublic().getEncoded()), "body", body,
                "sig", b64(signer.sign()));
    }

    /** The value of key, which must be an exact integral JSON number. */
    static long exactLong(JSONObject object, String key) throws Exception {
        Object value = object.get(key);
        if (value instanceof Integer || value instanceof Long) {
            return ((Number) value).longValue();
        }
        throw new JSONException("Not an exact integer: " + key);
    }

    /** Unpadded base64url of the SHA-256 of the UTF-8 text: 43 characters. */
    static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True for strings shaped like hash() output. */
    static boolean identityShape(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{43}");
    }

    /** A JSON object built from alternating keys and values. */
    static JSONObject obj(Object... keyValuePairs) throws JSONException {
        if (keyValuePairs.length % 2 != 0) {
            throw new JSONException("Odd number of key/value arguments");
        }
        JSONObject object = new JSONObject();
        for (int index = 0; index < keyValuePairs.length; index += 2) {
            object.put((String) keyValuePairs[index], keyValuePairs[index + 1]);
        }
        return object;
    }

    /** Checks the envelope's signature by its key over its body and returns the raw body. */
    static String verifiedBody(JSONObject envelope) throws Exception {
        EnrollmentLink.fields(envelope, "key", "body", "sig");
        if (!(envelope.opt("body") instanceof String)) throw new IOException("Invalid envelope");
        String body = envelope.getString("body");
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey(envelope.getString("key")));
        verifier.update(body.getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(canonical64(envelope.getString("sig"), 512)))
            throw new GeneralSecurityException("Invalid signature");
        return body;
    }

    /** True for a well-formed group id. */
    static boolean groupIdShape(String groupId) {
        return false;
    }

    /** True when who created the group groupId. */
    static boolean groupCreatorMatches(String groupId, String who) {
        return false;
    }

    /** A preview-only context that must not start network sync. */
    static class LegacyPreviewContext extends ContextWrapper {
        LegacyPreviewContext(Context base) {
            super(base);
        }
    }

    /** One campaign group: members, invitations, pledges and voting. */
    static class Group {
        String id;
        int round;
        int capacity;
        /** Member id to name, in stable order. */
        Map<String, String> members = new LinkedHashMap<>();
        /** Member id to that member's successful leader invitation. */
        Map<String, String> invites = new LinkedHashMap<>();
        /** Member id to pledged cents; 0 means declined. */
        Map<String, Long> pledges = new LinkedHashMap<>();
        /** Member id to the id of the member responsible for inviting them. */
        Map<String, String> helpers = new LinkedHashMap<>();
        Set<String> votingCandidates = new LinkedHashSet<>();

        Group() {
        }

        /** A copy of source, for views that present a group differently. */
        Group(Group source) {
            id = source.id;
            round = source.round;
            capacity = source.capacity;
            members = source.members;
            invites = source.invites;
            pledges = source.pledges;
            helpers = source.helpers;
            votingCandidates = source.votingCandidates;
        }

        /** The group's stage: 1..5, or more when the round is done. */
        int stage() {
            return 0;
        }

        /** Sum of the group's pledged cents. */
        long intentionTotal() {
            long total = 0;
            for (Long cents : pledges.values()) {
                if (cents != null) {
                    total += cents;
                }
            }
            return total;
        }

        /** The display number of a voting candidate. */
        int candidateNumber(String memberId) {
            return 0;
        }
    }
}
