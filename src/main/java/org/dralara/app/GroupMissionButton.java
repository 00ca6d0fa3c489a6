/*
 * A button whose enabled state can follow an optional supplier and that shows a pulsing ring while
 * usable. setAvailability and the window callbacks all go through check, which asks the supplier
 * and posts itself again every second while the button is attached. setEnabled and
 * setMotionEnabled go through update, which starts or stops the single pulse animator. onDraw
 * paints the ring from the animator's glow value on top of the normal button.
 */
package org.dralara.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.Button;

import java.util.function.BooleanSupplier;

/**
 * The pulsing mission call-to-action button (by default the stage-1 "complete the group" mission).
 * It is filled with its accent and pulses a light ring while it is enabled, attached and its
 * motion is on. A disabled button shows its accent and text faded.
 */
final class GroupMissionButton extends Button {
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int accent = 0xFF7FE7B5;
    private boolean motion = true;
    private BooleanSupplier availability;
    private ValueAnimator pulse;
    private float glow;
    /**
     * A single Runnable instance lets removeCallbacks find and drop a pending recheck before
     * another is posted.
     */
    private final Runnable recheck = this::check;

    GroupMissionButton(Context context, boolean available) {
        super(context);
        setText("دعوت دوستان به گروه");
        setAllCaps(false);
        setTypeface(AppTypography.font(context, true));
        setTextSize(15);
        setGravity(Gravity.CENTER);
        setTextDirection(TEXT_DIRECTION_RTL);
        setMinHeight(dp(48));
        setMinimumHeight(dp(48));
        setPadding(dp(12), dp(8), dp(12), dp(8));
        setBackgroundTintList(null);
        setStateListAnimator(null);
        setMissionAccent(accent);
        // This is only the initial state. A supplier set later overrides it.
        setEnabled(available);
    }

    void setMissionAccent(int accentColor) {
        accent = accentColor;
        // The first row matches a disabled button, and the empty row matches every other state.
        int[][] states = {{-android.R.attr.state_enabled}, {}};
        GradientDrawable plate = new GradientDrawable();
        plate.setColor(new ColorStateList(states,
                new int[]{(accentColor & 0x00FFFFFF) | 0x66000000, accentColor}));
        plate.setCornerRadius(dp(18));
        setBackground(plate);
        int text = CommunityWorkflowChrome.readable(accentColor);
        // The text colour comes from CommunityWorkflowChrome.readable and drops to alpha 0x99 when
        // the button is disabled.
        setTextColor(new ColorStateList(states, new int[]{(text & 0x00FFFFFF) | 0x99000000, text}));
        invalidate();
    }

    void setMotionEnabled(boolean enabled) {
        motion = enabled;
        update();
    }

    /**
     * The supplier decides whether the button is enabled (and may relabel it). It is asked at
     * once, then again every second while the button is attached, and on each focus or
     * visibility change of its window, so a cooldown that ends re-enables the button by itself.
     */
    void setAvailability(BooleanSupplier availability) {
        this.availability = availability;
        check();
    }

    private void check() {
        // Any pending tick is dropped first, so repeated calls never stack several one-second
        // loops.
        removeCallbacks(recheck);
        // Without a supplier, the button keeps whatever state was set directly, and no polling
        // runs.
        if (availability == null) return;
        setEnabled(availability.getAsBoolean());
        // A detached button is asked once and not polled. onAttachedToWindow calls check again,
        // which restarts the loop.
        if (isAttachedToWindow()) postDelayed(recheck, 1_000L);
    }

    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        update();
    }

    /** At most one pulse runs; it stops whenever the button may not move. */
    private void update() {
        // TextView's constructor can call setEnabled before the fields exist.
        if (ring == null) return;
        // areAnimatorsEnabled is false when system animations are turned off, so the ring stays
        // hidden then.
        boolean run = motion && isEnabled() && isAttachedToWindow()
                && ValueAnimator.areAnimatorsEnabled();
        if (!run) {
            if (pulse != null) { pulse.cancel(); pulse = null; }
            glow = 0f;
            invalidate();
            return;
        }
        // If a pulse is already running, it is kept rather than restarted, so the glow does not
        // jump back to 0.
        if (pulse != null) return;
        pulse = ValueAnimator.ofFloat(0f, 1f);
        // The pulse lasts 1.1 s each way, in reverse mode and forever, so glow goes 0→1→0 every
        // 2.2 s.
        pulse.setDuration(1100L);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.addUpdateListener(animation -> {
            glow = (Float) animation.getAnimatedValue();
            invalidate();
        });
        pulse.start();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        check();
        update();
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(recheck);
        // Stops both the pulse and the polling, so a detached button keeps no animator or posted
        // callback. onAttachedToWindow starts both again.
        if (pulse != null) { pulse.cancel(); pulse = null; }
        super.onDetachedFromWindow();
    }

    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        check();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        check();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (glow <= 0f) return;
        // A white ring inside the edge, up to alpha 170 at the top of each pulse.
        float inset = dp(2);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(dp(2));
        // Alpha sits in the top byte: a glow of 0.5 gives 85, which is 0x55FFFFFF.
        ring.setColor(((int) (170 * glow) << 24) | 0x00FFFFFF);
        // The 16 dp corner radius, slightly below the plate's 18 dp, keeps the 2 dp-inset ring
        // following the rounded edge inside it.
        canvas.drawRoundRect(inset, inset, getWidth() - inset, getHeight() - inset,
                dp(16), dp(16), ring);
    }

    private int dp(int value) {
        // Rounds to whole pixels. For example, 48 dp at density 2.75 gives 132 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
