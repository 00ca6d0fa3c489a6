// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

/** Sample participation states for previewing the print page in the text laboratory. */
final class PrintLabPreview239 {
    private PrintLabPreview239() {
    }

    static IndividualParticipation.State copy(IndividualParticipation.State real, int sample) {
        return null;
    }

    static boolean valid(int sample) {
        return false;
    }
}
