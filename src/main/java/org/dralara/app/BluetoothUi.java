// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** Layout and styling helpers for the Bluetooth dashboard and the Bluetooth reminder. */
final class BluetoothUi {
    private BluetoothUi() {
    }

    static void dashboard(BluetoothDashboard dashboard) {
    }

    static FrameLayout shell(Context context, ScrollView content) {
        return null;
    }

    static void dialog(AlertDialog dialog) {
    }

    static void add(Context context, LinearLayout parent, View child, int height, int topMarginDp) {
    }

    static LinearLayout column(Context context) {
        return null;
    }

    static Drawable plate(Context context, int fillColor, int strokeColor, int radiusDp) {
        return null;
    }

    static Button button(Context context, String label, boolean primary, Runnable onClick) {
        return null;
    }
}
