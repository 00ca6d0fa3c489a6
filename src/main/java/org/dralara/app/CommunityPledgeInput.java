/*
 * Builds the pledge-amount panel in one of two modes, chosen once in the constructor: a read-only
 * summary of an answer already saved, or an editor. In the editor the amount can be typed, nudged
 * with minus and plus, dragged on a DollarRuler or picked from four preset chips. The buttons,
 * chips and ruler all write the text field through select, and typing writes it directly. A text
 * watcher then re-highlights the matching chip and moves the ruler. commit parses the field,
 * scales it by 100 and hands it to the Submit callback, with zero meaning a decline; failures from
 * parsing or from the callback appear in the error line.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

final class CommunityPledgeInput extends LinearLayout {
    /**
     * Null in read-only mode, like ruler, error, save and decline; only the input branch assigns
     * them, so code that touches them must run only when available is true.
     */
    final EditText amount;

    final DollarRuler ruler;

    /**
     * Filled in the order 1, 10, 50, 100, which highlightPresets relies on matching its own values
     * array index by index.
     */
    final ArrayList<TextView> presets = new ArrayList<>();

    final TextView error;

    final TextView save;

    final TextView decline;

    /**
     * True only while the phase is active and nothing has been saved; it gates the field, the
     * ruler, every button and each action method.
     */
    final boolean available;

    final Submit submit;

    /**
     * Receives the typed dollar amount multiplied by 100, or 0 for a decline; an exception thrown
     * here is caught by commit and its message shown in the error line.
     */
    interface Submit { void accept(long support) throws Exception; }

    CommunityPledgeInput(Context context, Long saved, boolean activePhase, Submit submit) {
        super(context);
        available = activePhase && saved == null;
        this.submit = submit;
        setOrientation(VERTICAL);
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setTag("community-pledge-input");
        setPadding(dp(12), dp(10), dp(12), dp(10));
        setBackground(shape(0x58f8fcf9, 0x80afcabb));
        TextView heading = text(saved == null ? "مبلغ همراهی شما" : "پاسخ شما ثبت شده است", 14, 0xff345a4c);
        addView(heading, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Read-only mode: a saved 0 shows the decline text, and any other value shows its
        // formatted label forced left-to-right; the final fields stay null and the constructor
        // returns before any input views exist.
        if (saved != null) {
            TextView done = text(saved == 0 ? "تمایلی به کمک مالی ندارم" : PledgeMissionPanel.label(saved.longValue()), 24, 0xff087e68);
            if (saved != 0) done.setTextDirection(View.TEXT_DIRECTION_LTR);
            if (saved != 0) {
                UiTextWindows.template(done,
                        "{نیت ثبت\u200cشده}",
                        "نیت ثبت\u200cشده",
                        PledgeMissionPanel.label(saved));
            }
            done.setPadding(0, dp(12), 0, dp(8));
            addView(done, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            amount = null;
            error = null;
            save = null;
            decline = null;
            ruler = null;
            return;
        }
        LinearLayout selector = new LinearLayout(context);
        // The selector row is forced left-to-right inside the right-to-left panel, so minus sits
        // at the left, then the dollar sign and the field, with plus at the right.
        selector.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        selector.setGravity(Gravity.CENTER_VERTICAL);
        selector.setTag("community-dollar-selector");
        selector.setPadding(dp(4), dp(4), dp(4), dp(4));
        selector.setBackground(shape(0x88f6fcf8, 0xff90bba6));
        TextView minus = button("\u2212", "community-amount-minus", () -> shift(-1));
        minus.setTextSize(22);
        minus.setBackground(shape(0x58e2f0e7, 0x60b5d2c1));
        selector.addView(minus, new LayoutParams(dp(42), dp(48)));
        TextView sign = text("$", 22, 0xff087e68);
        selector.addView(sign, new LayoutParams(dp(24), dp(48)));
        amount = new EditText(context);
        amount.setTag("community-amount-input");
        amount.setHint("100");
        amount.setTextColor(0xff173d34);
        amount.setHintTextColor(0xff869e92);
        amount.setTextSize(28);
        amount.setTypeface(AppTypography.font(context, true));
        amount.setPadding(0, 0, 0, 0);
        amount.setMinWidth(0);
        amount.setMinimumWidth(0);
        amount.setGravity(Gravity.CENTER);
        amount.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Accepts ASCII digits plus the Extended Arabic-Indic (U+06F0 to U+06F9) and Arabic-Indic
        // (U+0660 to U+0669) digit sets, so amounts can be typed on Persian or Arabic keyboards;
        // turning them into numbers is left to readDollars.
        amount.setKeyListener(DigitsKeyListener.getInstance("0123456789\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669"));
        amount.setSelectAllOnFocus(true);
        amount.setSingleLine(true);
        amount.setTextDirection(View.TEXT_DIRECTION_LTR);
        amount.setBackgroundColor(Color.TRANSPARENT);
        amount.setOnFocusChangeListener((v, focused) -> {
            // Posted so the select-all runs after the focus change has been handled, letting the
            // next digits typed replace the whole amount.
            if (focused) amount.post(amount::selectAll);
        });
        amount.setOnClickListener(v -> amount.selectAll());
        amount.setEnabled(available);
        // Zero width with weight 1 lets the field take whatever space is left beside the fixed
        // 42dp buttons and the 24dp sign.
        selector.addView(amount, new LayoutParams(0, dp(48), 1));
        TextView plus = button("+", "community-amount-plus", () -> shift(1));
        plus.setTextSize(22);
        plus.setBackground(shape(0x58e2f0e7, 0x60b5d2c1));
        selector.addView(plus, new LayoutParams(dp(42), dp(48)));
        LayoutParams selectorParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        selectorParams.topMargin = dp(8);
        addView(selector, selectorParams);
        ruler = new DollarRuler(context);
        ruler.setReadingStyle(true);
        ruler.setEnabled(available);
        // Ruler moves go through select, so they are clamped and written into the field like any
        // other change.
        ruler.setOnValueChangedListener(this::select);
        LayoutParams rulerParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        rulerParams.topMargin = dp(4);
        addView(ruler, rulerParams);
        LinearLayout chips = new LinearLayout(context);
        chips.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        // Each chip's lambda captures its own value; tapping the 50 chip calls select(50), which
        // sets the field to "50".
        for (int value : new int[]{1, 10, 50, 100}) {
            TextView chip = button("$\u202f" + value, "community-amount-" + value, () -> select(value));
            presets.add(chip);
            chip.setPadding(dp(3), dp(5), dp(3), dp(5));
            chip.setSingleLine(true);
            chip.setTextDirection(View.TEXT_DIRECTION_LTR);
            chip.setMinimumHeight(dp(36));
            LayoutParams chipParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            chipParams.setMargins(dp(3), 0, dp(3), 0);
            chips.addView(chip, chipParams);
        }
        LayoutParams chipsParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        chipsParams.topMargin = dp(7);
        addView(chips, chipsParams);
        // Attached only after every chip exists, because highlightPresets walks the presets list.
        // Each edit recolours the chips and, when the text parses, moves the ruler to that
        // whole-dollar value; text that readDollars rejects leaves the ruler where it was.
        amount.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                highlightPresets();
                try { ruler.setValue((int) PledgeMissionPanel.readDollars(text.toString())); }
                catch (Exception ignored) {}
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        LinearLayout hint = new LinearLayout(context);
        hint.setOrientation(VERTICAL);
        hint.setGravity(Gravity.CENTER);
        hint.setTag("community-pledge-guide");
        hint.setPadding(dp(10), dp(5), dp(10), dp(5));
        hint.setBackground(shape(0x58e7f2ec, 0x80e7f2ec));
        TextView guide = text("مبلغ را انتخاب کنید یا خودتان بنویسید." + "\n" + "اینجا فقط همراهی\u200cتان را اعلام می\u200cکنید؛ پولی پرداخت نمی\u200cشود.", 12, 0xff345a4c);
        hint.addView(guide, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutParams hintParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintParams.topMargin = dp(8);
        addView(hint, hintParams);
        // Stays hidden until shift or commit catches an exception, and then shows that exception's
        // message.
        error = text("", 11, 0xffae3838);
        error.setTag("community-pledge-error");
        error.setVisibility(GONE);
        addView(error, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        save = button("ثبت مبلغ انتخابی", "community-pledge-submit", () -> commit(false));
        save.setTextColor(Color.WHITE);
        save.setBackground(shape(0xd0087e68, 0xa0087e68));
        save.setMinimumHeight(dp(44));
        save.setPadding(dp(10), dp(9), dp(10), dp(9));
        LayoutParams saveParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        saveParams.topMargin = dp(8);
        addView(save, saveParams);
        // The pulse is applied only when the input can actually be used.
        if (available) CommunityMotion.pulse(save);
        LinearLayout bottom = new LinearLayout(context);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        // commit(true) skips parsing and submits 0, so declining works even when the field is
        // empty or invalid.
        decline = button("تمایلی ندارم", "community-pledge-decline", () -> commit(true));
        decline.setTextSize(11);
        decline.setTextColor(0xff345a4c);
        decline.setBackground(shape(0x68ffffff, 0x809fbcaa));
        decline.setMinimumHeight(dp(36));
        LayoutParams declineParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // Decline's left margin and why's right margin form the 8dp gap between the two buttons in
        // this right-to-left row, where decline sits on the right.
        declineParams.leftMargin = dp(4);
        bottom.addView(decline, declineParams);
        TextView why = button("چرا دلار؟", "community-why-dollar", () -> DollarGuide.open(context));
        why.setTextColor(0xff345a4c);
        why.setBackground(shape(0x68ffffff, 0x809fbcaa));
        why.setTextSize(11);
        why.setMinimumHeight(dp(36));
        LayoutParams whyParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        whyParams.rightMargin = dp(4);
        bottom.addView(why, whyParams);
        LayoutParams bottomParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomParams.topMargin = dp(7);
        addView(bottom, bottomParams);
    }

    /**
     * When the field cannot be parsed, current becomes -1, which matches no preset, so every chip
     * is drawn unselected. Otherwise only the chip equal to the parsed amount turns white on
     * green: 10 highlights the second chip, and 25 highlights none.
     */
    void highlightPresets() {
        long current;
        try { current = PledgeMissionPanel.readDollars(amount.getText().toString()); }
        catch (Exception notReady) { current = -1; }
        int[] values = {1, 10, 50, 100};
        for (int index = 0; index < presets.size(); index++) {
            TextView chip = presets.get(index);
            boolean active = values[index] == current;
            chip.setSelected(active);
            chip.setTextColor(active ? Color.WHITE : 0xff087e68);
            chip.setBackground(shape(active ? 0xd0087e68 : 0x80f3f8f5, active ? 0xff087e68 : 0xffcedfd5));
        }
    }

    /**
     * Clamps to the range 0 to 10,000,000 before writing the field, so select(-5) writes "0" and
     * select(20_000_000) writes "10000000"; writing the text fires the watcher, which updates the
     * chips and the ruler.
     */
    void select(int dollars) {
        if (!available || amount == null) return;
        amount.setText(Integer.toString(Math.max(0, Math.min(10_000_000, dollars))));
    }

    /**
     * An empty or blank field counts as 0, so the first plus press gives 1 and a minus press gives
     * 0 after clamping. The sum is clamped before the int cast and again inside select; a parse
     * failure shows its message instead of changing the value.
     */
    void shift(int delta) {
        if (!available || amount == null) return;
        try {
            long current = amount.getText().toString().trim().isEmpty()
                    ? 0
                    : PledgeMissionPanel.readDollars(amount.getText().toString());
            select((int) Math.max(0, Math.min(10_000_000, current + delta)));
        } catch (Exception failure) {
            error.setText(failure.getMessage());
            error.setVisibility(VISIBLE);
        }
    }

    /**
     * A typed whole-dollar amount is multiplied by 100 before submission, so 25 becomes 2500,
     * while a decline sends 0. A non-decline amount that parses to 0 is rejected with a message
     * asking for more than zero or a decline.
     */
    void commit(boolean decline) {
        if (!available) return;
        try {
            long nextSupport = decline ? 0 : PledgeMissionPanel.readDollars(amount.getText().toString()) * 100;
            if (!decline && nextSupport <= 0) throw new Exception("مبلغی بیشتر از صفر بنویسید، یا «تمایلی ندارم» را بزنید.");
            submit.accept(nextSupport);
        } catch (Exception failure) {
            error.setText(failure.getMessage());
            error.setVisibility(VISIBLE);
        }
    }

    /**
     * Converts density-independent pixels to pixels with rounding; at density 2.5, dp(12) gives
     * 30.
     */
    int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Creates a new rounded background on each call, with 12dp corners and a 1dp stroke; fill and
     * stroke are ARGB colour ints.
     */
    GradientDrawable shape(int fill, int stroke) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(fill);
        background.setCornerRadius(dp(12));
        background.setStroke(dp(1), stroke);
        return background;
    }

    /**
     * Base for every label and button: app font, right-to-left text, centred, unlimited lines with
     * no ellipsis and auto-size off, so long text wraps instead of shrinking.
     */
    TextView text(String value, int size, int color) {
        TextView label = new TextView(getContext());
        label.setText(value);
        label.setTextSize(size);
        label.setTextColor(color);
        label.setTypeface(AppTypography.font(getContext(), true));
        label.setTextDirection(View.TEXT_DIRECTION_RTL);
        label.setGravity(Gravity.CENTER);
        label.setIncludeFontPadding(false);
        label.setMaxLines(Integer.MAX_VALUE);
        label.setEllipsize(null);
        label.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
        label.setLineSpacing(dp(2), 1.05f);
        return label;
    }

    /**
     * Enabled, clickable and focusable all follow available, and the click listener checks
     * available again before running the action.
     */
    TextView button(String value, String tag, Runnable action) {
        TextView button = text(value, 14, 0xff087e68);
        button.setTag(tag);
        button.setPadding(dp(6), dp(5), dp(6), dp(5));
        button.setBackground(shape(0x90e9f4ed, 0xffcde0d2));
        button.setEnabled(available);
        button.setClickable(available);
        button.setFocusable(available);
        button.setOnClickListener(v -> { if (available) action.run(); });
        return button;
    }
}
