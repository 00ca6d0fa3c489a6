// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;
import java.util.Collections;
import java.util.Map;

/** Fetches every eligible server UI-text patch for a language, keyed by source. */
final class UiTextInventory235 {
    private UiTextInventory235() {
    }

    static Map<String, UiTextUpdates.Patch> fetch(Context context, Ledger ledger,
            AdminClient.Session session, String language) throws Exception {
        return Collections.emptyMap();
    }
}
