package org.dralara.app;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The Bluetooth transport that exchanges ledger data with nearby phones. */
final class Transport {
    /** Exchange connections opened with nearby phones. */
    final Set<BluetoothSocket> connections = ConcurrentHashMap.newKeySet();
    /** Nearby phones whose connection is being set up. */
    final Set<BluetoothDevice> connecting = ConcurrentHashMap.newKeySet();
    volatile boolean running;
    volatile boolean scanning;

    /** Connections that are open now. */
    int activeConnections() {
        int active = 0;
        for (BluetoothSocket socket : connections) {
            if (socket.isConnected()) active++;
        }
        return active;
    }

    int pendingConnections() {
        return connecting.size();
    }
}
