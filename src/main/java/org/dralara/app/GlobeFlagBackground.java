// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;

/** The dark globe-and-flag stage backdrop, with an optional photo layer and journey halo. */
final class GlobeFlagBackground extends GlobalHumanBackground {
    GlobeFlagBackground(Context context, int[] palette, int accent) {
    }

    GlobeFlagBackground(Context context, int[] palette, int accent, boolean photo) {
    }

    void clearJourneyHalo220() {
    }

    void setPhotoVisible(boolean visible) {
    }

    void useJourneyHalo220(int assetResId) {
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
