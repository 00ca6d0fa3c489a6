/*
 * Derives the user's personal participation journey from this device's own signed ledger events,
 * and appends new events as the user acts. steps filters the ledger to individual-group bodies
 * written by ledger.me, and state replays them in time order before mixing in the network
 * summary's figures. authority loads the signed rules document, from preferences or from a known
 * host, and invite needs that document to sign a personal proof. join, outreach, pledge and
 * readiness only append events, so every rule about which choice counts lives in state.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Individual (personal) participation: entry, personal invitations and the user's journey state.
 * The user's steps are this device's signed ledger events in the group "individual", so they
 * travel to the network like every other event.
 */
final class IndividualParticipation {
    static final String GROUP = "individual";
    /** How long a personal invitation can be accepted. */
    static final long INVITATION_LIFETIME = 7L * 24 * 60 * 60 * 1000;

    private IndividualParticipation() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("individual", Context.MODE_PRIVATE);
    }

    /** This device's individual events, oldest first. */
    private static List<JSONObject> steps(Ledger ledger) {
        List<JSONObject> envelopes;
        // The values are copied under the ledger's lock and parsed outside it, so appends on other
        // threads are not held up and iteration never sees the map change.
        synchronized (ledger) {
            envelopes = new ArrayList<>(ledger.events.values());
        }
        List<JSONObject> steps = new ArrayList<>();
        for (JSONObject envelope : envelopes) {
            try {
                JSONObject body = new JSONObject(envelope.getString("body"));
                // Only bodies naming this device's own identity count. A body missing group or
                // who, or an envelope without a parsable body, is skipped by the catch.
                if (GROUP.equals(body.getString("group")) && ledger.me.equals(body.getString("who"))) {
                    steps.add(body);
                }
            } catch (JSONException ignored) {
            }
        }
        // List.sort is stable, so events with equal time keep the copy's order; a body without
        // time sorts as 0, first.
        steps.sort(Comparator.comparingLong(body -> body.optLong("time")));
        return steps;
    }

    /**
     * True when individual participation is the active mode: the user joined individually, or
     * is a member of no group.
     */
    static boolean enabled(Context context) {
        try {
            Ledger ledger = Ledger.active(context);
            // A recorded individual join wins even if the user is also in a group; otherwise,
            // membership in any group turns this mode off.
            if (state(context, ledger).joined) return true;
            for (Ledger.Group group : ledger.groups().values()) {
                if (group.members.containsKey(ledger.me)) return false;
            }
        } catch (Exception ignored) {
            // Without a readable ledger the user is taken to take part alone.
        }
        return true;
    }

    /**
     * The user's current individual journey state. The campaign figures come from the verified
     * network summary, or from this phone alone while there is none.
     */
    static State state(Context context, Ledger ledger) {
        State state = new State();
        boolean invited = false;
        // Events are replayed oldest first, so later outreach and readiness events overwrite
        // earlier ones.
        for (JSONObject step : steps(ledger)) {
            JSONObject data = step.optJSONObject("data");
            switch (step.optString("type")) {
                case "individual-join":
                    state.joined = true;
                    break;
                case "individual-invite":
                    invited = true;
                    break;
                case "individual-outreach":
                    state.outreachMethod = data.optString("method");
                    break;
                case "individual-pledge":
                    // Only the first pledge sets ownCents; e.g. pledges of 500 then 2000 leave
                    // ownCents at 500.
                    if (!state.pledged) state.ownCents = data.optLong("cents");
                    state.pledged = true;
                    break;
                case "individual-ready":
                    state.ready = data.optBoolean("ready");
                    break;
                default:
                    break;
            }
        }
        state.invitationCompleted = invited || state.outreachMethod != null;
        // Stage 4 is never produced here. Example: joined with an outreach of print but no pledge
        // gives 3; joined, invited and pledged gives 5.
        state.actualStage = !state.joined ? 1 : !state.invitationCompleted ? 2 : !state.pledged ? 3 : 5;
        GlobalCampaignSummary summary = GlobalCampaignSummary.load(context);
        // Without a summary the phone counts only itself: one member once joined, and its own
        // pledge as the total.
        long known = state.joined ? 1 : 0;
        state.memberCount = summary == null ? known : summary.memberCount;
        state.totalCents = summary != null ? summary.pendingCents : state.pledged ? state.ownCents : 0;
        // readyCount stays 0 without a summary; readyCountKnown lets a screen tell that apart from
        // a real zero.
        state.readyCountKnown = summary != null;
        state.readyCount = summary == null ? 0 : summary.readyCount;
        // The freshness check gets the local member count, 0 or 1, and the status text is picked
        // from the resulting state.
        state.freshness = GlobalCampaignSummary.freshness(context, known);
        state.status = IndividualSyncState.label(state.freshness);
        return state;
    }

    /**
     * The trusted individual authority: its signed document, kept on the phone, or fetched from
     * a known host (GET ?action=individual-authority) when there is none yet.
     */
    static IndividualProtocol.Authority authority(Context context) throws Exception {
        // A stored document is accepted only if it still verifies under the current trusted key,
        // so a key change forces a fresh download.
        String key = EnrollmentLink.trustedKey(context);
        String stored = preferences(context).getString("authority", "");
        if (!stored.isEmpty()) {
            try {
                return authority(new JSONObject(stored), key);
            } catch (Exception ignored) {
                // A document the current key does not verify is fetched again.
            }
        }
        Exception last = null;
        // Hosts are tried in candidates order with a ten-second deadline each. The first document
        // that verifies under the key is saved with commit, synchronously, and then returned.
        for (String host : InvitationHostRoute.candidates(context)) {
            try {
                JSONObject envelope = new IndividualInvitations.Live().request(
                        host + "?action=individual-authority", "GET", null,
                        System.currentTimeMillis() + 10_000L, new BoundedHttps.CancelToken(), null);
                IndividualProtocol.Authority authority = authority(envelope, key);
                preferences(context).edit().putString("authority", envelope.toString()).commit();
                return authority;
            } catch (Exception e) {
                last = e;
            }
        }
        // When every host fails, or there are none, the last failure is attached as the cause of
        // the user-facing message.
        throw new IOException("قواعد دعوت شخصی از شبکه دریافت نشد؛ اتصال را بررسی کنید و دوباره تلاش کنید.", last);
    }

    /**
     * Reads an authority document signed by key: exactly kind "individual-authority", profile,
     * policy (an envelope signed by key), legacyGeneration, legacyMembers (id to name) and
     * issuedAt.
     */
    private static IndividualProtocol.Authority authority(JSONObject envelope, String key)
            throws Exception {
        // The whole authority envelope may be up to 256 KiB and must be signed by key; the nested
        // policy is checked below at 64 KiB under the same key.
        JSONObject body = IndividualProtocol.envelope(envelope, key, 262144).body;
        EnrollmentLink.fields(body, "kind", "profile", "policy", "legacyGeneration",
                "legacyMembers", "issuedAt");
        JSONObject policy = body.getJSONObject("policy");
        JSONObject members = body.getJSONObject("legacyMembers");
        // A LinkedHashMap keeps the legacy members in the document's key order.
        Map<String, String> legacy = new LinkedHashMap<>();
        for (Iterator<String> ids = members.keys(); ids.hasNext(); ) {
            String id = ids.next();
            legacy.put(id, members.getString(id));
        }
        // legacyGeneration must be a JSON string, not a number, and profile must be non-empty.
        if (!"individual-authority".equals(body.opt("kind")) || body.optString("profile").isEmpty()
                || !(body.opt("legacyGeneration") instanceof String)) {
            throw new IOException("Invalid individual authority");
        }
        // policyId is the hash of the policy's verified body, which personal proofs must repeat in
        // their policy field.
        return new IndividualProtocol.Authority(body.getString("profile"), key,
                IndividualProtocol.envelope(policy, key, 65536).id, policy,
                body.getString("legacyGeneration"), legacy, Ledger.exactLong(body, "issuedAt"));
    }

    /**
     * A fresh signed personal-invitation proof naming ledger.me as inviter, valid for
     * INVITATION_LIFETIME; the ledger records that the user invited someone.
     */
    static JSONObject invite(Context context, Ledger ledger) throws Exception {
        IndividualProtocol.Authority authority = authority(context);
        long now = System.currentTimeMillis();
        // The nonce is a random UUID, 36 characters of hex and hyphens, which fits the 16 to 128
        // character nonce rule that proof checks.
        String body = Ledger.obj("kind", IndividualProtocol.PERSONAL, "profile", authority.profile,
                "policy", authority.policyId, "inviter", ledger.me, "inviteTime", now,
                "expiresAt", now + INVITATION_LIFETIME, "nonce", UUID.randomUUID().toString())
                .toString();
        // Signed with this device's keys; proof later requires inviter to equal the hash of the
        // signing key. The proof is returned for sharing, and only its body hash goes into the
        // ledger.
        JSONObject proof = Ledger.sign(ledger.keys, body);
        // This event alone makes state count stage 2 as done, even if the invitation is never
        // accepted.
        ledger.append("individual-invite", GROUP, 0, "", Ledger.obj("invitation", Ledger.hash(body)));
        return proof;
    }

    /** Records the individual entry once; invitationId is null for a direct entry. */
    static void join(Context context, Ledger ledger, String invitationId) throws Exception {
        // A repeated join does nothing, so the first invitationId recorded is the one kept.
        if (state(context, ledger).joined) return;
        ledger.append("individual-join", GROUP, 0, "",
                Ledger.obj("invitation", invitationId == null ? "" : invitationId));
    }

    /** Records the outreach the user chose for stage 2, such as "print". */
    static void outreach(Context context, Ledger ledger, String method) throws Exception {
        ledger.append("individual-outreach", GROUP, 0, "", Ledger.obj("method", method));
    }

    /** Records the user's pledge in cents; 0 declines. The first pledge is the one that counts. */
    static void pledge(Context context, Ledger ledger, long cents) throws Exception {
        ledger.append("individual-pledge", GROUP, 0, "", Ledger.obj("cents", cents));
    }

    /**
     * Records the readiness choice: true joins those ready to move, false is financial help only
     * or a withdrawal. The latest choice counts, here and in the host's readyCount.
     */
    static void readiness(Context context, Ledger ledger, boolean ready) throws Exception {
        ledger.append("individual-ready", GROUP, 0, "", Ledger.obj("ready", ready));
    }

    /** Stores verified invitation proofs, the newest 32 by id. */
    static void add(Context context, List<JSONObject> invitations) throws Exception {
        SharedPreferences preferences = preferences(context);
        // Stored proofs are keyed by the hash of their body, so the same invitation received twice
        // is kept once.
        JSONArray stored = new JSONArray(preferences.getString("invitations", "[]"));
        Map<String, JSONObject> byId = new LinkedHashMap<>();
        for (int index = 0; index < stored.length(); index++) {
            JSONObject wire = stored.getJSONObject(index);
            byId.put(Ledger.hash(wire.getString("body")), wire);
        }
        for (JSONObject wire : invitations) {
            // Removing before putting moves an already stored proof to the end of the insertion
            // order, so re-received proofs count as newest.
            byId.remove(Ledger.hash(wire.getString("body")));
            byId.put(Ledger.hash(wire.getString("body")), wire);
        }
        List<JSONObject> kept = new ArrayList<>(byId.values());
        // Only the last 32 in insertion order are written; e.g. 30 stored plus 5 new ones give 35,
        // and the 3 oldest stored are dropped.
        if (!preferences.edit().putString("invitations",
                new JSONArray(kept.subList(Math.max(0, kept.size() - 32), kept.size())).toString())
                .commit()) {
            throw new IOException("دعوت روی گوشی ذخیره نشد؛ دوباره تلاش کنید.");
        }
    }

    /** A snapshot of the user's individual journey. */
    static final class State {
        boolean joined;
        /** Stage 2 done: invited someone or chose print. */
        boolean invitationCompleted;
        boolean pledged;
        /** "print" once the flyer intention is recorded; nullable. */
        String outreachMethod;
        /** The user's real stage: 1, 2, 3 or 5. */
        int actualStage;
        /**
         * The network's pending total, or only the own pledge while no summary is loaded.
         */
        long totalCents;
        /**
         * The network's member count, or 0 or 1 from this phone alone.
         */
        long memberCount;
        boolean readyCountKnown;
        long readyCount;
        /** Own pledge in cents; 0 means declined. */
        long ownCents;
        /** The user chose «می‌پیوندم»: joins those ready to move. */
        boolean ready;
        /** Sync status line; nullable. */
        String status;
        SyncFreshness.State freshness;

        State() {
        }

        /** A copy of source, for previews that change some fields. */
        State(State source) {
            // Every field is copied, so changing the copy leaves source as it was.
            joined = source.joined;
            invitationCompleted = source.invitationCompleted;
            pledged = source.pledged;
            outreachMethod = source.outreachMethod;
            actualStage = source.actualStage;
            totalCents = source.totalCents;
            memberCount = source.memberCount;
            readyCountKnown = source.readyCountKnown;
            readyCount = source.readyCount;
            ownCents = source.ownCents;
            ready = source.ready;
            status = source.status;
            freshness = source.freshness;
        }
    }
}
