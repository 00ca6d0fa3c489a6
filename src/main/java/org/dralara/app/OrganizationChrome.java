// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;

/** Styling helpers for the dark organisation panels and the dialogs opened from them. */
final class OrganizationChrome {
    private OrganizationChrome() {
    }

    static Drawable plate(Context context, int fillColor, int radiusDp) {
        return null;
    }

    static void dialog(AlertDialog dialog) {
    }
}
