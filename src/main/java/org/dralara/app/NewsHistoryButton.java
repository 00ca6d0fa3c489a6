/*
 * Provides a custom-drawn clickable view. onMeasure sizes it from the label's measured text width
 * plus fixed dp parts. onDraw paints a translucent pill, then a stroked clock with an arrow head,
 * then the label to the clock's left. Pressed-state changes trigger a redraw so the pill darkens
 * while held, and a click runs the Runnable given at construction.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A small header button on news cards that opens the news history: a pill holding a clock with a
 * turning-back arrow and the word "history", in the light green of the dark news cards. Its width
 * follows its label; its height comes from the header.
 */
final class NewsHistoryButton extends View {
    private static final String LABEL = "سابقه";
    private static final int GREEN = 0xFF9EF2BA;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    NewsHistoryButton(Context context, Runnable open) {
        super(context);
        paint.setTypeface(AppTypography.font(context, true));
        // The label size uses scaledDensity, so it follows the user's font scale, while the shapes
        // use plain density.
        paint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
        setClickable(true);
        setFocusable(true);
        setContentDescription("سابقهٔ اخبار");
        setOnClickListener(view -> open.run());
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding, a 14dp clock, a 5dp gap and the label, e.g. about 64dp at density 1.
        int width = Math.round(dp(10) + dp(14) + dp(5) + paint.measureText(LABEL) + dp(10));
        // resolveSize keeps the wanted width and the 32dp height unless the parent's spec is exact
        // or smaller, so the header can impose its own height.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(Math.round(dp(32)), heightMeasureSpec));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        TextLabDrawing.clear(this);
        float w = getWidth(), h = getHeight(), inset = dp(3);
        paint.setStyle(Paint.Style.FILL);
        // The pill uses the same green at low alpha: about 30% while pressed and about 15% at
        // rest.
        paint.setColor(isPressed() ? 0x4D9EF2BA : 0x269EF2BA);
        // The pill is inset 3dp at top and bottom, and its corner radius is half the full height,
        // so both ends come out fully round.
        canvas.drawRoundRect(new RectF(0, inset, w, h - inset), h / 2f, h / 2f, paint);
        // The clock sits at the right end, where a right-to-left label starts.
        float r = dp(7), cx = w - dp(10) - r, cy = h / 2f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.6f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(GREEN);
        // The ring sweeps 300° clockwise starting at -60°, the upper right, which leaves a 60°
        // opening at the top.
        canvas.drawArc(cx - r, cy - r, cx + r, cy + r, -60, 300, false, paint);
        // Two hands run from the centre: one up, 0.6 r long, and one to the right, 0.45 r long.
        canvas.drawLine(cx, cy, cx, cy - r * 0.6f, paint);
        canvas.drawLine(cx, cy, cx + r * 0.45f, cy, paint);
        // The arrow head at the open end of the ring marks the turn back in time.
        float ax = cx + r * (float) Math.cos(Math.toRadians(-60));
        float ay = cy + r * (float) Math.sin(Math.toRadians(-60));
        canvas.drawLine(ax, ay, ax + dp(3.5f), ay - dp(0.5f), paint);
        canvas.drawLine(ax, ay, ax + dp(0.5f), ay - dp(3.5f), paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.RIGHT);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // With right alignment, cx - r - dp(5) is the label's right edge, 5dp left of the clock.
        // Subtracting half of ascent plus descent centres the glyphs vertically on cy.
        TextLabDrawing.draw(this, canvas, LABEL, TextLabDrawing.text(this, LABEL),
                cx - r - dp(5), cy - (metrics.ascent + metrics.descent) / 2f, paint);
    }

    /**
     * Redraws when the drawable state changes, since onDraw reads isPressed to pick the pill
     * colour.
     */
    @Override protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
