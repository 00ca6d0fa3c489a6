// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

/** The display form of a text as shown to users, with the app's brand applied. */
final class AppBrand {
    private AppBrand() {
    }

    static String display(String text) {
        return "";
    }
}
