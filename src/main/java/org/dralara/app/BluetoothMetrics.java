/*
 * Opens the private preferences file "bluetooth-metrics" that holds the Bluetooth exchange
 * counters.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;

/** The persisted Bluetooth exchange counters that the transport writes and the dashboard shows. */
final class BluetoothMetrics {
    private BluetoothMetrics() {
    }

    /** The counters: sentPackets, receivedPackets, successfulExchanges, bytes and times (ms). */
    static SharedPreferences state(Context context) {
        return context.getSharedPreferences("bluetooth-metrics", Context.MODE_PRIVATE);
    }
}
