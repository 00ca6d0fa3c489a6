/*
 * Maps stage numbers onto the four page numbers of the journey. Stage 4 shares page 4 with stage
 * 5.
 */
package org.dralara.app;

/** Titles of the four journey nodes (stages 1, 2, 3, 5) and the page number of a stage. */
final class StageLabels {
    /** The short step titles of the group journey: GuidedJourneyScreen.SHORT's. */
    static final String[] TITLES = GuidedJourneyScreen.SHORT.clone();
    private static final int[] STEPS = {1, 2, 3, 5};

    private StageLabels() {
    }

    /** The display number 1..4 of stage: 5 and above give 4, 0 or less gives 1. */
    static int number(int stage) {
        for (int index = 0; index < STEPS.length; index++) {
            // The first step at or above stage wins: stage 4 finds 5 at index 3 and gives 4.
            if (STEPS[index] >= stage) return index + 1;
        }
        return STEPS.length;
    }
}
