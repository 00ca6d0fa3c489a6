/*
 * Checks JourneyHub's two gates on an IndividualParticipation.State and its pulse curve. eligible
 * needs a joined user who pledged and who either completed the invitation or picked an outreach
 * method. ready also needs the stored choice, which counts only once eligible holds. pulseStrength
 * maps a position in the cycle to a strength that is 0 at both ends and 1 at the middle, and is
 * mirror-symmetric about the middle.
 */
package org.dralara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The personal journey hub's readiness rules. */
public class JourneyHubTest {
    /**
     * Builds a state field by field. The chose argument lands in ready, which is the stored choice
     * and not the computed readiness.
     */
    private static IndividualParticipation.State state(boolean joined, boolean invited,
            String outreach, boolean pledged, boolean chose) {
        IndividualParticipation.State state = new IndividualParticipation.State();
        state.joined = joined;
        state.invitationCompleted = invited;
        state.outreachMethod = outreach;
        state.pledged = pledged;
        state.ready = chose;
        return state;
    }

    @Test
    public void eligibilityNeedsBothMissionsAndReadinessNeedsTheChoiceToo() {
        // Both missions: the flyer (printed or invited) and the pledge, by a joined user.
        assertTrue(JourneyHub.eligible(state(true, false, "print", true, false)));
        assertTrue(JourneyHub.eligible(state(true, true, null, true, false)));
        assertFalse(JourneyHub.eligible(state(true, false, null, true, false)));
        assertFalse(JourneyHub.eligible(state(true, true, "print", false, false)));
        assertFalse(JourneyHub.eligible(state(false, true, "print", true, false)));
        assertTrue(JourneyHub.ready(state(true, false, "print", true, true)));
        assertFalse(JourneyHub.ready(state(true, false, "print", true, false)));
        // A choice made before the missions are done does not count.
        assertFalse(JourneyHub.ready(state(true, false, "print", false, true)));
    }

    @Test
    public void pulseBreathesOncePerCycleWithoutAJumpOnWrap() {
        assertEquals(0f, JourneyHub.pulseStrength(0f), 1e-6);
        assertEquals(1f, JourneyHub.pulseStrength(.5f), 1e-6);
        // Equal values at 0 and 1 mean the curve closes on itself, so wrapping from 1 back to 0
        // shows no jump.
        assertEquals(JourneyHub.pulseStrength(0f), JourneyHub.pulseStrength(1f), 1e-6);
        assertEquals(JourneyHub.pulseStrength(.25f), JourneyHub.pulseStrength(.75f), 1e-6);
    }
}
