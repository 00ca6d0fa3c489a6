package org.dralara.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;

/**
 * A mission panel: a vertical right-to-left card on a dark plate edged in its accent. An active
 * card glows along its edge, breathing while its motion is on. In the mission look (the community
 * theme off) an active card also keeps a crest space above its content and draws its accent
 * crest there when the padding leaves it whole; a caller that wants its content up there passes a
 * negative top padding.
 */
class MissionCard extends LinearLayout {
    private final boolean active;
    private final GradientDrawable plate = new GradientDrawable();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int crest;
    int accent = 0xFF79C8FF;
    private boolean motion = true;
    private ValueAnimator glow;
    private float phase = 1f;

    MissionCard(Context context, boolean active) {
        super(context);
        this.active = active;
        crest = active && !CommunityTheme.enabled(context) ? dp(43) : 0;
        setOrientation(VERTICAL);
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        // LinearLayout skips onDraw unless this is cleared, and the glow and crest are drawn there.
        setWillNotDraw(false);
        plate.setColor(0xF20D1B26);
        plate.setCornerRadius(dp(22));
        setBackground(plate);
        setMissionAccent(accent);
        setPadding(dp(14), dp(12), dp(14), dp(14));
    }

    /** The crest space is added on top of whatever top padding the caller asks for. */
    @Override public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top + crest, right, bottom);
    }

    void setMissionAccent(int accentColor) {
        accent = accentColor;
        plate.setStroke(Math.max(1, dp(1)), (accentColor & 0x00FFFFFF) | 0x80000000);
        invalidate();
    }

    void setMotionEnabled(boolean enabled) {
        motion = enabled;
        update();
    }

    /** At most one animator runs, and only while the card is attached and allowed to move. */
    private void update() {
        boolean run = active && motion && isAttachedToWindow()
                && ValueAnimator.areAnimatorsEnabled();
        if (!run) {
            if (glow != null) { glow.cancel(); glow = null; }
            phase = 1f;
            invalidate();
            return;
        }
        if (glow != null) return;
        glow = ValueAnimator.ofFloat(0f, 1f);
        glow.setDuration(1800L);
        glow.setRepeatCount(ValueAnimator.INFINITE);
        glow.setRepeatMode(ValueAnimator.REVERSE);
        glow.addUpdateListener(animation -> {
            phase = (Float) animation.getAnimatedValue();
            invalidate();
        });
        glow.start();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        update();
    }

    @Override protected void onDetachedFromWindow() {
        if (glow != null) { glow.cancel(); glow = null; }
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!active) return;
        float w = getWidth(), h = getHeight(), inset = dp(2);
        // The edge glow swings between alpha 64 and 176; a still card keeps the strong end.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setColor((accent & 0x00FFFFFF) | ((int) (64 + 112 * phase) << 24));
        canvas.drawRoundRect(inset, inset, w - inset, h - inset, dp(21), dp(21), paint);
        if (crest == 0 || getPaddingTop() < crest) return;
        // A diamond in the accent with a soft halo, centred in the crest space.
        float cx = w / 2f, cy = crest * 0.55f, r = dp(8);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor((accent & 0x00FFFFFF) | ((int) (40 + 50 * phase) << 24));
        canvas.drawCircle(cx, cy, r * 1.9f, paint);
        paint.setColor(accent);
        Path diamond = new Path();
        diamond.moveTo(cx, cy - r);
        diamond.lineTo(cx + r, cy);
        diamond.lineTo(cx, cy + r);
        diamond.lineTo(cx - r, cy);
        diamond.close();
        canvas.drawPath(diamond, paint);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
