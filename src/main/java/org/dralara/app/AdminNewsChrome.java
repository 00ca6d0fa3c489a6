/*
 * Builds and styles the views of the admin news panels so they all share one look. column, card
 * and heading build right-to-left vertical stacks, and add attaches children with full width,
 * wrapped height and a top margin in dp. text, input, button, alarm and volume style existing
 * widgets with the app typeface and the shared colour constants. Backgrounds all come from
 * CommunityWorkflowChrome.plate. dialog restyles an AlertDialog after it is shown, and translation
 * builds the draft helper for Arabic news with no Persian source.
 */
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

/**
 * Building and styling helpers for the admin news panels: white cards on a pale page, dark text,
 * green primary actions and red alarm controls, all right to left. Every child is added with
 * LinearLayout params, which the editors' scroll measuring relies on.
 */
final class AdminNewsChrome {
    /**
     * Colours are ARGB with full alpha: ink for main text, muted for secondary text, green for
     * primary actions, and the alarm red.
     */
    static final int INK = 0xFF0B1424;
    static final int MUTED = 0xFF526776;
    static final int GREEN = 0xFF0B6B52;
    static final int ALARM = 0xFFB3261E;

    private AdminNewsChrome() {
    }

    static int dp(Context context, int value) {
        // Converts dp to pixels and rounds to the nearest pixel. For example, 14 dp at density
        // 2.75 gives 38.5, which rounds to 39.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static LinearLayout column(Context context, String tag, int paddingDp) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        // RTL layout direction makes the column's start edge the right edge, for right-to-left
        // content.
        column.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        column.setTag(tag);
        int padding = dp(context, paddingDp);
        column.setPadding(padding, padding, padding, padding);
        return column;
    }

    /** A white card; an emphasized one is mint with a green edge. */
    static LinearLayout card(Context context, String tag, boolean emphasized) {
        // Cards are columns with 14 dp padding on every side. Only the fill and stroke change with
        // emphasis, both with a 16 dp radius.
        LinearLayout card = column(context, tag, 14);
        card.setBackground(plate(context, emphasized ? 0xFFEEF7F3 : Color.WHITE,
                emphasized ? 0xFF8BC9B0 : 0xFFD5E0E6, 16));
        return card;
    }

    static void add(LinearLayout parent, View child, int topMarginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The margin is converted through the parent's context. A margin of 0 gives children that
        // sit flush, as the title in heading does.
        params.topMargin = dp(parent.getContext(), topMarginDp);
        parent.addView(child, params);
    }

    static void heading(LinearLayout card, String title, String subtitle, boolean emphasized) {
        Context context = card.getContext();
        add(card, text(context, title, 16, emphasized ? GREEN : INK, true), 0);
        // A null subtitle gives a card with only its title.
        if (subtitle != null) add(card, text(context, subtitle, 12, MUTED, false), 4);
    }

    static TextView text(Context context, String text, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setTypeface(AppTypography.font(context, bold));
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        // With RTL text direction, START gravity aligns lines to the right.
        view.setGravity(Gravity.START);
        // Adds 2 dp of extra spacing on top of the normal line height (multiplier 1).
        view.setLineSpacing(dp(context, 2), 1f);
        return view;
    }

