/*
 * Builds a pledge card that either shows an already recorded pledge read-only or lets the user
 * pick a whole-dollar amount with a ruler, a typed field or three preset buttons, then submit it
 * or decline. The ruler, the text field and the large amount preview are kept in step by
 * selectDollars and a text watcher. The synchronizing flag stops the watcher from reacting to text
 * that selectDollars writes itself. The controls hold dollars, while label, commit and the Submit
 * callback work in cents. Any exception from a rejected range or from the callback becomes the
 * visible error line.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/** Choose a dollar pledge, confirm it, or explicitly decline to pledge. */
final class PledgeMissionPanel extends MissionCard {
    /**
     * Upper bound in cents, which is 10,000,000 dollars; readDollars compares against MAX_CENTS /
     * 100 and commit compares against this value directly.
     */
    static final long MAX_CENTS = 1_000_000_000L;
    static final String EXPLANATION =
            "در این مرحله هیچ پولی پرداخت نمی\u200cکنید. مبلغ فقط نیت پشتیبانی شماست؛ مجموع نیت\u200cها، گسترهٔ همبستگی و همراهی مردم را نشان می\u200cدهد.";

    /**
     * Receives the chosen cents, zero for a decline; any exception it throws is caught by commit
     * and its message is shown in the error line.
     */
    interface Submit { void accept(long cents) throws Exception; }
    final TextView amount;
    final TextView error;
    final DollarRuler dollars;
    final EditText manual;
    /**
     * True only while selectDollars writes into the text field, so the watcher ignores those edits
     * instead of feeding them back into the ruler.
     */
    private boolean synchronizing;

