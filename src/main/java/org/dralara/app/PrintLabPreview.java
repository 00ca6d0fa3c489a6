/*
 * Returns a State built from the real one for the print-page preview. Sample 1 rolls back
 * everything from the print intention onward, and sample 2 marks the intention done by print while
 * keeping the real pledge fields. valid bounds the sample number.
 */
package org.dralara.app;

/**
 * Sample participation states for previewing the print page in the text laboratory: 0 is the real
 * state, 1 the page before the print intention, 2 the page after it. Nothing is recorded.
 */
final class PrintLabPreview {
    private PrintLabPreview() {
    }

    static IndividualParticipation.State copy(IndividualParticipation.State real, int sample) {
        IndividualParticipation.State preview = new IndividualParticipation.State(real);
        // Sample 0 is the copy with nothing changed.
        if (sample == 0) return preview;
        preview.joined = true;
        if (sample == 1) {
            // Before the print intention nothing after it can have happened yet.
            preview.invitationCompleted = false;
            preview.outreachMethod = null;
            preview.pledged = false;
            preview.ownCents = 0L;
            preview.actualStage = 2;
        } else {
            preview.invitationCompleted = true;
            preview.outreachMethod = "print";
            // Never moves the stage backwards: a real stage of 5 stays 5, while a real stage of 1
            // becomes 3.
            preview.actualStage = Math.max(3, real.actualStage);
        }
        return preview;
    }

    static boolean valid(int sample) {
        return sample >= 0 && sample <= 2;
    }
}
