/*
 * Draws a campaign stage map as a custom view: four stage nodes on an upper half-ellipse, a
 * progress-ring hub below them, and moving halos and orbits for the current stage. The stage is
 * fixed at construction, and callers feed values through setProgress, optionally after
 * prepareAnimation so the next draw animates from the old value. onDraw recomputes the geometry
 * every frame and stores hub and node positions, which onTouchEvent hit-tests to report 0 for the
 * hub or a stage number. updateMotion runs on attach, visibility, focus and every draw, and starts
 * or stops the looping pulse and the one-shot transition.
 */
package org.dralara.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.function.IntConsumer;

/** Arc of campaign stages drawn around a central progress hub. */
public class StageMap extends View {
    /**
     * Stage number each of the four nodes stands for, so stage 4 has no node of its own: with
     * stage 4, nodes 1–3 draw as done and node 4 (value 5) as locked.
     */
    static final int[] STEPS = {1, 2, 3, 5};
    /**
     * Indexed by stage minus one and clamped in accentForStage, so stages below 1 share the first
     * colour and stages above 5 share the last.
     */
    private static final int[] ACCENTS = {0xFF70EDB4, 0xFF81D9BB, 0xFFABD8AE, 0xFFE0C68B, 0xFF7CE5CF};
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final String[] labels = StageLabels.TITLES.clone();
    final String[] numbers = {"1", "2", "3", "4"};
    final String[] reasons;
    final int stage;
    final IntConsumer click;
    /**
     * Node centres written by onDraw and read by onTouchEvent; nodeY keeps the bobbed position of
     * the last frame, so touches match what was drawn.
     */
    final float[] nodeX = new float[4], nodeY = new float[4];
    /**
     * progress is the clamped target, displayProgress is what the hub ring actually draws, and
     * reveal (0 to 1) scales the progress arc and the node entry; the transition animator moves
     * the last two.
     */
    float progress, hubX, hubY, hubRadius, motion, pulse, displayProgress, reveal = 1f;
    boolean hubPressed, embeddedJourney, hubInvitePending = true, transitionPending, animationsEnabled = true;
    String progressValue = "10 · 50 · 100", progressLabel = "ظرفیت گروه شما";
    /**
     * pulseAnimator loops motion and pulse; transitionAnimator runs once to move reveal and
     * displayProgress; each field is null while its animation is not running.
     */
    ValueAnimator pulseAnimator, transitionAnimator;
    /**
     * Reused by shouldAnimate so no Rect is allocated on every draw.
     */
    final Rect visibleBounds = new Rect();

    /**
     * reasons is indexed by STEPS[i] - 1 for locked nodes, so it needs five entries whenever stage
     * is below 5.
     */
    StageMap(Context c, int stage, String[] reasons, IntConsumer click) {
        super(c);
        this.stage = stage;
        this.reasons = reasons;
        this.click = click;
        setFocusable(true);
        setClickable(true);
        updateDescription();
    }

    /**
     * Example: value 3 maps to index 2, 0 clamps to index 0 and 9 clamps to index 4, so any int
     * stays in bounds.
     */
    static int accentForStage(int value) {
        return ACCENTS[Math.max(0, Math.min(ACCENTS.length - 1, value - 1))];
    }

    void setEmbeddedJourney(boolean embedded) {
        embeddedJourney = embedded;
        updateDescription();
        invalidate();
    }

    void setAnimationsEnabled(boolean enabled) {
        animationsEnabled = enabled;
        updateMotion();
        invalidate();
    }

    /**
     * Mirrors the cy computation in onDraw (a 254dp block centred vertically, hub at 65% of it),
     * so a parent can align to the hub without a draw pass; a 400dp-tall view gives 73 + 165.1 =
     * 238.1dp.
     */
    float embeddedHubY() {
        float height = dp(254);
        return Math.max(0, (getHeight() - height) * .5f) + height * .65f;
    }

