/*
 * Shows a dialog that reports the Bluetooth radio, the app transport and the counters kept in
 * BluetoothMetrics. Its buttons either start Bluetooth through the activity or open the connection
 * dashboard. The state is read once when the dialog opens, so the figures do not refresh while it
 * stays up.
 */
package org.dralara.app;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.WindowManager;

/**
 * The Bluetooth drill/test coordinator opened from the admin panel: where the drill stands on
 * this phone, and the two steps that run it, turning Bluetooth and the app's link on and
 * watching the connections.
 */
final class DrillTest {
    private DrillTest() {
    }

    static void coordinator(MainActivity owner) {
        Transport transport = owner.transport;
        SharedPreferences metrics = BluetoothMetrics.state(owner);
        // A null transport counts as an inactive link with zero connections, and counters that
        // were never recorded read as 0.
        String status = "بلوتوث: " + (BluetoothDashboard.radioEnabled(owner) ? "روشن" : "خاموش یا بدون دسترسی")
                + "\nارتباط برنامه: " + (transport != null && transport.running ? "فعال" : "غیرفعال")
                + "\nاتصال فعال: " + (transport == null ? 0 : transport.activeConnections())
                + "\nبستهٔ ارسالی: " + metrics.getLong("sentPackets", 0)
                + "  ·  بستهٔ دریافتی: " + metrics.getLong("receivedPackets", 0)
                + "\nتبادل موفق: " + metrics.getLong("successfulExchanges", 0)
                + "\n\nبرای آزمون، روی دو گوشیِ نزدیک بلوتوث و ارتباط برنامه را فعال کنید و تبادل را در نمای اتصال‌ها دنبال کنید.";
        AlertDialog dialog = new OwnerUi.Builder(owner).setTitle("مدیریت آزمون بلوتوث")
                .setMessage(OwnerUi.text(status))
                .setPositiveButton("فعال‌سازی بلوتوث و ارتباط", (d, w) -> owner.perform(owner::startBluetooth))
                .setNeutralButton("مشاهدهٔ اتصال‌ها", (d, w) -> BluetoothDashboard.open(owner))
                .setNegativeButton("بستن", null).create();
        dialog.show();
        // The same protection as the admin dialogs it is opened from.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        AdminNewsChrome.dialog(dialog);
    }
}
