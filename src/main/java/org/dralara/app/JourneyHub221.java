// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.view.View;

/** The individual journey hub: readiness state, the readiness block and the home mission cards. */
final class JourneyHub221 {
    private JourneyHub221() {
    }

    static boolean ready(IndividualParticipation.State state) {
        return false;
    }

    static boolean eligible(IndividualParticipation.State state) {
        return false;
    }

    static View readiness(IndividualJourneyScreen screen) {
        return null;
    }

    static View cards(IndividualJourneyScreen screen) {
        return null;
    }

    static float pulseStrength(float progress) {
        return 0f;
    }
}
