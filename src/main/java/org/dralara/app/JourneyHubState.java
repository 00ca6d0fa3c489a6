/*
 * Maps a requested individual-journey stage to the stage that actually opens, given whether the
 * user has joined the ready members.
 */
package org.dralara.app;

/** Chooses which individual-journey stage (1, 2, 3 or 5) a requested stage leads to. */
final class JourneyHubState {
    private JourneyHubState() {
    }

    /**
     * Stages 2 and 3 open as asked. The news page (5, or anything past 3) opens only for a user
     * who has joined the ready members; everyone else, and every other value, lands on the hub
     * (stage 1), where the readiness choice is made.
     */
    static int destination(int requestedStage, boolean ready) {
        if (requestedStage == 2 || requestedStage == 3) return requestedStage;
        // Examples: 4 with ready gives 5, 5 without ready gives 1, and 0 or a negative value
        // always gives 1.
        return requestedStage > 3 && ready ? 5 : 1;
    }
}
