/*
 * Holds network-wide campaign totals that have passed key and field checks, and keeps only the
 * newest of them in a private preferences file. verify takes the body through Ledger.verifiedBody
 * and requires the expected key. It then requires exactly the expected fields and range-checks
 * them. save stores a summary only when it is newer than the stored one. load and freshness read
 * it back and compare it with the local member count and the sync window.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/** The verified network-wide campaign totals stored on this device. */
final class GlobalCampaignSummary {
    /** Clock skew a summary's time may be ahead of this device by. */
    static final long SKEW = 5 * 60 * 1000L;
    final long memberCount;
    final long pendingCents;
    final long groupCount;
    /** Members who chose to be ready to move. */
    final long readyCount;
    /** Epoch ms of the last verified summary. */
    final long time;

    GlobalCampaignSummary(long memberCount, long pendingCents, long groupCount, long readyCount,
            long time) {
        this.memberCount = memberCount;
        this.pendingCents = pendingCents;
        this.groupCount = groupCount;
        this.readyCount = readyCount;
        this.time = time;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("global-summary", Context.MODE_PRIVATE);
    }

    /** The stored verified summary, or null when there is none. */
    static GlobalCampaignSummary load(Context context) {
        SharedPreferences stored = preferences(context);
        // All five values are written in one edit, so the presence of "time" marks a complete
        // record.
        if (!stored.contains("time")) return null;
        return new GlobalCampaignSummary(stored.getLong("memberCount", 0),
                stored.getLong("pendingCents", 0), stored.getLong("groupCount", 0),
                stored.getLong("readyCount", 0), stored.getLong("time", 0));
    }

    /** Stores this summary unless the stored one is as new. */
    void save(Context context) {
        GlobalCampaignSummary stored = load(context);
        // A summary with an equal time is also skipped, so an older or identical summary never
        // rewrites the stored one.
        if (stored != null && stored.time >= time) return;
        preferences(context).edit().putLong("memberCount", memberCount)
                .putLong("pendingCents", pendingCents).putLong("groupCount", groupCount)
                .putLong("readyCount", readyCount).putLong("time", time).apply();
    }

    /** How fresh the stored summary is, given the members known locally. */
    static SyncFreshness.State freshness(Context context, long knownMembers) {
        GlobalCampaignSummary summary = load(context);
        // Order matters here: a summary that counts fewer members than this device knows is BEHIND
        // whatever its age. For example, 40 stored and 50 known gives BEHIND even a second after
        // saving.
        if (summary == null) return SyncFreshness.State.LOCAL;
        if (summary.memberCount < knownMembers) return SyncFreshness.State.BEHIND;
        // Otherwise age decides: an age at or under FRESH_MILLIS is FRESH, and anything older is
        // STALE. A time slightly ahead of the clock gives a negative age and counts as FRESH.
        return System.currentTimeMillis() - summary.time <= SyncFreshness.FRESH_MILLIS
                ? SyncFreshness.State.FRESH : SyncFreshness.State.STALE;
    }

    /**
     * Verifies a summary signed by key for profile: exactly kind "campaign-summary", profile,
     * memberCount, pendingCents, groupCount, readyCount and time, counts not negative and time
     * not ahead of now.
     */
    static GlobalCampaignSummary verify(JSONObject summary, String key, String profile, long now)
            throws Exception {
        // Every field checked below is read from this parsed body, not from the outer summary
        // object.
        JSONObject body = new JSONObject(Ledger.verifiedBody(summary));
        // The expected key and the summary's key are both passed through canonical64 and then
        // compared in constant time. A different key rejects the summary before any field is read.
        if (!MessageDigest.isEqual(Ledger.canonical64(key, 512),
                Ledger.canonical64(summary.getString("key"), 512))) {
            throw new GeneralSecurityException("Untrusted campaign summary");
        }
        EnrollmentLink.fields(body, "kind", "profile", "memberCount", "pendingCents",
                "groupCount", "readyCount", "time");
        // All five numbers are read through exactLong before any range check is made.
        GlobalCampaignSummary verified = new GlobalCampaignSummary(
                Ledger.exactLong(body, "memberCount"), Ledger.exactLong(body, "pendingCents"),
                Ledger.exactLong(body, "groupCount"), Ledger.exactLong(body, "readyCount"),
                Ledger.exactLong(body, "time"));
        // SKEW is 300,000 ms. With now = 1,000,000, a time up to 1,300,000 passes and 1,300,001
        // fails. Key mismatches throw GeneralSecurityException, and content errors throw
        // IOException.
        if (!"campaign-summary".equals(body.opt("kind")) || !profile.equals(body.opt("profile"))
                || verified.memberCount < 0 || verified.pendingCents < 0 || verified.groupCount < 0
                || verified.readyCount < 0 || verified.time > now + SKEW) {
            throw new IOException("Invalid campaign summary");
        }
        return verified;
    }
}
