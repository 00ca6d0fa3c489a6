// Stand-in host area "flyer": the print artwork relay: the newest signed artwork manifest with its
// JPEG faces, kept as the app uploads them. (The release the flyer's download route checks is the
// area "release", ReleaseActions.)
package org.dralara.standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import org.json.JSONObject;

final class FlyerActions {
    static final String ARTWORK_SOURCE = "@pdf-artwork-v1:manifest";
    /** The newest artwork manifest envelope the host holds, its revision and id. */
    static JSONObject manifest;
    static long revision;
    static String id = "";
    /** Faces of stored manifests by the hex SHA-256 of their bytes. */
    static final Map<String, byte[]> FACES = new HashMap<>();

    private FlyerActions() {
    }

    static void register() {
        StandInHost.ACTIONS.put("public-artwork", FlyerActions::artwork);
    }

    private static synchronized StandInHost.Reply artwork(StandInHost.Request request)
            throws Exception {
        String sha = request.query.get("sha256");
        if ("GET".equals(request.method) && sha != null) {
            byte[] face = FACES.get(sha);
            if (face == null) throw new StandInHost.Refusal(404, "face");
            return new StandInHost.Reply(200, "image/jpeg", face);
        }
        if ("GET".equals(request.method)) {
            return StandInHost.Reply.json(new JSONObject().put("v", 1)
                    .put("manifest", manifest == null ? JSONObject.NULL : manifest));
        }
        if (!"POST".equals(request.method) || sha != null)
            throw new StandInHost.Refusal(400, "bad-request");
        JSONObject body = request.json();
        if (!keys(body, "v", "manifest", "front", "back") || body.getInt("v") != 1)
            throw new StandInHost.Refusal(400, "fields");
        JSONObject envelope = body.getJSONObject("manifest");
        String signedBody = verified(envelope);
        JSONObject patch = new JSONObject(signedBody).getJSONObject("data").getJSONObject("uiText");
        if (!ARTWORK_SOURCE.equals(patch.getString("source")))
            throw new StandInHost.Refusal(400, "source");
        JSONObject value = new JSONObject(patch.getString("value"));
        byte[][] faces = new byte[2][];
        String[] names = {"front", "back"};
        for (int face = 0; face < 2; face++) {
            Object described = value.get(names[face]);
            if (described == JSONObject.NULL) {
                if (!body.isNull(names[face])) throw new StandInHost.Refusal(400, "face");
                continue;
            }
            faces[face] = Base64.getUrlDecoder().decode(body.getString(names[face]));
            JSONObject descriptor = (JSONObject) described;
            if (faces[face].length != descriptor.getInt("bytes")
                    || !sha256Hex(faces[face]).equals(descriptor.getString("sha256")))
                throw new StandInHost.Refusal(400, "face");
        }
        long nextRevision = patch.getLong("revision");
        String nextId = StandInHost.hash(signedBody);
        int order = manifest == null ? 1 : nextRevision != revision
                ? Long.compare(nextRevision, revision) : nextId.compareTo(id);
        if (order < 0) throw new StandInHost.Refusal(409, "revision");
        if (order > 0) {
            manifest = envelope;
            revision = nextRevision;
            id = nextId;
        }
        for (byte[] face : faces) if (face != null) FACES.put(sha256Hex(face), face);
        return StandInHost.Reply.json(new JSONObject().put("v", 1).put("stored", true)
                .put("id", nextId));
    }

    /** The body of an envelope signed by this host's authority key; refused otherwise. */
    private static String verified(JSONObject envelope) throws Exception {
        if (!keys(envelope, "key", "body", "sig")
                || !StandInHost.key.equals(envelope.getString("key")))
            throw new StandInHost.Refusal(403, "signer");
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(java.security.KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.getUrlDecoder().decode(StandInHost.key))));
        String text = envelope.getString("body");
        verifier.update(text.getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(Base64.getUrlDecoder().decode(envelope.getString("sig"))))
            throw new StandInHost.Refusal(403, "signature");
        return text;
    }

    private static boolean keys(JSONObject object, String... names) {
        HashSet<String> keys = new HashSet<>();
        object.keys().forEachRemaining(keys::add);
        return keys.equals(new HashSet<>(Arrays.asList(names)));
    }

    static String sha256Hex(byte[] bytes) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes))
            out.append(String.format(Locale.US, "%02x", b & 0xff));
        return out.toString();
    }
}
