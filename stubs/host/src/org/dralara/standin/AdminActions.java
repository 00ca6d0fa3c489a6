// Stand-in host area "admin": the admin sign-in (only the code of standin.properties), sessions of
// five minutes, news in Persian ("fa", the campaign announcements) and Arabic ("ar"): publish,
// history and retract, and UI-text updates with revisions. Changes carry a command id: a repeated
// command gets the first answer again and changes nothing.
package org.dralara.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

final class AdminActions {
    static final long SESSION = 5 * 60_000L;
    static final int PAGE = 20;
    /** Session token to its expiry. */
    static final Map<String, Long> SESSIONS = new HashMap<>();
    static final Map<String, JSONObject> DONE = new HashMap<>();
    /** News by language, oldest first. */
    static final Map<String, List<News>> NEWS = new HashMap<>();
    /** UI-text revision by text key. */
    static final Map<String, Long> REVISIONS = new HashMap<>();

    private AdminActions() {
    }

    static void register() {
        StandInHost.ACTIONS.put("admin-login", AdminActions::login);
        StandInHost.ACTIONS.put("admin-history", AdminActions::history);
        StandInHost.ACTIONS.put("admin-publish", request -> command(request, AdminActions::publish,
                "v", "session", "language", "title", "text", "alert", "level", "command"));
        StandInHost.ACTIONS.put("admin-retract", request -> command(request, AdminActions::retract,
                "v", "session", "language", "target", "command"));
        StandInHost.ACTIONS.put("admin-text", request -> command(request, AdminActions::text,
                "v", "session", "source", "value", "base", "command"));
    }

    private static synchronized StandInHost.Reply login(StandInHost.Request request)
            throws Exception {
        JSONObject body = body(request, "v", "code");
        if (!StandInHost.setting("admin.code").equals(body.getString("code")))
            throw new StandInHost.Refusal(403, "code");
        String token = StandInHost.token();
        long expiresAt = System.currentTimeMillis() + SESSION;
        SESSIONS.put(token, expiresAt);
        return StandInHost.Reply.json(new JSONObject().put("v", 1).put("session", token)
                .put("expiresAt", expiresAt).put("config", NetworkActions.config()));
    }

    /** Newest first, 20 a page, items older than cursor (cursor 0: from the newest). */
    private static synchronized StandInHost.Reply history(StandInHost.Request request)
            throws Exception {
        JSONObject body = body(request, "v", "session", "language", "cursor");
        long cursor = body.getLong("cursor");
        JSONArray events = new JSONArray();
        long last = 0;
        long next = 0;
        List<News> news = news(body);
        for (int index = news.size() - 1; index >= 0; index--) {
            News item = news.get(index);
            if (item.retracted || cursor > 0 && item.seq >= cursor) continue;
            if (events.length() == PAGE) {
                next = last;
                break;
            }
            events.put(item.event);
            last = item.seq;
        }
        return StandInHost.Reply.json(new JSONObject().put("v", 1).put("events", events)
                .put("next", next));
    }

    private static JSONObject publish(JSONObject body) throws Exception {
        JSONObject data = new JSONObject().put("title", body.getString("title"))
                .put("text", body.getString("text"));
        if (body.getBoolean("alert")) {
            int level = body.getInt("level");
            if (level < 1 || level > 5) throw new StandInHost.Refusal(400, "level");
            data.put("alert", true).put("alertLevel", level);
        }
        List<News> news = news(body);
        JSONObject event = issue(body, StandInHost.event(data));
        news.add(new News(news.size() + 1, StandInHost.hash(event.getString("body")), event));
        return new JSONObject().put("v", 1).put("event", event);
    }

    private static JSONObject retract(JSONObject body) throws Exception {
        for (News item : news(body)) {
            if (item.id.equals(body.getString("target")) && !item.retracted) {
                item.retracted = true;
                JSONObject event = issue(body, StandInHost.event(new JSONObject()
                        .put("title", "حذف اطلاعیه").put("text", "حذف سراسری اطلاعیه")
                        .put("retract", new JSONObject().put("v", 1).put("target", item.id))));
                return new JSONObject().put("v", 1).put("event", event);
            }
        }
        throw new StandInHost.Refusal(404, "target");
    }

    /** A UI-text update: base must be the text's current revision; the patch carries base + 1. */
    private static JSONObject text(JSONObject body) throws Exception {
        String source = body.getString("source");
        String key = StandInHost.hash("ui-text-v1\n" + source);
        long revision = REVISIONS.getOrDefault(key, 0L);
        if (body.getLong("base") != revision) throw new StandInHost.Refusal(409, "revision");
        REVISIONS.put(key, revision + 1);
        JSONObject event = StandInHost.event(new JSONObject().put("title", "متن برنامه")
                .put("text", "به\u200cروزرسانی متن رابط").put("uiText", new JSONObject()
                        .put("v", 1).put("key", key).put("source", source)
                        .put("value", body.getString("value")).put("revision", revision + 1)));
        StandInHost.EVENTS.add(event);
        return new JSONObject().put("v", 1).put("event", event);
    }

    interface Change {
        JSONObject apply(JSONObject body) throws Exception;
    }

    /** Runs a change once per command id, within a valid session. */
    private static synchronized StandInHost.Reply command(StandInHost.Request request,
            Change change, String... names) throws Exception {
        JSONObject body = body(request, names);
        String command = body.getString("command");
        if (command.isEmpty() || command.length() > 128)
            throw new StandInHost.Refusal(400, "command");
        JSONObject done = DONE.get(command);
        if (done == null) {
            done = change.apply(body);
            DONE.put(command, done);
        }
        return StandInHost.Reply.json(done);
    }

    /** The request body with exactly names, v 1, and a live session when it names one. */
    private static JSONObject body(StandInHost.Request request, String... names)
            throws Exception {
        JSONObject body = request.json();
        HashSet<String> keys = new HashSet<>();
        body.keys().forEachRemaining(keys::add);
        if (!keys.equals(new HashSet<>(Arrays.asList(names))) || body.getInt("v") != 1)
            throw new StandInHost.Refusal(400, "fields");
        if (keys.contains("session")) {
            Long until = SESSIONS.get(body.getString("session"));
            if (until == null || System.currentTimeMillis() >= until)
                throw new StandInHost.Refusal(401, "session");
        }
        return body;
    }

    private static List<News> news(JSONObject body) throws Exception {
        String language = body.getString("language");
        if (!"fa".equals(language) && !"ar".equals(language))
            throw new StandInHost.Refusal(400, "language");
        return NEWS.computeIfAbsent(language, name -> new ArrayList<>());
    }

    /** Campaign announcements (Persian) go out to devices; Arabic news stays in its own list. */
    private static JSONObject issue(JSONObject body, JSONObject event) throws Exception {
        if ("fa".equals(body.getString("language"))) StandInHost.EVENTS.add(event);
        return event;
    }

    static final class News {
        final long seq;
        final String id;
        final JSONObject event;
        boolean retracted;

        News(long seq, String id, JSONObject event) {
            this.seq = seq;
            this.id = id;
            this.event = event;
        }
    }
}
