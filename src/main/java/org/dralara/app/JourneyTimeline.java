/*
 * Builds the journey progress strip: four equal-width stations inside a rounded dark plate, each a
 * canvas-drawn Marker above a wrapping label. The constructor fixes actual and selected, and every
 * Marker reads them from its enclosing timeline to choose the done, locked or current drawing. A
 * change of progress therefore needs a new timeline. Taps report the station's step value through
 * onStep; dp, plate and persian are the shared sizing, background and digit helpers.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

/**
 * Row of four step stations laid out right to left. Selection and progress are compared by step
 * value, never by position.
 */
final class JourneyTimeline extends LinearLayout {
    /**
     * Step values are not contiguous, and each entry pairs with NAMES at the same index. The shown
     * number is position + 1, so step 5 displays as ۴.
     */
    static final int[] STEPS = {1, 2, 3, 5};

    static final String[] NAMES = {"ورود به همراهی", "چاپ فراخوان",
            "ثبت نیت", "آمادهٔ حرکت"};

    /**
     * actual is the user's progress. selected is the step whose page is open, and it may differ
     * from actual.
     */
    final int actual, selected;

    JourneyTimeline(Context context, int actualStep, int selectedStep, IntConsumer onStep) {
        super(context);
        // Set before any station is built; each Marker created below reads these fields whenever
        // it draws.
        actual = actualStep;
        selected = selectedStep;
        setTag("journey203-timeline");
        setOrientation(HORIZONTAL);
        setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Baseline alignment is off, so stations line up by gravity rather than by their labels'
        // text baselines.
        setBaselineAligned(false);
        setPadding(dp(1), dp(3), dp(1), dp(3));
        setMinimumHeight(dp(64));
        setBackground(plate(0xf50b1424, 0, 28));
        CommunityTheme.preserveDesign(this);
        for (int index = 0; index < STEPS.length; index++) {
            final int step = STEPS[index];
            // Selection compares step values, so selecting 5 highlights the fourth station.
            boolean focus = step == selected;
            LinearLayout station = new LinearLayout(context);
            station.setOrientation(VERTICAL);
            station.setGravity(Gravity.CENTER);
            station.setPadding(dp(3), dp(5), dp(3), dp(5));
            station.setMinimumHeight(dp(56));
            station.setTag("journey203-stage-" + step);
            if (focus) station.setBackground(plate(0xffc6f5de, 0, 24));
            // The Marker gets the step for its state checks and index + 1 as the numeral it draws.
            station.addView(new Marker(context, step, index + 1, index),
                    new LayoutParams(-1, dp(20)));
            TextView label = new TextView(context);
            label.setTag("journey203-stage-title-" + step);
            label.setText(NAMES[index]);
            label.setTextSize(11);
            label.setTypeface(AppTypography.font(context, focus));
            // Light text on the dark plate, dark text on the focused station's mint background.
            label.setTextColor(focus ? 0xff0b1424 : 0xfff2f6f7);
            label.setGravity(Gravity.CENTER);
            label.setTextDirection(View.TEXT_DIRECTION_RTL);
            label.setIncludeFontPadding(false);
            label.setLineSpacing(0, 1.04f);
            // No ellipsis and unlimited lines let long names wrap inside the narrow station.
            label.setEllipsize(null);
            label.setMaxLines(Integer.MAX_VALUE);
            station.addView(label, new LayoutParams(-1, -2));
            // Above actual a step is locked, below it is done, and equal to it is current. Locked
            // steps can still be tapped.
            station.setContentDescription("قدم " + JourneyTimeline.persian(index + 1)
                    + "، " + NAMES[index] + "، "
                    + (step > actual ? "قفل؛ لمس برای مشاهده"
                    : step < actual ? "انجام شده" : "قدم فعلی")
                    + (focus ? "، صفحهٔ باز" : ""));
            station.setClickable(true);
            station.setFocusable(true);
            // Passes the step value, for example 5, not the position.
            station.setOnClickListener(view -> onStep.accept(step));
            // Zero width with weight 1 makes all stations equal width. Under RTL this margin sits
            // between a station and its right-hand neighbour.
            LayoutParams params = new LayoutParams(0, -2, 1);
            if (index > 0) params.rightMargin = dp(2);
            addView(station, params);
        }
        UiTextWindows.apply(this);
    }

