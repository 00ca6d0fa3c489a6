// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.graphics.drawable.Drawable;

/** Base of the animated stage backdrops: a phase clock and a cross-fading two-colour palette. */
abstract class GlobalHumanBackground extends Drawable {
    void setPhase(float phase) {
    }

    void setPalette(int[] palette, int accent) {
    }

    void beginPalette(int[] fromPalette, int[] toPalette, int fromAccent, int toAccent) {
    }

    void setPaletteProgress(float progress) {
    }

    void finishPalette() {
    }
}
