// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;
import android.view.View;

import java.util.function.IntConsumer;

/** A draggable dollar ruler (one tick per dollar, 0 to 10,000,000) for choosing a pledge. */
final class DollarRuler extends View {
    DollarRuler(Context context) {
        super(context);
    }

    void setReadingStyle(boolean reading) {
    }

    /** Moves the ruler without calling the listener. */
    void setValue(int dollars) {
    }

    void setOnValueChangedListener(IntConsumer listener) {
    }
}
