// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

/** Sample readiness sentences shown in the text laboratory's readiness-texts dialog. */
final class ReadinessLabSamples243 {
    static final String[] COPIES = {};

    private ReadinessLabSamples243() {
    }
}
