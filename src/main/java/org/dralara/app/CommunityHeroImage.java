/*
 * Draws one rounded shape as a view that takes its height from its parent. The page feeds it a
 * scroll offset, and the shape is drawn moved down by half of that offset.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * The hero picture at the top of the journey pages, with a scroll parallax. The picture is not in
 * the app, so it is one solid rounded shape in a dark blue-green that keeps light text readable.
 * Scrolling moves it at half the page's speed.
 */
final class CommunityHeroImage extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int offset;

    CommunityHeroImage(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        paint.setColor(0xFF1D4A5A);
    }

    /** How far, in pixels, the page has scrolled past the hero's top. */
    void setScrollOffset(int offsetPx) {
        // An unchanged offset skips the redraw, since scroll callbacks can repeat the same value.
        if (offset == offsetPx) return;
        offset = offsetPx;
        invalidate();
    }

    /**
     * Takes the height the panel sets it to and asks for none of its own, so the panel is as tall
     * as the verse band and the news strip over it, not as tall as the page.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The width follows the spec as usual; the height is used only when the parent fixes it
        // exactly, and is 0 otherwise.
        setMeasuredDimension(getDefaultSize(0, widthSpec),
                MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightSpec) : 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: an offset of 100 px draws the shape 50 px lower, so it trails the scrolling
        // content.
        float radius = 18 * getResources().getDisplayMetrics().density, shift = offset / 2f;
        canvas.drawRoundRect(0, shift, getWidth(), getHeight() + shift, radius, radius, paint);
    }
}
