// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

/** The Bluetooth drill/test coordinator opened from the admin panel. */
final class DrillTest {
    private DrillTest() {
    }

    static void coordinator(MainActivity owner) {
    }
}
