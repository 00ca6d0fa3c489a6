/*
 * Shows two campaign figures side by side in one right-to-left panel: a contribution total in
 * dollars, summed from individual and family cents, and a membership count. The static helpers
 * turn raw cents or counts into Formatted records that hold a grouped exact text, a truncated
 * compact text with a magnitude unit, and an ungrouped exact string for the spoken description.
 * update passes those records to the inner Metric views, which choose the exact or compact text at
 * measure time depending on whether the exact text fits, then shrink each TextView until it fits.
 * setSyncState recolours the figures and redraws the panel border and a corner dot to show whether
 * the data is fresh.
 */
package org.dralara.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Layout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;

final class CampaignStats extends ViewGroup {
    /**
     * Used for each metric's spoken description, so it keeps these texts even after
     * useNetworkLabels or useLocalLabels change the visible label.
     */
    static final String[] LABELS = {"مجموع مبالغ همراهی مردمی", "اعضای همراه"};
    private static final String[] LINES = {"مجموع مبالغ همراهی مردمی", "اعضای همراه"};
    /**
     * Indexed by metric index to give each label, value and unit its starting text colour.
     */
    private static final int[] COLORS = {0xFFA2FFD1, 0xFFDFF4E8, 0xFFDFF4E8};
    private static final int[] TINTS = {0xD9000000, 0xD9000000, 0xD9000000};
    private static final int[] BORDERS = {0xFF537A7C, 0xFF3C5964, 0xFF3C5964};
    /**
     * Indexed by (power of ten / 3) - 1, so 10^3 maps to entry 0 and 10^18 to entry 5.
     */
    private static final String[] UNITS = {"هزار", "میلیون", "میلیارد", "تریلیون", "هزار تریلیون", "میلیارد میلیارد"};

    /**
     * Entry 0 shows the contribution total and entry 1 the membership count; both are created in
     * the constructor.
     */
    private final Metric[] metrics = new Metric[2];
    private final Paint divider = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds the last four update arguments in argument order, so unchanged metrics are not
     * reformatted.
     */
    private final long[] previous = new long[4];

    /**
     * Set in onMeasure and read by onLayout and onDraw, so the divider is drawn in the same gap
     * the children are laid out around.
     */
    private int columnWidth;
    private int rowHeight;
    private int rowGap;
    private int columnGap;
    private boolean initialized;
    /**
     * True for any sync state other than FRESH; onDraw reads it to draw the corner dot.
     */
    private boolean stale;

    /**
     * Changes only the visible label of the membership metric; its spoken description still comes
     * from LABELS.
     */
    void useNetworkLabels() {
        metrics[1].label.setText("\u0647\u0645\u0631\u0627\u0647\u0627\u0646 \u0647\u0645\u0647\u0654 \u06af\u0631\u0648\u0647\u200c\u0647\u0627");
    }

    void useLocalLabels() {
        metrics[0].label.setText("\u0646\u06cc\u062a\u200c\u0647\u0627\u06cc \u0634\u0646\u0627\u062e\u062a\u0647\u200c\u0634\u062f\u0647\u0654 \u0627\u06cc\u0646 \u06af\u0648\u0634\u06cc");
        metrics[1].label.setText("\u0647\u0645\u0631\u0627\u0647\u0627\u0646 \u0634\u0646\u0627\u062e\u062a\u0647\u200c\u0634\u062f\u0647\u0654 \u0627\u06cc\u0646 \u06af\u0648\u0634\u06cc");
    }

