/*
 * Builds plates and applies them as the surfaces of workflow cards, buttons, dialog content shells
 * and dialog windows. The accent colour passed to each helper sets their edges, fills and button
 * text. readable picks ink or white for text on a coloured fill. Heights and radii go through
 * CommunityTheme.dp.
 */
package org.dralara.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Styling helpers for the community workflow: light plates with an accent edge, accent buttons,
 * dialog shells and windows.
 */
final class CommunityWorkflowChrome {
    static final int PAPER = 0xFFF7FBFC;
    static final int INK = 0xFF0B1424;

    private CommunityWorkflowChrome() {
    }

    /** A rounded plate; a stroke colour of 0 draws no edge. */
    static Drawable plate(Context context, int fillColor, int strokeColor, int radiusDp) {
        GradientDrawable plate = new GradientDrawable();
        plate.setColor(fillColor);
        plate.setCornerRadius(CommunityTheme.dp(context, radiusDp));
        // A stroke colour of 0, including fully transparent black, means no edge at all.
        if (strokeColor != 0) plate.setStroke(Math.max(1, CommunityTheme.dp(context, 1)), strokeColor);
        return plate;
    }

    /** A light workflow card with a soft accent edge; a MissionCard also takes the accent. */
    static void card(LinearLayout panel, int accentColor) {
        Context context = panel.getContext();
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // The accent's colour is kept and its alpha replaced with 0x66; 0xFF087E68 becomes
        // 0x66087E68, a 40% edge.
        panel.setBackground(plate(context, PAPER, (accentColor & 0x00FFFFFF) | 0x66000000, 22));
        int padding = CommunityTheme.dp(context, 14);
        panel.setPadding(padding, padding, padding, padding);
        // Only MissionCard panels get the accent passed on; other panels only get the styling.
        if (panel instanceof MissionCard) ((MissionCard) panel).setMissionAccent(accentColor);
    }

    /** Primary buttons are filled with the accent, secondary ones outlined in it. */
    static void styleButton(Button button, int accentColor, boolean primary) {
        Context context = button.getContext();
        button.setAllCaps(false);
        button.setTypeface(AppTypography.font(context, true));
        button.setGravity(Gravity.CENTER);
        // Clearing the tint lets the plate show its own colours instead of a theme tint over them.
        button.setBackgroundTintList(null);
        // Primary buttons are filled with the accent and have no edge; secondary ones are paper
        // with an accent edge.
        button.setBackground(plate(context, primary ? accentColor : PAPER, primary ? 0 : accentColor, 18));
        button.setTextColor(primary ? readable(accentColor) : accentColor);
        // TextView's minimum height and View's minimum height are separate values, so both are set
        // to 48 dp.
        button.setMinHeight(CommunityTheme.dp(context, 48));
        button.setMinimumHeight(CommunityTheme.dp(context, 48));
    }

    /** A light shell around dialog content, edged in the accent. */
    static FrameLayout wrap(Context context, View content, int accentColor) {
        FrameLayout shell = new FrameLayout(context);
        shell.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // A lighter edge than on cards: alpha 0x55 in place of 0x66.
        shell.setBackground(plate(context, PAPER, (accentColor & 0x00FFFFFF) | 0x55000000, 22));
        int padding = CommunityTheme.dp(context, 6);
        shell.setPadding(padding, padding, padding, padding);
        // Content fills the shell's width and wraps its height.
        shell.addView(content, new FrameLayout.LayoutParams(-1, -2));
        return shell;
    }

    /**
     * Restyles a dialog that is already shown: a light window edged in the accent and accent
     * buttons in the app font.
     */
    static void dialog(AlertDialog dialog, int accentColor) {
        Context context = dialog.getContext();
        // A dialog without a window skips only the window styling; its buttons are still restyled.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new InsetDrawable(plate(context, PAPER,
                    (accentColor & 0x00FFFFFF) | 0x66000000, 24), CommunityTheme.dp(context, 16)));
            dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
                AlertDialog.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            // Buttons the dialog never got are skipped.
            if (button == null) continue;
            button.setAllCaps(false);
            button.setTextColor(accentColor);
            button.setTypeface(AppTypography.font(context, true));
        }
    }

    /** Ink on light accents, white on dark ones. */
    static int readable(int background) {
        // With a cut at luminance 0.35, white gets ink, and a dark accent such as
        // CommunityTheme.ACCENT gets white.
        return Color.luminance(background) > 0.35f ? INK : Color.WHITE;
    }
}
