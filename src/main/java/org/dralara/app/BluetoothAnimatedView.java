// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** Base of the time-driven Bluetooth drawings: redraws every frame while shown and draws the rune. */
class BluetoothAnimatedView extends View {
    BluetoothAnimatedView(Context context) {
        super(context);
    }

    void glyph(Canvas canvas, Paint paint, float cx, float cy, float size) {
    }
}
