/*
 * Converts between Persian UI-text sources and their Arabic text and font controls by adding or
 * stripping fixed prefixes. editorDisplay wraps placeholders in direction isolates for editing,
 * and editorCanonical removes those and other direction marks before a value is stored.
 */
package org.dralara.app;

/**
 * Maps UI-text sources to and from the Arabic namespace and its editor form. A Persian source s
 * has its Arabic text under "@ui-ar-v1:text:" + s and its Arabic font size under
 * "@ui-ar-v1:font:" + s. Everything else, including the Persian font controls, is not Arabic.
 */
final class ArControl {
    static final String NAMESPACE = "@ui-ar-v1:";
    static final String TEXT = NAMESPACE + "text:";
    static final String FONT = NAMESPACE + "font:";

    private ArControl() {
    }

    static boolean namespace(String source) {
        return source.startsWith(NAMESPACE);
    }

    /** The Persian source of an Arabic text control; any other source is returned unchanged. */
    static String canonical(String source) {
        // For example, "@ui-ar-v1:text:x" gives "x". A font control or plain source is returned as
        // it is.
        return text(source) ? source.substring(TEXT.length()) : source;
    }

    static boolean font(String source) {
        return source.startsWith(FONT);
    }

    static boolean text(String source) {
        return source.startsWith(TEXT);
    }

    /** The control form under which an Arabic text is stored; namespaced sources stay as given. */
    static String source(String source) {
        // Adding the text prefix only to sources outside the namespace makes repeated calls return
        // the same result.
        return namespace(source) ? source : TEXT + source;
    }

    static String fontSource(String source) {
        // The source is canonicalised first, so a plain source and its Arabic text control map to
        // the same font control.
        return FONT + canonical(source);
    }

    /**
     * The editor shows each {placeholder} as an isolated run, so its Persian name and braces keep
     * their order inside Arabic sentences that also hold digits or Latin text.
     */
    static String editorDisplay(String value) {
        // Each {…} with no nested braces is wrapped in U+2068 (first strong isolate) and U+2069
        // (pop directional isolate). For example, "{name}" becomes U+2068 "{name}" U+2069.
        return value.replaceAll("\\{[^{}]+\\}", "\u2068$0\u2069");
    }

    /**
     * The stored form of an edited value: line ends become "\n", and the invisible direction
     * marks that the editor, keyboards or pasted text add are dropped. It undoes editorDisplay.
     */
    static String editorCanonical(String value) {
        // CRLF is replaced before lone CR, so "\r\n" becomes one "\n" and not two. The removed set
        // covers LRM, RLM, the Arabic letter mark, embeddings and overrides, and the isolates that
        // editorDisplay added.
        return value.replace("\r\n", "\n").replace('\r', '\n')
                .replaceAll("[\u200e\u200f\u061c\u202a-\u202e\u2066-\u2069]", "");
    }
}
