package org.dralara.app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

/** Builds the official enrollment entry link from a signed paper grant and profile document. */
final class OfficialEnrollment {
    private OfficialEnrollment() {
    }

    /**
     * The dralara://enroll link whose data is the enroll packet {v:1, grant, discovery, trustKey}
     * (as IndividualInvitations reads it): the paper grant, valid at now, and the discovery
     * document of the same profile, both signed by trustedKey.
     */
    static String entry(String paperRaw, String profileRaw, String trustedKey, long now)
            throws Exception {
        JSONObject paper = new JSONObject(paperRaw);
        // validateGrant returns the grant as checked at now. Its profile must equal the parsed
        // discovery profile, or an IOException is thrown.
        JSONObject grant = EnrollmentLink.validateGrant(paper, trustedKey, now);
        if (!grant.getString("profile").equals(DiscoveryConfig.parse(profileRaw, trustedKey).profile))
            throw new IOException("Paper grant and profile differ");
        // The packet carries the whole paper object and the profile text parsed again as JSON,
        // rather than the validated grant alone.
        JSONObject packet = Ledger.obj("v", 1, "grant", paper,
                "discovery", new JSONObject(profileRaw), "trustKey", trustedKey);
        // The packet JSON is encoded as UTF-8, passed through Ledger.b64, and placed in the data
        // parameter.
        return "dralara://enroll?data="
                + Ledger.b64(packet.toString().getBytes(StandardCharsets.UTF_8));
    }
}
