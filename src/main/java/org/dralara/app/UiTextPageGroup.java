// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

/** A real group shown as if it stood on the page the text laboratory is previewing. */
final class UiTextPageGroup extends Ledger.Group {
    UiTextPageGroup(Ledger.Group actual, int page, boolean collectionPage) {
        super(actual);
    }
}
