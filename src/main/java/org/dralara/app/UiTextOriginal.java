/*
 * Decides, from the stored marker patch, whether original-text mode is on, and computes what each
 * source shows or is reset to under it. replacement serves display. target, resetSources and
 * fallbackSnapshot serve the reset engine through UiTextReset's environment. Persian and Arabic
 * are kept apart by switching the marker source and the phrase.
 */
package org.dralara.app;

import android.content.Context;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * The "original text" mode. Its marker, a UI text of value "1", shows every editable text that has
 * no published edit as the phrase «به‌روزرسانی»; edits published afterwards show as written. The
 * text reset switches the mode on and publishes the phrase over the existing edits, while
 * structural values (sizes, verse choices, step numbers) keep their approved value and templates
 * keep their placeholders, so every reset value stays valid. The Arabic edition has its own marker
 * and phrase.
 */
final class UiTextOriginal {
    static final String MARKER = "حالت متن اورجینال";
    /**
     * Both keys are computed once. The Arabic one is built from ArControl.source of the marker.
     */
    private static final String PERSIAN_KEY = UiTextUpdates.key(MARKER);
    private static final String ARABIC_KEY = UiTextUpdates.key(ArControl.source(MARKER));

    private UiTextOriginal() {
    }

    static boolean isMarker(String source) {
        return MARKER.equals(ArControl.canonical(source));
    }

    private static String marker(boolean arabic) {
        return arabic ? ArControl.source(MARKER) : MARKER;
    }

    static boolean enabled(Context context, boolean arabic) {
        Map<String, UiTextUpdates.Patch> current = arabic
                ? ArabicUiTextState.current(context) : UiTextUpdates.current(context);
        UiTextUpdates.Patch patch = current.get(arabic ? ARABIC_KEY : PERSIAN_KEY);
        // Only the exact value "1" turns the mode on. Any other value, or no patch at all, leaves
        // it off.
        return patch != null && "1".equals(patch.value);
    }

    static String phrase(boolean arabic) {
        return arabic ? "تحديث" : "به\u200cروزرسانی";
    }

    /** The forced text for source while the mode is on, or null when no replacement applies. */
    static String replacement(Context context, boolean arabic, String source, String storedValue) {
        // Passing null as the baseline makes a flyer field too short for the phrase yield null, so
        // that field keeps its normal text.
        if (storedValue != null || !enabled(context, arabic) || !textual(source)) return null;
        return target(source, null, arabic);
    }

    static Set<String> resetSources(boolean arabic) {
        return Collections.singleton(marker(arabic));
    }

    /** The value the reset publishes for source, given its approved baseline value. */
    static String target(String source, String baseline, boolean arabic) {
        // The marker itself is published as "1", which switches the mode on.
        if (isMarker(source)) return "1";
        if (!textual(source)) return baseline;
        String canonical = ArControl.canonical(source);
        PdfFlyerCopy.Field field = PdfFlyerCopy.bySource(canonical);
        StringBuilder value = new StringBuilder(phrase(arabic));
        // Placeholders come from the flyer field's default text, or from the source itself.
        // Template names count and group give the phrase followed by " {count} {group}".
        for (String name : UiTextTemplates.names(field == null ? canonical : field.defaultText))
            value.append(" {").append(name).append('}');
        // A flyer field too short for the phrase, such as a step number, keeps its approved value.
        return field != null && value.length() > field.maxChars ? baseline : value.toString();
    }

    /**
     * What source showed before a reset when it had no published value: the phrase while the mode
     * was already on, else its default.
     */
    static String fallbackSnapshot(Map<String, UiTextResetPlan.Record> current, String source,
                                   String defaultValue, boolean arabic) {
        UiTextResetPlan.Record mode = current.get(marker(arabic));
        // A missing marker record, or one whose value is not "1", keeps the default.
        return mode == null || !"1".equals(mode.value) ? defaultValue
                : target(source, defaultValue, arabic);
    }

    /**
     * The editable texts the mode and the reset turn into the phrase: everything the reset may
     * touch except the marker, font sizes and verse choices.
     */
    private static boolean textual(String source) {
        String canonical = ArControl.canonical(source);
        // Composed from the reset's own editable rule, so the mode never reaches a source the
        // reset could not restore.
        return UiTextReset.editable(canonical) && !isMarker(canonical)
                && !UiFontUpdates.control(canonical) && QuranCatalog.selectionStage(canonical) == 0;
    }
}
