package org.dralara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.concurrent.Callable;
import org.dralara.standin.StandInHost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Signed configs, discovery documents and grants: signatures, expiry, key sets and windows. */
@RunWith(RobolectricTestRunner.class)
public class SignedDocumentsTest {
    /**
     * One day in milliseconds; configs built here use it as the epoch length and a quarter of it
     * as the window length.
     */
    private static final long DAY = 86_400_000L;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read once per test so every document timestamp and window check uses the same clock reading.
     */
    private long now;
    private String key;

    @Before
    public void start() throws Exception {
        StandInHost.start();
        now = System.currentTimeMillis();
        key = EnrollmentLink.trustedKey(context);
    }

    /**
     * A route for one epoch with route revision 1 and an empty list of expected IPs.
     */
    private static JSONObject route(long epoch, String url) throws Exception {
        return Ledger.obj("epoch", epoch, "url", url, "routeRevision", 1,
                "expectedIps", new JSONArray());
    }

    /**
     * An unsigned network-config body for the host's profile, issued one second before now. Its
     * policy starts at start with one-day epochs and quarter-day windows, and routes keep the
     * order given.
     */
    private JSONObject config(long revision, long expiresAt, long start, JSONObject... routes)
            throws Exception {
        return Ledger.obj("v", 1, "kind", "network-config", "profile",
                StandInHost.setting("profile"), "revision", revision, "issuedAt", now - 1000,
                "expiresAt", expiresAt, "policy", Ledger.obj("start", start, "epochMillis", DAY,
                        "windowMillis", DAY / 4), "routes", new JSONArray(Arrays.asList(routes)));
    }

    /**
     * Passes when the call throws any exception; a normal return fails the test with "accepted".
     */
    private static void refused(Callable<?> check) {
        try {
            check.call();
        } catch (Exception expected) {
            return;
        }
        fail("accepted");
    }

    @Test
    public void hostConfigInstallsAndRoutesTheActiveWindow() throws Exception {
        String host = InvitationHostRoute.configured(context).get(0);
        // Fetches the bootstrap document from the first configured host with a ten-second
        // deadline; once installed, the active window's endpoint must be that same host.
        JSONObject document = BoundedHttps.request(host + "?action=bootstrap", null,
                now + 10_000L, new BoundedHttps.CancelToken());
        NetworkConfig.install(context, document.toString(), key);
        NetworkConfig.Config config = NetworkConfig.load(context);
        SyncPolicy.Window window = config.policy.activeWindow(now);
        assertEquals(host, config.endpoint(window.epochIndex, now).url);
        // Both sources of the trusted key agree through the settings.
        assertEquals(key, CharityAnnouncements.trustedKey(context));
    }

    @Test
    public void forgedStaleOrMisshapenConfigsAreRefused() throws Exception {
        JSONObject body = config(1, now + DAY, 0, route(0, "https://localhost/index.php"));
        // The baseline must parse, so each refusal below comes from its single change.
        NetworkConfig.verifyAndParse(StandInHost.signed(body).toString(), key);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        // Signed with an unrelated 256-bit EC key, so the signature does not match the trusted
        // key.
        String forged = Ledger.sign(generator.generateKeyPair(), body.toString()).toString();
        refused(() -> NetworkConfig.verifyAndParse(forged, key));
        // The body is replaced after signing, so the signature no longer covers it.
        JSONObject tampered = StandInHost.signed(body).put("body",
                body.toString().replace("localhost", "127.0.0.1"));
        refused(() -> NetworkConfig.verifyAndParse(tampered.toString(), key));
        // Expired one millisecond before now.
        String stale = StandInHost.signed(config(1, now - 1, 0,
                route(0, "https://localhost/index.php"))).toString();
        refused(() -> NetworkConfig.verifyAndParse(stale, key));
        // An unknown top-level field is refused even though the document is validly signed.
        String extra = StandInHost.signed(new JSONObject(body.toString()).put("note", ""))
                .toString();
        refused(() -> NetworkConfig.verifyAndParse(extra, key));
        // A route URL with a query string is not accepted as an endpoint.
        String noEndpoint = StandInHost.signed(config(1, now + DAY, 0,
                route(0, "https://localhost/index.php?x=1"))).toString();
        refused(() -> NetworkConfig.verifyAndParse(noEndpoint, key));
    }

