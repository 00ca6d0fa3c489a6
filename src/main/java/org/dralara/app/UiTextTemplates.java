/*
 * Finds {name} placeholders with one pattern and uses it both to fill texts for display and to
 * check edits. validate compares the names in an edited value with those in the source's canonical
 * text, or in its flyer field's default text, and throws at the first difference.
 */
package org.dralara.app;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills {name} placeholders in UI texts and checks that edited texts keep them. A text whose
 * source holds placeholders is a template: its values are filled in when it is shown, so an edit
 * must keep exactly those placeholders. A flyer field is checked against its default text, such
 * as the date header's {تاریخ}.
 */
final class UiTextTemplates {
    /**
     * Matches a brace pair around at least one non-brace character, so "{}" is never a placeholder
     * and in "{{a}}" only the inner "{a}" matches.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)\\}");

    private UiTextTemplates() {
    }

    /** Pairs are a placeholder name without braces followed by its value. */
    static Map<String, String> values(String... pairs) {
        Map<String, String> values = new LinkedHashMap<>();
        if (pairs == null) return values;
        // An odd last element has no value and is dropped: values("a", "1", "b") gives {a=1}.
        for (int index = 0; index + 1 < pairs.length; index += 2) {
            values.put(pairs[index], pairs[index + 1]);
        }
        return values;
    }

    /** Replaces each {name} with its value in one pass; unknown placeholders stay as written. */
    static String format(String template, Map<String, String> values) {
        if (template == null) return "";
        // With no values the template comes back unchanged, its placeholders included.
        if (values == null || values.isEmpty()) return template;
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuilder out = new StringBuilder();
        int last = 0;
        // Values are appended as they are and never searched again, so a value containing {x}
        // stays literal. Example: "{n} of {m}" with n=3 gives "3 of {m}".
        while (matcher.find()) {
            String value = values.get(matcher.group(1));
            out.append(template, last, matcher.start()).append(value == null ? matcher.group() : value);
            last = matcher.end();
        }
        return out.append(template, last, template.length()).toString();
    }

    /** The placeholder names of text, in order of first use. */
    static Set<String> names(String text) {
        // A set, so a repeated placeholder counts once, and validate ignores how often or in what
        // order names occur.
        Set<String> names = new LinkedHashSet<>();
        Matcher matcher = PLACEHOLDER.matcher(text);
        while (matcher.find()) names.add(matcher.group(1));
        return names;
    }

    /** True when the source itself is a template whose values are filled in on screen. */
    static boolean known(String source) {
        return !ArControl.font(source) && !names(ArControl.canonical(source)).isEmpty();
    }

    /**
     * A template's edit must name exactly its placeholders: none dropped, none added. Texts that
     * are not templates, and font sizes, take any value.
     */
    static void validate(String source, String value) throws Exception {
        if (ArControl.font(source)) return;
        String canonical = ArControl.canonical(source);
        PdfFlyerCopy.Field field = PdfFlyerCopy.bySource(canonical);
        // A flyer field's default text supplies the expected names; otherwise the canonical source
        // does.
        Set<String> expected = names(field == null ? canonical : field.defaultText);
        if (expected.isEmpty()) return;
        Set<String> found = names(value);
        // Missing names are reported before unknown ones, each time naming the first one found.
        for (String name : expected) {
            if (!found.contains(name))
                throw new IOException("جای‌نگهدار {" + name + "} را در متن نگه دارید؛ مقدار آن خودکار درج می‌شود.");
        }
        for (String name : found) {
            if (!expected.contains(name))
                throw new IOException("جای‌نگهدار {" + name + "} در این متن شناخته نیست.");
        }
    }
}