    CampaignStats(
        Context context,
        long contributionCents,
        long familyContributionCents,
        long membershipCount,
        long provisionalCents,
        boolean verifyWithNetwork,
        Runnable onVerifyProvisional
    ) {
        super(context);
        // Sets the direction that the label TextViews inherit; onLayout places the children
        // itself, using absolute coordinates.
        setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        setPadding(0, 0, 0, 0);
        setBackground(OrganizationChrome.plate(context, 0xE6000000, 3));
        // ViewGroups skip onDraw by default; without this the divider and the stale dot would
        // never be drawn.
        setWillNotDraw(false);
        divider.setColor(0xFF30483B);
        for (int index = 0; index < metrics.length; index++) {
            metrics[index] = new Metric(context, index);
            // Tapping either metric runs the same callback; a null callback makes the tap do
            // nothing.
            metrics[index].setOnClickListener(view -> {
                if (onVerifyProvisional != null) {
                    onVerifyProvisional.run();
                }
            });
            addView(metrics[index]);
        }
        // Must run before the first measure, because Metric.onMeasure reads its Formatted value
        // and that value is only set here.
        update(contributionCents, familyContributionCents, membershipCount, provisionalCents);
    }

    void setSyncState(SyncFreshness.State state) {
        stale = state != SyncFreshness.State.FRESH;
        int color = stale ? 0xFFFFCB79 : 0xFFA2FFD1;
        for (Metric metric : metrics) {
            metric.value.setTextColor(color);
            metric.unit.setTextColor(color);
        }
        // A stale panel gets a 2dp outlined plate; a fresh one goes back to the shared plate
        // style.
        if (stale) {
            GradientDrawable changedPlate = new GradientDrawable();
            changedPlate.setColor(0xE6000000);
            changedPlate.setCornerRadius(dp(3));
            changedPlate.setStroke(dp(2), 0xFFCA984E);
            setBackground(changedPlate);
        } else {
            setBackground(OrganizationChrome.plate(getContext(), 0xE6000000, 3));
        }
        setTooltipText(SyncFreshness.label(state));
        setContentDescription(SyncFreshness.label(state) + "؛ برای زمان گزارش و جزئیات لمس کنید");
        // Forces onDraw to run again so the stale dot appears or disappears.
        invalidate();
    }

    void update(
        long contributionCents,
        long familyContributionCents,
        long membershipCount,
        long provisionalCents
    ) {
        long[] next = {
            contributionCents,
            familyContributionCents,
            membershipCount,
            provisionalCents
        };

        // On the first call initialized is false, so both metrics are filled in; after that a
        // metric is reformatted only when one of its own inputs has changed.
        if (!initialized || previous[0] != contributionCents || previous[1] != familyContributionCents) {
            metrics[0].update(contributionValue(contributionCents, familyContributionCents));
        }
        if (!initialized || previous[2] != membershipCount) {
            metrics[1].update(countValue(membershipCount));
        }
        // Stored only after both checks, so those checks compare against the values from the
        // previous call.
        System.arraycopy(next, 0, previous, 0, next.length);
        initialized = true;
    }

    static Formatted contributionValue(long individualCents, long familyCents) {
        // Scale 2 makes toPlainString always print a decimal point with two digits, so
        // indexOf('.') below is never -1. For example, 123456 cents + 100 cents gives "1235.56",
        // shown as "$1,235.56".
        BigDecimal individual = BigDecimal.valueOf(individualCents, 2);
        BigDecimal family = BigDecimal.valueOf(familyCents, 2);
        BigDecimal total = individual.add(family);
        String exactEnglish = total.toPlainString();
        int decimal = exactEnglish.indexOf('.');
        String exact = "$" + groupInteger(exactEnglish.substring(0, decimal))
            + exactEnglish.substring(decimal);
        // The ungrouped "$1235.56" goes into the spoken description, and the grouped text becomes
        // the full on-screen value.
        return format(total, true, "$" + exactEnglish, exact);
    }

    static String exactMoney(long cents) {
        return "$" + BigDecimal.valueOf(cents, 2).toPlainString();
    }

    static String groupedMoney(long cents) {
        String exactEnglish = BigDecimal.valueOf(cents, 2).toPlainString();
        int decimal = exactEnglish.indexOf('.');
        return "$" + groupInteger(exactEnglish.substring(0, decimal))
            + exactEnglish.substring(decimal);
    }

    static String groupedCount(long value) {
        return groupInteger(Long.toString(value));
    }

