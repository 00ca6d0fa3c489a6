/*
 * Two independent helpers for network sync. One signs a request's JSON text with the ledger's
 * keys, and the other checks whether the active network reports internet capability.
 */
package org.dralara.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.json.JSONObject;

/** Network sync of the ledger: signs requests with the device key and checks connectivity. */
final class SyncEngine {
    private SyncEngine() {
    }

    /** Signs request with the ledger's device key and returns the signed envelope. */
    static JSONObject signed(Ledger ledger, JSONObject request) throws Exception {
        // The request is signed as its toString text, so the signature covers that exact
        // serialisation.
        return Ledger.sign(ledger.keys, request.toString());
    }

    /** True when an active network with internet exists. */
    static boolean hasInternet(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service, no active network and missing capabilities all count as
        // offline.
        if (manager == null) {
            return false;
        }
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities =
                network == null ? null : manager.getNetworkCapabilities(network);
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
