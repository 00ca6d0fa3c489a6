/*
 * Runs MainActivity against StandInHost to follow personal invitations, short and long, from their
 * making to joining or refusal, and to turn a legacy grant into a proof. The tests also check what
 * typed host addresses lead to. A second phone is a Ledger over Ledger.LegacyPreviewContext, with
 * storage apart from this app's active ledger. Tests sign links with that ledger or this app's
 * ledger, open them in fresh activities, then await either the joined state or an error on the
 * automatic entry. Short-link replies are also fed through a replaceable request function, to
 * check how they are matched against their code.
 */
package org.dralara.app;

import static org.dralara.app.BluetoothJobsTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import org.dralara.standin.InvitationActions;
import org.dralara.standin.StandInHost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Personal invitations and legacy grants over the stand-in host, and the host routes. */
@RunWith(RobolectricTestRunner.class)
public class InvitationJobsTest {
    /**
     * This host is the one the invitations carry, the one the app answers links for, and the first
     * host in the candidate lists.
     */
    private static final String HOST = "https://localhost/index.php";
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        StandInHost.start();
    }

    /**
     * await polls at most 600 times, 50 ms apart, running only tasks due now. It then idles once
     * more and asserts the condition, so a timeout fails as an assertion.
     */
    private static void await(BooleanSupplier done) throws Exception {
        for (int step = 0; step < 600 && !done.getAsBoolean(); step++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    private MainActivity open(String link) {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    /**
     * Any failure to read the state counts as not joined, so await keeps polling while the ledger
     * or state is still unreadable.
     */
    private boolean joined() {
        try {
            return IndividualParticipation.state(app, Ledger.active(app)).joined;
        } catch (Exception unreadable) {
            return false;
        }
    }

    /** The invitation id this device's entry names. */
    private String entryInvitation() throws Exception {
        // Each envelope's body is a JSON string that must be parsed again. The first
        // individual-join event found gives the id, and with none the result is null.
        for (JSONObject envelope : Ledger.active(app).events.values()) {
            JSONObject body = new JSONObject(envelope.getString("body"));
            if ("individual-join".equals(body.getString("type")))
                return body.getJSONObject("data").getString("invitation");
        }
        return null;
    }

    /** Another phone: its own ledger in storage apart from this app's. */
    private Ledger friend() throws Exception {
        return new Ledger(new Ledger.LegacyPreviewContext(app));
    }

    /**
     * A personal invitation link by inviter, valid from inviteTime to expiresAt; a forged one has
     * its body changed after signing.
     */
    private String personalLink(Ledger inviter, long inviteTime, long expiresAt, boolean forged)
            throws Exception {
        // The body is signed with the inviter's keys and carries this app's profile and policy id,
        // so only the inviter and the times vary.
        IndividualProtocol.Authority authority = IndividualParticipation.authority(app);
        JSONObject proof = Ledger.sign(inviter.keys, Ledger.obj("kind", IndividualProtocol.PERSONAL,
                "profile", authority.profile, "policy", authority.policyId, "inviter", inviter.me,
                "inviteTime", inviteTime, "expiresAt", expiresAt,
                "nonce", UUID.randomUUID().toString()).toString());
        // The body is edited after signing, so the signature no longer matches: with expiresAt
        // 1000, every "1000" in the body becomes "1001".
        if (forged) proof.put("body", proof.getString("body").replace(
                Long.toString(expiresAt), Long.toString(expiresAt + 1)));
        // The envelope adds the policy itself and HOST as its only host hint.
        return "dralara://individual?data=" + IndividualInvitations.packed(Ledger.obj("v", 1,
                "profile", authority.profile, "policy", authority.policy, "invitation", proof,
                "hosts", new JSONArray().put(HOST)));
    }

    @Test
    public void inviteOnePersonStoresTheInvitationAndSharesItsShortLink() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()))
                .setup().get();
        // The test waits for this device to be joined before rendering and using the outreach
        // stage.
        await(this::joined);
        activity.render();
        activity.page.findViewWithTag("journey203-stage-2").performClick();
        activity.page.findViewWithTag("individual-outreach-invite").performClick();
        await(() -> activity.qrDialog != null && activity.qrDialog.isShowing());
        View sheet = activity.qrDialog.getWindow().getDecorView();
        String link = ((TextView) sheet.findViewWithTag("individual-invitation-url")).getText()
                .toString();
        // After "#i=" come 43 URL-safe characters, the unpadded Base64 length of 32 bytes.
        assertTrue(link, link.matches("https://localhost/index\\.php#i=[A-Za-z0-9_-]{43}"));
        // The host holds the invitation under its code; the code is the payload's hash.
        String deep = IndividualInvitations.resolveShort(link,
                System.currentTimeMillis() + 10_000, null);
        // "+ 3" skips "#i=" and "+ 5" skips "data=", so the code is compared with the hash of the
        // bare payload.
        assertEquals(link.substring(link.indexOf("#i=") + 3),
                Ledger.hash(deep.substring(deep.indexOf("data=") + 5)));
        assertEquals("✓ این قدم را پیش‌تر انجام داده‌اید", ((TextView) activity.page
                .findViewWithTag("journey221-introduction-status")).getText().toString());
        // Sharing wraps an ACTION_SEND whose text includes the short link inside a chooser.
        sheet.findViewWithTag("individual-invitation-share").performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(link));
    }

    @Test
    public void shortLinkFromAnotherPhoneOpensTheAppAndJoinsThroughIt() throws Exception {
        Context phone = new Ledger.LegacyPreviewContext(app);
        Ledger friend = new Ledger(phone);
        // The link is prepared by the other phone's ledger, so this app joins through an
        // invitation that isn't its own.
        String link = IndividualInvitations.prepare(phone, friend, null);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        assertEquals(MainActivity.class.getName(), app.getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        // Only the campaign's host: other web links stay with the browser.
        assertNull(app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(link.replace("localhost", "example.org"))), 0));
        open(link);
        await(this::joined);
        String invited = null;
        // The loop doesn't stop at a match, so the last individual-invite event wins. It must name
        // the same invitation as this device's join entry.
        for (JSONObject envelope : friend.events.values()) {
            JSONObject body = new JSONObject(envelope.getString("body"));
            if ("individual-invite".equals(body.getString("type")))
                invited = body.getJSONObject("data").getString("invitation");
        }
        assertEquals(invited, entryInvitation());
        // The link's host is kept among the host hints the routes start from.
        assertTrue(app.getSharedPreferences("peer-sync", Context.MODE_PRIVATE)
                .getStringSet("hosts." + StandInHost.setting("profile"), null).contains(HOST));
    }

    @Test
    public void selfExpiredAndForgedInvitationsAreRefusedWithTheirMessages() throws Exception {
        long now = System.currentTimeMillis();
        Ledger friend = friend();
        // One day is 86 400 000 ms. The expired link ran from 8 days ago until 1 day ago, and the
        // other two links are valid for one day from now.
        String[][] cases = {
                {personalLink(Ledger.active(app), now, now + 86_400_000L, false),
                        "این دعوت متعلق به خودتان است؛ آن را برای یک همراه تازه بفرستید."},
                {personalLink(friend, now - 8 * 86_400_000L, now - 86_400_000L, false),
                        "این دعوت منقضی شده است؛ دعوت تازه بگیرید."},
                {personalLink(friend, now, now + 86_400_000L, true), "Invalid signature"}};
        for (String[] refused : cases) {
            // Each link opens in a new activity, and the refusal text is read from the first child
            // of the automatic-entry view.
            MainActivity activity = open(refused[0]);
            await(() -> !activity.automaticJoinError.isEmpty());
            View entry = activity.page.findViewWithTag("journey222-automatic-entry");
            assertEquals(refused[1], ((TextView) ((ViewGroup) entry).getChildAt(0))
                    .getText().toString());
        }
        // None of the three links may leave this device joined.
        assertFalse(joined());
    }

    @Test
    public void shortLinkRepliesMustCarryExactlyTheCodedPayload() throws Exception {
        Context phone = new Ledger.LegacyPreviewContext(app);
        String link = IndividualInvitations.prepare(phone, new Ledger(phone), null);
        String id = link.substring(link.indexOf("#i=") + 3);
        // The payload is the deep link with its fixed prefix stripped, which is what a valid reply
        // must carry unchanged.
        String payload = IndividualInvitations.resolveShort(link, System.currentTimeMillis()
                + 10_000, null).substring("dralara://individual?data=".length());
        String other = Ledger.hash("other");
        String changed = "اطلاعات دعوت تغییر کرده است.";
        // The reply is refused if it has a different id, one extra payload character, or a hosts
        // field that is a plain string.
        Object[][] replies = {
                {Ledger.obj("v", 1, "id", other, "payload", payload), changed},
                {Ledger.obj("v", 1, "id", id, "payload", payload + "A"), changed},
                {Ledger.obj("v", 1, "id", id, "payload", payload, "hosts", "x"),
                        "Invalid announcement fields"}};
        for (Object[] reply : replies) {
            try {
                // The lambda replaces the request and returns the fixed reply, whatever arguments
                // it is given.
                IndividualInvitations.resolveShort(link, System.currentTimeMillis() + 10_000, null,
                        (endpoint, method, body, deadline, token, phase) -> (JSONObject) reply[0]);
                fail("reply accepted: " + reply[0]);
            } catch (Exception refused) {
                assertEquals(reply[1], refused.getMessage());
            }
        }
        // An id the host never stored is not answered.
        try {
            // Swapping in another hash asks the host for a code it never stored.
            IndividualInvitations.resolveShort(link.replace(id, other),
                    System.currentTimeMillis() + 10_000, null);
            fail("unknown id resolved");
        } catch (Exception refused) {
            assertEquals("Invitation HTTP response unavailable", refused.getMessage());
        }
    }

    @Test
    public void legacyGrantLinkIsConvertedByTheHostIntoAProofAndJoins() throws Exception {
        Ledger owner = friend();
        // The owner is registered with the host as a legacy member before the grant is used.
        InvitationActions.legacyMember(owner.me, "مریم");
        String group = "g2-" + UUID.randomUUID() + "-" + owner.me;
        long now = System.currentTimeMillis();
        // The grant is signed by the host, valid for one day, at round 0, and its token hashes
        // "group:0:owner".
        JSONObject grant = StandInHost.signed(new JSONObject().put("v", 1).put("kind", "arrival")
                .put("profile", StandInHost.setting("profile")).put("issuedAt", now)
                .put("expiresAt", now + 86_400_000L).put("group", group).put("owner", owner.me)
                .put("round", 0).put("token", Ledger.hash(group + ":0:" + owner.me)));
        // The grant is the Base64 of its UTF-8 JSON, carried after "#grant=" on the host address.
        open(HOST + "#grant=" + Ledger.b64(grant.toString().getBytes(StandardCharsets.UTF_8)));
        await(this::joined);
        // The private route came from the host's bootstrap, and the entry names the host's proof.
        assertNotNull(NetworkConfig.load(app));
        JSONArray kept = new JSONArray(app.getSharedPreferences("individual", Context.MODE_PRIVATE)
                .getString("invitations", "[]"));
        // Each kept invitation's body is a JSON string, and the first one is the host's proof.
        JSONObject proof = new JSONObject(kept.getJSONObject(0).getString("body"));
        assertEquals(IndividualProtocol.LEGACY, proof.getString("kind"));
        assertEquals(owner.me, proof.getString("inviter"));
        // The proof points back to the grant through the hash of the grant's body.
        assertEquals(Ledger.hash(grant.getString("body")), proof.getString("source"));
        // The join entry names the invitation by the hash of the proof's body string.
        assertEquals(Ledger.hash(kept.getJSONObject(0).getString("body")), entryInvitation());
    }

    @Test
    public void typedHostIsCheckedRememberedAndCountedOnline() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String typed = "https://127.0.0.1/index.php";
        String[][] cases = {
                {"https://localhost:1/index.php",
                        "این نشانی پاسخ معتبر نداد؛ نشانی را بررسی و دوباره تلاش کنید."},
                {"HTTPS://127.0.0.1/index.php", "میزبان ذخیره شد و همگام‌سازی آغاز شد."}};
        for (String[] entry : cases) {
            RescueBridge.prompt(activity, Ledger.active(app));
            Dialog prompt = ShadowDialog.getLatestDialog();
            // Each round enters one address into the prompt's edit field and waits for a toast
            // newer than the count taken before the tap.
            find(prompt.getWindow().getDecorView(), EditText.class).setText(entry[0]);
            int toasts = ShadowToast.shownToastCount();
            ((AlertDialog) prompt).getButton(Dialog.BUTTON_POSITIVE).performClick();
            await(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(entry[1], ShadowToast.getTextOfLatestToast());
        }
        // The candidates keep HOST first and then the typed host, and the refused address is not
        // among them.
        assertEquals(Arrays.asList(HOST, typed), InvitationHostRoute.candidates(app));
        GatewayPool.check(app, InvitationHostRoute.candidates(app));
        // After the check both candidates count as online, and the known list keeps the same
        // order.
        assertEquals(2, GatewayPool.online(app).size());
        assertEquals(Arrays.asList(HOST, typed), OnlineHostStatus.known(app));
    }
}
