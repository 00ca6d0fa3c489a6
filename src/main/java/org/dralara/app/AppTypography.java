/*
 * Lazily loads the Estedad weights and a separate Quran font from resources and caches them in
 * statics. `apply` walks a view tree recursively. For each non-editable text view it passes the
 * text through `AppBrand.display`, and it gives every text view a typeface chosen by tag while
 * keeping whether it was bold.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/** Loads Estedad and applies it to the app's explicit view hierarchy. */
final class AppTypography {
    private static Typeface regular;
    private static Typeface bold;
    private static Typeface medium;
    private static Typeface quran;

    /**
     * The first call loads all three Estedad weights together, which `medium()` relies on;
     * `synchronized` makes concurrent first calls load only once.
     */
    static synchronized Typeface font(Context context, boolean boldWeight) {
        if (regular == null) {
            regular = context.getResources().getFont(R.font.estedad_regular);
            bold = context.getResources().getFont(R.font.estedad_bold);
            medium = context.getResources().getFont(R.font.estedad_medium);
        }
        return boldWeight ? bold : regular;
    }

    static synchronized Typeface quran(Context context) {
        if (quran == null)
            quran = context.getResources().getFont(R.font.uthmanic_hafs);
        return quran;
    }

    /**
     * Calls `font` only to make sure the weights are loaded before `medium` is read.
     */
    static Typeface medium(Context context) {
        font(context, false);
        return medium;
    }

    static void apply(View root) {
        if (root instanceof TextView) {
            TextView text = (TextView) root;
            // Editable fields are skipped so user input is never rewritten.
            if (!(text instanceof EditText)) {
                String value = text.getText().toString();
                String visible = AppBrand.display(value);
                // Sets the text only when the display form differs, so unchanged views are left
                // alone.
                if (!value.equals(visible)) text.setText(visible);
            }
            // Boldness is read before the typeface is replaced, so a bold view stays bold; the tag
            // `quran-verse` selects the Quran font and `console-number` selects bold monospace.
            boolean wasBold = text.getTypeface() != null
                    && text.getTypeface().isBold();
            text.setTypeface("quran-verse".equals(text.getTag())
                    ? quran(root.getContext())
                    : "console-number".equals(text.getTag())
                    ? Typeface.create("monospace", Typeface.BOLD)
                    : font(root.getContext(), wasBold));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++)
                apply(group.getChildAt(i));
        }
    }
}
