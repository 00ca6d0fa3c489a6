// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

/** Self-tests of the scenario model, run from the lab on request. */
final class ScenarioTests {
    private ScenarioTests() {
    }

    /** Runs the tests and returns a report. */
    static String run() {
        return "";
    }
}
