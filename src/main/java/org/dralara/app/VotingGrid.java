/*
 * Lays out a group's voting candidates as square numbered buttons in a right-to-left grid that is
 * about as wide as it is tall. One button is made for each member that is also a candidate, in
 * member order; a click stores the token, restyles every button through refresh and then reports
 * the token. onMeasure sizes the squares from the width and, when it is bounded, the height, and
 * onLayout places them from the right edge.
 */
package org.dralara.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

final class VotingGrid extends ViewGroup {
    /**
     * Buttons in creation order; each button's tag holds its member token, which refresh compares
     * with selected.
     */
    private final List<Button> cells = new ArrayList<>();
    /**
     * Fixed at construction as ceil(sqrt(n)) and at least 1: 10 candidates give 4 columns and 3
     * rows.
     */
    private final int columns;
    /**
     * Set by onMeasure and read by onLayout, so layout depends on a prior measure.
     */
    private int side, gap;
    private String selected;

    VotingGrid(Context context, Ledger.Group group, String selected,
               boolean enabled, Consumer<String> onSelect) {
        super(context);
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        this.selected = selected;
        Set<String> candidates = group.votingCandidates;
        for (Map.Entry<String, String> member : group.members.entrySet()) {
            String token = member.getKey();
            // Members that are not candidates get no button.
            if (!candidates.contains(token)) continue;
            Button cell = new Button(context);
            cell.setTag(token);
            cell.setText(digits(group.candidateNumber(token)));
            cell.setAllCaps(false);
            cell.setTypeface(AppTypography.font(context, true));
            cell.setGravity(Gravity.CENTER);
            cell.setSingleLine(true);
            cell.setMinWidth(0);
            cell.setMinimumWidth(0);
            cell.setMinHeight(0);
            cell.setMinimumHeight(0);
            cell.setPadding(0, 0, 0, 0);
            cell.setContentDescription("نامزد شمارهٔ " + digits(group.candidateNumber(token)));
            cell.setTooltipText("شمارهٔ " + digits(group.candidateNumber(token)));
            cell.setElevation(0f);
            // Disabled cells still show the current selection.
            cell.setEnabled(enabled);
            cell.setOnClickListener(view -> {
                this.selected = token;
                // The selection is stored and restyled before the callback runs, so onSelect sees
                // the grid already showing the choice.
                refresh();
                onSelect.accept(token);
            });
            cells.add(cell);
            addView(cell);
        }
        columns = Math.max(1, (int) Math.ceil(Math.sqrt(cells.size())));
        refresh();
    }

    /**
     * Copies the decimal digits of the value unchanged.
     */
    private String digits(int value) {
        StringBuilder out = new StringBuilder();
        for (char digit : Integer.toString(value).toCharArray()) out.append(digit);
        return out.toString();
    }
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Rebuilds each cell's background: the matching cell gets the filled colour, white text and a
     * 2 dp stroke, and the others a light fill and a 1 dp stroke. A null selection, or a token
     * with no cell, leaves every cell unselected.
     */
    private void refresh() {
        for (Button cell : cells) {
            boolean active = cell.getTag().equals(selected);
            cell.setSelected(active);
            cell.setTextColor(active ? 0xFFFFFFFF : 0xFF33456E);
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(active ? 0xFF5268CC : 0xFFEFF3FF);
            shape.setCornerRadius(dp(8));
            shape.setStroke(dp(active ? 2 : 1),
                    active ? 0xFF8191E6 : 0xFFD4DDF3);
            cell.setBackground(new RippleDrawable(ColorStateList.valueOf(0x335268CC), shape, null));
        }
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // An unbounded width falls back to 280 dp.
        int available = View.MeasureSpec.getMode(widthSpec) == View.MeasureSpec.UNSPECIFIED
                ? dp(280) : View.MeasureSpec.getSize(widthSpec);
        gap = dp(3);
        int count = cells.size();
        int rows = (count + columns - 1) / columns;
        // Squares fill the width after the gaps are taken out. Example: 300 px wide, 4 columns and
        // a 3 px gap give (300 − 9) / 4 = 72 px.
        side = Math.max(1, (available - gap * (columns - 1)) / columns);
        // A bounded height can shrink the square so all rows fit, but never grows it.
        if (rows > 0 && View.MeasureSpec.getMode(heightSpec) != View.MeasureSpec.UNSPECIFIED) {
            int availableHeight = View.MeasureSpec.getSize(heightSpec);
            side = Math.max(1, Math.min(side, (availableHeight - gap * (rows - 1)) / rows));
        }
        int exact = View.MeasureSpec.makeMeasureSpec(side, View.MeasureSpec.EXACTLY);
        for (Button cell : cells) {
            // Text shrinks for wide grids: 18 sp up to 6 columns, 13 sp for 7 or 8, and 11 sp from
            // 9.
            cell.setTextSize(columns >= 9 ? 11f : columns >= 7 ? 13f : 18f);
            cell.measure(exact, exact);
        }
        // With no candidates the grid has zero height.
        int height = rows == 0 ? 0 : rows * side + gap * (rows - 1);
        setMeasuredDimension(resolveSize(available, widthSpec),
                resolveSize(height, heightSpec));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int index = 0; index < cells.size(); index++) {
            // Cells run from the right edge leftward and wrap per row, matching the RTL direction.
            // Example: index 5 with 4 columns sits second from the right in the second row.
            int x = getWidth() - side - (index % columns) * (side + gap);
            int y = (index / columns) * (side + gap);
            cells.get(index).layout(x, y, x + side, y + side);
        }
    }
}
