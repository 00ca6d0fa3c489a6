/*
 * A custom-drawn button that starts Bluetooth through MainActivity.perform when tapped. Its three
 * flags (icon-only, motion, small) each trigger a redraw. onDraw lays out a pale pill, an optional
 * spreading ring, a blue disc with the rune, and the label centred in the space left of the disc.
 * Only the motion flag lets the base class request continuous frames.
 */
package org.dralara.app;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;

/**
 * The Bluetooth connection button: its own click starts Bluetooth; it can animate or shrink. It
 * draws a blue disc with the rune, and beside it, unless icon-only, the label on a pale pill (the
 * disc on the right, RTL).
 */
final class BluetoothLinkButton extends BluetoothAnimatedView {
    private static final String LABEL = "ارتباط با بلوتوث";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * All three default to false: a full-size static button with its label.
     */
    private boolean iconOnly, motion, small;

    BluetoothLinkButton(MainActivity owner) {
        super(owner);
        setClickable(true);
        setFocusable(true);
        setContentDescription("روشن‌کردن ارتباط بلوتوث با گوشی‌های نزدیک");
        setOnClickListener(view -> owner.perform(owner::startBluetooth));
    }

    /** Draws the disc alone, centred, with no label. */
    void setIconOnlyMode() {
        iconOnly = true;
        invalidate();
    }

    /** Rings spread from the disc, frame by frame, while enabled. */
    void setMotionEnabled(boolean enabled) {
        motion = enabled;
        invalidate();
    }

    /** A smaller disc and label, for when the connection already runs. */
    void setSmallMode(boolean small) {
        this.small = small;
        invalidate();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only a moving button asks for the next frame.
        if (motion) super.onDraw(canvas);
        TextLabDrawing.clear(this);
        float w = getWidth(), h = getHeight();
        // For a 200×48 view the radius is 48×0.42 = 20.16; in small mode it is 48×0.34 = 16.32.
        float radius = Math.min(h, w) * (small ? .34f : .42f);
        // With a label, the disc sits in the h-wide square at the right edge; for 200×48, cx =
        // 176.
        float cx = iconOnly ? w / 2 : w - h / 2, cy = h / 2;
        if (!iconOnly) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFE4F0F8);
            // A corner radius of h/2 rounds the pill's ends into half circles.
            canvas.drawRoundRect(0, 0, w, h, h / 2, h / 2, paint);
        }
        // This also checks the animator setting, so a static ring is not drawn while frames are
        // off.
        if (motion && ValueAnimator.areAnimatorsEnabled()) {
            // One ring leaves the disc every 2.6 s and fades as it grows by 40 percent.
            float ring = (SystemClock.uptimeMillis() % 2600L) / 2600f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1.5f));
            paint.setColor(Color.argb((int) (150 * (1 - ring)), 0x24, 0x78, 0xAE));
            canvas.drawCircle(cx, cy, radius * (1 + ring * .4f), paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF2478AE);
        canvas.drawCircle(cx, cy, radius, paint);
        // glyph leaves the paint stroked and white, which is why the label below resets style and
        // colour.
        glyph(canvas, paint, cx, cy, radius * 1.2f);
        if (iconOnly) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF1F5B87);
        paint.setTypeface(AppTypography.font(getContext(), true));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(dp(small ? 10 : 12));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        String label = TextLabDrawing.text(this, LABEL);
        // The label is centred at (w - h) / 2, the middle of the area left of the disc. The
        // baseline offset of -(ascent+descent)/2 centres the glyphs vertically on cy, since ascent
        // is negative.
        TextLabDrawing.draw(this, canvas, LABEL, label, (w - h) / 2,
                cy - (metrics.ascent + metrics.descent) / 2, paint);
    }
}