    PledgeMissionPanel(Context context, Long locked, Submit submit) {
        super(context, locked == null);
        setTag("pledge-mission-panel");
        MissionFlowUi.setup(this, 0xFF7FE7B5);
        MissionFlowUi.text(this, locked == null ? "نیت پشتیبانی شما" : "نیت پشتیبانی ثبت شد", 19, true, 0xFF7FE7B5);
        MissionFlowUi.text(this,
                EXPLANATION,
                13, false, 0xFFDDEFF0);
        TextView note = DollarGuide.button(context, false);
        LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(-1, MissionGuideChrome.dp(context, 36));
        noteParams.topMargin = MissionGuideChrome.dp(context, 4);
        addView(note, noteParams);
        amount = MissionFlowUi.text(this, "", 27, true, 0xFF79C8FF); amount.setTextDirection(View.TEXT_DIRECTION_LTR); amount.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); amount.setTag(UiTextWindows.SKIP);
        error = MissionFlowUi.text(this, "", 12, true, 0xFFFFA4A4); error.setTag("pledge-error"); error.setVisibility(GONE);
        // When locked is set, dollars and manual stay null and the constructor returns early, so
        // value and selectDollars must not be called on such a panel.
        if (locked != null) {
            // An already recorded pledge is shown read-only, without any input controls.
            dollars = null; manual = null;
            amount.setText(label(locked)); MissionFlowUi.text(this, "این مبلغ نیت شماست؛ پرداختی در برنامه انجام نشده است.", 12, false, 0xFFDDEFF0);
            return;
        }
        MissionFlowUi.text(this, "درجه را به چپ یا راست بکشید؛ هر خط برابر با یک دلار است.", 12, false, 0xFFB6C9C7);
        // The ruler and the numeric inputs stay left-to-right whatever the app language.
        LinearLayout rulerRow = new LinearLayout(context);
        rulerRow.setTag(UiTextWindows.SKIP);
        rulerRow.setOrientation(LinearLayout.HORIZONTAL);
        rulerRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        addView(rulerRow, new LinearLayout.LayoutParams(-1, -2));
        dollars = new DollarRuler(context);
        rulerRow.addView(dollars, new LinearLayout.LayoutParams(-1, MissionGuideChrome.dp(context, 132)));
        MissionFlowUi.text(this, "یا مبلغ دلخواه را به دلار بنویسید", 12, true, 0xFF79C8FF);
        LinearLayout keyboardRow = new LinearLayout(context);
        keyboardRow.setTag(UiTextWindows.SKIP);
        keyboardRow.setOrientation(LinearLayout.HORIZONTAL);
        keyboardRow.setGravity(Gravity.CENTER_VERTICAL);
        keyboardRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        addView(keyboardRow, new LinearLayout.LayoutParams(-1, -2));
        TextView dollarSign = new TextView(context); dollarSign.setText("$"); dollarSign.setTextColor(0xFF79C8FF); dollarSign.setTextSize(24); dollarSign.setGravity(Gravity.CENTER);
        keyboardRow.addView(dollarSign, new LinearLayout.LayoutParams(MissionGuideChrome.dp(context, 36), -1));
        manual = new EditText(context); manual.setTag("pledge-manual-dollars"); manual.setContentDescription("ورود دستی مبلغ به دلار؛ عدد قبلی با لمس انتخاب می\u200cشود");
        manual.setText("0"); manual.setHint("مثلاً 250"); manual.setTextColor(0xFFDDEFF0); manual.setHintTextColor(0xFF91ACBA);
        manual.setTextSize(22); manual.setGravity(Gravity.CENTER);
        manual.setTextDirection(View.TEXT_DIRECTION_LTR); manual.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        manual.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Latin, Persian and Arabic-Indic digits are accepted.
        manual.setKeyListener(DigitsKeyListener.getInstance("0123456789\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669"));
        manual.setSelectAllOnFocus(true);
        manual.setSingleLine(true); manual.setPadding(MissionGuideChrome.dp(context, 8), 0,
                MissionGuideChrome.dp(context, 8), 0);
        GradientDrawable keyBackground = new GradientDrawable();
        keyBackground.setColor(0xFF11222B); keyBackground.setStroke(MissionGuideChrome.dp(context, 1), 0xFF79C8FF);
        keyBackground.setCornerRadius(MissionGuideChrome.dp(context, 12)); manual.setBackground(keyBackground);
        // Select the whole amount on focus or tap so it can be replaced quickly.
        manual.setOnFocusChangeListener((field, focused) -> { if (focused) manual.post(manual::selectAll); });
        manual.setOnClickListener(field -> manual.selectAll());
        keyboardRow.addView(manual, new LinearLayout.LayoutParams(0, MissionGuideChrome.dp(context, 52), 1));
        // Mirror typed amounts into the ruler and the preview; invalid input shows a dash.
        manual.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Skips edits made by selectDollars, which has already set the ruler and the
                // preview itself.
                if (synchronizing) return;
                try {
                    long entered = readDollars(text.toString());
                    // The int cast cannot lose digits, since readDollars caps the result at
                    // 10,000,000; for example, typing ۲۵۰ gives 250, so the ruler moves to 250 and
                    // the preview reads $ 250.
                    dollars.setValue((int) entered); amount.setText(label(entered * 100));
                } catch (IllegalArgumentException ignored) { amount.setText("—"); }
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        // Ruler drags go through selectDollars, so they rewrite the text field and also clear any
        // visible error.
        dollars.setOnValueChangedListener(this::selectDollars);
        LinearLayout presets = new LinearLayout(context);
        presets.setTag(UiTextWindows.SKIP);
        presets.setOrientation(LinearLayout.HORIZONTAL); presets.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        addView(presets, new LinearLayout.LayoutParams(-1, -2));
        // Each preset calls selectDollars with its fixed amount, updating the ruler, the field and
        // the preview together.
        for (int fixed : new int[]{10, 50, 100}) {
            Button preset = new Button(context); preset.setText("$\u202f" + fixed); preset.setTextColor(0xFF79C8FF);
            GradientDrawable chip = new GradientDrawable(); chip.setColor(0xFF102A35); chip.setStroke(MissionGuideChrome.dp(context, 1), 0xFF396577); chip.setCornerRadius(MissionGuideChrome.dp(context, 12));
            preset.setBackground(chip); preset.setAllCaps(false); preset.setOnClickListener(v -> selectDollars(fixed));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, MissionGuideChrome.dp(context, 42), 1); params.setMargins(3, 6, 3, 6); presets.addView(preset, params);
        }
        MissionGuideChrome.action(this, "ثبت نیت پشتیبانی", 0xFF7FE7B5, () -> {
            // value throws IllegalArgumentException for empty, non-digit or too-large text, and
            // that message is shown; a zero amount passes value but is rejected by commit because
            // declined is false.
            try { commit(value(), submit, false); } catch (IllegalArgumentException rejected) { error.setText(rejected.getMessage()); error.setVisibility(VISIBLE); }
        }).setTag("pledge-submit");
        // Declining submits zero cents with declined set, which is the only path where commit
        // accepts zero.
        GroupMissionButton decline = MissionGuideChrome.action(this, "تمایل به کمک مالی ندارم", 0xFF79C8FF, () -> commit(0, submit, true));
        decline.setTag("pledge-decline");
        decline.setMotionEnabled(false);
        // Starts the ruler, the field and the preview at zero and hides the error line.
        selectDollars(0);
    }

    /** Formats cents as a US dollar amount, omitting zero cents. */
    static String label(long cents) { return cents % 100 == 0 ? String.format(Locale.US, "$\u202f%,d", cents / 100) : String.format(Locale.US, "$\u202f%,d.%02d", cents / 100, cents % 100); }

    /** Parses a whole, non-negative dollar amount written in any decimal digits. */
    static long readDollars(String text) {
        // Blank or whitespace-only input is rejected before parsing; trim removes outer spaces,
        // but inner spaces still fail as non-digits.
        if (text.trim().isEmpty()) throw new IllegalArgumentException("مبلغ دلخواه را به دلار وارد کنید.");
        long dollars = 0;
        for (char character : text.trim().toCharArray()) {
            // Character.digit maps any Unicode decimal digit to its value, so Persian and
            // Arabic-Indic digits parse like Latin ones, while signs, dots and commas give -1 and
            // are rejected.
            int digit = Character.digit(character, 10);
            if (digit < 0) throw new IllegalArgumentException("مبلغ را فقط با عددِ کاملِ دلار بنویسید.");
            dollars = dollars * 10 + digit;
            // Checking after every digit keeps the running value below about 100 million, far from
            // long overflow; for 10000001 the check trips on the last digit, because 10,000,001
            // exceeds 10,000,000.
            if (dollars > MAX_CENTS / 100) throw new IllegalArgumentException("حداکثر مبلغ قابل ثبت 10,000,000 دلار است.");
        }
        return dollars;
    }

    /**
     * Converts the typed dollars to cents, so "250" becomes 25000; parse errors propagate as
     * IllegalArgumentException to the submit action.
     */
    long value() { return readDollars(manual.getText().toString()) * 100; }

    /**
     * The flag is raised around manual.setText because that call fires the text watcher
     * synchronously.
     */
    void selectDollars(int selected) {
        synchronizing = true;
        dollars.setValue(selected);
        manual.setText(String.format(Locale.US, "%d", selected));
        // Multiplying by 100L keeps the product in long arithmetic.
        amount.setText(label(selected * 100L));
        error.setVisibility(GONE);
        synchronizing = false;
    }

    void commit(long cents, Submit submit, boolean declined) {
        try {
            // The accepted range is 0 to MAX_CENTS, with zero allowed only for a decline; throwing
            // here reuses the same catch that reports callback failures.
            if (cents < 0 || cents > MAX_CENTS || (!declined && cents == 0))
                throw new Exception("مبلغی بیشتر از صفر انتخاب کنید، یا گزینهٔ عدم تمایل را بزنید.");
            submit.accept(cents);
        }
        catch (Exception rejected) { error.setText(rejected.getMessage()); error.setVisibility(VISIBLE); }
    }
}
