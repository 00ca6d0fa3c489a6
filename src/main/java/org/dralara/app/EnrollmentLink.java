/*
 * Signed envelopes are checked by comparing their key with the pinned authority key and then
 * letting Ledger verify the body. validateGrant applies the common grant rules on top of verify.
 * fields, which delegates to CharityAnnouncements, and uuid are shape checks shared with
 * DiscoveryConfig and DeliveryReceipt.
 */
package org.dralara.app;

import android.content.Context;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import org.json.JSONObject;

/** Verifies signed enrollment envelopes and grants against the app's trusted authority key. */
final class EnrollmentLink {
    private EnrollmentLink() {
    }

    /** Returns the pinned authority key that signed documents must carry (campaign.xml). */
    static String trustedKey(Context context) throws Exception {
        return context.getString(R.string.campaign_authority_key);
    }

    /** Checks the envelope's signature against the trusted key and returns the parsed body. */
    static JSONObject verify(JSONObject envelope, String trustedKey) throws Exception {
        // Both keys are compared in canonical form, so another encoding of the key is refused.
        if (!MessageDigest.isEqual(Ledger.canonical64(trustedKey, 512),
                Ledger.canonical64(envelope.optString("key"), 512)))
            throw new GeneralSecurityException("Untrusted signer");
        return new JSONObject(Ledger.verifiedBody(envelope));
    }

    /**
     * Verifies a grant envelope and its validity at now; returns the grant body. A grant carries
     * v 1, a kind, the campaign profile, issuedAt (at most five minutes ahead of now) and an
     * expiresAt after now; the other fields depend on its kind.
     */
    static JSONObject validateGrant(JSONObject envelope, String trustedKey, long now)
            throws Exception {
        JSONObject grant = verify(envelope, trustedKey);
        // Shape checks run before the expiry check, so a malformed grant that is also expired is
        // reported as invalid. Example with now at 1,000,000 ms: an issuedAt up to 1,300,000
        // passes.
        if (Ledger.exactLong(grant, "v") != 1L || !(grant.opt("kind") instanceof String)
                || !uuid(grant.optString("profile"))
                || Ledger.exactLong(grant, "issuedAt") > now + 5 * 60_000L)
            throw new IOException("Invalid grant");
        // An expiresAt equal to now already counts as expired.
        if (Ledger.exactLong(grant, "expiresAt") <= now) throw new IOException("Expired grant");
        return grant;
    }

    /** Throws unless the object's key set equals names exactly. */
    static void fields(JSONObject object, String... names) throws Exception {
        CharityAnnouncements.fields(object, names);
    }

    /** True when value has the shape of a campaign profile UUID (lowercase, hyphenated). */
    static boolean uuid(String value) {
        // matches requires the whole string to fit the pattern, so surrounding spaces or uppercase
        // hex digits make it false, as does null.
        return value != null
                && value.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    }
}
