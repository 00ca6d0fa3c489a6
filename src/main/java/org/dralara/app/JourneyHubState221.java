// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

/** Chooses which individual-journey stage (1, 2, 3 or 5) a requested stage leads to. */
final class JourneyHubState221 {
    private JourneyHubState221() {
    }

    static int destination(int requestedStage, boolean ready) {
        return 0;
    }
}