    /**
     * Marker for one station: a check mark when done, a padlock when locked, otherwise its
     * ordinal. Being selected changes only the colours.
     */
    final class Marker extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path path = new Path();
        final int stage, number, index;

        Marker(Context context, int step, int ordinal, int position) {
            super(context);
            stage = step;
            number = ordinal;
            index = position;
            setTag("journey203-stage-marker-" + step);
            // The station carries the spoken description, so accessibility services skip the
            // marker itself.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            TextLabDrawing.clear(this);
            float x = getWidth() * .5f, y = getHeight() * .5f;
            // Example with actual 3 and selected 5: steps 1 and 2 draw check marks, step 3 draws
            // its numeral ۳, and step 5 draws a padlock in the selected colours.
            boolean complete = stage < actual;
            boolean locked = stage > actual;
            boolean active = stage == selected;
            paint.setStyle(Paint.Style.FILL);
            // Selection wins over completion for the disc colour; locked and current steps that
            // are not selected share the dark slate disc.
            paint.setColor(active ? 0xff0b1424
                    : complete ? 0xffc6f5de : 0xff24344b);
            canvas.drawCircle(x, y, dp(8), paint);
            if (complete) {
                paint.setStyle(Paint.Style.STROKE);
                // Colours invert when selected, so the mark stays visible against the dark disc.
                paint.setColor(active ? 0xffc6f5de : 0xff0b1424);
                paint.setStrokeWidth(dp(1.8f));
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                path.reset();
                path.moveTo(x - dp(3), y);
                path.lineTo(x - dp(1), y + dp(2.5f));
                path.lineTo(x + dp(3.5f), y - dp(3));
                canvas.drawPath(path, paint);
            } else if (locked) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(active ? 0xffc6f5de : 0xffd4dfee);
                // Keeps the padlock shackle at least one pixel wide on low-density screens.
                paint.setStrokeWidth(Math.max(1, dp(1.2f)));
                // The shackle is the upper half of an oval, swept 180 degrees from the 180-degree
                // point, and sits on top of the filled body drawn next.
                canvas.drawArc(x - dp(2.7f), y - dp(4), x + dp(2.7f), y + dp(2),
                        180, 180, false, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(x - dp(3.7f), y - dp(.5f),
                        x + dp(3.7f), y + dp(4), dp(1), dp(1), paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(active ? 0xffc6f5de : 0xfff2f6f7);
                paint.setTypeface(AppTypography.font(getContext(), true));
                paint.setTextSize(dp(10));
                paint.setTextAlign(Paint.Align.CENTER);
                Paint.FontMetrics metrics = paint.getFontMetrics();
                // Centres the glyphs vertically, since ascent is negative. For example, ascent -9
                // and descent 3 give a baseline at y + 3.
                float baseline = y - (metrics.ascent + metrics.descent) * .5f;
                // The numeral goes through the template helper with matching placeholder and key,
                // in Persian digits.
                TextLabDrawing.template(this, canvas, "{شماره مرحله}", x, baseline, paint, "شماره مرحله", persian(number));
            }
            // The Paint is reused on every draw, so the style and cap set by the check-mark branch
            // are reset here.
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeCap(Paint.Cap.BUTT);
        }
    }

    /**
     * Rounds dp to pixels. At density 2.75, 1.8 gives 4.95, which rounds to 5.
     */
    int dp(float unit) {
        // The density is read on every call, so sizes follow the view's current resources.
        return Math.round(unit * getResources().getDisplayMetrics().density);
    }
    GradientDrawable plate(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        // The radius is in dp, so 28 means 28dp.
        drawable.setCornerRadius(dp(radius));
        // A stroke colour of 0 means no border, so a fully transparent stroke can't be requested.
        if (stroke != 0) drawable.setStroke(Math.max(1, dp(1)), stroke);
        return drawable;
    }

    /**
     * Replaces only ASCII digits with Extended Arabic-Indic digits, so 12 becomes "۱۲" and a minus
     * sign is kept as-is.
     */
    static String persian(int value) {
        StringBuilder out = new StringBuilder();
        // Each digit is offset from the Extended Arabic-Indic zero: '3' - '0' is 3, so it maps to
        // the glyph three places after ۰.
        for (char item : Integer.toString(value).toCharArray())
            out.append(item >= '0' && item <= '9' ? (char) ('۰' + item - '0') : item);
        return out.toString();
    }
}
