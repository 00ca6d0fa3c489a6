/*
 * Validates retraction control announcements and gathers the announcement ids they target.
 * `verify` obtains the signed body through `CharityAnnouncements.authorityBody` with the given
 * fingerprint. It then requires the fixed title and text, a `retract` object with version 1 and a
 * string target of identity shape, and an envelope no larger than the byte limit, and returns the
 * target. `targets` runs `verify` only on envelopes whose data has a `retract` key and silently
 * skips any that fail.
 */
package org.dralara.app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/** Verifies retraction control announcements and collects their targets. */
final class AnnouncementRetractions {
    static String verify(JSONObject envelope, String fingerprint) throws Exception {
        JSONObject body = CharityAnnouncements.authorityBody(envelope, fingerprint);
        JSONObject data = body.getJSONObject("data");
        CharityAnnouncements.fields(data, "title", "text", "retract");
        if (!"حذف اطلاعیه".equals(data.getString("title"))
                || !"حذف سراسری اطلاعیه".equals(data.getString("text"))) {
            throw new IOException("Invalid retraction control");
        }
        JSONObject control = data.getJSONObject("retract");
        CharityAnnouncements.fields(control, "v", "target");
        // The `instanceof` test rejects a numeric target that `getString` would otherwise coerce
        // into text.
        if (Ledger.exactLong(control, "v") != 1
                || !(control.opt("target") instanceof String)
                || !Ledger.identityShape(control.getString("target"))) {
            throw new IOException("Invalid retraction target");
        }
        // The size is measured as UTF-8 bytes of the whole serialized envelope.
        if (envelope.toString().getBytes(StandardCharsets.UTF_8).length
                > 65534) {
            throw new IOException("Retraction exceeds transfer budget");
        }
        return control.getString("target");
    }

    static Set<String> targets(List<JSONObject> announcements,
            String fingerprint) {
        Set<String> result = new HashSet<>();
        for (JSONObject envelope : announcements) {
            try {
                // The body is held as a JSON string inside the envelope; ordinary announcements
                // without `retract` are skipped before `verify`.
                JSONObject body = new JSONObject(envelope.optString("body"));
                if (body.optJSONObject("data") != null
                        && body.getJSONObject("data").has("retract")) {
                    result.add(verify(envelope, fingerprint));
                }
            } catch (Exception ignored) { }
        }
        return result;
    }
}