    static void input(EditText field, String hint, boolean singleLine) {
        Context context = field.getContext();
        field.setHint(hint);
        if (singleLine) field.setSingleLine(true);
        field.setTextColor(INK);
        field.setHintTextColor(0xFF8A9BA6);
        field.setTextSize(15);
        field.setTypeface(AppTypography.font(context, false));
        field.setTextDirection(View.TEXT_DIRECTION_RTL);
        // Single-line fields centre their text vertically; multi-line fields start at the top so
        // text grows downward.
        field.setGravity(singleLine ? Gravity.CENTER_VERTICAL | Gravity.START : Gravity.TOP | Gravity.START);
        field.setBackground(plate(context, 0xFFFBFCFD, 0xFFB9CAD4, 12));
        field.setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10));
    }

    static void button(Button button, boolean primary) {
        Context context = button.getContext();
        button.setAllCaps(false);
        button.setTypeface(AppTypography.font(context, true));
        // Clearing the theme's tint and state animator lets the plate background show as drawn,
        // without the theme's colour or press elevation.
        button.setBackgroundTintList(null);
        button.setStateListAnimator(null);
        // A primary button is filled green with stroke 0; a secondary one is white with a
        // grey-blue edge.
        button.setBackground(plate(context, primary ? GREEN : Color.WHITE, primary ? 0 : 0xFF9FB7C4, 14));
        button.setTextColor(primary ? Color.WHITE : INK);
        // Both minimums are set: setMinHeight for the TextView and setMinimumHeight for the View.
        // This gives a 48 dp touch height either way.
        button.setMinHeight(dp(context, 48));
        button.setMinimumHeight(dp(context, 48));
    }

    static void alarm(CheckBox box) {
        box.setTextColor(ALARM);
        box.setTypeface(AppTypography.font(box.getContext(), true));
        box.setTextDirection(View.TEXT_DIRECTION_RTL);
        box.setButtonTintList(ColorStateList.valueOf(ALARM));
    }

    static void volume(SeekBar bar) {
        // The progress and thumb are tinted with the alarm red to match the alarm check box.
        bar.setProgressTintList(ColorStateList.valueOf(ALARM));
        bar.setThumbTintList(ColorStateList.valueOf(ALARM));
        // In RTL the bar fills from right to left.
        bar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        int padding = dp(bar.getContext(), 16);
        bar.setPadding(padding, dp(bar.getContext(), 8), padding, dp(bar.getContext(), 8));
    }

    static ScrollView scroll(Context context, View content, String tag) {
        ScrollView scroll = new ScrollView(context);
        scroll.setTag(tag);
        // ScrollView is a FrameLayout, so its single child takes FrameLayout params: full width,
        // with height wrapped so the content can grow past the viewport and scroll.
        scroll.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return scroll;
    }

    /** Restyles a dialog that is already shown: a pale window, green and ink buttons. */
    static void dialog(AlertDialog dialog) {
        Context context = dialog.getContext();
        // A window may be missing; then only the buttons are restyled.
        if (dialog.getWindow() != null) {
            // The plate is inset by 16 dp, which leaves a margin around the dialog's rounded
            // background.
            dialog.getWindow().setBackgroundDrawable(new InsetDrawable(
                    plate(context, 0xFFFCFDF9, 0xFFD5E0E6, 18), dp(context, 16)));
            dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
                AlertDialog.BUTTON_NEUTRAL}) {
            // AlertDialog creates its buttons when it is first shown, and buttons that were never
            // set return null. Both cases are skipped.
            Button button = dialog.getButton(which);
            if (button == null) continue;
            button.setAllCaps(false);
            button.setTypeface(AppTypography.font(context, true));
            // Only the positive button is green; negative and neutral buttons use the muted
            // colour.
            button.setTextColor(which == AlertDialog.BUTTON_POSITIVE ? GREEN : MUTED);
        }
    }

    /** Gives the hosts card, which OnlineHostStatus has filled with its title and rows, the app font. */
    static void hostStatus(LinearLayout hostsCard) {
        OwnerUi.fonts(hostsCard);
    }

    /** An empty Persian draft for an Arabic news field: the news has no Persian source text. */
    static OptionalDraftTranslation translation(Activity activity, EditText target,
            BooleanSupplier available, int maxChars) {
        // The empty string is passed as the Persian source, since Arabic news has none.
        return new OptionalDraftTranslation(activity, target, available, "", maxChars);
    }

    private static Drawable plate(Context context, int fill, int stroke, int radiusDp) {
        // Delegates to CommunityWorkflowChrome.plate so these panels share its shape drawing.
        return CommunityWorkflowChrome.plate(context, fill, stroke, radiusDp);
    }
}
