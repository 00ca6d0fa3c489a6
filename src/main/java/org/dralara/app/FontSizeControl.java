/*
 * A vertical right-to-left control that sets the text size of one preview TextView, with a
 * selection of 0 meaning "use the default size". The constructor narrows the bounds, loads the
 * stored revision and size from UiFontUpdates, and builds a minus, readout and plus row above a
 * reset button. Both step and reset change selected, set changed and call refresh, which applies
 * the size to the preview and updates the readout and button states. value reports the selection
 * as a string, so "0" means the default.
 */
package org.dralara.app;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class FontSizeControl extends LinearLayout {
    final String original; final TextView preview; final TextView readout;
    final TextView minus; final TextView plus; final TextView reset;
    final float defaultSp; final int minSize; final int maxSize;
    final long revision;
    /**
     * selected holds 0 for the default size or an explicit sp value; changed becomes true after
     * any button press and is not cleared in this class.
     */
    int selected; boolean changed;

    FontSizeControl(Context context, String original, TextView preview, float defaultSp) {
        this(context, original, preview, defaultSp, 8, 40);
    }

    FontSizeControl(Context context, String original, TextView preview, float defaultSp, int minSize, int maxSize) {
        super(context);
        // Caller bounds can only narrow the fixed 8..40 range: (4, 60) becomes 8..40, while (30,
        // 20) throws.
        this.original = original; this.preview = preview; this.minSize = Math.max(8, minSize);
        this.maxSize = Math.min(40, maxSize);
        if (this.minSize > this.maxSize) throw new IllegalArgumentException("font bounds");
        // The default is clamped into the bounds, so 6.5 with bounds 8..40 becomes 8.
        this.defaultSp = Math.max(this.minSize, Math.min(this.maxSize, defaultSp));
        // The stored size is not clamped here, so an out-of-range value stays until the first step
        // clamps it.
        revision = UiFontUpdates.revision(context, original); selected = UiFontUpdates.size(context, original);
        setOrientation(VERTICAL); setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setPadding(dp(4), dp(8), dp(4), dp(8)); setTag("font-size-control");
        LinearLayout row = new LinearLayout(context); row.setGravity(Gravity.CENTER);
        // The row is left-to-right so minus stays on the left and plus on the right inside the
        // right-to-left container.
        row.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        minus = action("−", "font-size-minus", () -> step(-1));
        plus = action("+", "font-size-plus", () -> step(1));
        readout = label("", 13); readout.setTag("font-size-readout");
        readout.setTextDirection(View.TEXT_DIRECTION_RTL);
        readout.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        row.addView(minus, new LayoutParams(dp(48), dp(48)));
        row.addView(readout, new LayoutParams(0, dp(48), 1));
        row.addView(plus, new LayoutParams(dp(48), dp(48)));
        addView(row, new LayoutParams(-1, -2));
        reset = action("اندازهٔ اولیه", "font-size-reset", () -> { selected = 0; changed = true; refresh(); });
        // This first refresh makes the preview, readout and button states match the loaded
        // selection before any click.
        addView(reset, new LayoutParams(-1, dp(44))); refresh();
    }

    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    TextView label(String text, int sp) {
        TextView view = new TextView(getContext()); view.setText(text); view.setTextSize(sp);
        view.setTypeface(AppTypography.font(getContext(), true));
        view.setTextColor(0xFF256AA2); view.setGravity(Gravity.CENTER); view.setMaxLines(2); return view;
    }
    TextView action(String text, String tag, Runnable action) {
        TextView view = label(text, 17); view.setTag(tag); view.setBackground(CommunityTheme.plate(getContext(), 0xFFE4F1EA));
        view.setOnClickListener(ignored -> action.run()); view.setFocusable(true); return view;
    }
    /**
     * Stepping from the default starts at its rounded value: a default of 14.6 with plus gives 15
     * + 1 = 16, and the result is clamped to minSize..maxSize.
     */
    void step(int direction) { selected = Math.max(minSize, Math.min(maxSize, (selected == 0 ? Math.round(defaultSp) : selected) + direction)); changed = true; refresh(); }
    void refresh() {
        // Autosizing is switched off first; otherwise it would override the fixed size set next.
        float size = selected == 0 ? defaultSp : selected; preview.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE); preview.setTextSize(size);
        readout.setText("اندازهٔ فونت: " + (selected == 0 ? "اولیه (" + Math.round(defaultSp) + ")" : Integer.toString(selected)));
        // The buttons are compared against the effective size, so a default equal to minSize
        // disables minus even when selected is 0.
        minus.setEnabled(size > minSize); plus.setEnabled(size < maxSize);
        minus.setAlpha(minus.isEnabled() ? 1f : 0.4f); plus.setAlpha(plus.isEnabled() ? 1f : 0.4f);
    }
    String value() { return Integer.toString(selected); }
}
