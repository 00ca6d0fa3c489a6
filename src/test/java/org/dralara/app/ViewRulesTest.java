/*
 * Robolectric tests for several of the app's views and helpers: the dollar ruler's bounds and
 * listener, a mission button that rechecks its availability, theme marks, a motion clock tied to
 * attachment, and the admin login gate. Each test gets a fresh activity whose content view is
 * screen, so adding a view to screen attaches it and removing it detaches it. Time moves only when
 * a test runs the main looper.
 */
package org.dralara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {
    private Activity activity;
    private FrameLayout screen;

    @Before public void open() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = new FrameLayout(activity);
        activity.setContentView(screen);
    }

    /**
     * Advances the main looper's clock by millis and runs every task that falls due in that span,
     * so delayed and repeating work runs at a known point.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Drags the ruler by whole ticks; a positive count moves the scale left, raising the value. */
    private static void drag(DollarRuler ruler, int ticks) {
        // One tick in pixels, so drags land on whole ticks at any density; at density 2 a 3-tick
        // drag moves the finger 6 × TICK_DP pixels.
        float step = DollarRuler.TICK_DP * ruler.getResources().getDisplayMetrics().density;
        // All three events start at x 500 and only the end x differs, so a negative ticks moves
        // the finger right and lowers the value.
        ruler.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 10, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE,
                500 - ticks * step, 10, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP,
                500 - ticks * step, 10, 0));
    }

    @Test public void rulerStaysInItsBoundsAndOnlyDraggingReportsValues() {
        DollarRuler ruler = new DollarRuler(activity);
        List<Integer> reported = new ArrayList<>();
        ruler.setOnValueChangedListener(reported::add);
        // 25,000,000 is past the top, and the listener stays silent because only a touch gesture
        // reports values.
        ruler.setValue(25_000_000);
        assertTrue("setValue must not call the listener", reported.isEmpty());
        // Past the top the scale does not move; back down it counts from 10,000,000.
        drag(ruler, 5);
        assertTrue(reported.isEmpty());
        // The whole three-tick gesture yields exactly one report.
        drag(ruler, -3);
        assertEquals(List.of(9_999_997), reported);
        // -40 is below the bottom, so dragging down reports nothing and two ticks up report 2,
        // which means the value was held at 0.
        ruler.setValue(-40);
        drag(ruler, -2);
        drag(ruler, 2);
        assertEquals(List.of(9_999_997, 2), reported);
        // A disabled ruler only shows its value.
        ruler.setEnabled(false);
        drag(ruler, 4);
        assertEquals(2, reported.size());
    }

    @Test public void missionButtonRechecksItsAvailabilityWhileAttached() {
        AtomicBoolean open = new AtomicBoolean(false);
        AtomicInteger asked = new AtomicInteger();
        GroupMissionButton button = new GroupMissionButton(activity, true);
        button.setAvailability(() -> { asked.incrementAndGet(); return open.get(); });
        assertFalse(button.isEnabled());
        screen.addView(button);
        open.set(true);
        // More than a second of looper time while attached must let at least one recheck flip the
        // state.
        idle(1_100);
        assertTrue("the button must re-enable without being told", button.isEnabled());
        open.set(false);
        idle(1_100);
        assertFalse(button.isEnabled());
        screen.removeView(button);
        // Supplier calls are counted at detach, and five more seconds must add none.
        int before = asked.get();
        idle(5_000);
        assertEquals("a detached button stops asking", before, asked.get());
    }

    @Test public void themeMarksKeepTagsAndGuardTheirViews() {
        LinearLayout root = new LinearLayout(activity);
        TextView plain = new TextView(activity);
        TextView kept = new TextView(activity);
        // Tags are set before the marks so the asserts can show that marking and following leave
        // them alone.
        plain.setTag("plain-part");
        kept.setTag(UiTextWindows.SKIP);
        plain.setTextColor(0xFF000000);
        kept.setTextColor(0xFF000000);
        plain.setBackgroundColor(0xFF123456);
        ColorDrawable own = new ColorDrawable(0xFF123456);
        kept.setBackground(own);
        CommunityTheme.preserveDesign(kept);
        CommunityTheme.preserveColors(kept);
        root.addView(plain);
        root.addView(kept);
        assertEquals("plain-part", plain.getTag());
        assertSame(UiTextWindows.SKIP, kept.getTag());
        // follow walks the tree from root. The unmarked view gets INK text and a background other
        // than a plain ColorDrawable, while the marked view keeps black text and the very same
        // drawable instance.
        CommunityTheme.follow(root);
        assertEquals(CommunityTheme.INK, plain.getCurrentTextColor());
        assertNotEquals(ColorDrawable.class, plain.getBackground().getClass());
        assertEquals(0xFF000000, kept.getCurrentTextColor());
        assertSame(own, kept.getBackground());
        assertEquals("plain-part", plain.getTag());
    }

    /**
     * Robolectric caps an endless animator at two periods and runs frames faster than its clock,
     * so these checks count frames and restarts, not milliseconds.
     */
    @Test public void motionRestartsEachPeriodOnlyWhileAttached() {
        View target = new View(activity);
        List<Float> progress = new ArrayList<>();
        new CommunityMotion(target, 1_000L, progress::add);
        idle(500);
        assertTrue("nothing moves before the view is attached", progress.isEmpty());
        screen.addView(target);
        idle(500);
        // Progress climbs from 0 to 1 and starts again near 0: it never runs back.
        int restarts = 0;
        for (int i = 1; i < progress.size(); i++) {
            float before = progress.get(i - 1), now = progress.get(i);
            assertTrue(now >= 0f && now <= 1f);
            // A drop counts as a restart only when it wraps from above 0.9 to below 0.1; any other
            // decrease fails.
            if (now < before) {
                restarts++;
                assertTrue(before > 0.9f && now < 0.1f);
            }
        }
        assertTrue(restarts > 0);

        View other = new View(activity);
        List<Float> stopped = new ArrayList<>();
        // The view is attached before the motion is built, so frames start at once, and five
        // single tasks let a few of them run before the detach.
        screen.addView(other);
        new CommunityMotion(other, 1_000L, stopped::add);
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        screen.removeView(other);
        int frames = stopped.size();
        idle(2_000);
        assertEquals("a detached view stops the clock", frames, stopped.size());

        View beacon = new View(activity);
        beacon.setTag("beacon");
        screen.addView(beacon);
        CommunityMotion.pulse(beacon);
        // Pulsing twice must still keep the scale between 1 and 1.04 over 60 tasks, while reaching
        // beyond 1.01.
        CommunityMotion.pulse(beacon);
        float widest = 1f;
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            assertTrue(beacon.getScaleX() >= 1f && beacon.getScaleX() <= 1.04f);
            widest = Math.max(widest, beacon.getScaleX());
        }
        assertTrue(widest > 1.01f);
        assertEquals("beacon", beacon.getTag());
    }

    @Test public void loginAttemptsRunOneAtATime() {
        AdminLoginFeedback.Attempt attempt = new AdminLoginFeedback.Attempt();
        // A non-negative result is the ticket that finish takes; a negative one means no attempt
        // started.
        long first = attempt.begin();
        assertTrue(first >= 0 && attempt.pending());
        assertTrue("no second login while one is pending", attempt.begin() < 0);
        // With true, true it is refused while an attempt is pending and allowed once that attempt
        // has finished.
        assertFalse(attempt.closeForImeHidden(true, true));
        assertTrue(attempt.finish(first));
        assertTrue(attempt.closeForImeHidden(true, true));
        assertFalse(attempt.closeForImeHidden(false, true));
        long second = attempt.begin();
        // close drops the pending ticket, so finish(second) returns false and every later begin
        // stays refused.
        attempt.close();
        assertFalse("a closed panel drops the late answer", attempt.finish(second));
        assertTrue(attempt.begin() < 0);
        assertEquals("", AdminLoginFeedback.failure(null));
    }
}
