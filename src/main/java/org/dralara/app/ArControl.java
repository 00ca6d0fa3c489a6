// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

/** Maps UI-text sources to and from the Arabic namespace ("@ui-ar-v1:") and its editor form. */
final class ArControl {
    private ArControl() {
    }

    static boolean namespace(String source) {
        return false;
    }

    static String canonical(String source) {
        return "";
    }

    static boolean font(String source) {
        return false;
    }

    static boolean text(String source) {
        return false;
    }

    static String source(String source) {
        return "";
    }

    static String fontSource(String source) {
        return "";
    }

    static String editorDisplay(String value) {
        return "";
    }

    static String editorCanonical(String value) {
        return "";
    }
}
