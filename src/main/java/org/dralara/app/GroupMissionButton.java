// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;
import android.widget.Button;

import java.util.function.BooleanSupplier;

/** The pulsing mission call-to-action button (by default the stage-1 "complete the group" mission). */
final class GroupMissionButton extends Button {
    GroupMissionButton(Context context, boolean available) {
        super(context);
    }

    void setMissionAccent(int accentColor) {
    }

    void setMotionEnabled(boolean enabled) {
    }

    void setAvailability(BooleanSupplier availability) {
    }
}
