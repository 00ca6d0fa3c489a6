/*
 * Runs a fixed set of named checks against ScenarioState and folds the results into one text
 * report. Each check builds a fresh state, so no check depends on another. A check fails when it
 * returns false or throws, and an exception's message is appended to its name. refused treats only
 * IllegalArgumentException as the expected rejection; any other runtime exception escapes it and
 * the loop records a failure.
 */
package org.dralara.app;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Self-tests of the scenario model, run from the lab on request. */
final class ScenarioTests {
    private interface Check {
        boolean passes() throws Exception;
    }

    private ScenarioTests() {
    }

    private static boolean refused(Runnable change) {
        try {
            change.run();
            return false;
        } catch (IllegalArgumentException expected) {
            return true;
        }
    }

    /** Runs the tests and returns a report: the count passed and the name of each failure. */
    static String run() {
        // LinkedHashMap keeps the failure names in insertion order in the report.
        Map<String, Check> checks = new LinkedHashMap<>();
        checks.put("default sample", () -> {
            ScenarioState state = new ScenarioState();
            return state.stage() == 1 && state.own() != null;
        });
        checks.put("presets reach their stage", () -> {
            ScenarioState state = new ScenarioState();
            for (int stage = 1; stage <= 6; stage++) {
                state.preset(stage);
                if (state.stage() != stage) return false;
            }
            return true;
        });
        checks.put("JSON round trip", () -> {
            ScenarioState state = new ScenarioState();
            state.preset(2);
            state.assignToMe();
            state.ensureVoting(1_000L);
            // member-2 exists because preset(2) fills the group to capacity, and with no
            // candidates listed any member may be voted for.
            state.setVote(state.own(), "member-2");
            String encoded = state.encode().toString();
            // Compares the text of a second encode with the first, so any field that decode loses
            // or alters shows up.
            return ScenarioState.decode(new JSONObject(encoded)).encode().toString().equals(encoded);
        });
        checks.put("bounds", () -> {
            ScenarioState state = new ScenarioState();
            // The final capacity test confirms that the refused calls left the state unchanged.
            return refused(() -> state.resize(101, 1)) && refused(() -> state.resize(10, 11))
                    && refused(() -> state.preset(7)) && state.capacity == 10;
        });
        checks.put("own assignments", () -> {
            ScenarioState state = new ScenarioState();
            state.preset(2);
            state.assignToMe();
            // Assigning a helper invites no one, so the stage stays 2.
            return state.ownAssignments() == 1 && state.stage() == 2;
        });
        checks.put("votes only for candidates", () -> {
            ScenarioState state = new ScenarioState();
            state.preset(4);
            state.votingCandidates.add("member-2");
            // member-1 is a member but not a listed candidate, so the vote is refused and none is
            // recorded.
            return refused(() -> state.setVote(state.own(), "member-1")) && state.votes() == 0;
        });
        List<String> failed = new ArrayList<>();
        for (Map.Entry<String, Check> check : checks.entrySet()) {
            try {
                if (!check.getValue().passes()) failed.add(check.getKey());
            } catch (Exception e) {
                failed.add(check.getKey() + " (" + e.getMessage() + ")");
            }
        }
        // Six checks with one failure give "Scenario model: 5/6 passed; failed: bounds".
        return "Scenario model: " + (checks.size() - failed.size()) + "/" + checks.size()
                + " passed" + (failed.isEmpty() ? "" : "; failed: " + String.join(", ", failed));
    }
}
