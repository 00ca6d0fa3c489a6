/*
 * Wraps a copy of a real group so that every stage check sees the previewed page instead of the
 * group's own stage.
 */
package org.dralara.app;

/** A real group shown as if it stood on the page the text laboratory is previewing. */
final class UiTextPageGroup extends Ledger.Group {
    private final int page;
    private final boolean collectionPage;

    UiTextPageGroup(Ledger.Group actual, int page, boolean collectionPage) {
        super(actual);
        this.page = page;
        this.collectionPage = collectionPage;
    }

    /**
     * The previewed page's stage. Stage 4, the collection step, has no page of its own and is
     * shown on the last page with stage 5; collectionPage previews it there.
     */
    @Override int stage() {
        // page is returned as the stage itself, so page 5 reports 5, and collectionPage reports 4
        // whatever page is.
        return collectionPage ? 4 : page;
    }
}
