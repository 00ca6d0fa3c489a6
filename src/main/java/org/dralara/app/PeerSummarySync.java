/*
 * Runs a throttled background exchange between the local ledger and the network endpoint of the
 * current sync window. start claims the class-wide running and lastStart state under a lock, then
 * hands exchange to a daemon thread. exchange loads the network configuration or bootstraps one,
 * picks up to 32 unacknowledged events within 64 KiB, and posts up to 8 signed pages. It verifies
 * and stores each page's summary, renewed configuration and news, and saves the acknowledged set
 * and news cursor in the peer-sync preferences before the next page. At the end it records a
 * success time, broadcasts, and reprocesses when news arrived.
 */
package org.dralara.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Background peer-summary exchange with the network, throttled so repeated starts are cheap. One
 * exchange sends the ledger's events the host has not acknowledged, and stores the verified
 * campaign summary, the news events after the saved cursor and the renewed configuration.
 */
final class PeerSummarySync {
    /** Starts within this long of the last one do nothing. */
    static final long INTERVAL = 60_000L;
    /**
     * Wall-clock time of the last accepted start; it is read and written only under the class
     * lock.
     */
    private static long lastStart;
    /**
     * True while a worker thread runs exchange; that thread's finally block clears it.
     */
    private static boolean running;

    private PeerSummarySync() {
    }

