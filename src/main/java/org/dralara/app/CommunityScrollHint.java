/*
 * Shows a small tappable row, a drawn up-pointing chevron beside a short right-to-left label, that
 * runs the scrollUp callback when tapped and does nothing if that callback is null. The chevron
 * and label are hidden from accessibility, so the row's own content description is what gets
 * announced. A CommunityMotion object drives the chevron by feeding a progress value into a
 * callback that shifts it vertically.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Tappable hint with a gently bobbing chevron that prompts the user to scroll further. */
final class CommunityScrollHint extends LinearLayout {
    final CommunityMotion motion;

    final View arrow;

    final TextView label;

    CommunityScrollHint(Context context, Runnable scrollUp) {
        super(context);
        setTag("community-scroll-hint");
        setOrientation(HORIZONTAL);
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setGravity(Gravity.CENTER);
        setMinimumHeight(dp(18));
        setPadding(dp(6), 0, dp(6), 0);
        // Clipping is turned off so the chevron is still drawn when its vertical shift carries it
        // past the row's bounds.
        setClipChildren(false);
        setClipToPadding(false);
        setClickable(true);
        setFocusable(true);
        setContentDescription("برای دیدن ادامه\u0654 صفحه لمس کنید یا به بالا بکشید.");
        setOnClickListener(v -> { if (scrollUp != null) scrollUp.run(); });

        arrow = new Chevron(context);
        arrow.setTag("community-scroll-hint-arrow");
        arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LayoutParams arrowParams = new LayoutParams(dp(12), dp(9));
        arrowParams.setMarginEnd(dp(4));
        addView(arrow, arrowParams);

        label = new TextView(context);
        label.setTag("community-scroll-hint-text");
        label.setText("برای ادامه، به بالا بکشید");
        label.setTextSize(10);
        label.setTextColor(0xff476d61);
        label.setTypeface(AppTypography.font(context, false));
        label.setTextDirection(View.TEXT_DIRECTION_RTL);
        label.setGravity(Gravity.CENTER);
        label.setIncludeFontPadding(false);
        label.setLineSpacing(dp(1), 1.05f);
        label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // The cosine wave maps progress 0 and 1 to no shift and 0.5 to the full 2dp lift. At 0.25,
        // cos(π/2) is 0, so wave is 0.5 and the arrow rises 1dp; the negative translation moves it
        // upward.
        motion = new CommunityMotion(arrow, 2_400L, progress -> {
            double wave = 0.5 - Math.cos(progress.floatValue() * Math.PI * 2.0) * 0.5;
            arrow.setTranslationY(-dp(2) * (float) wave);
        });
    }

    int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * An inner class rather than a static one so it can use the outer dp; the stroke is 1.5dp wide
     * with round caps and joins.
     */
    final class Chevron extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Chevron(Context context) {
            super(context);
            paint.setColor(0xff739789);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1.5f));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float x = getWidth() * 0.5f;
            float y = getHeight() * 0.45f;
            float halfWidth = dp(4);
            canvas.drawLine(x - halfWidth, y + dp(2), x, y - dp(2), paint);
            canvas.drawLine(x, y - dp(2), x + halfWidth, y + dp(2), paint);
        }
    }
}
