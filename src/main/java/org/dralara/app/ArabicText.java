/*
 * Shows Arabic text in views and builds Arabic char sequences. Each path pins the text to the
 * Arabic locale and a right-to-left direction. `originalSize` hands the size lookup to
 * ArabicCatalog.
 */
package org.dralara.app;

import android.text.BidiFormatter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.LocaleSpan;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows Arabic text as is, outside UI-text rewriting, and knows the original sizes of Arabic
 * texts. Arabic text is shaped under the Arabic locale and laid out right to left, so its letters
 * and digits take their Arabic forms inside the Persian app.
 */
final class ArabicText {
    static final Locale ARABIC = Locale.forLanguageTag("ar");

    private ArabicText() {
    }

    /** The size the text was first shown at, as ArabicCatalog recorded it, or fallback. */
    static float originalSize(String source, float fallback) {
        return ArabicCatalog.originalSize(source, fallback);
    }

    /** Sets the text as given and marks the view so UiTextWindows never rewrites it. */
    static void raw(TextView view, String text) {
        // The skip tag goes on before the text is handed to UiTextWindows.plain.
        view.setTag(UiTextWindows.SKIP);
        view.setTextLocale(ARABIC);
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        UiTextWindows.plain(view, text);
    }

    /** Text for dialog titles and list rows: kept right to left whatever it starts with. */
    static CharSequence trustedText(String text) {
        // The formatter is built for a right-to-left context. unicodeWrap isolates text whose own
        // direction differs, so a leading Latin word or digit cannot flip the line.
        SpannableString value = new SpannableString(BidiFormatter.getInstance(true).unicodeWrap(text));
        // The span covers the whole wrapped value, including any added direction marks. Inclusive
        // ends keep it over text inserted at either edge.
        value.setSpan(new LocaleSpan(ARABIC), 0, value.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return value;
    }
}
