// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

/** The period after an alert siren during which screens show a red visual pulse. */
final class SirenVisualPulse {
    private SirenVisualPulse() {
    }

    static void started() {
    }

    /** Milliseconds left in the current pulse, 0 or less when none. */
    static long remaining() {
        return 0L;
    }
}
