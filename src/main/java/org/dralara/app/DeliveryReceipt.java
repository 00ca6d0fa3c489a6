/*
 * Checks that a signed delivery response comes from the expected key and answers one specific
 * request, then returns its delivery object. Ledger verifies the body and the signer key is
 * compared in canonical form. The body must hold exactly the six listed fields, and every echoed
 * request value must match before the delivery is returned.
 */
package org.dralara.app;

import org.json.JSONObject;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * Verifies a signed sync-delivery response and unpacks its body. The response is an envelope
 * signed by key whose body holds exactly kind, profile, who, nonce, epoch and delivery.
 */
final class DeliveryReceipt {
    private DeliveryReceipt() {
    }

    /**
     * Verifies response as a receipt of kind for the request (who, nonce, epoch) and returns its
     * delivery. Strict receipts must name the request's epoch; others may name a later one.
     */
    static JSONObject unpack(JSONObject response, String kind, String key, String profile,
            String who, String nonce, long epoch, boolean strict) throws Exception {
        JSONObject body = new JSONObject(Ledger.verifiedBody(response));
        if (!MessageDigest.isEqual(Ledger.canonical64(key, 512),
                Ledger.canonical64(response.getString("key"), 512))) {
            throw new GeneralSecurityException("Untrusted delivery receipt");
        }
        EnrollmentLink.fields(body, "kind", "profile", "who", "nonce", "epoch", "delivery");
        long received = Ledger.exactLong(body, "epoch");
        // Example with request epoch 7: a strict receipt passes only with epoch 7, while a
        // non-strict one passes with 7 or 9 and fails with 6.
        if (!kind.equals(body.opt("kind")) || !profile.equals(body.opt("profile"))
                || !who.equals(body.opt("who")) || !nonce.equals(body.opt("nonce"))
                || (strict ? received != epoch : received < epoch)
                || !(body.opt("delivery") instanceof JSONObject)) {
            throw new IOException("Delivery receipt does not answer this request");
        }
        return body.getJSONObject("delivery");
    }
}
