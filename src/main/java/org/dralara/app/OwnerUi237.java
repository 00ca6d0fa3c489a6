// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

/** Text and dialog helpers for owner/admin tools, whose literal texts skip the UI-text rewriting. */
final class OwnerUi237 {
    private OwnerUi237() {
    }

    /** An AlertDialog builder for owner tools. */
    static final class Builder extends AlertDialog.Builder {
        Builder(Context context) {
            super(context);
        }
    }

    static void setText(TextView view, String text) {
    }

    static CharSequence text(String text) {
        return null;
    }

    static CharSequence[] items(String[] labels) {
        return null;
    }

    static Toast toast(Context context, String text, int duration) {
        return null;
    }
}
