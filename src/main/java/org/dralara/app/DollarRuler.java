/*
 * Draws a horizontal dollar scale centred on the current value and turns horizontal drags into
 * value changes. A drag measures its distance from the touch-down point in tick widths and adds
 * that to the value held at touch-down, clamped to 0..MAX. Only real changes are pushed to the
 * listener, setValue changes the value silently, and every change redraws through invalidate.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;
import java.util.function.IntConsumer;

/**
 * A draggable dollar ruler (one tick per dollar, 0 to 10,000,000) for choosing a pledge. The
 * marker stays in the middle and the scale moves under it: dragging the scale left raises the
 * value. It always reads left to right. A disabled ruler only shows its value.
 */
final class DollarRuler extends View {
    static final int MAX = 10_000_000;
    /** Ticks are this many dp apart; every fifth is longer and every tenth is labelled. */
    static final int TICK_DP = 8;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * value always lies within 0..MAX, because both setValue and drag clamp it.
     */
    private int value;
    private boolean reading;
    private IntConsumer listener;
    /**
     * downX and downValue are set on ACTION_DOWN and serve as the fixed origin for every later
     * move in the same gesture.
     */
    private float downX;
    private int downValue;

    DollarRuler(Context context) {
        super(context);
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        setMinimumHeight(dp(48));
        setContentDescription("خط‌کش دلار؛ برای تغییر مبلغ به چپ یا راست بکشید");
        paint.setTypeface(AppTypography.font(context, false));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** The light panel style: dark ticks on a pale plate. The default suits dark cards. */
    void setReadingStyle(boolean reading) {
        this.reading = reading;
        invalidate();
    }

    /** Moves the ruler without calling the listener. */
    void setValue(int dollars) {
        value = Math.max(0, Math.min(MAX, dollars));
        invalidate();
    }

    void setOnValueChangedListener(IntConsumer listener) {
        this.listener = listener;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A scrolling parent must not take the drag away from the ruler.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                downX = event.getX();
                downValue = value;
                return true;
            case MotionEvent.ACTION_MOVE:
                drag(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                drag(event.getX());
                // performClick reports the finished drag as a click, which also runs any click
                // listener set on the view.
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return false;
        }
    }

    /** Only a changed value reaches the listener; the bounds hold however far the drag goes. */
    private void drag(float x) {
        // Example at density 2: a tick is 16 px, so moving the finger 50 px left gives round(50 /
        // 16) = 3 and the value rises by 3. Moving it right by the same distance lowers the value
        // by 3.
        long moved = Math.round((downX - x) / dp(TICK_DP));
        int next = (int) Math.max(0, Math.min(MAX, downValue + moved));
        if (next == value) return;
        value = next;
        invalidate();
        if (listener != null) listener.accept(next);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight(), spacing = dp(TICK_DP), middle = w / 2f;
        int ink = reading ? 0xFF345A4C : 0xFFB6C9C7;
        int faint = reading ? 0xFF9FBCAA : 0xFF5E7F8C;
        int marker = reading ? 0xFF087E68 : 0xFF79C8FF;
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(reading ? 0xFFF3F8F5 : 0xFF0E1E27);
        canvas.drawRoundRect(0, 0, w, h, dp(12), dp(12), paint);
        // Example: a 400 px wide view with 16 px ticks has middle 200 and reach 13, so ticks
        // value-13 to value+13 are drawn and the outermost ones fall just past each edge.
        int reach = (int) (middle / spacing) + 1;
        // The stroke is at least one pixel even when one dp rounds to zero.
        paint.setStrokeWidth(Math.max(1, dp(1)));
        paint.setTextSize(dp(10));
        for (int tick = Math.max(0, value - reach); tick <= Math.min(MAX, value + reach); tick++) {
            float x = middle + (tick - value) * spacing;
            boolean ten = tick % 10 == 0, five = tick % 5 == 0;
            float length = h * (ten ? 0.42f : five ? 0.3f : 0.18f);
            paint.setColor(ten ? ink : faint);
            canvas.drawLine(x, h - length, x, h, paint);
            // Labels sit above the long ticks: the text baseline is at 0.38 of the height, while
            // tenth ticks start at 0.58. Locale.US keeps the comma grouping, for example $1,250.
            if (ten) canvas.drawText(String.format(Locale.US, "$%,d", tick), x, h * 0.38f, paint);
        }
        paint.setColor(marker);
        paint.setStrokeWidth(dp(3));
        canvas.drawLine(middle, h * 0.3f, middle, h, paint);
        // A disabled ruler is veiled with its own plate colour, so it reads as locked.
        if (!isEnabled()) {
            // The alpha byte becomes 0x88, so the veil is the plate colour at a little over half
            // opacity.
            paint.setColor((reading ? 0x00F3F8F5 : 0x000E1E27) | 0x88000000);
            canvas.drawRect(0, 0, w, h, paint);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
