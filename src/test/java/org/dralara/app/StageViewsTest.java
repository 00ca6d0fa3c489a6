/*
 * Exercises three stage views directly, without an activity: InvitationGrid's colours and
 * right-to-left hit testing, GlobeFlagBackground's palette cross-fade, and the chip that
 * NetworkSyncIndicator sets for each SyncFreshness state. The package-level tap helper is also
 * used by the scenario lab tests to hit a cell in a real grid.
 */
package org.dralara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Rules kept by the stage views: member grid, backdrop palette and sync chip. */
@RunWith(RobolectricTestRunner.class)
public class StageViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sends a down and an up at the same point and time, which the view handles as a tap. Each
     * event is recycled after dispatch because MotionEvent.obtain takes events from a shared pool.
     */
    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void gridColoursByStateAndOpensTheMemberTappedRightToLeft() {
        Map<String, String> names = new LinkedHashMap<>();
        for (int i = 1; i <= 10; i++) names.put("member-" + i, "نام " + i);
        List<String> opened = new ArrayList<>();
        // The colours below show that the first set marks members as invited and the second as
        // overdue; member-2 is in both, and the callback records each opened id.
        InvitationGrid grid = new InvitationGrid(context, names,
                new HashSet<>(Arrays.asList("member-1", "member-2")),
                new HashSet<>(Arrays.asList("member-2", "member-3")), "member-1",
                new LinkedHashMap<>(), opened::add);
        assertEquals(0xff18866d, grid.color("member-1"));
        // Invited wins over a stale overdue mark.
        assertEquals(0xff18866d, grid.color("member-2"));
        assertEquals(0xffca4b55, grid.color("member-3"));
        assertEquals(0xffd78924, grid.color("member-4"));
        // Ten members make four columns of 100 px in a 400 x 300 grid; the first is at the right.
        grid.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 400, 300);
        // Ten members in four columns need three rows of 100 px, with column 0 at the right. (350,
        // 50) hits member-1, and (50, 150) is row 1, column 3, so index 7, which is member-8. (50,
        // 250) is index 11, which has no member, so nothing opens.
        tap(grid, 350, 50);
        tap(grid, 50, 150);
        tap(grid, 50, 250);
        assertEquals(Arrays.asList("member-1", "member-8"), opened);
    }

    @Test
    public void backdropCrossFadesToTheNewPaletteAndSnapsOnFinish() {
        int[] dark = {0xFF000000, 0xFF102030}, light = {0xFFFFFFFF, 0xFF305070};
        GlobeFlagBackground backdrop = new GlobeFlagBackground(context, dark, 0xFF000000);
        assertEquals(dark[1], backdrop.color(1));
        // Starting a palette change still shows the old colours until progress is set.
        backdrop.beginPalette(dark, light, 0xFF000000, 0xFF00FF00);
        assertEquals(dark[0], backdrop.color(0));
        // At progress 0.5, both palette entries and the accent are blended halfway between old and
        // new.
        backdrop.setPaletteProgress(.5f);
        assertEquals(StageAppearance.blend(dark[0], light[0], .5f), backdrop.color(0));
        assertEquals(StageAppearance.blend(0xFF000000, 0xFF00FF00, .5f), backdrop.accent());
        backdrop.finishPalette();
        assertEquals(light[1], backdrop.color(1));
        assertEquals(0xFF00FF00, backdrop.accent());
        // setPalette during a pending change jumps straight to the given palette.
        backdrop.beginPalette(light, dark, 0, 0);
        backdrop.setPalette(light, 0xFF00FF00);
        assertEquals(light[0], backdrop.color(0));
    }

    @Test
    public void syncChipShowsTheStateAndBlinksOnlyWhileStale() {
        TextView chip = new TextView(context);
        // Every state shows a dot and its short label; only FRESH leaves the chip without an
        // animation.
        for (SyncFreshness.State state : SyncFreshness.State.values()) {
            NetworkSyncIndicator.apply(chip, state);
            assertEquals("● " + SyncFreshness.shortLabel(state), chip.getText().toString());
            if (state == SyncFreshness.State.FRESH) assertNull(chip.getAnimation());
            else assertNotNull(chip.getAnimation());
        }
        // Applying FRESH after a stale state clears the animation that state started.
        NetworkSyncIndicator.apply(chip, SyncFreshness.State.FRESH);
        assertNull(chip.getAnimation());
    }
}