    /** Starts one exchange for ledger unless one is running or was run recently. */
    static void start(Context context, Ledger ledger) throws Exception {
        // Preview contexts never start a network exchange.
        if (context instanceof Ledger.LegacyPreviewContext
                || ledger.context instanceof Ledger.LegacyPreviewContext) return;
        synchronized (PeerSummarySync.class) {
            long now = System.currentTimeMillis();
            // Math.abs also throttles when the clock has moved backwards. For example, if
            // lastStart lies 30 s in the future, the difference is 30,000, which is below
            // INTERVAL, so the start is skipped.
            if (running || Math.abs(now - lastStart) < INTERVAL) return;
            // Testing and claiming inside one lock means two concurrent calls cannot both start a
            // thread.
            running = true;
            lastStart = now;
        }
        Context application = context.getApplicationContext();
        // Any failure is only logged, and the next start after INTERVAL tries again; running is
        // reset under the same lock.
        Thread thread = new Thread(() -> {
            try {
                exchange(application, ledger);
            } catch (Exception e) {
                Log.w("PeerSummarySync", "Peer summary exchange deferred", e);
            } finally {
                synchronized (PeerSummarySync.class) {
                    running = false;
                }
            }
        }, "peer-summary-sync");
        // A daemon thread does not keep the runtime alive at exit.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A phone with no network configuration yet (one that joined without an invitation link)
     * installs the signed one a known host's bootstrap gives, as the invitation route does.
     */
    private static NetworkConfig.Config bootstrap(Context context) {
        // Hosts are tried in candidate order. The first whose bootstrap installs under the trusted
        // key wins, and null means none did.
        for (String host : InvitationHostRoute.candidates(context)) {
            try {
                // Each request has a 10-second deadline, and the freshly installed configuration
                // is reloaded and returned.
                NetworkConfig.install(context, BoundedHttps.request(host + "?action=bootstrap", null,
                        System.currentTimeMillis() + 10_000L, new BoundedHttps.CancelToken())
                        .toString(), EnrollmentLink.trustedKey(context));
                return NetworkConfig.load(context);
            } catch (Exception refused) {
                // Unreachable, or not signed by the campaign authority: the next host may answer.
            }
        }
        return null;
    }

    /** One exchange of up to 8 pages with the endpoint of the active sync window. */
    static void exchange(Context context, Ledger ledger) throws Exception {
        // Without internet nothing is sent and no stored state changes.
        if (!SyncEngine.hasInternet(context)) return;
        NetworkConfig.Config config = NetworkConfig.load(context);
        if (config == null) config = bootstrap(context);
        long now = System.currentTimeMillis();
        // A missing configuration, no active window at now, or no endpoint for the window's epoch
        // all end the exchange quietly.
        SyncPolicy.Window window = config == null ? null : config.policy.activeWindow(now);
        NetworkConfig.Endpoint endpoint = window == null ? null : config.endpoint(window.epochIndex, now);
        if (endpoint == null) return;
        SharedPreferences state = context.getSharedPreferences("peer-sync", Context.MODE_PRIVATE);
        // The set is copied because a set returned by SharedPreferences must not be modified in
        // place.
        Set<String> acknowledged = new HashSet<>(state.getStringSet("acked", Collections.emptySet()));
        JSONArray outgoing = new JSONArray();
        // Holds the ledger's lock only while choosing events, and releases it before any network
        // I/O.
        synchronized (ledger) {
            int bytes = 0;
            for (Map.Entry<String, JSONObject> event : ledger.events.entrySet()) {
                int size = event.getValue().toString().getBytes(StandardCharsets.UTF_8).length;
                // Once 32 events are chosen the rest are skipped. An event that does not fit the
                // remaining budget is skipped while a later one may still fit: with 60,000 bytes
                // chosen, a 10,000-byte event fails (70,000), but a 4,000-byte one is added
                // (64,000).
                if (acknowledged.contains(event.getKey()) || outgoing.length() == 32
                        || bytes + size > 65536) continue;
                outgoing.put(event.getValue());
                bytes += size;
            }
        }
        boolean received = false;
        boolean more = true;
        for (int page = 0; page < 8 && more; page++) {
            String nonce = UUID.randomUUID().toString();
            // Outgoing events ride only on page 0. Later pages only fetch news from the cursor the
            // previous page saved.
            JSONObject request = Ledger.obj("v", 5, "kind", "peer-summary", "profile", config.profile,
                    "who", ledger.me, "time", System.currentTimeMillis(), "nonce", nonce,
                    "epoch", window.epochIndex, "group", "",
                    "events", page == 0 ? outgoing : new JSONArray(),
                    "newsCursor", Ledger.obj("storeId", state.getString("storeId", ""),
                            "offset", state.getLong("offset", 0)));
            // The deadline is 30 seconds from now or the end of the window, whichever comes first.
            // The same nonce sent in the request is passed to DeliveryReceipt.unpack.
            JSONObject response = BoundedHttps.post(endpoint, SyncEngine.signed(ledger, request)
                            .toString().getBytes(StandardCharsets.UTF_8),
                    Math.min(System.currentTimeMillis() + 30_000L, window.endMillis),
                    new BoundedHttps.CancelToken());
            JSONObject body = DeliveryReceipt.unpack(response, "sync-delivery", config.key,
                    config.profile, ledger.me, nonce, window.epochIndex, true);
            EnrollmentLink.fields(body, "v", "storeId", "ack", "summary", "news", "config");
            JSONObject news = body.getJSONObject("news");
            EnrollmentLink.fields(news, "events", "cursor", "more");
            JSONObject cursor = news.getJSONObject("cursor");
            EnrollmentLink.fields(cursor, "storeId", "offset");
            // Only v 5, the version sent, is accepted, and more must be an actual Boolean.
            if (Ledger.exactLong(body, "v") != 5 || !(news.opt("more") instanceof Boolean)) {
                throw new IOException("Invalid sync delivery");
            }
            // A summary that fails verification throws and ends the exchange before anything from
            // this page is stored.
            GlobalCampaignSummary.verify(body.getJSONObject("summary"), config.key, config.profile,
                    System.currentTimeMillis()).save(context);
            String renewed = body.getJSONObject("config").toString();
            // The renewal must verify under the current key and pass validateUpdate before it is
            // installed. config itself is not reloaded, so later pages keep the key, profile and
            // endpoint loaded at the start.
            NetworkConfig.validateUpdate(config, NetworkConfig.verifyAndParse(renewed, config.key));
            NetworkConfig.install(context, renewed, config.key);
            JSONArray events = news.getJSONArray("events");
            // Events are merged before the cursor is saved, so a failure in between fetches them
            // again from the old cursor.
            ledger.merge(events.toString());
            JSONArray ack = body.getJSONArray("ack");
            // Host acks and the Ledger.hash of each received body both join acknowledged, the set
            // that event selection checks against ledger keys.
            for (int index = 0; index < ack.length(); index++) acknowledged.add(ack.getString(index));
            for (int index = 0; index < events.length(); index++) {
                acknowledged.add(Ledger.hash(events.getJSONObject(index).getString("body")));
            }
            // apply updates the in-memory preferences at once, so the next page's request reads
            // the cursor just returned.
            state.edit().putStringSet("acked", acknowledged)
                    .putString("storeId", cursor.getString("storeId"))
                    .putLong("offset", Ledger.exactLong(cursor, "offset")).apply();
            received |= events.length() > 0;
            more = news.getBoolean("more");
        }
        // Reached only when every page succeeded. Any throw above skips the success time, the
        // broadcast and the processing below.
        context.getSharedPreferences("individual-sync", Context.MODE_PRIVATE).edit()
                .putLong("lastSuccess", System.currentTimeMillis()).apply();
        // The screens that listen for peer ledger changes draw the new summary and events.
        context.sendBroadcast(new Intent("org.dralara.app.PEER_LEDGER_CHANGED")
                .setPackage(context.getPackageName()));
        // Announcements and assignments are reprocessed only when at least one page brought news
        // events.
        if (received) {
            CharityAnnouncements.process(context, ledger);
            InvitationAssignments.process(context, ledger);
        }
    }
}
