/*
 * Base view for Bluetooth drawings that animate by reading the clock on every draw. Each draw asks
 * for another frame while system animators are enabled, so motion stops when the view stops being
 * drawn. It also provides the shared routine that strokes the Bluetooth rune at any size.
 */
package org.dralara.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Base of the time-driven Bluetooth drawings: redraws every frame while shown and draws the rune.
 * Subclasses read the time themselves in onDraw and call super.onDraw first.
 */
class BluetoothAnimatedView extends View {
    BluetoothAnimatedView(Context context) {
        super(context);
    }

    /**
     * Asks for the next frame. A hidden or detached view is not drawn, so the frames stop by
     * themselves and start again with the next draw; nothing runs while animations are off.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // postInvalidateOnAnimation schedules a redraw on the next display frame. With animator
        // scale off, the view draws once and stays still.
        if (ValueAnimator.areAnimatorsEnabled()) postInvalidateOnAnimation();
    }

    /**
     * The Bluetooth rune, size tall, centred on (cx, cy), as a round white stroke. The paint is
     * left in that state.
     */
    void glyph(Canvas canvas, Paint paint, float cx, float cy, float size) {
        // For size 40: half 20, quarter 10, arm 10.8 and stroke width 3.6.
        float half = size / 2, quarter = size / 4, arm = size * .27f;
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * .09f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(Color.WHITE);
        // The path runs upper-left to lower-right, down to the bottom tip, up the spine to the top
        // tip, across to upper-right and back to lower-left. This single stroke forms the crossed
        // rune.
        Path rune = new Path();
        rune.moveTo(cx - arm, cy - quarter);
        rune.lineTo(cx + arm, cy + quarter);
        rune.lineTo(cx, cy + half);
        rune.lineTo(cx, cy - half);
        rune.lineTo(cx + arm, cy - quarter);
        rune.lineTo(cx - arm, cy + quarter);
        canvas.drawPath(rune, paint);
    }
}
