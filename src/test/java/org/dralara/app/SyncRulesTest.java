/*
 * Covers sync timing and the signed documents it relies on: SyncPolicy windows, global campaign
 * summaries and delivery receipts. Key generation and the refusal helper come from
 * LedgerRulesTest, and each refusal changes one input of an otherwise accepted call.
 */
package org.dralara.app;

import static org.dralara.app.LedgerRulesTest.keys;
import static org.dralara.app.LedgerRulesTest.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;

@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
    @Test
    public void windowsSplitEachEpochFromTheStart() {
        // Start 1000, epochs of 10 000 and windows of 4 000. At 9 500 the offset is 8 500, so
        // window 2; it is cut at the epoch end, 11 000, not at 13 000. At 11 000 epoch 1 begins
        // with window 0, which ends at 15 000.
        SyncPolicy policy = new SyncPolicy(1000, 10_000, 4_000);
        assertNull(policy.activeWindow(999));
        SyncPolicy.Window last = policy.activeWindow(9_500);
        assertEquals(0, last.epochIndex);
        assertEquals(2, last.windowIndex);
        assertEquals(11_000, last.endMillis);
        SyncPolicy.Window next = policy.activeWindow(11_000);
        assertEquals(1, next.epochIndex);
        assertEquals(0, next.windowIndex);
        assertEquals(15_000, next.endMillis);
    }

    @Test
    public void summariesMustBeSignedForTheProfileAndNotAhead() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        KeyPair authority = keys();
        String key = Ledger.b64(authority.getPublic().getEncoded());
        long now = System.currentTimeMillis();
        JSONObject body = Ledger.obj("kind", "campaign-summary", "profile", "p", "memberCount", 40,
                "pendingCents", 5000, "groupCount", 4, "readyCount", 7, "time", now);
        // With no summary saved, freshness is LOCAL.
        assertEquals(SyncFreshness.State.LOCAL, GlobalCampaignSummary.freshness(context, 1));
        GlobalCampaignSummary.verify(Ledger.sign(authority, body.toString()), key, "p", now).save(context);
        // A saved summary of 40 members is FRESH for a local count of 40 and BEHIND for 41.
        assertEquals(SyncFreshness.State.FRESH, GlobalCampaignSummary.freshness(context, 40));
        assertEquals(SyncFreshness.State.BEHIND, GlobalCampaignSummary.freshness(context, 41));
        // Three refusals: a different signer, a different profile, and a check time more than SKEW
        // before the summary's own time.
        refused(() -> GlobalCampaignSummary.verify(Ledger.sign(keys(), body.toString()), key, "p", now));
        refused(() -> GlobalCampaignSummary.verify(Ledger.sign(authority, body.toString()), key, "q", now));
        refused(() -> GlobalCampaignSummary.verify(Ledger.sign(authority, body.toString()), key, "p",
                now - GlobalCampaignSummary.SKEW - 1));
    }

    @Test
    public void receiptsMustAnswerTheirRequest() throws Exception {
        KeyPair host = keys();
        String key = Ledger.b64(host.getPublic().getEncoded());
        JSONObject receipt = Ledger.sign(host, Ledger.obj("kind", "sync-delivery", "profile", "p",
                "who", "me", "nonce", "n1", "epoch", 3, "delivery", Ledger.obj("v", 5)).toString());
        // The arguments after the key must match the receipt's profile, who, nonce and epoch. With
        // the last flag true the epoch must match exactly; with false, epoch 2 is still accepted
        // for a receipt of epoch 3.
        assertEquals(5, DeliveryReceipt.unpack(receipt, "sync-delivery", key, "p", "me", "n1", 3, true).getInt("v"));
        DeliveryReceipt.unpack(receipt, "sync-delivery", key, "p", "me", "n1", 2, false);
        refused(() -> DeliveryReceipt.unpack(receipt, "sync-delivery", key, "p", "me", "n2", 3, true));
        refused(() -> DeliveryReceipt.unpack(receipt, "sync-delivery", key, "p", "me", "n1", 2, true));
        refused(() -> DeliveryReceipt.unpack(receipt, "sync-delivery",
                Ledger.b64(keys().getPublic().getEncoded()), "p", "me", "n1", 3, true));
    }
}
