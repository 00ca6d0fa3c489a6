/*
 * Builds a grid of tappable square cells, one for each labelled member, in the labels map's order.
 * Each cell shows that member's amount in dollars, formatted from cents, or a dash when no amount
 * was given; tapping a cell passes the member id to the callback. The column count is fixed at
 * construction as the ceiling of the square root of the member count. onMeasure works out one
 * shared cell side, then shrinks each cell's text until it fits, caching the side it was fitted
 * for; onLayout places cells right to left, row by row, and accessibility reports the same rows
 * and columns.
 */
package org.dralara.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.text.LineBreaker;
import android.text.Layout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

final class FinancialGrid extends ViewGroup {
    /**
     * Upper bound in cents, checked by both the constructor and amount(): 1,000,000,000,000 cents
     * is $10,000,000,000.00.
     */
    static final long MAX_CENTS = 1_000_000_000_000L;
    static final String PENDING = "—";
    private static final int ANSWER = 0xff087f78;
    private static final int PENDING_COLOR = 0xff73849c;
    final int columns;
    private final List<TextView> cells = new ArrayList<>();
    private final Map<TextView, Integer> fittedSides = new IdentityHashMap<>();
    private int cellSide;
    private int gap;

    FinancialGrid(Context context, Map<String, String> labels, Map<String, Long> amounts,
                  Consumer<String> selected) {
        super(context);
        // With the 100-label limit the grid has at most 10 columns and 10 rows.
        if (labels == null || amounts == null || selected == null || labels.size() > 100)
            throw new IllegalArgumentException("جدول مالی معتبر نیست.");
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        // The copies keep the callers' iteration order, so cell order and index follow the labels
        // map as it was at construction.
        labels = new LinkedHashMap<>(labels);
        amounts = new LinkedHashMap<>(amounts);
        // For example, 5 labels give ceil(2.236) = 3 columns and 2 rows; 0 labels still give 1
        // column, so the divisions by columns below are safe.
        columns = Math.max(1, (int) Math.ceil(Math.sqrt(labels.size())));
        int position = 0;
        for (Map.Entry<String, String> entry : labels.entrySet()) {
            String memberId = entry.getKey();
            if (memberId == null) throw new IllegalArgumentException("شناسه\u0654 عضو معتبر نیست.");
            Long cents = amounts.get(memberId);
            // containsKey separates the two cases: a missing id is pending and shows the dash,
            // while an id mapped to null counts as reported and is rejected.
            boolean reported = amounts.containsKey(memberId);
            if (reported && (cents == null || cents < 0L || cents > MAX_CENTS))
                throw new IllegalArgumentException("مبلغ نیت مالی معتبر نیست.");
            String answer = reported ? amount(cents) : PENDING;
            int index = position++;
            TextView cell = new TextView(context) {
                @Override
                public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(info);
                    info.setClassName(Button.class.getName());
                    info.setClickable(true);
                    // Columns are mirrored because the grid is right to left: with 3 columns,
                    // index 3 sits at row 1, column 3 - 1 - 0 = 2, the rightmost.
                    info.setCollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo.obtain(index / columns,
                            1, columns - 1 - (index % columns), 1, false));
                }
            };
            cell.setTag(memberId);
            cell.setText(answer);
            // Amounts read left to right even though the grid itself is right to left.
            cell.setTextDirection(TEXT_DIRECTION_LTR);
            cell.setLayoutDirection(LAYOUT_DIRECTION_LTR);
            cell.setGravity(Gravity.CENTER);
            // One line with no ellipsis means text that is too long is never cut off;
            // measureAmount shrinks it instead.
            cell.setSingleLine(true);
            cell.setEllipsize(null);
            cell.setIncludeFontPadding(false);
            cell.setBreakStrategy(LineBreaker.BREAK_STRATEGY_SIMPLE);
            cell.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
            cell.setTypeface(AppTypography.font(context, true));
            cell.setTextColor(reported ? ANSWER : PENDING_COLOR);
            cell.setPadding(dp(1), dp(1), dp(1), dp(1));
            cell.setFocusable(true);
            cell.setClickable(true);
            cell.setMinWidth(0);
            cell.setMinHeight(0);
            // A null label falls back to the member id for the spoken and tooltip text.
            String seatLabel = entry.getValue() == null ? memberId : entry.getValue();
            String accessible = seatLabel + "؛ " + (reported
                    ? "نیت مالی: " + answer : "هنوز نیت مالی ثبت نشده است");
            cell.setContentDescription(accessible);
            cell.setTooltipText(accessible);
            GradientDrawable body = new GradientDrawable();
            body.setColor(reported ? 0xffe0f5ee : 0xfff1f5fa);
            body.setCornerRadius(dp(4));
            body.setStroke(dp(1), reported ? 0xff8cc7bc : 0xffd0dbe9);
            cell.setBackground(new RippleDrawable(ColorStateList.valueOf(0x294269c5), body, null));
            cell.setOnClickListener(view -> selected.accept(memberId));
            cells.add(cell);
            addView(cell);
        }
        setContentDescription("پاسخ\u200cهای مالی همه\u0654 " + labels.size() +
                " عضو؛ خط تیره یعنی هنوز نیت مالی ثبت نشده است");
    }

    /**
     * Pads only the cents part: 123456 gives "$1234.56" and 5 gives "$0.05"; no thousands
     * separators are added.
     */
    static String amount(long cents) {
        if (cents < 0L || cents > MAX_CENTS) throw new IllegalArgumentException("مبلغ نیت مالی معتبر نیست.");
        long fraction = cents % 100L;
        return "$" + (cents / 100L) + "." + (fraction < 10L ? "0" : "") + fraction;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Ceiling division: 5 cells in 3 columns give 2 rows, and 0 cells give 0 rows.
     */
    private int rows() {
        return (cells.size() + columns - 1) / columns;
    }

    /**
     * First estimate: a base size in sp that gets smaller as columns grow, scaled down in
     * proportion so the text width and font height fit inside the padded side less 1 px. The
     * result is never larger than the base and never below 0.5 px; it is set only when it differs
     * by more than 0.01 px.
     */
    private void fitAmount(TextView cell, int side) {
        float base = columns >= 9 ? 9f : columns >= 7 ? 11f : columns >= 4 ? 16f
                : columns >= 2 ? 20f : 26f;
        float size = base * getResources().getDisplayMetrics().scaledDensity;
        Paint metrics = new Paint(cell.getPaint());
        metrics.setTextSize(size);
        float width = Math.max(1, side - cell.getPaddingLeft() - cell.getPaddingRight() - 1);
        float height = Math.max(1, side - cell.getPaddingTop() - cell.getPaddingBottom() - 1);
        Paint.FontMetrics vertical = metrics.getFontMetrics();
        float measured = Math.max(1f, metrics.measureText(cell.getText().toString()));
        float displayed = Math.max(1f, vertical.descent - vertical.ascent);
        float fitted = Math.max(.5f, size * Math.min(1f,
                Math.min(width / measured, height / displayed)));
        if (Math.abs(cell.getTextSize() - fitted) > .01f) cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, fitted);
    }

    /**
     * Skips refitting when this cell was already fitted for the same side. Otherwise it measures
     * the real layout up to 12 times, shrinking by at least 3% each pass and keeping 2 px of width
     * in reserve, until the line fits.
     */
    private void measureAmount(TextView cell, int side, int spec) {
        Integer cachedSide = fittedSides.get(cell);
        if (cachedSide != null && cachedSide == side) {
            cell.measure(spec, spec);
            return;
        }
        fitAmount(cell, side);
        for (int pass = 0; pass < 12; pass++) {
            cell.measure(spec, spec);
            Layout layout = cell.getLayout();
            if (layout == null) break;
            float textWidth = layout.getLineWidth(0);
            float textHeight = layout.getHeight();
            float availableWidth = Math.max(1, side - cell.getCompoundPaddingLeft()
                    - cell.getCompoundPaddingRight() - 2);
            float availableHeight = Math.max(1, side - cell.getCompoundPaddingTop()
                    - cell.getCompoundPaddingBottom() - 1);
            if (textWidth <= availableWidth && textHeight <= availableHeight) break;
            float fit = Math.min(.97f, .98f * Math.min(availableWidth / Math.max(1f, textWidth),
                    availableHeight / Math.max(1f, textHeight)));
            float size = Math.max(.5f, fit * cell.getTextSize());
            // At the 0.5 px floor the size can no longer drop, so the loop ends instead of
            // repeating passes that change nothing.
            if (size >= cell.getTextSize()) break;
            cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        // Measures once more, since the last pass may have changed the text size after its own
        // measure.
        cell.measure(spec, spec);
        fittedSides.put(cell, side);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // An unbounded width falls back to 300 dp.
        int width = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
                ? dp(300) : MeasureSpec.getSize(widthSpec);
        int rows = rows();
        gap = dp(3);
        int horizontal = getPaddingLeft() + getPaddingRight();
        int vertical = getPaddingTop() + getPaddingBottom();
        // For example, a width of 300 px with no padding, a 3 px gap and 3 columns gives (300 - 6)
        // / 3 = 98.
        cellSide = Math.max(1, (width - horizontal - gap * (columns - 1)) / columns);
        // A bounded height can shrink the side so every row fits. Cells stay square, so any spare
        // width is left at the left edge.
        if (rows > 0 && MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) {
            int available = MeasureSpec.getSize(heightSpec) - vertical - gap * (rows - 1);
            cellSide = Math.max(1, Math.min(cellSide, available / rows));
        }
        int cellSpec = MeasureSpec.makeMeasureSpec(cellSide, MeasureSpec.EXACTLY);
        for (TextView cell : cells) measureAmount(cell, cellSide, cellSpec);
        // With no cells, the height is the padding alone.
        int gridHeight = rows == 0 ? 0 : cellSide * rows + (rows - 1) * gap;
        int height = vertical + gridHeight;
        setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(height, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int index = 0; index < cells.size(); index++) {
            TextView cell = cells.get(index);
            // Index 0 of each row touches the right padding edge. For example, with width 300,
            // side 98 and gap 3, index 1 starts at 300 - 98 - 101 = 101.
            int x = getWidth() - getPaddingRight() - cellSide - (index % columns) * (cellSide + gap);
            int y = getPaddingTop() + (index / columns) * (cellSide + gap);
            cell.layout(x, y, x + cellSide, y + cellSide);
        }
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Matches the row and column positions that each cell reports in its collection item info.
        info.setCollectionInfo(AccessibilityNodeInfo.CollectionInfo.obtain(rows(), columns, false));
    }
}