    @Test
    public void configWindowsPickTheLatestEpochRoutes() throws Exception {
        // Start is two and a half days back, so now is half a day into epoch 2. With quarter-day
        // windows that is window 2, which ends three quarters of a day into the epoch.
        long start = now - 2 * DAY - DAY / 2;
        NetworkConfig.Config config = NetworkConfig.verifyAndParse(StandInHost.signed(config(2,
                now + DAY, start, route(0, "https://a.example/index.php"),
                route(2, "https://b.example/index.php"), route(2, "https://c.example/")))
                .toString(), key);
        SyncPolicy.Window window = config.policy.activeWindow(now);
        assertEquals(2, window.epochIndex);
        assertEquals(2, window.windowIndex);
        assertEquals(start + 2 * DAY + 3 * DAY / 4, window.endMillis);
        assertNull(config.policy.activeWindow(start - 1));
        // Epoch 2 lists two routes: the first is the endpoint URL and routes() also holds the
        // second. Epoch 1 has no route of its own and gets the epoch 0 route. At now + DAY, the
        // config's expiresAt, endpoint returns null.
        NetworkConfig.Endpoint endpoint = config.endpoint(window.epochIndex, now);
        assertEquals("https://b.example/index.php", endpoint.url);
        assertEquals("https://c.example/", endpoint.routes().get(1).url);
        assertEquals("https://a.example/index.php", config.endpoint(1, now).url);
        assertNull(config.endpoint(1, now + DAY));
        // A revision 1 config may not replace revision 2.
        NetworkConfig.Config older = NetworkConfig.verifyAndParse(StandInHost.signed(config(1,
                now + DAY, start, route(0, "https://a.example/index.php"))).toString(), key);
        refused(() -> {
            NetworkConfig.validateUpdate(config, older);
            return null;
        });
    }

    @Test
    public void grantsAndDiscoveryRefuseForgedAndStaleDocuments() throws Exception {
        String paper = BoundedHttps.request("https://localhost/paper.json", null, now + 10_000L,
                new BoundedHttps.CancelToken()).toString();
        String profile = StandInHost.setting("profile");
        String discovery = BoundedHttps.request("https://localhost/profiles/" + profile + ".json",
                null, now + 10_000L, new BoundedHttps.CancelToken()).toString();
        assertEquals(profile, EnrollmentLink.validateGrant(new JSONObject(paper), key, now)
                .getString("profile"));
        // Thirty-one days later the same grant is refused.
        refused(() -> EnrollmentLink.validateGrant(new JSONObject(paper), key, now + 31 * DAY));
        // Replacing characters in the embedded key makes it differ from the trusted key, so the
        // grant is refused.
        JSONObject otherKey = new JSONObject(paper).put("key", StandInHost.signed(
                new JSONObject()).getString("key").replace('A', 'B'));
        refused(() -> EnrollmentLink.validateGrant(otherKey, key, now));
        // A grant is not accepted as a discovery document.
        refused(() -> DiscoveryConfig.parse(paper, key));
        DiscoveryConfig.install(context, discovery, false);
        assertEquals("https://localhost/index.php",
                DiscoveryConfig.load(context).endpoint(now).url);
        // The official entry link carries both documents in the enroll packet form.
        String entry = OfficialEnrollment.entry(paper, discovery, key, now);
        // The entry decodes with the trusted key; fields checks the packet against the four names,
        // and its discovery body is the fetched one unchanged.
        JSONObject packet = IndividualInvitations.decode(entry, key).body;
        EnrollmentLink.fields(packet, "v", "grant", "discovery", "trustKey");
        assertEquals(new JSONObject(discovery).getString("body"),
                packet.getJSONObject("discovery").getString("body"));
    }
}
