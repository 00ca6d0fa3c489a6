// Stand-in host area "sync": the devices' peer-summary exchange, a POST of a device-signed request
// to the endpoint URL itself (no action). The host stores the devices' ledger events, computes the
// campaign summary from them and hands out its own signed events (announcements, retractions, text
// updates) a page at a time after the device's news cursor. Its answer is signed by the authority.
package org.dralara.standin;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

final class SyncActions {
    static final int PAGE = 32;
    static final int PAGE_BYTES = 65536;
    /** This run's news store: a device holding another store's cursor starts again from 0. */
    static final String STORE = "standin-" + StandInHost.token().substring(0, 22);
    /** The devices' ledger events by id (the hash of the body), in arrival order. */
    static final Map<String, JSONObject> DEVICE_EVENTS = new LinkedHashMap<>();

    private SyncActions() {
    }

    static void register() throws Exception {
        StandInHost.ACTIONS.put(new java.net.URI(StandInHost.setting("endpoint")).getPath(),
                SyncActions::sync);
    }

    private static synchronized StandInHost.Reply sync(StandInHost.Request request)
            throws Exception {
        JSONObject envelope = request.json();
        String key = envelope.getString("key");
        JSONObject body = new JSONObject(verified(envelope));
        exactly(body, "v", "kind", "profile", "who", "time", "nonce", "epoch", "group", "events",
                "newsCursor");
        long epoch = body.getLong("epoch");
        if (body.getInt("v") != 5 || !"peer-summary".equals(body.getString("kind"))
                || !StandInHost.setting("profile").equals(body.getString("profile"))
                || !StandInHost.hash(key).equals(body.getString("who"))
                || !(body.get("group") instanceof String) || !(body.get("nonce") instanceof String))
            throw new StandInHost.Refusal(400, "fields");
        if (epoch != (System.currentTimeMillis() - NetworkActions.START) / NetworkActions.DAY)
            throw new StandInHost.Refusal(400, "epoch");
        JSONArray events = body.getJSONArray("events");
        int bytes = 0;
        for (int index = 0; index < events.length(); index++)
            bytes += events.getJSONObject(index).toString()
                    .getBytes(StandardCharsets.UTF_8).length;
        if (events.length() > PAGE || bytes > PAGE_BYTES)
            throw new StandInHost.Refusal(400, "events");
        JSONArray ack = new JSONArray();
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.getJSONObject(index);
            try {
                String id = StandInHost.hash(ledgerEvent(event));
                DEVICE_EVENTS.putIfAbsent(id, event);
                ack.put(id);
            } catch (Exception invalid) {
                // An event that is not a valid signed ledger event is not stored or acknowledged.
            }
        }
        JSONObject cursor = body.getJSONObject("newsCursor");
        exactly(cursor, "storeId", "offset");
        long offset = STORE.equals(cursor.getString("storeId")) ? cursor.getLong("offset") : 0;
        List<JSONObject> news;
        synchronized (StandInHost.EVENTS) {
            news = new ArrayList<>(StandInHost.EVENTS);
        }
        if (offset < 0 || offset > news.size()) throw new StandInHost.Refusal(400, "cursor");
        JSONArray page = new JSONArray();
        int size = 2;
        int next = (int) offset;
        for (; next < news.size() && page.length() < PAGE; next++) {
            int item = news.get(next).toString().getBytes(StandardCharsets.UTF_8).length + 1;
            if (page.length() > 0 && size + item > PAGE_BYTES) break;
            page.put(news.get(next));
            size += item;
        }
        JSONObject delivery = new JSONObject().put("v", 5).put("storeId", STORE).put("ack", ack)
                .put("summary", summary())
                .put("news", new JSONObject().put("events", page)
                        .put("cursor", new JSONObject().put("storeId", STORE).put("offset", next))
                        .put("more", next < news.size()))
                .put("config", NetworkActions.config());
        return StandInHost.Reply.json(StandInHost.signed(new JSONObject()
                .put("kind", "sync-delivery").put("profile", StandInHost.setting("profile"))
                .put("who", body.getString("who")).put("nonce", body.getString("nonce"))
                .put("epoch", epoch).put("delivery", delivery)));
    }

    /**
     * The signed campaign summary of the stored device events: members (group members and those
     * who joined alone, each once), the pledged cents (each member's first pledge), the groups,
     * and the members whose latest readiness choice is "ready".
     */
    static JSONObject summary() throws Exception {
        List<JSONObject> bodies = new ArrayList<>();
        for (JSONObject event : DEVICE_EVENTS.values())
            bodies.add(new JSONObject(event.getString("body")));
        bodies.sort((one, two) -> one.optLong("time") != two.optLong("time")
                ? Long.compare(one.optLong("time"), two.optLong("time"))
                : one.optString("nonce").compareTo(two.optString("nonce")));
        Map<String, Set<String>> groups = new HashMap<>();
        Map<String, Long> capacity = new HashMap<>();
        Set<String> members = new HashSet<>();
        Map<String, Long> pledges = new HashMap<>();
        Map<String, Boolean> ready = new HashMap<>();
        for (JSONObject body : bodies) {
            String type = body.getString("type");
            String group = body.getString("group");
            String who = body.getString("who");
            JSONObject data = body.getJSONObject("data");
            Set<String> inGroup = groups.get(group);
            if ("create".equals(type) && inGroup == null
                    && group.matches("g2-[0-9a-f-]{36}-" + who)) {
                groups.put(group, new HashSet<>(Arrays.asList(who)));
                capacity.put(group, data.optLong("capacity"));
                members.add(who);
            } else if ("join".equals(type) && inGroup != null
                    && inGroup.size() < capacity.get(group) && inGroup.add(who)) {
                members.add(who);
            } else if ("pledge".equals(type) && inGroup != null && inGroup.contains(who)) {
                pledges.putIfAbsent(group + " " + who, data.optLong("cents"));
            } else if ("individual".equals(group)) {
                if ("individual-join".equals(type)) members.add(who);
                else if ("individual-pledge".equals(type))
                    pledges.putIfAbsent("individual " + who, data.optLong("cents"));
                else if ("individual-ready".equals(type)) ready.put(who, data.optBoolean("ready"));
            }
        }
        long cents = 0;
        for (long pledged : pledges.values()) cents += Math.max(0, pledged);
        long readyCount = ready.values().stream().filter(Boolean::booleanValue).count();
        return StandInHost.signed(new JSONObject().put("kind", "campaign-summary")
                .put("profile", StandInHost.setting("profile")).put("memberCount", members.size())
                .put("pendingCents", cents).put("groupCount", groups.size())
                .put("readyCount", readyCount).put("time", System.currentTimeMillis()));
    }

    /** The raw body of a valid signed ledger event: its signer is its "who". */
    private static String ledgerEvent(JSONObject event) throws Exception {
        String raw = verified(event);
        JSONObject body = new JSONObject(raw);
        exactly(body, "type", "group", "round", "who", "name", "time", "nonce", "data");
        if (!StandInHost.hash(event.getString("key")).equals(body.getString("who"))
                || !(body.get("data") instanceof JSONObject) || body.getLong("time") < 0
                || !body.getString("nonce").matches("[A-Za-z0-9_-]{16,128}"))
            throw new StandInHost.Refusal(400, "event");
        return raw;
    }

    /** The body of an envelope {key, body, sig} signed by its own key. */
    private static String verified(JSONObject envelope) throws Exception {
        exactly(envelope, "key", "body", "sig");
        String body = envelope.getString("body");
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
                Base64.getUrlDecoder().decode(envelope.getString("key")))));
        verifier.update(body.getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(Base64.getUrlDecoder().decode(envelope.getString("sig"))))
            throw new StandInHost.Refusal(403, "signature");
        return body;
    }

    private static void exactly(JSONObject object, String... names) throws Exception {
        Set<String> keys = new HashSet<>();
        object.keys().forEachRemaining(keys::add);
        if (!keys.equals(new HashSet<>(Arrays.asList(names))))
            throw new StandInHost.Refusal(400, "fields");
    }
}