    void setHubAction(boolean invite) {
        hubInvitePending = invite;
        updateDescription();
        invalidate();
    }

    /**
     * Call before setProgress: this records the starting ring value and, when fromStart, hides the
     * arc and nodes so they grow in; the transition starts in the next updateMotion, normally from
     * the draw that setProgress's invalidate triggers.
     */
    void prepareAnimation(boolean fromStart, float oldProgress) {
        reveal = fromStart ? 0f : 1f;
        displayProgress = Math.max(0f, Math.min(1f, oldProgress));
        transitionPending = true;
    }

    /**
     * displayProgress is not touched here; the ring only moves through prepareAnimation and
     * updateMotion.
     */
    void setProgress(float value, String title, String caption) {
        progress = Math.max(0f, Math.min(1f, value));
        progressValue = title;
        progressLabel = caption;
        updateDescription();
        invalidate();
    }

    /**
     * Uses the same done/active/locked rule as onDraw, adds the lock reason for locked stages, and
     * in stage 2 also names the hub's current action; each state setter rebuilds it.
     */
    void updateDescription() {
        StringBuilder description = new StringBuilder("مراحل پویش. ");
        for (int i = 0; i < STEPS.length; i++)
            description.append("مرحله ").append(numbers[i]).append("، ").append(labels[i]).append("، ")
                    .append(STEPS[i] < stage ? "انجام شده" : STEPS[i] == stage ? "فعال" : "قفل: " + reasons[STEPS[i] - 1])
                    .append(". ");
        description.append(progressLabel).append(": ").append(progressValue);
        if (stage == 2) description.append(". دکمه ").append(hubInvitePending ? "دعوت یک نفر" : "وضعیت دعوت\u200cها");
        setContentDescription(description.toString());
    }

    float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * Every check must pass, including window focus and a non-empty on-screen rectangle, so motion
     * stops when the view is scrolled off, loses window focus or animator duration scale is off.
     */
    boolean shouldAnimate() {
        return animationsEnabled && isAttachedToWindow() && getWindowVisibility() == VISIBLE && isShown() &&
                hasWindowFocus() && ValueAnimator.areAnimatorsEnabled() && getGlobalVisibleRect(visibleBounds) &&
                !visibleBounds.isEmpty();
    }

