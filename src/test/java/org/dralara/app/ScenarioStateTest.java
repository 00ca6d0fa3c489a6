/*
 * Tests ScenarioState by itself: how stage() is derived from the sample's data, that encode and
 * decode round-trip every field and reject values out of bounds, and that the largest allowed
 * sample stays under the 64 KiB snapshot limit applied by ScenarioPreviewActivity.decodeSnapshot.
 */
package org.dralara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ScenarioStateTest {
    @Test
    public void stageFollowsTheSampleDataUnlessForced() {
        ScenarioState state = new ScenarioState();
        // A new state is at stage 1, and each later stage needs the data of the one before.
        // Resizing to 3 of 3 gives 2, inviting everyone gives 3, pledges from all give 4, both
        // amin flags give 5 and the charity flag gives 6.
        assertEquals(1, state.stage());
        state.resize(3, 3);
        assertEquals(2, state.stage());
        state.setAllInvited(true);
        assertEquals(3, state.stage());
        for (ScenarioState.Member member : state.members) member.pledgeSet = true;
        assertEquals(4, state.stage());
        state.aminComplete = true;
        state.finalAmin = true;
        assertEquals(5, state.stage());
        state.finalCharity = true;
        assertEquals(6, state.stage());
        // A nonzero forcedStage wins over the derived stage, even when it is lower.
        state.forcedStage = 2;
        assertEquals(2, state.stage());
    }

    @Test
    public void encodeAndDecodeRoundTripEveryField() throws Exception {
        ScenarioState state = new ScenarioState();
        state.preset(5);
        state.members.get(2).helper = "member-2";
        state.votingCandidates.add("member-2");
        state.setVote(state.own(), "member-2");
        state.notice = "پرداخت به خیریه";
        state.nationalPotential = 123456;
        String encoded = state.encode().toString();
        // Comparing the encoded strings shows that every field survives decode, and that save and
        // load keep the same JSON.
        assertEquals(encoded, ScenarioState.decode(new JSONObject(encoded)).encode().toString());
        state.save(RuntimeEnvironment.getApplication());
        assertEquals(encoded, ScenarioState.load(RuntimeEnvironment.getApplication()).encode().toString());
    }

    @Test
    public void decodeRefusesWhatIsOutOfBounds() throws Exception {
        String valid = new ScenarioState().encode().toString();
        ScenarioState.decode(new JSONObject(valid));
        // Each edit breaks one rule in otherwise valid JSON: a range, a value type, a member id
        // out of sequence, a helper or vote naming a member it may not name, the cents ceiling, or
        // an unknown key.
        String[][] edits = {
                {"\"capacity\":10", "\"capacity\":101"},
                {"\"capacity\":10", "\"capacity\":\"10\""},
                {"\"background\":0", "\"background\":5"},
                {"\"forcedStage\":0", "\"forcedStage\":7"},
                {"\"id\":\"member-1\"", "\"id\":\"member-2\""},
                {"\"helper\":\"\"", "\"helper\":\"member-1\""},
                {"\"voteFor\":\"\"", "\"voteFor\":\"member-9\""},
                {"\"cents\":0", "\"cents\":1000000000001"},
                {"\"notice\":\"\"", "\"notice\":\"\",\"extra\":1"},
        };
        for (String[] edit : edits) {
            try {
                ScenarioState.decode(new JSONObject(valid.replace(edit[0], edit[1])));
                fail(edit[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
        ScenarioState state = new ScenarioState();
        // resize takes capacity, then member count. Capacity must be 1 to 100 and members 1 up to
        // capacity, so 0/1, 101/1, 5/6 and 5/0 all throw.
        for (int[] size : new int[][] {{0, 1}, {101, 1}, {5, 6}, {5, 0}}) {
            try {
                state.resize(size[0], size[1]);
                fail(size[0] + "/" + size[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void theLargestSampleFitsThe64KiBLimit() throws Exception {
        ScenarioState state = new ScenarioState();
        state.resize(100, 100);
        // The worst case is 100 members with 60-letter names, an 80-letter title and a 1000-letter
        // notice. At two UTF-8 bytes a letter it must still encode within 64 KiB and decode back
        // to 100 members.
        String name = "نام".repeat(20);
        for (ScenarioState.Member member : state.members) member.name = name;
        state.title = name + name.substring(0, 20);
        state.notice = "ن".repeat(1000);
        String encoded = state.encode().toString();
        assertTrue(encoded.getBytes(StandardCharsets.UTF_8).length <= 64 * 1024);
        assertEquals(100, ScenarioPreviewActivity.decodeSnapshot(encoded).members.size());
    }
}
