// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;
import android.view.View;

/** The Bluetooth connection button: its own click starts Bluetooth; it can animate or shrink. */
final class BluetoothLinkButton extends View {
    BluetoothLinkButton(Context context) {
        super(context);
    }

    void setIconOnlyMode() {
    }

    void setMotionEnabled(boolean enabled) {
    }

    void setSmallMode(boolean small) {
    }
}
