/*
 * Shows a four-stage progress strip read right to left, with one tappable cell per entry of STEPS.
 * Each cell has a Marker badge and a title, and tapping a cell passes that cell's step value to
 * the open callback. The parent's onDraw draws the three connectors between cells, and each Marker
 * draws its own badge. Both share the ink Paint, so every drawing block sets style, color and path
 * effect before it uses it. CommunityMotion keeps feeding phase and calling invalidate, which
 * moves the dot along the current step's connector.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

final class CommunityTimeline extends LinearLayout {

    /**
     * Step value reached so far. It sets the badge kind, the connector style, the dot position and
     * the status phrase, but not the highlight.
     */
    final int actual;
    /**
     * Step value shown as highlighted. Its title is bold green and its marker is filled dark
     * green.
     */
    final int selected;
    final CommunityMotion motion;
    final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    float phase;
    /**
     * Step values in display order, parallel to NAMES. The last cell is position 4 but step 5, so
     * code compares against these values and never against positions.
     */
    static final int[] STEPS = {1, 2, 3, 5};
    static final String[] NAMES = {
            "\u0633\u0627\u062e\u062a \u06af\u0631\u0648\u0647", "\u062f\u0639\u0648\u062a \u0634\u062e\u0635 \u062a\u0627\u0632\u0647",
            "\u0627\u0639\u0644\u0627\u0645 \u0645\u0628\u0644\u063a", "\u0622\u0645\u0627\u062f\u0647\u0654 \u062d\u0631\u06a9\u062a"
    };

    CommunityTimeline(Context context, int actual, int selected, IntConsumer open) {
        super(context);
        this.actual = actual;
        this.selected = selected;
        setOrientation(HORIZONTAL);
        setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        setMinimumHeight(dp(48));
        // LinearLayout skips onDraw without this, and the connectors would not appear.
        setWillNotDraw(false);
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(0xFAF8FAFC);
        surface.setCornerRadius(dp(16));
        surface.setStroke(dp(1), 0xFFD9E2EA);
        setBackground(surface);
        // Four cells, matching the lengths of STEPS and NAMES.
        for (int index = 0; index < 4; index++) {
            final int position = index + 1, step = STEPS[index];
            LinearLayout cell = new LinearLayout(context); cell.setOrientation(VERTICAL);
            cell.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL); cell.setPadding(0, 0, 0, dp(2));
            cell.setMinimumHeight(dp(48));
            cell.addView(new Marker(context, position, step), new LayoutParams(-1, dp(28)));
            TextView title = new TextView(context); title.setTag("community-stage-title-" + step);
            title.setText(NAMES[index]);
            title.setTextColor(step == selected ? 0xFF087E68 : 0xFF344E62);
            title.setTypeface(AppTypography.font(context, step == selected));
            title.setGravity(Gravity.CENTER); title.setIncludeFontPadding(false);
            title.setMaxLines(Integer.MAX_VALUE); title.setEllipsize(null);
            title.setTextSize(12); title.setAutoSizeTextTypeUniformWithConfiguration(11,12,1,2);
            cell.addView(title, new LayoutParams(-1, LayoutParams.WRAP_CONTENT));
            cell.setTag("community-stage-" + step);
            // Announces the 1-based position, the name and one of three status phrases: step above
            // actual, equal to actual, or below it.
            cell.setContentDescription("\u0642\u062f\u0645 " + position + "\u060c " + NAMES[index] + "\u060c "
                    + (step > actual ? "\u0647\u0646\u0648\u0632 \u0641\u0639\u0627\u0644 \u0646\u0634\u062f\u0647\u061b \u0644\u0645\u0633 \u0628\u0631\u0627\u06cc \u0645\u0634\u0627\u0647\u062f\u0647"
                    : step == actual ? "\u0642\u062f\u0645 \u0641\u0639\u0644\u06cc" : "\u0627\u0646\u062c\u0627\u0645 \u0634\u062f\u0647"));
            cell.setClickable(true); cell.setFocusable(true);
            // Passes step, not position, so the last cell reports 5.
            cell.setOnClickListener(v -> open.accept(step));
            // Weight 1 with zero width gives equal cells, which onDraw relies on when it takes
            // width/4 as one slot.
            addView(cell, new LayoutParams(0, -1, 1));
        }
        // The callback stores the animated value in phase and redraws, so only the dot moves
        // between frames.
        motion = new CommunityMotion(this, 4600L, value -> {
            phase = value; invalidate();
        });
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float slot = getWidth() / 4f; float y = dp(14);
        for (int index = 0; index < 3; index++) {
            // Ends sit 13dp inside neighbouring cell centers, clear of the 11dp marker radius. At
            // width 400 and density 1, connector 0 runs from 337 to 263.
            float right = getWidth() - (index + .5f) * slot - dp(13), left = getWidth() - (index + 1.5f) * slot + dp(13);
            // Solid once actual reaches the later step. With actual 3, the connectors to 2 and 3
            // are solid and the one to 5 is dashed.
            boolean complete = actual >= STEPS[index + 1];
            ink.setStyle(Paint.Style.STROKE); ink.setStrokeWidth(dp(1.6f)); ink.setColor(complete ? 0xFF74B69D : 0xFFCADBD0);
            ink.setPathEffect(complete ? null : new DashPathEffect(new float[]{dp(3), dp(3)}, 0));
            // The path effect is cleared right after the line, so the filled arrow and the Marker
            // drawing are not dashed.
            canvas.drawLine(right, y, left, y, ink); ink.setPathEffect(null);
            ink.setStyle(Paint.Style.FILL);
            float x = (left + right) * .5f; Path arrow = new Path();
            // The tip points left, toward the next stage in right-to-left order, 3dp left of the
            // midpoint.
            arrow.moveTo(x - dp(3), y); arrow.lineTo(x + dp(2), y - dp(3)); arrow.lineTo(x + dp(2), y + dp(3)); arrow.close();
            canvas.drawPath(arrow, ink);
            // The moving dot travels right to left along the connector of the current step.
            if (actual == STEPS[index]) { ink.setColor(0xFF087E68); canvas.drawCircle(right + (left - right) * phase, y, dp(2.4f), ink); }
        }
    }
    final class Marker extends View {
        final int number, step;
        Marker(Context context, int number, int step) { super(context); this.number = number; this.step = step;
            // Hidden because the parent cell already carries the spoken description.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(Canvas canvas) {
            TextLabDrawing.clear(this); float centerX = getWidth() / 2f, centerY = dp(14);
            // Selected wins over progress. Otherwise a reached-and-passed step gets light green
            // and the rest a pale fill.
            ink.setStyle(Paint.Style.FILL); ink.setColor(step == selected ? 0xFF087E68 : step < actual ? 0xFFD4EBDE : 0xFFEEF3EE);
            canvas.drawCircle(centerX, centerY, dp(11), ink); ink.setColor(step == selected ? Color.WHITE : 0xFF344E62);
            ink.setTypeface(AppTypography.font(getContext(), true)); ink.setTextAlign(Paint.Align.CENTER); ink.setTextSize(dp(12));
            // The template's braced placeholder is replaced by number formatted through
            // CommunityJourneyScreen.persian. The baseline is placed 4dp below center so the
            // digits look vertically centered.
            TextLabDrawing.template(this, canvas, "{\u0634\u0645\u0627\u0631\u0647 \u0645\u0631\u062d\u0644\u0647}", centerX, centerY + dp(4), ink,
                    "\u0634\u0645\u0627\u0631\u0647 \u0645\u0631\u062d\u0644\u0647", CommunityJourneyScreen.persian(number));
            // Lock badge for steps not reached yet, check badge for finished ones.
            if (step > actual) {
                // The badge sits at the marker's upper left in screen terms, 13dp from center. The
                // equal-step case draws no badge.
                float x = centerX + dp(13), by = dp(7);
                ink.setColor(0xFFFFF0CF); canvas.drawCircle(x, by, dp(7), ink);
                ink.setStyle(Paint.Style.STROKE); ink.setColor(0xFF936C31); ink.setStrokeWidth(dp(1));
                // Upper half-arc forms the lock shackle above the body rectangle.
                canvas.drawArc(x - dp(2), by - dp(4), x + dp(2), by + dp(1), 180, 180, false, ink); ink.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(x - dp(3), by - dp(1), x + dp(3), by + dp(3), dp(1), dp(1), ink);
            } else if (step < actual) {
                float x = centerX + dp(13), by = dp(7);
                ink.setStyle(Paint.Style.FILL); ink.setColor(0xFF087E68);
                canvas.drawCircle(x, by, dp(7), ink); ink.setStyle(Paint.Style.STROKE); ink.setColor(Color.WHITE);
                ink.setStrokeWidth(dp(1.7f)); ink.setStrokeCap(Paint.Cap.ROUND); ink.setStrokeJoin(Paint.Join.ROUND);
                // Short down stroke, then a longer up stroke, forming the check mark.
                Path check = new Path(); check.moveTo(x - dp(3), by); check.lineTo(x - dp(1), by + dp(2)); check.lineTo(x + dp(3), by - dp(3));
                canvas.drawPath(check, ink); ink.setStyle(Paint.Style.FILL);
            }
        }
    }
    /**
     * Rounds dp to whole pixels, e.g. dp(1.6f) is 2px at density 1 and 3px at density 2.
     */
    int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
