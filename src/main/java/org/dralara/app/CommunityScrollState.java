// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

/** Tracks the community screen's pending automatic scroll so a touch or hint can cancel it. */
final class CommunityScrollState {
    private CommunityScrollState() {
    }

    static void cancel(CommunityJourneyScreen screen) {
    }
}
