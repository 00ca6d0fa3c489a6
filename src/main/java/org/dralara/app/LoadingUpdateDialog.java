/*
 * Builds the whole content of the required-update dialog when it is constructed. The content is a
 * vertical right-to-left column. The loading view takes all the spare height, and a padded bottom
 * row holds the single re-download button. Placeholder positive and negative buttons are added as
 * well. The dialog gives none of these any behaviour; the fields fresh and controls hand the
 * button and its row to the owning gate, which wires them up.
 */
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The full-screen required-update dialog: the loading view, a re-download button under it, and
 * the positive and negative actions. Everything exists from construction, so the gate can reach
 * fresh and controls, and after show() both buttons, before it sets their texts and listeners.
 */
final class LoadingUpdateDialog extends AlertDialog {
    final Button fresh;
    final View controls;

    LoadingUpdateDialog(Activity owner, AccessLoadingView view) {
        super(owner);
        LinearLayout content = new LinearLayout(owner);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        content.setBackgroundColor(0xFF020609);
        // Width -1 and height 0 with weight 1 make the loading view fill whatever height the
        // button row leaves.
        content.addView(view, new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout row = new LinearLayout(owner);
        row.setGravity(Gravity.CENTER);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // 8 dp converted to pixels and rounded; for example, density 2.0 gives 16 px on every side
        // of the row.
        int padding = Math.round(8 * owner.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        fresh = new Button(owner);
        fresh.setText("دانلود دوبارهٔ فایل");
        fresh.setAllCaps(false);
        fresh.setTypeface(AppTypography.font(owner, true));
        fresh.setBackground(null);
        row.addView(fresh, new LinearLayout.LayoutParams(-2, -2));
        // controls refers to the whole row, so hiding it hides the button together with its
        // padding.
        controls = row;
        content.addView(row, new LinearLayout.LayoutParams(-1, -2));
        setView(content);
        // The gate gives these their texts and listeners after show(); the texts here are what
        // they read before that.
        setButton(BUTTON_POSITIVE, "دریافت و نصب", (OnClickListener) null);
        // The casts to OnClickListener pick that overload of setButton for the null listener.
        setButton(BUTTON_NEGATIVE, "بررسی دوباره", (OnClickListener) null);
    }
}
