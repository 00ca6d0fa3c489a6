// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

/** Explains what a group must do before a locked stage opens. */
final class StagePrerequisites {
    private StagePrerequisites() {
    }

    static String explanation(Ledger.Group group, int stage) {
        return "";
    }
}
