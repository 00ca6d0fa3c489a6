// Stand-in host area "invitations": the signed individual authority (its policy and the members
// of the legacy generation), personal invitations stored and fetched by their short code, and the
// conversion of a legacy grant into an authority-signed invitation proof (/index.php/invite).
package org.dralara.standin;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

public final class InvitationActions {
    /** Stored personal invitation payloads by id (the hash of the payload). */
    static final Map<String, String> INVITATIONS = new ConcurrentHashMap<>();
    /** Members of the legacy generation: identity to name. */
    static final Map<String, String> LEGACY = StandInHost.shared("legacy");
    static final String DATA = "[A-Za-z0-9_-]{1,87384}";
    static final String IDENTITY = "[A-Za-z0-9_-]{43}";

    private InvitationActions() {
    }

    static void register() {
        StandInHost.ACTIONS.put("individual-authority",
                request -> StandInHost.Reply.json(authority()));
        StandInHost.ACTIONS.put("invite-store", InvitationActions::store);
        StandInHost.ACTIONS.put("invite-fetch", InvitationActions::fetch);
        StandInHost.ACTIONS.put("/index.php/invite", InvitationActions::convert);
    }

    /** Records a member of the legacy generation, whose older grants the host converts. */
    public static void legacyMember(String identity, String name) {
        LEGACY.put(identity, name);
    }

    /**
     * The signed individual authority. Its policy and issue time are fixed (the campaign's policy
     * start), so every device and every run of the host holds the same policy id.
     */
    static JSONObject authority() throws Exception {
        String profile = StandInHost.setting("profile");
        JSONObject policy = StandInHost.signed(new JSONObject().put("kind", "individual-policy")
                .put("profile", profile).put("issuedAt", NetworkActions.START));
        return StandInHost.signed(new JSONObject().put("kind", "individual-authority")
                .put("profile", profile).put("policy", policy).put("legacyGeneration", "")
                .put("legacyMembers", new JSONObject(LEGACY))
                .put("issuedAt", NetworkActions.START));
    }

    private static StandInHost.Reply store(StandInHost.Request request) throws Exception {
        JSONObject body = exactly(request.json(), "v", "payload");
        String payload = body.getString("payload");
        if (!payload.matches(DATA)) throw new StandInHost.Refusal(400, "payload");
        String id = StandInHost.hash(payload);
        INVITATIONS.put(id, payload);
        return StandInHost.Reply.json(new JSONObject().put("v", 1).put("id", id)
                .put("stored", true));
    }

    private static StandInHost.Reply fetch(StandInHost.Request request) throws Exception {
        String id = request.query.getOrDefault("id", "");
        String payload = INVITATIONS.get(id);
        if (payload == null) throw new StandInHost.Refusal(404, "invitation");
        return StandInHost.Reply.json(new JSONObject().put("v", 1).put("id", id)
                .put("payload", payload));
    }

    /**
     * A device's signed request {v, who, time, nonce, kind "individual-adapt", packet} with a
     * legacy enroll or grant packet: the grant must be the host's own, unexpired, not a "create"
     * grant, and its issuer a member of the legacy generation. The proof names that issuer.
     */
    private static StandInHost.Reply convert(StandInHost.Request request) throws Exception {
        JSONObject envelope = exactly(request.json(), "key", "body", "sig");
        String key = envelope.getString("key");
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.getUrlDecoder().decode(key))));
        verifier.update(envelope.getString("body").getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(Base64.getUrlDecoder().decode(envelope.getString("sig"))))
            throw new StandInHost.Refusal(403, "signature");
        JSONObject body = exactly(new JSONObject(envelope.getString("body")),
                "v", "who", "time", "nonce", "kind", "packet");
        if (!StandInHost.hash(key).equals(body.getString("who"))
                || !"individual-adapt".equals(body.getString("kind")))
            throw new StandInHost.Refusal(403, "who");
        JSONObject packet = body.getJSONObject("packet");
        // Legacy peer packets need a legacy generation, which this host has none of.
        if (packet.has("invitation")) throw new StandInHost.Refusal(403, "generation");
        if (packet.length() != (packet.has("discovery") || packet.has("config") ? 4 : 3)
                || packet.getInt("v") != 1 || !StandInHost.key.equals(packet.getString("trustKey")))
            throw new StandInHost.Refusal(400, "packet");
        JSONObject grantEnvelope = packet.getJSONObject("grant");
        if (!StandInHost.key.equals(grantEnvelope.getString("key")))
            throw new StandInHost.Refusal(403, "grant");
        verifier.initVerify(StandInHost.authority.getPublic());
        verifier.update(grantEnvelope.getString("body").getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(Base64.getUrlDecoder().decode(grantEnvelope.getString("sig"))))
            throw new StandInHost.Refusal(403, "grant");
        JSONObject grant = new JSONObject(grantEnvelope.getString("body"));
        String group = grant.optString("group");
        if ("create".equals(grant.getString("kind")) || !group.startsWith("g2-")
                || group.length() != 83 || !group.substring(40).matches(IDENTITY)
                || !StandInHost.setting("profile").equals(grant.getString("profile")))
            throw new StandInHost.Refusal(403, "grant");
        long expiresAt = grant.getLong("expiresAt");
        if (expiresAt <= System.currentTimeMillis()) throw new StandInHost.Refusal(403, "expired");
        String issuer = "arrival".equals(grant.getString("kind")) ? grant.getString("owner")
                : group.substring(40);
        if ("arrival".equals(grant.getString("kind")) && !StandInHost.hash(group + ":"
                + grant.getLong("round") + ":" + issuer).equals(grant.getString("token")))
            throw new StandInHost.Refusal(403, "token");
        if (!LEGACY.containsKey(issuer)) throw new StandInHost.Refusal(403, "issuer");
        JSONObject proof = StandInHost.signed(new JSONObject()
                .put("kind", "individual-legacy-invite")
                .put("profile", StandInHost.setting("profile"))
                .put("source", StandInHost.hash(grantEnvelope.getString("body")))
                .put("inviter", issuer).put("inviteTime", NetworkActions.START)
                .put("expiresAt", expiresAt).put("nonce", StandInHost.token()));
        return StandInHost.Reply.json(new JSONObject().put("v", 1).put("proof", proof));
    }

    /** The object, which must have exactly names (and v 1 when v is among them). */
    private static JSONObject exactly(JSONObject object, String... names) throws Exception {
        if (object.length() != names.length) throw new StandInHost.Refusal(400, "fields");
        for (String name : names) {
            if (!object.has(name)) throw new StandInHost.Refusal(400, "fields");
        }
        if (object.has("v") && object.getInt("v") != 1)
            throw new StandInHost.Refusal(400, "fields");
        return object;
    }
}
