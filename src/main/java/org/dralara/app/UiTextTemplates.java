// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Fills {name} placeholders in UI texts and checks that edited texts keep them. */
final class UiTextTemplates {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)\\}");

    private UiTextTemplates() {
    }

    /** Pairs are a placeholder name without braces followed by its value. */
    static Map<String, String> values(String... pairs) {
        Map<String, String> values = new LinkedHashMap<>();
        if (pairs == null) return values;
        for (int index = 0; index + 1 < pairs.length; index += 2) {
            values.put(pairs[index], pairs[index + 1]);
        }
        return values;
    }

    /** Replaces each {name} with its value in one pass; unknown placeholders stay as written. */
    static String format(String template, Map<String, String> values) {
        if (template == null) return "";
        if (values == null || values.isEmpty()) return template;
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuilder out = new StringBuilder();
        int last = 0;
        while (matcher.find()) {
            String value = values.get(matcher.group(1));
            out.append(template, last, matcher.start()).append(value == null ? matcher.group() : value);
            last = matcher.end();
        }
        return out.append(template, last, template.length()).toString();
    }

    static boolean known(String source) {
        return false;
    }

    static void validate(String source, String value) throws Exception {
    }
}
