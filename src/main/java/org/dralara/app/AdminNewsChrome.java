// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

/** Building and styling helpers for the admin news panels: columns, cards, fields and dialogs. */
final class AdminNewsChrome {
    private AdminNewsChrome() {
    }

    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static LinearLayout column(Context context, String tag, int paddingDp) {
        return null;
    }

    static LinearLayout card(Context context, String tag, boolean emphasized) {
        return null;
    }

    static void add(LinearLayout parent, View child, int topMarginDp) {
    }

    static void heading(LinearLayout card, String title, String subtitle, boolean emphasized) {
    }

    static TextView text(Context context, String text, int sizeSp, int color, boolean bold) {
        return null;
    }

    static void input(EditText field, String hint, boolean singleLine) {
    }

    static void button(Button button, boolean primary) {
    }

    static void alarm(CheckBox box) {
    }

    static void volume(SeekBar bar) {
    }

    static ScrollView scroll(Context context, View content, String tag) {
        return null;
    }

    static void dialog(AlertDialog dialog) {
    }

    static void hostStatus(LinearLayout hostsCard) {
    }

    static OptionalDraftTranslation237 translation(Activity activity, EditText target,
            BooleanSupplier available, int maxChars) {
        return null;
    }
}
