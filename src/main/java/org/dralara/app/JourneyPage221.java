// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.view.View;

/** Blocks of the individual detail pages: introduction, process, info card and pledge facts. */
final class JourneyPage221 {
    private JourneyPage221() {
    }

    static View introduction(IndividualJourneyScreen screen, String title, String status,
            String body) {
        return null;
    }

    static View process(IndividualJourneyScreen screen) {
        return null;
    }

    static View card(IndividualJourneyScreen screen, String title, String body) {
        return null;
    }

    static View pledgeFacts(IndividualJourneyScreen screen) {
        return null;
    }
}
