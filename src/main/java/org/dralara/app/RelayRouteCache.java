/*
 * Normalizes relay routes and picks a capped, rotating subset to try in each run. For every pick
 * it also returns the cursor to store afterwards, so the next run resumes where this one stopped.
 */
package org.dralara.app;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/** Canonical relay routes and the rotating sample of them tried per run. */
final class RelayRouteCache {
    /** Most routes tried in one run. */
    static final int SAMPLE = 6;

    private RelayRouteCache() {
    }

    /** Returns the canonical form of a stored route (a RescueBridge endpoint); throws when invalid. */
    static String canonical(String stored) throws Exception {
        return RescueBridge.endpoint(stored);
    }

    /**
     * A bounded ordered subset of routes: lastHost first when it is among them, then the others
     * in turn from cursor, so successive runs reach every route.
     */
    static Sample sample(Collection<String> routes, String lastHost, int cursor) {
        // Drops duplicate routes and keeps the first order; empty input gives empty lists.
        List<String> all = new ArrayList<>(new LinkedHashSet<>(routes));
        List<String> picked = new ArrayList<>();
        List<Integer> after = new ArrayList<>();
        if (!all.isEmpty()) {
            // floorMod keeps any stored cursor in range: cursor -1 over 4 routes starts at 3.
            int start = Math.floorMod(cursor, all.size());
            if (all.contains(lastHost)) {
                picked.add(lastHost);
                // Trying lastHost leaves the stored cursor unchanged.
                after.add(start);
            }
            // Example: routes A, B, C, D with lastHost C and cursor 1 give C, B, D, A and
            // cursorAfter 1, 2, 0, 1.
            for (int step = 0; step < all.size() && picked.size() < SAMPLE; step++) {
                int index = (start + step) % all.size();
                // lastHost was already placed first, so the rotation skips it.
                if (all.get(index).equals(lastHost)) continue;
                picked.add(all.get(index));
                after.add((index + 1) % all.size());
            }
        }
        return new Sample(Collections.unmodifiableList(picked),
                Collections.unmodifiableList(after));
    }

    static final class Sample {
        final List<String> routes;
        /** The cursor to store after trying routes.get(i). */
        final List<Integer> cursorAfter;

        Sample(List<String> routes, List<Integer> cursorAfter) {
            this.routes = routes;
            this.cursorAfter = cursorAfter;
        }
    }
}
