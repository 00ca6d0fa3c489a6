// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;

/** The application-wide pool of network gateways, set up at process start. */
final class GatewayPool {
    private GatewayPool() {
    }

    static void initialize(Context context) {
    }
}
