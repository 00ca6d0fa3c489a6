/*
 * Launches MainActivity through Robolectric as the launcher would, and checks which journey screen
 * its page holds. A new user gets the view tagged individual-journey, and someone in a group gets
 * the one tagged community-journey. The last test opens the text laboratory over a joined user's
 * screen. It then checks that closing the lab restores the root's child count and moves the
 * journey off the lab's page.
 */
package org.dralara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private MainActivity launch(Intent intent) {
        // setup drives the activity through create, start and resume, so the page is built before
        // any tag is looked up.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private IndividualJourneyScreen personal(MainActivity activity) {
        // Null when the page shows a different screen, which the tests use as the negative check.
        return activity.page.findViewWithTag("individual-journey");
    }

    @Test
    public void launcherOpensThePersonalJourneyOfANewUser() {
        Intent launcher = launcher();
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        assertNotNull(personal(launch(launcher)));
    }

    @Test
    public void groupMemberSeesTheGroupJourney() throws Exception {
        // Creating a group on the active ledger before launch is enough to switch the start
        // screen.
        Ledger.active(app).create(10, "سارا", null);
        MainActivity activity = launch(launcher());
        assertNull(personal(activity));
        assertNotNull(activity.page.findViewWithTag("community-journey"));
    }

    @Test
    public void openLabShowsItsChosenPageUntilItCloses() throws Exception {
        IndividualParticipation.join(app, Ledger.active(app), null);
        MainActivity activity = launch(launcher());
        int views = activity.root.getChildCount();
        // A session still valid for 300 000 ms, that is, five minutes.
        activity.openTextLaboratory(new AdminClient.Session(
                "https://localhost/index.php", "token", null, System.currentTimeMillis() + 300_000));
        // The lab's left arrow steps from the actual stage 2 to the next page, stage 3.
        ArrayList<View> arrows = new ArrayList<>();
        activity.root.findViewsWithText(arrows, "صفحهٔ بعدی آزمایشگاه",
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The arrow is found by its content description, not by visible text.
        arrows.get(0).performClick();
        assertEquals(3, personal(activity).selectedStage);
        activity.closeTextLaboratory();
        // Closing removes every view the lab added and returns the journey to a stage other than
        // the lab's page 3.
        assertEquals(views, activity.root.getChildCount());
        assertNull(activity.textLab);
        assertFalse(personal(activity).selectedStage == 3);
    }
}
