// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** Lists known invitation hosts and picks a live one among them. */
final class InvitationHostRoute {
    private InvitationHostRoute() {
    }

    /** Known host routes in preference order. */
    static List<String> candidates(Context context) {
        return Collections.emptyList();
    }

    /** Returns a live host among candidates before the deadline. */
    static String resolve(Context context, Collection<String> candidates, long deadline,
            BoundedHttps.CancelToken token) throws Exception {
        return "";
    }
}
