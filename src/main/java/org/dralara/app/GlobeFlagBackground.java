/*
 * Paints the globe-and-flag backdrop in one pass per frame. The layers are a vertical palette
 * gradient, an optional dark oval, an optional accent halo, then a wire globe and a waving flag in
 * the current accent. Every shape is sized from the bounds and the density. All motion comes from
 * phase, so the owner animates the backdrop only through setPhase. setAlpha works through an
 * offscreen layer, and setColorFilter goes to the single shared Paint.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;

/**
 * The dark globe-and-flag stage backdrop, with an optional photo layer and journey halo. The globe
 * turns and the flag waves with the phase. The photo art is not in the app, so its layer is one
 * solid dark shape that keeps light text readable.
 */
final class GlobeFlagBackground extends GlobalHumanBackground {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private boolean photo;
    /** The journey stage (2, 3 or 5) whose accent rings the globe; 0 means no halo. */
    private int haloStage;
    /**
     * At 255 the offscreen layer is skipped entirely.
     */
    private int alpha = 255;

    GlobeFlagBackground(Context context, int[] palette, int accent) {
        this(context, palette, accent, true);
    }

    GlobeFlagBackground(Context context, int[] palette, int accent, boolean photo) {
        density = context.getResources().getDisplayMetrics().density;
        this.photo = photo;
        setPalette(palette, accent);
    }

    void clearJourneyHalo() {
        haloStage = 0;
        invalidateSelf();
    }

    void setPhotoVisible(boolean visible) {
        photo = visible;
        invalidateSelf();
    }

    /**
     * Takes the stage number that IndividualJourneyScreen passes (2, 3 or 5): there is no halo
     * art, so the halo is drawn in that stage's accent.
     */
    void useJourneyHalo(int stage) {
        haloStage = stage;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float w = b.width(), h = b.height();
        // A layer is used instead of paint alpha, so overlapping translucent shapes fade as one.
        // It is restored at the end only under the same condition.
        if (alpha < 255) canvas.saveLayerAlpha(b.left, b.top, b.right, b.bottom, alpha);
        paint.setStyle(Paint.Style.FILL);
        // The shader is rebuilt each frame because both the bounds and the cross-fade colours can
        // change.
        paint.setShader(new LinearGradient(0, b.top, 0, b.bottom, color(0), color(1),
                Shader.TileMode.CLAMP));
        canvas.drawRect(b, paint);
        // The shader is cleared here, or the solid and stroked shapes below would still paint the
        // gradient.
        paint.setShader(null);
        int accent = accent();
        if (photo) {
            // The photo placeholder: one dark oval rising from the bottom edge.
            paint.setColor(StageAppearance.blend(color(1), 0xFF000000, .35f));
            // The oval reaches 20% past each side, starts 68% down and ends below the bounds, so
            // only its upper curve shows.
            canvas.drawOval(b.left - w * .2f, b.top + h * .68f, b.right + w * .2f,
                    b.bottom + h * .3f, paint);
        }
        // The globe centre sits 38% down, and its radius is 32% of the shorter side. For example,
        // bounds of 1000×2000 give r = 320 and cy = 760.
        float cx = b.exactCenterX(), cy = b.top + h * .38f, r = Math.min(w, h) * .32f;
        if (haloStage > 0) {
            // A faint fill at alpha 26 is drawn first, then a stronger 2 dp ring at alpha 90, both
            // at radius 1.22 r.
            paint.setColor(translucent(StageMap.accentForStage(haloStage), 26));
            canvas.drawCircle(cx, cy, r * 1.22f, paint);
            stroke(translucent(StageMap.accentForStage(haloStage), 90), 2f);
            canvas.drawCircle(cx, cy, r * 1.22f, paint);
        }
        // The globe: outline, two parallels and three meridians that turn once per cycle.
        stroke(translucent(accent, 48), 1f);
        canvas.drawCircle(cx, cy, r, paint);
        canvas.drawOval(cx - r * .94f, cy - r * .55f, cx + r * .94f, cy - r * .25f, paint);
        canvas.drawOval(cx - r * .94f, cy + r * .25f, cx + r * .94f, cy + r * .55f, paint);
        canvas.drawLine(cx - r, cy, cx + r, cy, paint);
        for (int i = 0; i < 3; i++) {
            // Each meridian's half-width is r·|cos(π(phase + i/3))|, and the three are a third of
            // a cycle apart. At phase 0, i = 0 gives full width r, while i = 1 and i = 2 each give
            // r/2. Since |cos| repeats every π, one phase cycle sweeps each meridian through one
            // narrow-to-wide cycle.
            float half = r * (float) Math.abs(Math.cos(Math.PI * (phase + i / 3f)));
            canvas.drawOval(cx - half, cy - r, cx + half, cy + r, paint);
        }
        // The flag on a pole above the globe: its free edge waves with the phase.
        float poleX = cx + r * .35f, top = cy - r * 1.55f, flagW = r * .62f, flagH = r * .36f;
        stroke(translucent(accent, 80), 1.5f);
        canvas.drawLine(poleX, cy - r * .94f, poleX, top, paint);
        Path flag = new Path();
        flag.moveTo(poleX, top);
        // The top edge runs from the pole to the free end in 8 steps. The bottom edge then runs
        // back to the pole, so the path closes as one strip.
        for (int step = 1; step <= 8; step++) {
            float x = step / 8f;
            flag.lineTo(poleX + flagW * x, top + wave(x));
        }
        for (int step = 8; step >= 0; step--) {
            float x = step / 8f;
            flag.lineTo(poleX + flagW * x, top + flagH + wave(x));
        }
        flag.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(translucent(accent, 56));
        canvas.drawPath(flag, paint);
        if (alpha < 255) canvas.restore();
    }

    /** The flag's vertical offset at x (0 at the pole, 1 at the free edge). */
    private float wave(float x) {
        // The amplitude grows linearly from 0 at the pole to 3 dp at the free edge, so the pole
        // side stays still. phase·8 gives eight waves per motion cycle.
        return (float) Math.sin((phase * 8 + x) * Math.PI * 2) * 3 * density * x;
    }

    private void stroke(int color, float widthDp) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(widthDp * density);
        paint.setColor(color);
    }

    private static int translucent(int color, int alpha) {
        // The colour's red, green and blue are kept, and its own alpha is replaced.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