    /**
     * Called from every draw as well as lifecycle callbacks, so it keeps existing animators and
     * only creates missing ones; a running animator is never restarted.
     */
    void updateMotion() {
        // When motion is not allowed, the loop is dropped and motion reset so the static pose is
        // drawn; a running transition is finished at once rather than resumed later.
        if (!shouldAnimate()) {
            if (pulseAnimator != null) {
                pulseAnimator.cancel();
                pulseAnimator = null;
            }
            pulse = 0f;
            motion = 0f;
            if (transitionAnimator != null) {
                transitionAnimator.cancel();
                transitionAnimator = null;
                reveal = 1f;
                displayProgress = progress;
                transitionPending = false;
            }
            // Only when animation is off by setting, not merely hidden, is a not-yet-started
            // transition discarded; a hidden view keeps transitionPending and plays the transition
            // once it becomes visible.
            if (!animationsEnabled || !ValueAnimator.areAnimatorsEnabled()) {
                reveal = 1f;
                displayProgress = progress;
                transitionPending = false;
            }
            return;
        }
        if (transitionPending && transitionAnimator == null) {
            transitionPending = false;
            // Start values are captured once, but the listener reads the progress field on every
            // frame, so a setProgress during the 650 ms run retargets the ring: from .2 towards
            // .6, fraction .5 gives .4.
            float oldReveal = reveal, oldProgress = displayProgress;
            // When the view is already fully revealed and within .001 of the target there is
            // nothing to animate, so the values are just snapped.
            if (oldReveal < 1f || Math.abs(oldProgress - progress) > .001f) {
                transitionAnimator = ValueAnimator.ofFloat(0f, 1f);
                transitionAnimator.setDuration(650);
                transitionAnimator.setInterpolator(new DecelerateInterpolator());
                transitionAnimator.addUpdateListener(animation -> {
                    float fraction = (Float) animation.getAnimatedValue();
                    reveal = oldReveal + (1f - oldReveal) * fraction;
                    displayProgress = oldProgress + (progress - oldProgress) * fraction;
                    invalidate();
                });
                // A finished transition is let go, so the next prepareAnimation can start another.
                transitionAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator animation) {
                        if (transitionAnimator == animation) transitionAnimator = null;
                    }
                });
                transitionAnimator.start();
            } else {
                reveal = 1f;
                displayProgress = progress;
            }
        }
        // The looping pulse is created at most once while the view can animate, and never above
        // stage 5.
        if (pulseAnimator != null || stage > 5) return;
        pulseAnimator = ValueAnimator.ofFloat(0f, 1f);
        pulseAnimator.setDuration(11_000);
        pulseAnimator.setInterpolator(new LinearInterpolator());
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.setRepeatMode(ValueAnimator.RESTART);
        pulseAnimator.addUpdateListener(animation -> {
            motion = (Float) animation.getAnimatedValue();
            // Two full sine cycles per 11-second loop, mapped to 0..1, while motion itself drives
            // the rotations at one turn per loop.
            pulse = (float) Math.sin(motion * Math.PI * 4) * .5f + .5f;
            invalidate();
        });
        pulseAnimator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateMotion();
    }

    /**
     * Releases both animators so they stop invalidating a detached view; the next attach recreates
     * them through updateMotion.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        if (transitionAnimator != null) {
            transitionAnimator.cancel();
            transitionAnimator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        /* Framework callbacks can arrive while the view is under construction. */
        if (visibleBounds != null) updateMotion();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        updateMotion();
    }

    /**
     * stroke and fill both clear the shader so the hub ring's gradient does not carry over to
     * later shapes; widths are given in dp.
     */
    void stroke(int c, float w) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(w));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(c);
    }

    void fill(int c) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(c);
    }

    /**
     * Keeps the RGB of c and replaces its alpha, e.g. 0xFF70EDB4 with alpha 28 becomes 0x1C70EDB4.
     */
    int translucent(int c, int alpha) {
        return Color.argb(alpha, Color.red(c), Color.green(c), Color.blue(c));
    }

    /**
     * Halo of the active node: a pulsing translucent disk, two expanding rings, and two pairs of
     * arcs turning in opposite directions at 1 and 1.5 times the motion rate; without motion only
     * the disk and the fixed arcs are drawn.
     */
    void activeHalo(Canvas c, float x, float y, float r, int accent, boolean motionAllowed) {
        fill(translucent(accent, motionAllowed ? (int) (32 + pulse * 24) : 28));
        c.drawCircle(x, y, r + dp(9), paint);
        if (motionAllowed) for (int ring = 0; ring < 2; ring++) {
            // Each ring's phase runs 0 to 1 twice per loop, the second ring half a cycle behind;
            // its radius grows from 5dp to 20dp past r while alpha falls quadratically, so phase
            // .5 gives 22.
            float phase = (motion * 2 + ring * .5f) % 1f;
            stroke(translucent(accent, (int) (90 * (1f - phase) * (1f - phase))), 1.4f);
            c.drawCircle(x, y, r + dp(5 + phase * 15), paint);
        }
        float rotation = motionAllowed ? motion * 360f : 0f;
        float outer = r + dp(7), inner = r + dp(12);
        stroke(translucent(accent, 225), 2.6f);
        c.drawArc(x - outer, y - outer, x + outer, y + outer, rotation - 35f, 76f, false, paint);
        c.drawArc(x - outer, y - outer, x + outer, y + outer, rotation + 145f, 76f, false, paint);
        stroke(translucent(accent, 155), 1.7f);
        float counter = -rotation * 1.5f;
        c.drawArc(x - inner, y - inner, x + inner, y + inner, counter + 55f, 45f, false, paint);
        c.drawArc(x - inner, y - inner, x + inner, y + inner, counter + 235f, 45f, false, paint);
    }

    /**
     * Shrinks the resolved text in 0.5dp steps until it fits maxWidth or reaches 8dp, then passes
     * both the original and resolved strings to TextLabDrawing, which draws the text and records
     * its bounds for hit-testing.
     */
    void label(Canvas c, String text, float x, float y, float sizeSp, int color, boolean bold, float maxWidth) {
        String original = text;
        text = TextLabDrawing.text(this, text);
        fill(color);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(AppTypography.font(getContext(), bold));
        paint.setTextSize(dp(sizeSp));
        while (paint.measureText(text) > maxWidth && paint.getTextSize() > dp(8)) paint.setTextSize(paint.getTextSize() - dp(.5f));
        TextLabDrawing.draw(this, c, original, text, x, y, paint);
    }

    /**
     * The shadow is cleared right after, because the shared paint would otherwise shadow every
     * later shape.
     */
    void stageLabel(Canvas c, String text, float x, float y, float maxWidth) {
        paint.setShadowLayer(dp(2), 0, dp(1), 0xFF000000);
        label(c, text, x, y, 12, 0xFFEAF7EF, true, maxWidth);
        paint.clearShadowLayer();
    }

    /**
     * Clears this view's recorded labels so only this frame's are kept, and calls updateMotion so
     * animators resume once visibility allows even without a lifecycle callback; motionAllowed
     * follows the pulse animator, so all moving parts freeze together.
     */
    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        TextLabDrawing.clear(this);
        updateMotion();
        boolean motionAllowed = pulseAnimator != null && pulseAnimator.isStarted();
        float w = getWidth(), h = dp(254), top = Math.max(0, (getHeight() - h) * .5f), cx = w * .5f, cy = top + h * .65f;
        int accent = accentForStage(stage);
        float moonRadius = Math.min(w * .25f, dp(75));
        stroke(0x255DF7AA, .7f);
        c.drawCircle(cx, cy, moonRadius, paint);
        stroke(0x6080FFC0, 1.1f);
        float moonRotation = motionAllowed ? motion * 360f : 15f;
        c.drawArc(cx - moonRadius, cy - moonRadius, cx + moonRadius, cy + moonRadius, moonRotation, 24f, false, paint);
        // Nodes sit on the upper half of an ellipse whose radii are 37% of the width and 48% of
        // the block height, centred at 60% of the block.
        float ax = w * .37f, ay = h * .48f, baseY = top + h * .6f;
        RectF arc = new RectF(cx - ax, baseY - ay, cx + ax, baseY + ay);
        stroke(0xFF315A48, 1.7f);
        c.drawArc(arc, 0f, -180f, false, paint);
        stroke(0xFF70C7B6, 2.6f);
        // The progress arc sweeps 60° per completed node up to 180°: stage 1 gives 0°, stage 2
        // gives -60° to node 2, and stage 4 or above gives -180°; reveal scales it during entry.
        c.drawArc(arc, 0f, Math.min(3, stage >= 5 ? 3 : Math.max(0, stage - 1)) * -60f * reveal, false, paint);
        // Angles 0, -60, -120 and -180 degrees put node 1 at the right end and node 4 at the left,
        // since negative sine points up on a canvas.
        for (int i = 0; i < STEPS.length; i++) {
            double a = Math.toRadians(-60 * i);
            nodeX[i] = cx + (float) Math.cos(a) * ax;
            nodeY[i] = baseY + (float) Math.sin(a) * ay;
        }
        // The hub is capped at 53dp, at 17% of the width, and by the room left below cy minus
        // 10dp, though that room limit is floored at 25dp.
        float spaceRadius = Math.max(dp(25), Math.min(h * .25f, getHeight() - cy - dp(10)));
        float hub = Math.min(Math.min(dp(53), w * .17f), spaceRadius);
        // Stored for hitsHub and read back on the next touch.
        hubX = cx;
        hubY = cy;
        hubRadius = hub;
        stroke(0xFF376C53, 1f);
        c.drawCircle(cx, cy, hub + dp(8), paint);
        if (motionAllowed) {
            float organizationRadius = hub + dp(8);
            float organizationRotation = motion * 360f - 90f;
            stroke(translucent(accent, 150), 2f);
            c.drawArc(cx - organizationRadius, cy - organizationRadius,
                    cx + organizationRadius, cy + organizationRadius,
                    organizationRotation - 48f, 38f, false, paint);
            double satelliteAngle = Math.toRadians(organizationRotation);
            float satelliteX = cx + (float) Math.cos(satelliteAngle) * organizationRadius;
            float satelliteY = cy + (float) Math.sin(satelliteAngle) * organizationRadius;
            fill(translucent(accent, 42));
            c.drawCircle(satelliteX, satelliteY, dp(8), paint);
            fill(accent);
            c.drawCircle(satelliteX, satelliteY, dp(3.7f), paint);
            fill(0xFFFFFFFF);
            c.drawCircle(satelliteX, satelliteY, dp(1.2f), paint);
        }
        fill(0xE6122633);
        c.drawCircle(cx, cy, hub, paint);
        stroke(0xFF2D4654, 5f);
        c.drawCircle(cx, cy, hub - dp(5), paint);
        // Stage 2, where the hub is a button, gets a solid ring; other stages get a sweep
        // gradient, which is removed again before the text is drawn.
        stroke(stage == 2 ? 0xFF079C78 : 0xFF009F96, 5f);
        if (stage != 2) paint.setShader(new SweepGradient(cx, cy, new int[]{0xFF70C7B6, 0xFF8BB7D4, 0xFF70C7B6}, null));
        // The ring starts at 12 o'clock and covers displayProgress of a full turn, so .25 draws
        // 90°.
        c.drawArc(cx - hub + dp(5), cy - hub + dp(5), cx + hub - dp(5), cy + hub - dp(5), -90f, 360f * displayProgress, false, paint);
        paint.setShader(null);
        label(c, progressValue, cx, cy + dp(3), 20, 0xFFE6EFEE, true, hub * 1.6f);
        label(c, progressLabel, cx, cy + dp(22), 10, 0xFFB6C9CE, false, hub * 1.65f);
        for (int i = 0; i < STEPS.length; i++) {
            // Nodes bob by up to 0.8dp when active or 0.4dp otherwise, each offset by .9 rad;
            // labels use the unbobbed nodeBaseY so the text stays still.
            float x = nodeX[i], nodeBaseY = nodeY[i], y = nodeBaseY + (motionAllowed ? dp((float) Math.sin(motion * Math.PI * 2 + i * .9f) * (STEPS[i] == stage ? .8f : .4f)) : 0f), radius = dp(18);
            nodeY[i] = y;
            boolean done = STEPS[i] < stage, active = STEPS[i] == stage, locked = STEPS[i] > stage;
            int nodeAccent = accentForStage(STEPS[i]);
            // Staggered entry: each node lags the previous one by .1, and the 1.45 factor lets all
            // of them finish early; at reveal .5 node 1 is at .725 and node 4 at .425, and every
            // node reaches 1 by about .9.
            float nodeReveal = Math.max(0f, Math.min(1f, reveal * 1.45f - i * .10f));
            c.save();
            // Scale grows from .94 to 1 as the node enters, and the active node also breathes by
            // ±1.75% with pulse.
            float scale = .94f + nodeReveal * .06f + (active && motionAllowed ? (pulse - .5f) * .035f : 0f);
            c.scale(scale, scale, x, y);
            if (active) activeHalo(c, x, y, radius, nodeAccent, motionAllowed);
            fill(active ? nodeAccent : done ? 0xFF286C66 : 0xFF203541);
            c.drawCircle(x, y, radius, paint);
            paint.setShader(null);
            stroke(active ? nodeAccent : done ? 0xFF079C94 : Color.argb(92, Color.red(nodeAccent), Color.green(nodeAccent), Color.blue(nodeAccent)), 1.3f);
            c.drawCircle(x, y, radius, paint);
            label(c, numbers[i], x, y + dp(6), 20, active ? 0xFF04120C : done ? 0xFFFFFFFF : 0xFFE4F3EC, true, dp(35));
            // Done and locked nodes get a small badge at the top right: a padlock when locked, a
            // check mark when done.
            if (locked || done) {
                float lockX = x + dp(15), lockY = y - dp(13);
                fill(0xFF152A36);
                c.drawCircle(lockX, lockY, dp(8), paint);
                stroke(locked ? 0xFF9AAEBB : 0xFF079C94, 1.3f);
                if (locked) {
                    c.drawArc(lockX - dp(2.6f), lockY - dp(4), lockX + dp(2.6f), lockY + dp(2), 180, 180, false, paint);
                    fill(0xFF9AAEBB);
                    c.drawRoundRect(lockX - dp(3.4f), lockY - dp(.6f), lockX + dp(3.4f), lockY + dp(4), dp(1), dp(1), paint);
                } else {
                    Path checkmark = new Path();
                    checkmark.moveTo(lockX - dp(3.5f), lockY);
                    checkmark.lineTo(lockX - dp(1), lockY + dp(2.5f));
                    checkmark.lineTo(lockX + dp(3.5f), lockY - dp(3));
                    c.drawPath(checkmark, paint);
                }
            }
            c.restore();
            // Drawn after restore so the labels are not scaled along with the node.
            stageLabel(c, labels[i], x, nodeBaseY + dp(active ? 39 : 32), w * .24f);
            if (!locked) label(c, done ? "انجام شد" : "اکنون", x, nodeBaseY + dp(active ? 53 : 46), 8.5f, active ? nodeAccent : 0xFF9AAEBB, false, w * .24f);
        }
    }

    /**
     * Only stage 2 has a tappable hub, and only once a draw has set hubRadius.
     */
    boolean hitsHub(float x, float y) {
        float dx = x - hubX, dy = y - hubY;
        return stage == 2 && hubRadius > 0 && dx * dx + dy * dy <= hubRadius * hubRadius;
    }

    /**
     * Tracks the pressed state while the finger is down; on release the hub is tried first, then
     * nodes in order, and the first hit wins. Always returns true so the view keeps receiving the
     * gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            hubPressed = hitsHub(event.getX(), event.getY());
            invalidate();
        }
        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            hubPressed = false;
            invalidate();
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            hubPressed = false;
            invalidate();
            if (hitsHub(event.getX(), event.getY())) {
                // Calls View's performClick rather than this class's override, which would also
                // invoke the callback and fire it twice.
                super.performClick();
                click.accept(0);
                return true;
            }
            for (int i = 0; i < STEPS.length; i++) {
                float dx = event.getX() - nodeX[i], dy = event.getY() - nodeY[i];
                // Embedded mode uses a 48dp square; otherwise the box reaches 55dp below the node
                // to take in the stage and status labels drawn 32–53dp under it.
                boolean hit = embeddedJourney ? Math.abs(dx) <= dp(24) && Math.abs(dy) <= dp(24) :
                        Math.abs(dx) < dp(37) && dy > -dp(28) && dy < dp(55);
                if (hit) {
                    super.performClick();
                    click.accept(STEPS[i]);
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Keyboard and accessibility activation: stage 2 targets the hub (0), any other stage reports
     * itself capped at 5.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        click.accept(stage == 2 ? 0 : Math.min(stage, 5));
        return true;
    }
}
