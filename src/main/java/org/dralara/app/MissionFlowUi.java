// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Builds and shows mission-flow panels: card setup, text lines and the panel dialog. */
final class MissionFlowUi {
    private MissionFlowUi() {
    }

    static void setup(MissionCard card, int accentColor) {
    }

    static TextView text(LinearLayout parent, String text, int sizeSp, boolean bold, int color) {
        return null;
    }

    static void show(Activity activity, MissionCard panel) {
    }
}
