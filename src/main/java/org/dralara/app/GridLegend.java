/*
 * Builds a right-to-left legend of colored swatches and labels, placing perRow equal-width cells
 * in each row. Every cell has weight 1, so a short last row spreads its cells wider: 5 labels with
 * perRow 2 give rows of 2, 2 and 1. compact reduces the padding and the label text size. Each
 * swatch keeps its color as its view tag.
 */
package org.dralara.app;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class GridLegend extends LinearLayout {
    GridLegend(Context context, String[] labels, int[] colors, int perRow, int textColor,
               boolean compact) {
        super(context);
        // Labels and colors must be non-null, of equal length and paired by index, and perRow must
        // be at least 1; otherwise construction throws.
        if (labels == null || colors == null || labels.length != colors.length || perRow < 1) {
            throw new IllegalArgumentException("Invalid grid legend");
        }
        setOrientation(VERTICAL);
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setPadding(0, dp(compact ? 1 : 3), 0, dp(compact ? 1 : 3));
        // Each outer pass starts a new row at the next multiple of perRow, and the inner loop
        // stops at the end of the labels.
        for (int start = 0; start < labels.length; start += perRow) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            row.setLayoutDirection(LAYOUT_DIRECTION_RTL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            addView(row, new LayoutParams(-1, -2));
            for (int index = start; index < Math.min(labels.length, start + perRow); index++) {
                LinearLayout cell = new LinearLayout(context);
                cell.setOrientation(HORIZONTAL);
                cell.setLayoutDirection(LAYOUT_DIRECTION_RTL);
                cell.setGravity(Gravity.CENTER_VERTICAL);
                cell.setPadding(dp(3), dp(2), dp(3), dp(2));
                row.addView(cell, new LayoutParams(0, -2, 1f));
                View swatch = new View(context);
                // Each swatch's color int is kept in its tag so it can be read back from the view.
                swatch.setTag(colors[index]);
                // The swatch is hidden from accessibility because the label next to it carries the
                // meaning.
                swatch.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                android.graphics.drawable.GradientDrawable drawable =
                        new android.graphics.drawable.GradientDrawable();
                drawable.setColor(colors[index]);
                drawable.setCornerRadius(dp(2));
                swatch.setBackground(drawable);
                LayoutParams swatchParams = new LayoutParams(dp(11), dp(11));
                swatchParams.setMarginEnd(dp(5));
                cell.addView(swatch, swatchParams);
                TextView label = new TextView(context);
                label.setText(labels[index]);
                label.setTypeface(AppTypography.font(context, false));
                label.setTextColor(textColor);
                label.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                label.setTextDirection(View.TEXT_DIRECTION_RTL);
                // The label stays on one line with no ellipsis. Uniform autosizing shrinks it in
                // 1sp steps from 10sp (9sp compact) down to 8sp to make it fit.
                label.setSingleLine(true);
                label.setHorizontallyScrolling(false);
                label.setEllipsize(null);
                label.setIncludeFontPadding(false);
                label.setTextSize(compact ? 9 : 10);
                label.setAutoSizeTextTypeUniformWithConfiguration(
                        8, compact ? 9 : 10, 1, TypedValue.COMPLEX_UNIT_SP);
                cell.addView(label, new LayoutParams(0, -2, 1f));
            }
        }
    }

    private int dp(int value) {
        // Rounds dp to whole pixels: 11dp at density 2.625 is 28.875, which becomes 29px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
