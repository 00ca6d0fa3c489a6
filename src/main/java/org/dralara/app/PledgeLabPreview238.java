// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

/** Sample participation states for previewing the pledge page in the text laboratory. */
final class PledgeLabPreview238 {
    private PledgeLabPreview238() {
    }

    static IndividualParticipation.State copy(IndividualParticipation.State real, int sample) {
        return null;
    }

    static boolean valid(int sample) {
        return false;
    }
}
