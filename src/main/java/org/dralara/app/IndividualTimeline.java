/*
 * Draws a horizontal, right-to-left row of four tappable journey steps, each with a numbered
 * circular marker above a label. The constructor receives the stage the user has reached and the
 * stage being viewed, and each item reports its stage number to the callback when tapped. Markers
 * share the row's Paint and colour themselves from those two stages: the viewed stage is filled
 * solid, earlier stages get a tick badge, and later stages get a badge drawn as an arc over a
 * small rounded rectangle.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

final class IndividualTimeline extends LinearLayout {
    /**
     * These are the stage numbers shown, in order. There is no stage 4, so the visible step number
     * is the array position plus one, and stage 5 appears as step 4. NAMES must keep the same
     * length and order.
     */
    static final int[] STEPS = { 1, 2, 3, 5 };
    static final String[] NAMES = { "ورود به همراهی", "دعوت یک نفر", "ثبت نیت", "آماده\u0654 حرکت" };
    /**
     * actual is the stage reached so far and selected is the stage on view; both are compared with
     * the stage values in STEPS, not with positions.
     */
    final int actual, selected;
    /**
     * A single Paint is shared by every Marker, so each draw sets the style and colour it needs
     * before using it.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    IndividualTimeline(Context c, int actualStage, int viewedStage,
            IntConsumer onStage) {
        super(c);
        actual = actualStage; selected = viewedStage;
        setTag("individual-timeline");
        setOrientation(HORIZONTAL); setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        setMinimumHeight(dp(56)); setPadding(dp(2), dp(3), dp(2), dp(3));
        setBaselineAligned(false);
        setBackground(CommunityWorkflowChrome.plate(c, 0xfaf8fafc, 0xffd9e2ea, 16));
        CommunityTheme.preserveDesign(this);
        for (int i = 0; i < STEPS.length; i++) {
            // number is the stage value used for tags, comparisons and the callback, while reading
            // is the step number the user sees.
            int number = STEPS[i], reading = i + 1;
            LinearLayout item = new LinearLayout(c); item.setOrientation(VERTICAL);
            item.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP); item.setPadding(dp(2), 0, dp(2), dp(2));
            item.setMinimumHeight(dp(48));
            item.addView(new Marker(c, reading, number), new LinearLayout.LayoutParams(-1, dp(22)));
            TextView label = new TextView(c); label.setTag("individual-stage-title-" + number);
            label.setText(NAMES[i]); label.setTextSize(12); label.setTextColor(number == selected ? 0xff087e68 : 0xff344e62);
            label.setTypeface(AppTypography.font(c, number == selected));
            label.setGravity(Gravity.CENTER); label.setTextDirection(View.TEXT_DIRECTION_RTL);
            label.setIncludeFontPadding(false); label.setLineSpacing(dp(1), 1.05f);
            item.addView(label, new LinearLayout.LayoutParams(-1, -2));
            item.setTag("individual-stage-" + number);
            // The spoken description gives the step number, name and status. With actual 3, stages
            // 1 and 2 read as done, stage 3 as current, and stage 5 as not yet active but
            // viewable.
            item.setContentDescription("قدم " + reading + "، " + NAMES[i] + "، "
                    + (number > actual ? "هنوز فعال نشده؛ لمس برای مشاهده"
                    : number == actual ? "قدم فعلی" : "انجام شده"));
            item.setClickable(true); item.setFocusable(true);
            // Every item, locked ones included, is clickable and passes its stage number to
            // onStage; what viewing a future stage does is left to the callback.
            item.setOnClickListener(view -> onStage.accept(number));
            // Zero width with weight 1 splits the row into four equal columns whatever the label
            // lengths.
            addView(item, new LinearLayout.LayoutParams(0, -1, 1));
        }
    }

    /**
     * Draws one step's circle with its reading number and, unless the stage is the reached one, a
     * small status badge to the upper right.
     */
    final class Marker extends View {
        final int number, stage;
        Marker(Context c, int reading, int stageNumber) {
            super(c); number = reading; stage = stageNumber;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            TextLabDrawing.clear(this);
            // The marker is 22dp tall, so a centre at 11dp with a 9dp radius leaves 2dp above and
            // below. The number's baseline sits 3.5dp below the centre so the digits look centred.
            float cx = getWidth() * 0.5f, cy = dp(11);
            paint.setStyle(Paint.Style.FILL);
            // Selection wins over progress: a viewed stage gets the strongest fill even if it is
            // already done. Stages before actual get a paler fill, and the reached stage and later
            // stages get the palest.
            paint.setColor(stage == selected ? 0xff087e68 : stage < actual ? 0xffd4ebde : 0xffeef3ee);
            canvas.drawCircle(cx, cy, dp(9), paint);
            paint.setColor(stage == selected ? 0xffffffff : 0xff344e62);
            paint.setTypeface(AppTypography.font(getContext(), true));
            paint.setTextSize(dp(11)); paint.setTextAlign(Paint.Align.CENTER);
            TextLabDrawing.template(this, canvas, "{شماره مرحله}", cx, cy + dp(3.5f), paint,
                    "شماره مرحله", IndividualJourneyScreen.persian(number));
            // The badge is centred 11dp right of the circle's centre and 6dp from the top. Later
            // stages get an arc over a rounded rectangle on a filled circle, earlier stages get a
            // tick, and the reached stage gets none.
            if (stage > actual) {
                float x = cx + dp(11), y = dp(6);
                paint.setColor(0xfffff0cf); canvas.drawCircle(x, y, dp(6), paint);
                paint.setStyle(Paint.Style.STROKE); paint.setColor(0xff936c31);
                paint.setStrokeWidth(dp(1)); canvas.drawArc(x - dp(2), y - dp(4), x + dp(2), y + dp(1), 180, 180, false, paint);
                paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(x - dp(3), y - dp(1), x + dp(3), y + dp(3), dp(1), dp(1), paint);
            } else if (stage < actual) {
                float x = cx + dp(11), y = dp(6);
                paint.setStyle(Paint.Style.FILL); paint.setColor(0xff087e68);
                canvas.drawCircle(x, y, dp(6), paint);
                paint.setStyle(Paint.Style.STROKE); paint.setColor(0xffffffff);
                paint.setStrokeWidth(dp(1.7f)); paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                Path tick = new Path();
                tick.moveTo(x - dp(3), y); tick.lineTo(x - dp(1), y + dp(2));
                tick.lineTo(x + dp(3), y - dp(3));
                // The style returns to FILL so the shared Paint is left filling after the tick
                // stroke.
                canvas.drawPath(tick, paint); paint.setStyle(Paint.Style.FILL);
            }
        }
    }

    /**
     * Converts dp to pixels by rounding value times density, so fractional inputs work too: 3.5
     * gives 7 pixels at density 2.
     */
    int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
