/*
 * Collects the verified UI-text patches served for the session's history route and filters them to
 * one language before returning them keyed by patch key.
 */
package org.dralara.app;

import android.content.Context;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/** Fetches every eligible server UI-text patch for a language, keyed by source key. */
final class UiTextInventory {
    private UiTextInventory() {
    }

    /**
     * Scans the news of the session's route (UiTextResetInventory.scan, which checks every
     * event under the trusted key) and keeps the patches of language: the Arabic namespace for
     * "ar", every other source otherwise.
     */
    static Map<String, UiTextUpdates.Patch> fetch(Context context, Ledger ledger,
            AdminClient.Session session, String language) throws Exception {
        AdminClient.Route route = AdminClient.historyRoute(context, session);
        // A TreeMap orders the result by key, and a repeated key keeps the last patch put.
        Map<String, UiTextUpdates.Patch> patches = new TreeMap<>();
        // The scan gets a deadline of now plus UiTextResetInventory.BUDGET and reads through a
        // Live source bound to this session and route.
        for (UiTextUpdates.Patch patch : UiTextResetInventory.scan(
                EnrollmentLink.trustedKey(context), route.config.profile, ledger.me,
                route.window.epochIndex,
                System.currentTimeMillis() + UiTextResetInventory.BUDGET,
                new UiTextResetInventory.Live(context, ledger, session, route)).values()) {
            // Both sides are booleans: a patch is kept when its ArControl.namespace result equals
            // whether language is "ar".
            if (ArControl.namespace(patch.source) == "ar".equals(language))
                patches.put(patch.key, patch);
        }
        return Collections.unmodifiableMap(patches);
    }
}
