// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import org.json.JSONObject;

/** Verifies a signed sync-delivery response and unpacks its body. */
final class DeliveryReceipt {
    private DeliveryReceipt() {
    }

    /** Verifies response as a receipt of kind for the request (who, nonce, epoch); returns the body. */
    static JSONObject unpack(JSONObject response, String kind, String key, String profile,
            String who, String nonce, long epoch, boolean strict) throws Exception {
        return null;
    }
}
