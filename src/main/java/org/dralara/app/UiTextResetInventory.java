/*
 * Downloads and verifies the complete set of UI text patches by paging through a signed news
 * stream over a Transport. scan() posts one peer-summary request per page and follows the returned
 * cursor. It checks each response's size, shape, store id and summary, then hands the config to
 * the transport. It verifies every event and merges uiText patches into a sorted map through
 * UiTextUpdates.choose. Any failed check, limit or deadline throws the same IOException, so a
 * caller gets the whole map or nothing. Live ties the transport to one session and route, and
 * aborts if either drifts during the scan.
 */
package org.dralara.app;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class UiTextResetInventory {
    /**
     * Limit on the total number of events across all pages of one scan.
     */
    static final int MAX_EVENTS = 4096;
    /**
     * Limit on the number of distinct keys in the resulting map.
     */
    static final int MAX_KEYS = 4000;
    /**
     * Limit on the number of requests in one scan.
     */
    static final int MAX_PAGES = 128;
    /**
     * Limit on the total response bytes across all pages, 4194304.
     */
    static final int MAX_BYTES = 4 * 1024 * 1024;
    /**
     * Upper bound on a scan's duration in milliseconds, 30 seconds.
     */
    static final long BUDGET = 30_000L;

    /**
     * Not instantiable; only the static methods and nested types are used.
     */
    private UiTextResetInventory() {
    }

    static Map<String, UiTextUpdates.Patch> fetch(Context context, Ledger ledger,
                                                  AdminClient.Session session) throws Exception {
        // Delegates to UiTextInventory with the language fixed to "fa"; the inventory in this
        // class is produced by scan.
        return UiTextInventory.fetch(context, ledger, session, "fa");
    }

    static Map<String, UiTextUpdates.Patch> scan(String language, String profile,
                                                 String who, long epoch,
                                                 long deadline,
                                                 Transport transport) throws Exception {
        // Cap the wall-clock deadline by the budget and mirror it on the monotonic clock.
        long now = System.currentTimeMillis();
        // The overall deadline is never more than BUDGET past now. For example, a deadline 60 s
        // away is cut to now + 30000 ms. The monotonic deadline covers the same span, so a
        // wall-clock jump cannot extend it.
        long cap = Math.min(deadline, now + BUDGET);
        long monotonicDeadline = SystemClock.elapsedRealtime()
                + Math.max(0L, cap - now);
        // Arguments are checked only after the deadlines are fixed. Every failure, here and below,
        // ends in the same incomplete() IOException.
        if (language == null || language.isEmpty() || !EnrollmentLink.uuid(profile)
                || !Ledger.identityShape(who) || transport == null) throw incomplete();
        // Hashes of the event bodies seen so far in this scan, across pages.
        Set<String> ids = new HashSet<>();
        // Sorted by key, so the returned copy iterates in key order.
        Map<String, UiTextUpdates.Patch> output = new TreeMap<>();
        // While empty, the first page may name any store. After that, every page must repeat the
        // first page's storeId.
        String expectedStore = "";
        // readStore and readOffset form the cursor sent with each request, starting at an empty
        // store and offset 0.
        String readStore = "";
        long readOffset = 0L;
        int observedBytes = 0;
        int observedEvents = 0;
        for (int page = 0; page < MAX_PAGES; page++) {
            check(cap, monotonicDeadline, transport);
            // A fresh nonce per page is passed to unpack together with the request fields, binding
            // each response to its own request.
            String nonce = UUID.randomUUID().toString();
            // The request sends an empty group and an empty events array; only the news cursor
            // changes between pages.
            JSONObject request = Ledger.obj("v", 5, "kind", "peer-summary",
                    "profile", profile, "who", who,
                    "time", System.currentTimeMillis(), "nonce", nonce,
                    "epoch", epoch, "group", "", "events", new JSONArray(),
                    "newsCursor", Ledger.obj("storeId", readStore, "offset", readOffset));
            // Each request gets the earlier of the fixed cap and the wall-clock time matching the
            // remaining monotonic time.
            JSONObject response = transport.post(request, Math.min(cap,
                    System.currentTimeMillis() + Math.max(0L,
                            monotonicDeadline - SystemClock.elapsedRealtime())));
            check(cap, monotonicDeadline, transport);
            // Size is measured on the re-serialized response as UTF-8 bytes.
            int responseBytes = response.toString().getBytes(StandardCharsets.UTF_8).length;
            // One response may be at most 262144 bytes. The running total may be at most
            // MAX_BYTES. The comparison subtracts from MAX_BYTES so the sum is never computed and
            // cannot overflow.
            if (responseBytes > 262144
                    || responseBytes > MAX_BYTES - observedBytes) throw incomplete();
            observedBytes += responseBytes;
            JSONObject body = DeliveryReceipt.unpack(response, "sync-delivery", language,
                    profile, who, nonce, epoch, true);
            EnrollmentLink.fields(body, "v", "storeId", "ack", "summary", "news", "config");
            // The body must carry version exactly 5, an empty ack array, and a string storeId.
            if (Ledger.exactLong(body, "v") != 5L
                    || body.getJSONArray("ack").length() != 0
                    || !(body.opt("storeId") instanceof String)) throw incomplete();
            String storeId = body.getString("storeId");
            // The body's storeId must be 1 to 100 characters, and on later pages it must equal the
            // first page's value.
            if (storeId.isEmpty() || storeId.length() > 100
                    || (!expectedStore.isEmpty() && !expectedStore.equals(storeId)))
                throw incomplete();
            // The summary is verified against the current time on every page, not only the first.
            GlobalCampaignSummary.verify(body.getJSONObject("summary"), language, profile,
                    System.currentTimeMillis());
            // Each page's config goes to the transport, which may abort the scan before any events
            // are read.
            transport.config(body.getJSONObject("config"));
            check(cap, monotonicDeadline, transport);
            JSONObject news = body.getJSONObject("news");
            EnrollmentLink.fields(news, "events", "cursor", "more");
            JSONObject cursor = news.getJSONObject("cursor");
            EnrollmentLink.fields(cursor, "storeId", "offset");
            if (!(cursor.opt("storeId") instanceof String)
                    || !(news.opt("more") instanceof Boolean)) throw incomplete();
            String nextStore = cursor.getString("storeId");
            long nextOffset = Ledger.exactLong(cursor, "offset");
            JSONArray events = news.getJSONArray("events");
            // Example: from offset 10, a page of 3 events with next offset 13 passes. Next offset
            // 10 with events fails, and an empty page with more set fails.
            boolean more = news.getBoolean("more");
            // Cursor rules: the store may not change once read, and the offset never goes back or
            // passes 2^53 - 1. A page holds at most 32 events in at most 65536 bytes. An empty
            // page may not move the offset or claim more. A non-empty page must advance the
            // offset.
            if (nextStore.isEmpty() || nextStore.length() > 128
                    || (!readStore.isEmpty() && !readStore.equals(nextStore))
                    || nextOffset < readOffset
                    || nextOffset > 9007199254740991L
                    || events.length() > 32
                    || events.toString().getBytes(StandardCharsets.UTF_8).length
                    > 65536
                    || events.length() > MAX_EVENTS - observedEvents
                    || events.length() == 0 && (more || nextOffset != readOffset)
                    || events.length() > 0 && nextOffset <= readOffset)
                throw incomplete();
            // Counted before the events are processed, so the MAX_EVENTS check above covers this
            // page.
            observedEvents += events.length();
            for (int index = 0; index < events.length(); index++) {
                check(cap, monotonicDeadline, transport);
                JSONObject event = events.getJSONObject(index);
                // authorityBody runs for every event before the duplicate check and the dispatch
                // below.
                JSONObject wrapper = CharityAnnouncements.authorityBody(event, language);
                // Events are deduplicated by the hash of their signed body across all pages. A
                // repeated event fails the whole scan instead of being skipped.
                if (!ids.add(Ledger.hash(event.getString("body")))) throw incomplete();
                JSONObject data = wrapper.getJSONObject("data");
                // Events are dispatched on their data keys. uiText, retract and all other events
                // are each verified, and only uiText patches add to the output.
                if (data.has("uiText")) {
                    UiTextUpdates.Patch patch = UiTextUpdates.verify(event, language);
                    // Patches for this source are still verified but are never kept in the
                    // inventory.
                    if (!"@pdf-artwork-v1:manifest".equals(patch.source)) {
                        UiTextUpdates.choose(output, patch);
                    }
                    // Checked after every merge, so one key past MAX_KEYS aborts the scan.
                    if (output.size() > MAX_KEYS) throw incomplete();
                } else if (data.has("retract")) {
                    AnnouncementRetractions.verify(event, language);
                } else {
                    CharityAnnouncements.verify(event, language);
                }
            }
            check(cap, monotonicDeadline, transport);
            // A result is returned only when the server reports no more pages, and it is an
            // unmodifiable copy.
            if (!more) return Collections.unmodifiableMap(new TreeMap<>(output));
            // The next request carries the cursor this page returned, and the first page's storeId
            // is now fixed.
            expectedStore = storeId;
            readStore = nextStore;
            readOffset = nextOffset;
        }
        // Running through MAX_PAGES without the last page is a failure. A partial inventory is
        // never returned.
        throw incomplete();
    }

    private static IOException incomplete() {
        // A new exception is built on every call, with the same message for every failure cause.
        return new IOException("دریافت فهرست کامل و معتبر متن\u200cها انجام نشد؛ نشست و اتصال را بررسی کنید و دوباره تلاش کنید.");
    }

    /**
     * Order matters: local interruption and both deadlines are tested before the transport does
     * any work of its own.
     */
    private static void check(long fixedDeadline, long monotonicDeadline,
                              Transport transport) throws Exception {
        // An interrupt on the scanning thread counts the same as a deadline and ends the scan.
        if (Thread.currentThread().isInterrupted()
                || System.currentTimeMillis() >= fixedDeadline
                || SystemClock.elapsedRealtime() >= monotonicDeadline)
            throw incomplete();
        transport.check();
    }

    private static boolean sameEndpoint(NetworkConfig.Endpoint one,
                                        NetworkConfig.Endpoint two) {
        // A missing endpoint never matches, even when both are null. Routes are compared pairwise
        // in list order.
        if (one == null || two == null) return false;
        List<NetworkConfig.Endpoint> left = one.routes();
        List<NetworkConfig.Endpoint> right = two.routes();
        if (left.size() != right.size()) return false;
        for (int index = 0; index < left.size(); index++) {
            NetworkConfig.Endpoint routeOne = left.get(index);
            NetworkConfig.Endpoint routeTwo = right.get(index);
            // Example: two endpoints with the same two routes differ if either route's revision
            // differs.
            if (routeOne.epoch != routeTwo.epoch
                    || routeOne.routeRevision != routeTwo.routeRevision
                    || !routeOne.url.equals(routeTwo.url)
                    || !routeOne.expectedIps.equals(routeTwo.expectedIps)) return false;
        }
        return true;
    }

    /**
     * Lets scan() work against any backend. check() throws to abort, post() returns a response
     * before the deadline, and config() validates each page's config envelope.
     */
    interface Transport {
        void check() throws Exception;

        JSONObject post(JSONObject request, long deadline) throws Exception;

        void config(JSONObject envelope) throws Exception;
    }

    /**
     * A transport for one session and the route resolved when it was built; every check compares
     * the current state against that route.
     */
    static final class Live implements Transport {
        final Context context;
        final Ledger ledger;
        final AdminClient.Session session;
        final AdminClient.Route route;

        Live(Context context, Ledger ledger, AdminClient.Session session,
                AdminClient.Route route) {
            this.context = context;
            this.ledger = ledger;
            this.session = session;
            this.route = route;
        }

        @Override
        public void check() throws Exception {
            // Resolves the route again on every check. Any change of window, config key, profile
            // or endpoint since the scan began aborts it.
            if (Thread.currentThread().isInterrupted() || !session.valid()) throw incomplete();
            // The route is looked up again from the session each time, so a config or time change
            // between pages is detected.
            AdminClient.Route fresh = AdminClient.historyRoute(context, session);
            if (fresh.window.epochIndex != route.window.epochIndex
                    || fresh.window.windowIndex != route.window.windowIndex
                    || !fresh.config.key.equals(route.config.key)
                    || !Objects.equals(fresh.config.profile, route.config.profile)
                    || !sameEndpoint(fresh.endpoint, route.endpoint)) throw incomplete();
        }

        @Override
        public JSONObject post(JSONObject request, long deadline) throws Exception {
            check();
            // A new cancel token is created for every request.
            BoundedHttps.CancelToken token = new BoundedHttps.CancelToken();
            // The request deadline is further bounded by session expiry and by the end of the
            // route's window.
            return BoundedHttps.post(route.endpoint, SyncEngine.signed(ledger, request)
                            .toString().getBytes(StandardCharsets.UTF_8),
                    Math.min(deadline, Math.min(session.expiresAt, route.window.endMillis)),
                    token);
        }

        @Override
        public void config(JSONObject envelope) throws Exception {
            // The new config must verify under the current key and pass validateUpdate. It must
            // also keep the same profile, active window and endpoint. When no window is active
            // now, the scan aborts.
            NetworkConfig.Config next = NetworkConfig.verifyAndParse(envelope.toString(),
                    route.config.key);
            NetworkConfig.validateUpdate(route.config, next);
            long now = System.currentTimeMillis();
            // The window is taken from the new config at the current time, so a config that ends
            // the window aborts the scan.
            SyncPolicy.Window window = next.policy.activeWindow(now);
            if (!Objects.equals(next.profile, route.config.profile) || window == null
                    || window.epochIndex != route.window.epochIndex
                    || window.windowIndex != route.window.windowIndex
                    || !sameEndpoint(next.endpoint(window.epochIndex, now), route.endpoint))
                throw incomplete();
        }
    }
}
