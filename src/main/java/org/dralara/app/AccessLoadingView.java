/*
 * Builds a full-screen right-to-left loading panel: a vertical, centred column with a short top
 * line, an animated emblem, a heading and a message, drawn over a custom animated backdrop.
 * `state()` rewrites the heading and message and turns the emblem's animation on or off. The
 * emblem's `ValueAnimator` moves a shared `phase` from 0 to 1 every 24 seconds and invalidates
 * both the emblem and its parent. The parent's `onDraw` reads that same `phase` to move the globe
 * background, a drifting point mesh with travelling dashes, and a radial vignette. The animator
 * runs only while the emblem is attached and active.
 */
package org.dralara.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AccessLoadingView extends LinearLayout {
    final TextView heading, message;
    final Emblem emblem;
    final GlobeFlagBackground globe;

    AccessLoadingView(Context context) {
        super(context);
        globe = new GlobeFlagBackground(context,
                new int[]{0xff020609, 0xff041016}, 0xff368d82, false);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        setPadding(dp(28), dp(32), dp(28), dp(32));
        setBackgroundColor(0xff020609);
        // ViewGroups skip `onDraw` by default, so clearing this flag is what lets the custom
        // backdrop below be painted at all.
        setWillNotDraw(false);

        // `line()` appends each view as it is created, so the order of these calls sets the
        // top-to-bottom order of the column.
        TextView verse = line("میرزای حرم", 13, 0xff638a91, true);
        verse.setPadding(0, 0, 0, dp(10));

        emblem = new Emblem(context);
        addView(emblem, new LayoutParams(dp(148), dp(148)));

        heading = line("آماده‌سازی مسیر ارتباط", 18, 0xffd2e8e9, true);
        heading.setPadding(0, dp(26), 0, dp(10));
        message = line("در حال بررسی و آماده‌سازی مسیر ارتباط…",
                12, 0xff638a91, false);
        message.setLineSpacing(dp(3), 1);
        // A polite live region makes accessibility services announce the text that `state()` later
        // puts here, without interrupting current speech.
        message.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
    }

    /**
     * Converts density-independent units to whole pixels, for example 148 at density 2.0 gives 296
     * px.
     */
    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Creates, styles and appends a full-width (-1), wrap-height (-2) text view and returns it so
     * the caller can adjust padding or spacing; `setTextSize(int)` takes sp units.
     */
    TextView line(String value, int size, int color, boolean bold) {
        TextView result = new TextView(getContext());
        result.setText(value);
        result.setTextColor(color);
        result.setTextSize(size);
        result.setTypeface(AppTypography.font(getContext(), bold));
        result.setTextDirection(View.TEXT_DIRECTION_RTL);
        result.setGravity(Gravity.CENTER);
        addView(result, new LayoutParams(-1, -2));
        return result;
    }

    /**
     * `loading` takes precedence over `checking` and ignores `value`; otherwise `value` becomes
     * the message, for example `state(false, false, "x")` shows the update heading, shows "x" and
     * stops the emblem.
     */
    void state(boolean loading, boolean checking, String value) {
        heading.setText(loading
                ? "آماده‌سازی مسیر ارتباط"
                : checking ? "دریافت و بررسی نسخه" : "به‌روزرسانی برنامه");
        message.setText(loading
                ? "در حال بررسی و آماده‌سازی مسیر ارتباط…" : value);
        emblem.active(loading || checking);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float w = getWidth(), h = getHeight();
        float density = getResources().getDisplayMetrics().density;
        // The backdrop is drawn at phase 0 while no emblem is set; otherwise it follows the
        // emblem's animator.
        float phase = emblem == null ? 0f : emblem.phase;
        // The globe is re-bounded on every frame, so size changes need no separate hook.
        globe.setBounds(0, 0, (int) w, (int) h);
        globe.setPhase(phase);
        globe.draw(canvas);
        // The mesh has r + 1 = 13 rows of c = 8 points, 104 in all, stored row-major at index `R *
        // c + C`.
        final int c = 8, r = 12;
        float[] x = new float[c * (r + 1)], y = new float[c * (r + 1)];
        for (int R = 0; R <= r; R++)
            for (int C = 0; C < c; C++) {
                int i = R * c + C;
                // Each point's drift angle is offset by 0.71 rad per index so neighbours move out
                // of step; one full phase cycle brings every point back to its start, at most 7 dp
                // away.
                double drift = Math.PI * 2 * phase + i * .71;
                // Columns sit w/(c-1) apart and are shifted left by 0.2 of a column, for example w
                // = 700 gives spacing 100 with column 0 at -20; rows are h/r apart and shifted up
                // by 0.15 of a row.
                x[i] = (C - .2f) * w / (c - 1)
                        + (float) Math.sin(drift) * 7 * density;
                y[i] = (R - .15f) * h / r
                        + (float) Math.cos(drift + C * .4) * 7 * density;
            }
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(density * .55f);
        // Only rows 0 to r-1 start links. Each point links to its right neighbour, to the point
        // below, and to the lower-right point when R + C is even (otherwise the third entry is
        // again the point below). The last column links only downward.
        for (int R = 0; R < r; R++)
            for (int C = 0; C < c; C++) {
                int i = R * c + C, n[] = C + 1 < c
                        ? new int[]{i + 1, i + c, (R + C) % 2 == 0 ? i + c + 1 : i + c}
                        : new int[]{i + c};
                for (int j : n) {
                    p.setColor(0xff17383f);
                    canvas.drawLine(x[i], y[i], x[j], y[j], p);
                    // Edges whose endpoint indices sum to a multiple of 11 carry a brighter dash
                    // 11% of the edge long. The dash's position is `(phase + (i % 7) * 0.14) % 1`
                    // along the edge; for example, i = 2 and j = 9 start 0.28 ahead of the phase.
                    if ((i + j) % 11 == 0) {
                        float t = (phase + (i % 7) * .14f) % 1,
                                bx = x[i] + (x[j] - x[i]) * t,
                                by = y[i] + (y[j] - y[i]) * t;
                        p.setColor(0x8869c3b5);
                        p.setStrokeWidth(density * 1.1f);
                        canvas.drawLine(bx, by, bx + (x[j] - x[i]) * .11f,
                                by + (y[j] - y[i]) * .11f, p);
                        // Restores the thin mesh stroke for the following edges.
                        p.setStrokeWidth(density * .55f);
                    }
                }
            }
        p.setStyle(Paint.Style.FILL);
        // Every fifth point is drawn larger and in a brighter colour.
        for (int i = 0; i < x.length; i++) {
            int k = i % 5;
            p.setColor(k == 0 ? 0xaa5a9aa0 : 0x66386b77);
            canvas.drawCircle(x[i], y[i], (k == 0 ? 1.3f : .8f) * density, p);
        }
        // The vignette radius is at least 120 dp or 54% of the width; the gradient is densest at
        // the centre and transparent at the radius, dimming the mesh behind the text.
        float radius = Math.max(w * .54f, density * 120);
        p.setShader(new RadialGradient(w / 2, h / 2, radius,
                new int[]{0xd0020609, 0x90020609, 0x00020609},
                new float[]{0, .48f, 1}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, p);
        p.setShader(null);
    }

    /**
     * Draws a ring-and-arc emblem in a 160-unit design box centred and scaled to the view; its
     * `phase` is also read by the enclosing panel.
     */
    static final class Emblem extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        ValueAnimator animator;
        /**
         * `moving` remembers the requested state, so an `onAttachedToWindow` that comes after
         * `active(false)` does not restart the animation.
         */
        boolean moving = true;
        float phase;
        Emblem(Context c) {
            super(c);
            setContentDescription("نشان متحرک همراهی");
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        /**
         * When the view is not yet attached, starting is left to `onAttachedToWindow`; stopping
         * cancels at once in either case.
         */
        void active(boolean on) {
            moving = on;
            if (on && isAttachedToWindow()) start();
            else if (!on) stop();
            invalidate();
        }
        /**
         * At most one animator exists at a time, and none is created when the system has animators
         * disabled, which leaves `phase` frozen.
         */
        void start() {
            if (animator != null || !moving
                    || !ValueAnimator.areAnimatorsEnabled()) return;
            animator = ValueAnimator.ofFloat(0, 1);
            animator.setDuration(24_000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(a -> {
                phase = (float) a.getAnimatedValue();
                invalidate();
                // The parent is invalidated as well because its backdrop is drawn from this
                // `phase`.
                if (getParent() instanceof View) {
                    ((View) getParent()).invalidate();
                }
            });
            animator.start();
        }
        void stop() {
            if (animator != null) {
                animator.cancel();
                // Clearing the reference lets a later `start()` create a fresh animator.
                animator = null;
            }
        }
        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            start();
        }
        @Override protected void onDetachedFromWindow() {
            stop();
            super.onDetachedFromWindow();
        }
        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            // `s` maps the 160-unit box to the smaller side, for example 296 px gives 1.85;
            // `angle` makes one full turn per animation cycle.
            float s = Math.min(getWidth(), getHeight()) / 160f,
                    angle = phase * 360;
            c.save();
            c.translate(getWidth() / 2f, getHeight() / 2f);
            c.scale(s, s);
            p.setShader(new RadialGradient(0, 0, 69,
                    new int[]{0x16328f8f, 0x103ca4bd, 0x003ca4bd},
                    null, Shader.TileMode.CLAMP));
            p.setStyle(Paint.Style.FILL);
            c.drawCircle(0, 0, 69, p);
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeWidth(.8f);
            p.setColor(0xff284b51);
            c.drawCircle(0, 0, 61, p);
            c.drawCircle(0, 0, 48, p);
            // Three 63° arcs, 120° apart, rotate with `angle`. Each is drawn twice, first as a
            // wide faint stroke and then as a thin bright one on top, with colours alternating by
            // index.
            for (int i = 0; i < 3; i++) {
                p.setStrokeWidth(7);
                p.setColor(i % 2 == 0 ? 0x154fe0a9 : 0x154acde0);
                c.drawArc(-61, -61, 61, 61, angle + i * 120, 63,
                        false, p);
                p.setStrokeWidth(1.8f);
                p.setColor(i % 2 == 0 ? 0xff5eb59d : 0xff599bad);
                c.drawArc(-61, -61, 61, 61, angle + i * 120, 63,
                        false, p);
            }
            p.setStrokeWidth(1);
            p.setColor(0xff45878b);
            // The two inner arcs turn backwards at 0.65 of the outer speed.
            c.drawArc(-48, -48, 48, 48, -angle * .65f, 126,
                    false, p);
            c.drawArc(-48, -48, 48, 48, 180 - angle * .65f, 75,
                    false, p);
            // Twelve ticks are placed every 30°; those at 0°, 90°, 180° and 270° are brighter.
            for (int i = 0; i < 12; i++) {
                double ang = Math.toRadians(i * 30);
                float co = (float) Math.cos(ang), si = (float) Math.sin(ang);
                p.setColor(i % 3 == 0 ? 0xff658e92 : 0xff2b4b51);
                c.drawLine(co * 68, si * 68, co * 71, si * 71, p);
            }
            // `pulse` swings between -2 and 2 units once per cycle, pushing the corner brackets
            // out and pulling them back in.
            float pulse = (float) Math.sin(phase * Math.PI * 2) * 2;
            p.setColor(0xff689eaa);
            p.setStrokeWidth(1.2f);
            // Each 90° rotation places one L-shaped bracket in the next corner.
            for (int i = 0; i < 4; i++) {
                c.save();
                c.rotate(i * 90);
                c.drawLine(-22 - pulse, -22 - pulse,
                        -12 - pulse, -22 - pulse, p);
                c.drawLine(-22 - pulse, -22 - pulse,
                        -22 - pulse, -12 - pulse, p);
                c.restore();
            }
            p.setColor(0xff314e58);
            p.setStrokeWidth(.65f);
            c.drawLine(-15, 0, -5, 0, p);
            c.drawLine(5, 0, 15, 0, p);
            c.drawLine(0, -15, 0, -5, p);
            c.drawLine(0, 5, 0, 15, p);
            p.setColor(0xffa5d5d6);
            c.drawCircle(0, 0, 1.4f, p);
            c.save();
            c.rotate(angle);
            p.setColor(0xff3f746e);
            p.setStrokeWidth(.65f);
            c.drawLine(32, 0, 43, 0, p);
            c.restore();
            p.setStyle(Paint.Style.FILL);
            // Three dots ride the 48-unit ring at the same angles as the outer arcs.
            for (int i = 0; i < 3; i++) {
                double a = Math.toRadians(angle + i * 120);
                p.setColor(0xffb2e1db);
                c.drawCircle((float) Math.cos(a) * 48,
                        (float) Math.sin(a) * 48, 2, p);
            }
            // Balances the save before the translate and scale, leaving the canvas as it was
            // received.
            c.restore();
        }
    }
}