    /**
     * Puts a comma before each digit that has a multiple of three digits left, counting from
     * itself to the end. A leading minus sign is copied first and not counted, so "-1234" becomes
     * "-1,234" and "1234567" becomes "1,234,567".
     */
    private static String groupInteger(String digits) {
        boolean negative = digits.startsWith("-");
        int first = negative ? 1 : 0;
        // Capacity covers the digits plus at most one comma for every three characters.
        StringBuilder grouped = new StringBuilder(digits.length() + digits.length() / 3);
        if (negative) {
            grouped.append('-');
        }
        for (int index = first; index < digits.length(); index++) {
            if (index > first && (digits.length() - index) % 3 == 0) {
                grouped.append(',');
            }
            grouped.append(digits.charAt(index));
        }
        return grouped.toString();
    }

    static Formatted moneyValue(long cents) {
        return format(BigDecimal.valueOf(cents, 2), true, exactMoney(cents), groupedMoney(cents));
    }

    static Formatted countValue(long value) {
        return format(BigDecimal.valueOf(value), false, Long.toString(value), groupedCount(value));
    }

    /**
     * Values with an absolute size below 1000 come back unchanged with an empty unit and
     * approximate set to false. Larger values are cut down to a power of a thousand.
     */
    private static Formatted format(BigDecimal value, boolean currency, String exactEnglish, String exactPersian) {
        String full = persian(exactPersian);
        BigDecimal absolute = value.abs();
        if (absolute.compareTo(BigDecimal.valueOf(1000)) < 0) {
            return new Formatted(full, full, "", exactEnglish, false);
        }

        // Grows index in steps of 3 while the value reaches the next power, stopping at 18. For
        // example, 1,234,567.89 stops at 6 because it is below 10^9.
        int index = 3;
        while (index < 18 && absolute.compareTo(BigDecimal.TEN.pow(index + 3)) >= 0) {
            index += 3;
        }

        // RoundingMode.DOWN truncates toward zero, so 1,999,999 shows as 1.99 and the compact text
        // never overstates the size of the value.
        BigDecimal base = value.movePointLeft(index).setScale(2, RoundingMode.DOWN);
        // stripTrailingZeros turns 2.00 into 2; toPlainString prevents exponent notation such as
        // 1E+1 for 10.
        String number = base.stripTrailingZeros().toPlainString();
        String compact = persian((currency ? "$" : "") + number);
        // With the example above, this gives value "≈$1.23" and unit UNITS[1].
        return new Formatted(full, "≈" + compact, UNITS[(index / 3) - 1], exactEnglish, true);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width constraint the panel asks for 300dp.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
            ? dp(300)
            : MeasureSpec.getSize(widthMeasureSpec);
        // Font scale is clamped to 1–1.5, so the height grows with larger text but by no more than
        // half. At density 2 and scale 1.3, 1.3 × 64 × 2 = 166.4, which rounds to 166px.
        float fontScale = Math.max(1f, Math.min(1.5f, getResources().getConfiguration().fontScale));
        int baseHeight = Math.round(fontScale * 64f * getResources().getDisplayMetrics().density);
        int height = resolveSize(baseHeight, heightMeasureSpec);

        columnGap = dp(12);
        rowGap = dp(6);
        rowHeight = Math.max(1, height - dp(8));
        // Horizontal space left after 8dp insets on both sides and the column gap.
        int usable = Math.max(2, width - dp(16) - columnGap);
        // metrics[1] gets 38% of the usable width and metrics[0] gets the rest. At width 1080 and
        // density 3, usable is 996, so the widths are 378 and 618.
        columnWidth = Math.max(1, Math.round(usable * 0.38f));
        int childHeight = MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY);
        metrics[0].measure(MeasureSpec.makeMeasureSpec(Math.max(1, usable - columnWidth), MeasureSpec.EXACTLY), childHeight);
        metrics[1].measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY), childHeight);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int startInset = dp(8);
        int startTop = dp(4);
        // metrics[1] goes on the physical left, and metrics[0] goes after the gap on the right,
        // where right-to-left reading starts.
        metrics[1].layout(startInset, startTop, startInset + columnWidth, startTop + rowHeight);
        int secondLeft = startInset + columnWidth + columnGap;
        Metric target = metrics[0];
        target.layout(secondLeft, startTop, secondLeft + target.getMeasuredWidth(), startTop + rowHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The centre of the column gap, using the same inset and widths as onLayout.
        float x = dp(8) + columnWidth + columnGap / 2f;
        divider.setStrokeWidth(Math.max(1, dp(1)));
        canvas.drawLine(x, dp(14), x, getHeight() - dp(14), divider);
        if (stale) {
            // The paint colour is restored after the dot, so the next divider line is drawn in its
            // normal colour.
            int dividerColor = divider.getColor();
            divider.setColor(0xFFFFCB79);
            canvas.drawCircle(dp(5), dp(5), dp(2), divider);
            divider.setColor(dividerColor);
        }
    }

    private static String persian(String value) {
        return value;
    }

    /**
     * One clickable figure cell: a label above, then a value with an optional unit, and for index
     * 0 a help button in the top corner. Its children are hidden from accessibility, so the cell
     * is read as one button.
     */
    private final class Metric extends ViewGroup {
        private final int index;
        final TextView label;
        final TextView value;
        final TextView unit;
        final TextView why;
        private Formatted formatted;
        private boolean hasUnit;
        /**
         * Size of the last full fit. A value of -1 forces the next onMeasure to decide again
         * whether to abbreviate and to run fit again.
         */
        private int measuredWidth = -1;
        private int measuredHeight = -1;

        Metric(Context context, int index) {
            super(context);
            this.index = index;
            setFocusable(true);
            setClickable(true);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            // A transparent mask keeps the ripple inside the cell's bounds.
            GradientDrawable revealMask = new GradientDrawable();
            revealMask.setColor(android.graphics.Color.TRANSPARENT);
            setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x1E4269C5), revealMask, null));
            label = field(context, false, COLORS[index], false);
            label.setText(LINES[index]);
            label.setMaxLines(2);
            label.setGravity(Gravity.CENTER);
            label.setTextDirection(View.TEXT_DIRECTION_RTL);
            value = field(context, true, COLORS[index], true);
            value.setTag("console-number");
            value.setTypeface(Typeface.create("monospace", Typeface.BOLD));
            // Left-to-right direction keeps "$", digits, commas and the "≈" sign in their written
            // order inside the right-to-left panel.
            value.setTextDirection(View.TEXT_DIRECTION_LTR);
            value.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            value.setGravity(Gravity.CENTER);
            unit = field(context, false, COLORS[index], true);
            unit.setGravity(Gravity.CENTER);
            unit.setTextDirection(View.TEXT_DIRECTION_RTL);
            addView(label);
            addView(value);
            addView(unit);
            // Only the contribution cell gets the help button; the text width calculation reserves
            // 28dp for it.
            why = index == 0 ? DollarGuide.button(context, true) : null;
            if (why != null) {
                addView(why);
            }
        }

        private TextView field(Context context, boolean bold, int color, boolean singleLine) {
            TextView field = new TextView(context);
            field.setTypeface(AppTypography.font(context, bold));
            field.setTextColor(color);
            field.setIncludeFontPadding(false);
            field.setPadding(0, 0, 0, 0);
            field.setEllipsize(null);
            if (singleLine) {
                field.setSingleLine(true);
            } else {
                field.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
                field.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
            }
            field.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            return field;
        }

        /**
         * Shows the full text first; the next onMeasure may switch to the compact text once it
         * knows the available width.
         */
        void update(Formatted next) {
            formatted = next;
            display(false);
            measuredWidth = -1;
            requestLayout();
        }

        private void display(boolean abbreviate) {
            String nextValue = abbreviate ? formatted.value : formatted.full;
            String nextUnit = abbreviate ? formatted.unit : "";
            // setText is called only when the text differs, which avoids extra relayouts during
            // measurement.
            if (!nextValue.contentEquals(value.getText())) {
                value.setText(nextValue);
            }
            if (!nextUnit.contentEquals(unit.getText())) {
                unit.setText(nextUnit);
            }
            hasUnit = !nextUnit.isEmpty();
            unit.setVisibility(hasUnit ? View.VISIBLE : View.GONE);
            // The description always gives the exact ungrouped value. A suffix is added for index
            // 0, and the compact reading is added only when it is on screen.
            String nextDescription = LABELS[index]
                + "؛ مقدار دقیق: " + formatted.exact
                + (index == 0 ? " دلار" : "")
                + (abbreviate ? "؛ نمایش کوتاه تقریبی: " + nextValue + " " + nextUnit : "")
                + "\u061b \u0628\u0631\u0627\u06cc \u0645\u0634\u0627\u0647\u062f\u0647\u0654 \u0622\u0645\u0627\u0631 \u06a9\u0627\u0645\u0644 \u0628\u0632\u0646\u06cc\u062f";
            CharSequence currentDescription = getContentDescription();
            if (!nextDescription.contentEquals(currentDescription != null ? currentDescription : "")) {
                setContentDescription(nextDescription);
                setTooltipText(nextDescription);
            }
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            // Accessibility services announce the cell as a button.
            info.setClassName(Button.class.getName());
            info.setClickable(true);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int contentWidth = Math.max(1, width - dp(16));
            int contentHeight = Math.max(1, height - dp(8));
            // The label takes 51% of the content height and the figure row takes the rest, so
            // 100px splits into 51 and 49.
            int labelHeight = Math.max(1, Math.round(contentHeight * 0.51f));
            int figureHeight = Math.max(1, contentHeight - labelHeight);
            int textWidth = Math.max(1, contentWidth - (why != null ? dp(28) : 0));
            if (why != null) {
                why.measure(
                    MeasureSpec.makeMeasureSpec(dp(24), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(dp(24), MeasureSpec.EXACTLY)
                );
            }
            // The compact text is used only for values of 1000 or more whose full text, measured
            // at 16sp plus 2dp, is wider than the content width.
            if (measuredWidth != width || measuredHeight != height) {
                Paint measurePaint = new Paint(value.getPaint());
                measurePaint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 16f);
                boolean clipped = formatted.approximate
                    && measurePaint.measureText(formatted.full) + dp(2) > contentWidth;
                display(clipped);
            }
            int valueWidth = contentWidth;
            int unitWidth = 0;
            if (hasUnit) {
                Paint valuePaint = new Paint(value.getPaint());
                Paint unitPaint = new Paint(unit.getPaint());
                valuePaint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 18f);
                unitPaint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 11f);
                // Natural widths at the starting sizes of 18sp and 11sp. availableWidth subtracts
                // the 4dp gap that onLayout leaves between unit and value.
                float requestedValue = valuePaint.measureText(value.getText().toString()) + dp(2);
                float requestedUnit = unitPaint.measureText(unit.getText().toString()) + dp(2);
                int availableWidth = Math.max(2, contentWidth - dp(4));
                float requested = requestedValue + requestedUnit;
                if (requested <= availableWidth) {
                    valueWidth = Math.max(1, Math.round(requestedValue));
                    unitWidth = Math.max(1, Math.round(requestedUnit));
                } else {
                    // When the two do not fit, the width is split in proportion to their natural
                    // widths. With available 200, value 180 and unit 60, the value gets 150 and
                    // the unit gets 50.
                    valueWidth = Math.max(1, Math.round(availableWidth * requestedValue / requested));
                    unitWidth = Math.max(1, availableWidth - valueWidth);
                }
            }
            // fit runs only after a size change or update; otherwise the shrunk text sizes are
            // kept and the children are measured again at exact sizes.
            if (measuredWidth != width || measuredHeight != height) {
                fit(label, textWidth, labelHeight, 12f, 2);
                fit(value, valueWidth, figureHeight, 18f, 1);
                if (hasUnit) {
                    fit(unit, unitWidth, figureHeight, 11f, 1);
                } else {
                    // A missing unit is measured at zero so onLayout can collapse it.
                    unit.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
                }
                measuredWidth = width;
                measuredHeight = height;
            } else {
                label.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(labelHeight, MeasureSpec.EXACTLY));
                value.measure(MeasureSpec.makeMeasureSpec(valueWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(figureHeight, MeasureSpec.EXACTLY));
                unit.measure(MeasureSpec.makeMeasureSpec(unitWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(hasUnit ? figureHeight : 0, MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(width, height);
        }

        /**
         * Starts at the given sp size and shrinks the text until every line and the full height
         * fit inside the box minus 1dp, within maximumLines, with no text cut off.
         */
        private void fit(TextView field, int width, int height, float size, int maximumLines) {
            field.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            // At most 20 rounds; if the TextView has no layout, shrinking stops.
            for (int attempt = 0; attempt < 20; attempt++) {
                field.measure(widthSpec, heightSpec);
                Layout layout = field.getLayout();
                if (layout == null) {
                    break;
                }
                float actualWidth = 0f;
                for (int line = 0; line < layout.getLineCount(); line++) {
                    actualWidth = Math.max(actualWidth, layout.getLineWidth(line));
                }
                // Complete means the line limit is kept and the last line ends at the end of the
                // text.
                boolean complete = layout.getLineCount() <= maximumLines
                    && layout.getLineEnd(layout.getLineCount() - 1) == field.getText().length();
                float allowedWidth = Math.max(1, width - dp(1));
                float allowedHeight = Math.max(1, height - dp(1));
                if (complete && actualWidth <= allowedWidth && layout.getHeight() <= allowedHeight) {
                    break;
                }
                // Scales by the tighter of the two ratios times 0.99. With allowed width 197 and a
                // 250px line, the factor is about 0.78.
                float scale = Math.min(allowedWidth / Math.max(1f, actualWidth),
                    allowedHeight / Math.max(1, layout.getHeight())) * 0.99f;
                // The 0.98 cap makes every round shrink the text by at least 2%. Cut-off text is
                // capped at 0.9 because the widths of the shown lines understate what the full
                // text needs.
                scale = Math.min(0.98f, scale);
                if (!complete) {
                    scale = Math.min(scale, 0.9f);
                }
                // Text size never drops below 0.5px.
                field.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    Math.max(0.5f, field.getTextSize() * scale));
            }
            // Measures once more, because the last round may have changed the size after its own
            // measure.
            field.measure(widthSpec, heightSpec);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int inset = dp(8);
            int topPad = dp(4);
            label.layout(inset, topPad, inset + label.getMeasuredWidth(), topPad + label.getMeasuredHeight());
            if (why != null) {
                why.layout(getWidth() - dp(30), dp(4), getWidth() - dp(6), dp(28));
            }
            // The figure row starts right under the label's measured height.
            int y = topPad + label.getMeasuredHeight();
            int actualUnitWidth = hasUnit ? unit.getMeasuredWidth() + dp(4) : 0;
            int totalWidth = value.getMeasuredWidth() + actualUnitWidth;
            // The unit and value are centred together as one group: the unit on the left, then a
            // 4dp gap, then the value.
            int start = (getWidth() - totalWidth) / 2;
            if (hasUnit) {
                unit.layout(start, y, start + unit.getMeasuredWidth(), y + unit.getMeasuredHeight());
                start += unit.getMeasuredWidth() + dp(4);
            } else {
                unit.layout(0, 0, 0, 0);
            }
            value.layout(start, y, start + value.getMeasuredWidth(), y + value.getMeasuredHeight());
        }
    }

    /**
     * full is the grouped exact text; value is the compact "≈" text when approximate is set, and
     * otherwise equals full; exact is the ungrouped text used in descriptions.
     */
    static final class Formatted {
        final String full;
        final String value;
        final String unit;
        final String exact;
        final boolean approximate;

        Formatted(String full, String value, String unit, String exact, boolean approximate) {
            this.full = full;
            this.value = value;
            this.unit = unit;
            this.exact = exact;
            this.approximate = approximate;
        }
    }
}
