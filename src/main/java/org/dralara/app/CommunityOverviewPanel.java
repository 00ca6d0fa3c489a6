/*
 * Assembles a vertical right-to-left column from views that the screen built: header, statistics
 * and a clickable stage header. applyCompact tightens or loosens that header by padding and by the
 * line limit of its explanation text, found by tag. The flag starts true, so the constructor's
 * call to applyCompact(false) runs the full setup once. ActionMark is a separate small icon view
 * that draws either mark with one reused Paint, scaled to the view's smaller side.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The community page overview: brand header, statistics and the stage explanation. The screen
 * places the missions and the news itself. A tap on the explanation opens it in full; compact
 * mode cuts it to two lines.
 */
final class CommunityOverviewPanel extends LinearLayout {
    private final CommunityJourneyScreen screen;
    private final LinearLayout stageHeader;
    /** Starts true so that the constructor's applyCompact(false) lays out the full panel. */
    private boolean compact = true;

    CommunityOverviewPanel(CommunityJourneyScreen screen, View headline, View numbers,
            LinearLayout stageHeader, View reserve, View news) {
        super(screen.getContext());
        this.screen = screen;
        this.stageHeader = stageHeader;
        // The screen finds this panel by this tag.
        setTag("community-overview");
        setOrientation(VERTICAL);
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        // Header and statistics keep the layout parameters the screen built them with.
        addView(headline);
        addView(numbers);
        // A light plate that replaces any background the screen gave the header.
        stageHeader.setBackground(screen.shape(0xB8E7F2EC, 0, 14));
        stageHeader.setClickable(true);
        stageHeader.setFocusable(true);
        // A tap hands off to the screen, which shows the explanation in full.
        stageHeader.setOnClickListener(view -> screen.showStageExplanation());
        addView(stageHeader, screen.frameNatural(8));
        // compact is true at this point, so this call is not skipped and sets the full line count
        // and padding.
        applyCompact(false);
    }

    /** Runs on every measure of the screen, so it changes the views only when compact flips. */
    void applyCompact(boolean compact) {
        // Makes repeated calls on each measure cost nothing unless the mode changes.
        if (this.compact == compact) return;
        this.compact = compact;
        // The explanation is found by tag inside the header; when it is absent, only the padding
        // changes.
        TextView explanation = stageHeader.findViewWithTag(
                "community-top-explanation-text");
        if (explanation != null) {
            // Compact cuts the text to two lines with a trailing ellipsis; otherwise both the
            // limit and the ellipsis are removed.
            explanation.setMaxLines(compact ? 2 : Integer.MAX_VALUE);
            explanation.setEllipsize(compact ? TextUtils.TruncateAt.END : null);
        }
        // Vertical padding is 4 dp when compact and 8 dp otherwise; the sides stay at 12 dp.
        int vertical = screen.dp(compact ? 4 : 8);
        stageHeader.setPadding(screen.dp(12), vertical, screen.dp(12), vertical);
    }

    /** A small mission icon: the publication mark or the developer mark. */
    static final class ActionMark extends View {
        /**
         * Selects the mark: true draws the sheet with an arrow, false draws the brackets.
         */
        private final boolean publication;
        private final int accent;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ActionMark(Context context, boolean publication, int accentColor) {
            super(context);
            this.publication = publication;
            accent = accentColor;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * A disc in the accent with its outline; inside, a sheet with an outgoing arrow
         * (publication) or the code brackets "</>" (developers).
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Every coordinate is a multiple of unit, one tenth of the smaller side; a 40 px view
            // gives unit 4.
            float size = Math.min(getWidth(), getHeight()), cx = getWidth() / 2f,
                    cy = getHeight() / 2f, unit = size / 10;
            paint.setStyle(Paint.Style.FILL);
            // The disc is the accent at alpha 46 of 255, a faint tint.
            paint.setColor(Color.argb(46, Color.red(accent), Color.green(accent), Color.blue(accent)));
            // The radius is inset by 0.4 unit so that the 0.7-unit outline, half of which lies
            // outside the circle, stays inside the view.
            canvas.drawCircle(cx, cy, size / 2 - unit * .4f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(unit * .7f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(accent);
            canvas.drawCircle(cx, cy, size / 2 - unit * .4f, paint);
            Path mark = new Path();
            if (publication) {
                // The sheet is drawn offset to the lower left of the centre, leaving room for the
                // arrow at the upper right.
                canvas.drawRoundRect(cx - unit * 2.6f, cy - unit * 2.2f, cx + unit * .8f,
                        cy + unit * 2.6f, unit * .6f, unit * .6f, paint);
                // The arrow shaft runs from the sheet's middle out to the upper right.
                mark.moveTo(cx - unit * .6f, cy - unit * .2f);
                mark.lineTo(cx + unit * 2.8f, cy - unit * 2.6f);
                // Two strokes meet at the arrow tip to form the arrowhead.
                mark.moveTo(cx + unit * 1.4f, cy - unit * 2.8f);
                mark.lineTo(cx + unit * 2.8f, cy - unit * 2.6f);
                mark.lineTo(cx + unit * 2.6f, cy - unit * 1.2f);
            } else {
                // The left angle bracket.
                mark.moveTo(cx - unit * 1.4f, cy - unit * 2f);
                mark.lineTo(cx - unit * 3f, cy);
                mark.lineTo(cx - unit * 1.4f, cy + unit * 2f);
                // The right angle bracket, mirroring the left one.
                mark.moveTo(cx + unit * 1.4f, cy - unit * 2f);
                mark.lineTo(cx + unit * 3f, cy);
                mark.lineTo(cx + unit * 1.4f, cy + unit * 2f);
                // The slash between the brackets.
                mark.moveTo(cx + unit * .6f, cy - unit * 2.4f);
                mark.lineTo(cx - unit * .6f, cy + unit * 2.4f);
            }
            // One path carries every mark stroke, drawn with the stroke paint set above.
            canvas.drawPath(mark, paint);
        }
    }
}
