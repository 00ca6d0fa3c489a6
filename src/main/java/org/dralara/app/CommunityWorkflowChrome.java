// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/** Styling helpers for the community workflow: plates, cards, buttons, dialog shells and windows. */
final class CommunityWorkflowChrome {
    private CommunityWorkflowChrome() {
    }

    static Drawable plate(Context context, int fillColor, int strokeColor, int radiusDp) {
        return null;
    }

    static void card(LinearLayout panel, int accentColor) {
    }

    static void styleButton(Button button, int accentColor, boolean primary) {
    }

    static FrameLayout wrap(Context context, View content, int accentColor) {
        return null;
    }

    static void dialog(AlertDialog dialog, int accentColor) {
    }
}
