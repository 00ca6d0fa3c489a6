// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

/** The community look: a themed dialog builder, plates, and marks that keep views out of restyling. */
final class CommunityTheme {
    private CommunityTheme() {
    }

    /** An AlertDialog builder whose dialogs follow the community theme. */
    static final class Builder extends AlertDialog.Builder {
        Builder(Context context) {
            super(context);
        }
    }

    static boolean enabled(Context context) {
        return false;
    }

    static Drawable plate(Context context, int fillColor) {
        return null;
    }

    static void follow(View view) {
    }

    static void preserveDesign(View view) {
    }

    static void preserveColors(View view) {
    }
}
