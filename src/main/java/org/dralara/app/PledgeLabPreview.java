/*
 * Returns a State built from the real one, with the fields for the chosen pledge-page sample
 * overwritten. valid tells callers which sample numbers copy handles.
 */
package org.dralara.app;

/**
 * Sample participation states for previewing the pledge page in the text laboratory: 0 is the
 * real state, 1 the page before a pledge, 2 the page after it. Nothing is recorded.
 */
final class PledgeLabPreview {
    private PledgeLabPreview() {
    }

    static IndividualParticipation.State copy(IndividualParticipation.State real, int sample) {
        IndividualParticipation.State preview = new IndividualParticipation.State(real);
        // Any sample other than 0 or 2 gets the sample 1 values, so callers check valid first.
        if (sample == 0) return preview;
        // Both samples stand where the amount can be entered: joined, with the flyer step done.
        preview.joined = true;
        preview.invitationCompleted = true;
        preview.pledged = sample == 2;
        // After a pledge, the real amount shows when there is one; otherwise a zero sample.
        preview.ownCents = sample == 2 && real.pledged ? real.ownCents : 0L;
        // Stage 5 for the page after the pledge, 3 for the page before it.
        preview.actualStage = sample == 2 ? 5 : 3;
        return preview;
    }

    static boolean valid(int sample) {
        return sample >= 0 && sample <= 2;
    }
}
