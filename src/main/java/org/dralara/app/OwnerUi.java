/*
 * Presents owner-tool text and dialogs with right-to-left layout and the app typeface. Dialogs
 * made through Builder are fully built, switched to right-to-left and given the app font on every
 * text view before they are returned. Strings that are only displayed pass through a right-to-left
 * BidiFormatter wrap, while text that is read back goes through UiTextWindows.plain unwrapped.
 * fonts walks a view tree recursively and is shared by the dialog builder and any caller holding
 * its own views.
 */
package org.dralara.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.BidiFormatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Text and dialog helpers for owner/admin tools. Their texts are literal: no live replacement, no
 * brand rewriting. Text shown, not read back, is bidi-wrapped for the right-to-left context, so
 * a left-to-right message such as a server error keeps its order.
 */
final class OwnerUi {
    private OwnerUi() {
    }

    /**
     * An AlertDialog builder for owner tools. The content is built at create(), so the dialog is
     * right-to-left and in the app font before it shows.
     */
    static final class Builder extends AlertDialog.Builder {
        Builder(Context context) {
            super(context);
        }

        @Override public AlertDialog create() {
            AlertDialog dialog = super.create();
            // Forces the dialog to build its content views now, so the decor view already holds
            // the title, message and button text views that fonts must reach; without it the tree
            // could still be empty.
            dialog.create();
            View decor = dialog.getWindow().getDecorView();
            // Set on the decor view so the children that inherit their direction follow it.
            decor.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            fonts(decor);
            return dialog;
        }
    }

    /**
     * Sets the literal text and drops any template binding, so nothing rewrites it. Edit fields
     * read their text back, so it is set unwrapped.
     */
    static void setText(TextView view, String text) {
        UiTextWindows.plain(view, text);
    }

    /** The literal wrapped for a right-to-left context; null stays null. */
    static CharSequence text(String text) {
        // The true argument selects a right-to-left context, so a left-to-right run inside it
        // keeps its own order.
        return BidiFormatter.getInstance(true).unicodeWrap(text);
    }

    /**
     * Each label is wrapped through text, so a null label stays null in its slot; a null array
     * fails at its length.
     */
    static CharSequence[] items(String[] labels) {
        CharSequence[] items = new CharSequence[labels.length];
        for (int i = 0; i < labels.length; i++) items[i] = text(labels[i]);
        return items;
    }

    /**
     * Returns the toast unshown; the caller shows or cancels it. A missing message, such as an
     * exception's null one, shows as an empty toast instead of failing.
     */
    static Toast toast(Context context, String text, int duration) {
        return Toast.makeText(context, text == null ? "" : text(text), duration);
    }

    /** Gives every text of the tree the app font, keeping its weight, without touching the text. */
    static void fonts(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            Typeface current = text.getTypeface();
            // A view with no typeface is treated as regular weight; a bold one is asked for the
            // bold app font.
            text.setTypeface(AppTypography.font(view.getContext(), current != null && current.isBold()));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recursion depth equals the depth of the view tree, and a TextView that is also a
            // ViewGroup gets both steps.
            for (int i = 0; i < group.getChildCount(); i++) fonts(group.getChildAt(i));
        }
    }
}
