// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** Canonical relay routes and the rotating sample of them tried per run. */
final class RelayRouteCache {
    private RelayRouteCache() {
    }

    /** Returns the canonical form of a stored route; throws when it is invalid. */
    static String canonical(String stored) throws Exception {
        return "";
    }

    /** A bounded ordered subset of routes, preferring lastHost, then rotating from cursor. */
    static Sample sample(Collection<String> routes, String lastHost, int cursor) {
        return new Sample(Collections.emptyList(), Collections.emptyList());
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
