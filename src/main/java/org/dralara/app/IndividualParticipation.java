// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;

import org.json.JSONObject;

import java.util.List;

/** Individual (personal) participation: entry, personal invitations and the user's journey state. */
final class IndividualParticipation {
    private IndividualParticipation() {
    }

    /** True when individual participation is the active mode. */
    static boolean enabled(Context context) {
        return false;
    }

    /** The user's current individual journey state. */
    static State state(Context context, Ledger ledger) {
        return null;
    }

    /** The trusted individual authority: profile, pin and policy. */
    static IndividualProtocol.Authority authority(Context context) throws Exception {
        return null;
    }

    /** A fresh signed personal-invitation proof naming ledger.me as inviter. */
    static JSONObject invite(Context context, Ledger ledger) throws Exception {
        return null;
    }

    /** Records the individual entry; invitationId is null for a direct entry. */
    static void join(Context context, Ledger ledger, String invitationId) throws Exception {
    }

    /** Stores verified invitation proofs. */
    static void add(Context context, List<JSONObject> invitations) throws Exception {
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
        long totalCents;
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
