/*
 * Maps each screen weakly to its one delayed scroll. schedule posts a wrapper that removes its own
 * entry before it scrolls, and cancel removes the entry and unposts it.
 */
package org.dralara.app;

import java.util.WeakHashMap;

/**
 * Tracks the community screen's pending automatic scroll so a touch or hint can cancel it. At
 * most one is pending per screen; the screens are held weakly.
 */
final class CommunityScrollState {
    private static final WeakHashMap<CommunityJourneyScreen, Runnable> PENDING =
            new WeakHashMap<>();

    private CommunityScrollState() {
    }

    /** Runs scroll on the screen after delayMs unless cancelled first; replaces a pending one. */
    static void schedule(CommunityJourneyScreen screen, Runnable scroll, long delayMs) {
        // Cancelling first drops any earlier scroll, so only the newest delay counts.
        cancel(screen);
        Runnable once = () -> {
            // The entry is cleared before scrolling, so a later cancel finds nothing and does
            // nothing.
            PENDING.remove(screen);
            scroll.run();
        };
        PENDING.put(screen, once);
        screen.postDelayed(once, delayMs);
    }

    static void cancel(CommunityJourneyScreen screen) {
        Runnable pending = PENDING.remove(screen);
        // Removing the callback matters only before it has run; afterwards the map entry is
        // already gone.
        if (pending != null) screen.removeCallbacks(pending);
    }
}
