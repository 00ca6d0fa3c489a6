// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;

import org.json.JSONObject;

/** The verified network-wide campaign totals stored on this device. */
final class GlobalCampaignSummary {
    final long memberCount;
    final long pendingCents;
    final long groupCount;
    /** Epoch ms of the last verified summary. */
    final long time;

    GlobalCampaignSummary(long memberCount, long pendingCents, long groupCount, long time) {
        this.memberCount = memberCount;
        this.pendingCents = pendingCents;
        this.groupCount = groupCount;
        this.time = time;
    }

    /** The stored verified summary, or null when there is none. */
    static GlobalCampaignSummary load(Context context) {
        return null;
    }

    /** How fresh the stored summary is, given the members known locally. */
    static SyncFreshness.State freshness(Context context, long knownMembers) {
        return null;
    }

    /** Verifies a signed summary for key and profile at now and returns it. */
    static GlobalCampaignSummary verify(JSONObject summary, String key, String profile, long now)
            throws Exception {
        return null;
    }
}
