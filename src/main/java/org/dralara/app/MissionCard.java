// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;
import android.widget.LinearLayout;

/** A mission panel: a vertical card with an accent glow and optional ambient motion. */
class MissionCard extends LinearLayout {
    MissionCard(Context context, boolean active) {
        super(context);
    }

    void setMissionAccent(int accentColor) {
    }

    void setMotionEnabled(boolean enabled) {
    }
}
