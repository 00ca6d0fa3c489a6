/*
 * Exercises Ledger's encoding, signing and merge rules, the group life cycle those rules drive,
 * and the signed invitation checks of IndividualProtocol and PeerAdmission. An event is a JSON
 * body signed by the key whose hash is the body's who. A ledger stores events keyed by the hash of
 * the body text and persists them, so a fresh Ledger on the same context sees them. Separate
 * ledgers play separate devices, and sync copies one ledger's whole event map into another through
 * merge. refused treats any thrown Exception as a pass.
 */
package org.dralara.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LedgerRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Lets refused take lambdas that throw checked exceptions, which Runnable cannot do.
     */
    interface Step {
        void run() throws Exception;
    }

    /**
     * Passes when step throws any Exception, whatever its reason. fail sits outside the try, and
     * its AssertionError is an Error, not an Exception, so it always reaches JUnit.
     */
    static void refused(Step step) {
        try {
            step.run();
        } catch (Exception expected) {
            return;
        }
        fail("accepted");
    }

    static KeyPair keys() throws Exception {
        // Default-size EC keys; each call gives a new identity.
        return KeyPairGenerator.getInstance("EC").generateKeyPair();
    }

    /** Copies every event from into to, as a sync would. */
    static void sync(Ledger from, Ledger to) throws Exception {
        // Sends every stored event, not only the new ones. Repeated syncs below resend events
        // already merged, so merge accepts events it already holds.
        to.merge(new JSONArray(from.events.values()).toString());
    }

    @Test
    public void hashesAre43Base64UrlCharacters() {
        // A 43-character unpadded base64url text holds 32 bytes: 32 × 8 = 256 bits, and 256 / 6
        // rounds up to 43. Non-ASCII input hashes without error.
        String hash = Ledger.hash("همراهی");
        assertTrue(hash.matches("[A-Za-z0-9_-]{43}"));
        assertTrue(Ledger.identityShape(hash));
        // identityShape wants exactly 43 url-safe characters. A 42-character text fails, and so
        // does a '+' from the standard alphabet.
        assertFalse(Ledger.identityShape(hash.substring(1)));
        assertFalse(Ledger.identityShape(hash.substring(1) + "+"));
    }

    @Test
    public void base64IsStrictAndCanonical() throws Exception {
        byte[] bytes = {1, 2, 3, (byte) 0xfe};
        // Worked example: bytes 01 02 03 give AQID. The last byte fe is 111111 10, which gives 63,
        // the url-safe '_', and then 100000 = 32, the letter 'g'. No padding is added.
        assertEquals("AQID_g", Ledger.b64(bytes));
        assertArrayEquals(bytes, Ledger.canonical64("AQID_g", 512));
        // Refused in turn: padding, the standard alphabet's '/' and '+', "AB", whose spare
        // trailing bits 0001 are not zero so it has no canonical byte form, and the empty string.
        for (String bad : new String[] {"AQID_g==", "AQID/g", "AQID+g", "AB", ""}) {
            refused(() -> Ledger.canonical64(bad, 512));
        }
        // The same valid text is refused once the limit drops to 5.
        refused(() -> Ledger.canonical64("AQID_g", 5));
    }

    @Test
    public void eventsNeedExactKeysAndTheirSignersSignature() throws Exception {
        KeyPair pair = keys();
        // who is the hash of the base64url of the encoded public key, which is the identity a
        // signature must match.
        String who = Ledger.hash(Ledger.b64(pair.getPublic().getEncoded()));
        JSONObject body = Ledger.obj("type", "join", "group", "g", "round", 0, "who", who,
                "name", "Sara", "time", 1L, "nonce", "AAAAAAAAAAAAAAAAAAAAAA",
                "data", new JSONObject());
        JSONObject valid = Ledger.sign(pair, body.toString());
        Ledger.event(valid);
        // One extra key, or one missing key, is refused even when the body is properly signed, so
        // the body's key set is fixed.
        refused(() -> Ledger.event(Ledger.sign(pair, new JSONObject(body.toString()).put("extra", 1).toString())));
        JSONObject missing = new JSONObject(body.toString());
        missing.remove("data");
        refused(() -> Ledger.event(Ledger.sign(pair, missing.toString())));
        Ledger ledger = Ledger.active(context);
        // The body is signed by pair but names another identity as who, so the signature must come
        // from who's own key.
        refused(() -> Ledger.event(Ledger.sign(pair, new JSONObject(body.toString()).put("who", ledger.me).toString())));
        // The envelope keeps the old signature but carries an edited body, so verification fails.
        // An extra envelope key such as note is refused too.
        JSONObject forged = new JSONObject(valid.toString()).put("body", body.toString().replace("Sara", "Mina"));
        refused(() -> Ledger.verifiedBody(forged));
        refused(() -> Ledger.verifiedBody(new JSONObject(valid.toString()).put("note", "")));
        // merge is all or nothing: one bad event refuses the batch, and the valid event beside it
        // is not stored either.
        refused(() -> ledger.merge(new JSONArray().put(valid).put(forged).toString()));
        assertFalse(ledger.events.containsKey(Ledger.hash(body.toString())));
        ledger.merge(new JSONArray().put(valid).toString());
        // A new Ledger on the same context finds the event, so merge writes to storage and not
        // only to memory.
        assertTrue(new Ledger(context).events.containsKey(Ledger.hash(body.toString())));
    }

    @Test
    public void groupStagesFollowMembersInvitesPledgesAndTheVote() throws Exception {
        // Three ledgers with distinct identities: mine on the app context, friend on one
        // LegacyPreviewContext wrapper, and leaders on a wrapper of that wrapper.
        Ledger mine = Ledger.active(context);
        Ledger.LegacyPreviewContext other = new Ledger.LegacyPreviewContext(context);
        Ledger friend = new Ledger(other);
        Ledger leaders = new Ledger(new Ledger.LegacyPreviewContext(other));
        // A new group starts at stage 1, and its id ties back to its creator's identity.
        Ledger.Group group = mine.create(2, "Mina", null);
        assertTrue(Ledger.groupCreatorMatches(group.id, mine.me));
        assertEquals(1, group.stage());
        friend.join(mine.invite(group, mine.me), "Sara");
        sync(friend, mine);
        group = mine.groups().get(group.id);
        // Once friend's join arrives by sync, the two-member group moves to stage 2.
        assertEquals(2, group.stage());
        // This pledge is made before stage 3, and the checks after the next sync show it is not
        // kept.
        mine.emit("pledge", group, Ledger.obj("cents", 1000));
        // Leader invites from both members, used by groups created in the leaders ledger, take the
        // group to stage 3 once they are synced.
        leaders.create(10, "Leader A", mine.leaderInvite(group, mine.me));
        leaders.create(10, "Leader B", friend.leaderInvite(group, friend.me));
        // A late joiner's copy of the group is not yet full, but the full group ignores it.
        leaders.join(mine.invite(group, mine.me), "Late");
        sync(leaders, mine);
        group = mine.groups().get(group.id);
        assertEquals(3, group.stage());
        assertEquals(2, group.members.size());
        assertTrue(group.pledges.isEmpty());
        // The total of 1000 counts one pledge per member: mine's 1000 rather than the earlier
        // 1050, plus friend's 0. A pledge of 0 still completes the pledging that stage 4 needs.
        mine.emit("pledge", group, Ledger.obj("cents", 1050));
        mine.emit("pledge", group, Ledger.obj("cents", 1000));
        friend.emit("pledge", group, Ledger.obj("cents", 0));
        sync(friend, mine);
        group = mine.groups().get(group.id);
        assertEquals(4, group.stage());
        assertEquals(1000, group.intentionTotal());
        // A split vote, with each member voting for themselves, leaves the group at stage 4 and
        // clears the votes, so voting starts over.
        mine.emit("vote", group, Ledger.obj("candidate", mine.me));
        friend.emit("vote", group, Ledger.obj("candidate", friend.me));
        sync(friend, mine);
        group = mine.groups().get(group.id);
        assertEquals(4, group.stage());
        assertTrue(group.votes.isEmpty());
        // A unanimous vote for friend reaches stage 5 and makes friend the amin. Friend, the
        // second member, is candidate 2.
        mine.emit("vote", group, Ledger.obj("candidate", friend.me));
        friend.emit("vote", group, Ledger.obj("candidate", friend.me));
        sync(friend, mine);
        group = mine.groups().get(group.id);
        assertEquals(5, group.stage());
        assertEquals(friend.me, group.amin);
        assertEquals(2, group.candidateNumber(friend.me));
    }

    @Test
    public void invitationProofsMustComeFromTheirSigner() throws Exception {
        KeyPair authority = keys();
        // The pin is the authority's encoded public key in base64url. The policy is a body signed
        // by that key, and its id is the hash of the body text.
        String pin = Ledger.b64(authority.getPublic().getEncoded());
        JSONObject policy = Ledger.sign(authority, Ledger.obj("profile", "p").toString());
        IndividualProtocol.Authority trusted = new IndividualProtocol.Authority("p", pin,
                Ledger.hash(policy.getString("body")), policy, "", Collections.emptyMap(), 0);
        KeyPair device = keys();
        String inviter = Ledger.hash(Ledger.b64(device.getPublic().getEncoded()));
        long now = System.currentTimeMillis();
        // The personal proof body names the profile, the policy id and the inviter, and it expires
        // 1000 ms after now.
        JSONObject body = Ledger.obj("kind", IndividualProtocol.PERSONAL, "profile", "p",
                "policy", trusted.policyId, "inviter", inviter, "inviteTime", now,
                "expiresAt", now + 1000, "nonce", "0123456789abcdef");
        // proof accepts the body only when the signing device is the inviter. A different key is
        // refused, and so is a profile other than the authority's "p".
        assertEquals(inviter, IndividualProtocol.proof(Ledger.sign(device, body.toString()),
                trusted, now).inviter);
        refused(() -> IndividualProtocol.proof(Ledger.sign(keys(), body.toString()), trusted, now));
        refused(() -> IndividualProtocol.proof(Ledger.sign(device,
                new JSONObject(body.toString()).put("profile", "q").toString()), trusted, now));
        // The policy is signed by the authority, so presenting the device key as its signer is
        // refused.
        refused(() -> IndividualProtocol.envelope(policy, Ledger.b64(device.getPublic().getEncoded()), 65536));
        JSONObject grant = Ledger.obj("type", "invite", "group", "g", "round", 0, "who", inviter,
                "name", "", "time", now, "nonce", "0123456789abcdef", "data", Ledger.obj(
                        "policy", policy, "kind", "join", "token", "", "expiresAt", now + 1000));
        // Checked at now, the grant is accepted. At now + 1000, exactly its expiresAt, it is
        // refused, so the expiry instant itself is already too late.
        PeerAdmission.invitation(Ledger.sign(device, grant.toString()), pin, "p", now);
        refused(() -> PeerAdmission.invitation(Ledger.sign(device, grant.toString()), pin, "p", now + 1000));
    }
}
