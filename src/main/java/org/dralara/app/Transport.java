// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

/** The Bluetooth transport that exchanges ledger data with nearby phones. */
final class Transport {
    boolean running;
    boolean scanning;

    int activeConnections() {
        return 0;
    }

    int pendingConnections() {
        return 0;
    }
}
