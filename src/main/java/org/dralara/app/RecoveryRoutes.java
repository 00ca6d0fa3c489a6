// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;
import java.util.Collections;
import java.util.List;

/** Lists the recovery endpoints this device can introduce on a rescue card. */
final class RecoveryRoutes {
    private RecoveryRoutes() {
    }

    /** Endpoint URLs usable at now, in preference order. */
    static List<String> candidates(Context context, long now) throws Exception {
        return Collections.emptyList();
    }
}
