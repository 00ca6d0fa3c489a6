/*
 * Holds the state that animated backdrop drawables share: a motion phase and a palette that can
 * switch at once or cross-fade. Subclasses draw with color and accent, which blend the old and new
 * values by progress. Every setter calls invalidateSelf, so the next frame shows the change.
 */
package org.dralara.app;

import android.graphics.drawable.Drawable;

/** Base of the animated stage backdrops: a phase clock and a cross-fading two-colour palette. */
abstract class GlobalHumanBackground extends Drawable {
    /** Position in the 32-second motion cycle, from 0 to 1. */
    float phase;
    /**
     * Both palettes start as the same two-entry black array, so color(0) and color(1) work before
     * any palette is set.
     */
    private int[] fromPalette = {0xFF000000, 0xFF000000}, toPalette = fromPalette;
    private int fromAccent, toAccent;
    /** 0 shows the old palette, 1 the new one. */
    private float progress = 1f;

    void setPhase(float phase) {
        this.phase = phase;
        invalidateSelf();
    }

    /** Shows the palette at once, ending any cross-fade. */
    void setPalette(int[] palette, int accent) {
        // Old and new share one array, so blending at any progress gives the same colour.
        fromPalette = toPalette = palette;
        fromAccent = toAccent = accent;
        progress = 1f;
        invalidateSelf();
    }

    /** Starts a cross-fade; setPaletteProgress moves it and finishPalette ends it. */
    void beginPalette(int[] fromPalette, int[] toPalette, int fromAccent, int toAccent) {
        this.fromPalette = fromPalette;
        this.toPalette = toPalette;
        this.fromAccent = fromAccent;
        this.toAccent = toAccent;
        progress = 0f;
        invalidateSelf();
    }

    void setPaletteProgress(float progress) {
        // The value is clamped, so an overshooting value such as 1.2 shows exactly the new
        // palette, and -0.1 shows exactly the old one.
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidateSelf();
    }

    void finishPalette() {
        setPaletteProgress(1f);
    }

    /** The palette colour at index (0 top, 1 bottom) as the cross-fade now shows it. */
    int color(int index) {
        // index reads both palette arrays directly, so every palette passed in needs at least two
        // entries.
        return StageAppearance.blend(fromPalette[index], toPalette[index], progress);
    }

    int accent() {
        return StageAppearance.blend(fromAccent, toAccent, progress);
    }
}
