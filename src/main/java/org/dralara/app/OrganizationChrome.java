/*
 * Holds shared colours and helpers for the dark organisation panels. plate builds a rounded solid
 * drawable. dialog must run after the AlertDialog is shown: it replaces the window background with
 * an inset dark plate, walks the decor view tree to recolour dark TextViews, and styles whichever
 * standard buttons exist.
 */
package org.dralara.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/** Styling helpers for the dark organisation panels and the dialogs opened from them. */
final class OrganizationChrome {
    /**
     * NIGHT is a dark background at about 95% opacity. TEXT and ACTION are the light text and
     * button colours used on it.
     */
    static final int NIGHT = 0xF2061412;
    static final int TEXT = 0xFFE8F9EE;
    static final int ACTION = 0xFFA6FFC0;

    private OrganizationChrome() {
    }

    /** A flat rounded plate in the given fill. */
    static Drawable plate(Context context, int fillColor, int radiusDp) {
        GradientDrawable plate = new GradientDrawable();
        plate.setColor(fillColor);
        plate.setCornerRadius(CommunityTheme.dp(context, radiusDp));
        return plate;
    }

    /**
     * Restyles a dialog that is already shown: a dark window, light text where the text was dark,
     * light green buttons, right to left.
     */
    static void dialog(AlertDialog dialog) {
        Context context = dialog.getContext();
        // A dialog without a window is left unchanged.
        if (dialog.getWindow() == null) return;
        // The 16dp inset leaves a transparent margin around the plate, whose corners are rounded
        // by 6dp, so the dark panel sits inside the window bounds.
        dialog.getWindow().setBackgroundDrawable(new InsetDrawable(plate(context, NIGHT, 6),
                CommunityTheme.dp(context, 16)));
        View decor = dialog.getWindow().getDecorView();
        decor.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        lighten(decor);
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
                AlertDialog.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            // getButton gives null for a button the dialog lacks, and that button is skipped.
            if (button == null) continue;
            button.setAllCaps(false);
            button.setTextColor(ACTION);
            button.setTypeface(AppTypography.font(context, true));
        }
    }

    /** Dark text, the platform's default on a light dialog, would vanish on the dark window. */
    private static void lighten(View view) {
        // Only text with luminance under 0.3 is changed, so light or bright text keeps its colour.
        // For example, black, at luminance 0, becomes TEXT, while white, at 1, stays white.
        if (view instanceof TextView
                && Color.luminance(((TextView) view).getCurrentTextColor()) < 0.3f) {
            ((TextView) view).setTextColor(TEXT);
        }
        // The walk recurses through every ViewGroup, so nested title, message and list views are
        // reached too.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) lighten(group.getChildAt(i));
        }
    }
}
