/*
 * Sends the admin's network requests and checks what comes back. login tries each configured host
 * in turn and binds the resulting Session to the first host that answers with a valid reply. Every
 * later call goes through call, which adds the version and session token, takes the session's host
 * and deadline, and turns HTTP refusals into Persian messages. Publishing, text edits and
 * retractions then unwrap the signed event, verify it against the trusted key and compare it with
 * what was asked for. Only Persian news, retractions and UI texts are merged into the ledger.
 * historyRoute picks a network endpoint from the configuration signed at login.
 */
package org.dralara.app;

import android.content.Context;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Network client for admin operations: login, publishing, history and retraction. The sign-in
 * goes only to the hosts of the campaign_hosts setting; later calls go to the session's host. Each
 * call is POST {host}?action=admin-… with a JSON body {v: 1, session, …}. What
 * the host issues comes back signed and is verified here; the campaign's own news and texts are
 * merged into the ledger so this device shows them at once.
 */
final class AdminClient {
    /** Longest wait for one admin request. */
    static final long TIMEOUT = 20_000L;
    /**
     * Shared by call and historyRoute. It is used when the token is gone, when the session's time
     * has passed, or when the host answers 401.
     */
    private static final String EXPIRED = "نشست مدیر پایان یافته است؛ دوباره وارد شوید.";

    private AdminClient() {
    }

    /** Local format check of the admin code: exactly 12 digits. */
    static void validateCode(String code) throws Exception {
        // matches covers the whole string and [0-9] accepts only ASCII digits. An 11-digit code or
        // a code typed in Persian digits is rejected here, before anything goes on the network.
        if (code == null || !code.matches("[0-9]{12}"))
            throw new IOException("رمز مدیر باید دقیقاً ۱۲ رقم باشد.");
    }

    /**
     * Signs in with code. A host that refuses the code ends the attempt with a
     * GeneralSecurityException; an unreachable host passes the turn to the next one.
     */
    static Session login(Context context, String code) throws Exception {
        // The format is checked before the loop, so a malformed code is never sent to any host.
        validateCode(code);
        // Keeps the most recent failure so the final "no host reachable" exception carries it as
        // its cause. It stays null when the host list is empty.
        Exception last = null;
        // Hosts are tried in their configured order, and the first host that returns a reply ends
        // the loop, whether it succeeds or throws.
        for (String host : InvitationHostRoute.configured(context)) {
            JSONObject reply;
            try {
                // Each host gets its own 20-second deadline counted from the moment it is tried,
                // and a fresh CancelToken that nothing here cancels.
                reply = BoundedHttps.request(host + "?action=admin-login",
                        bytes(Ledger.obj("v", 1, "code", code)),
                        System.currentTimeMillis() + TIMEOUT, new BoundedHttps.CancelToken());
            } catch (BoundedHttps.Refused refused) {
                // Only 403 stops the whole attempt. Any other refusal status is treated like an
                // unreachable host, and the next host is tried.
                if (refused.status == 403)
                    throw new GeneralSecurityException("رمز مدیر پذیرفته نشد.");
                last = refused;
                continue;
            } catch (IOException unreachable) {
                last = unreachable;
                continue;
            }
            // Checks the reply against the four fields a login answer carries before any of them
            // is read.
            EnrollmentLink.fields(reply, "v", "session", "expiresAt", "config");
            long expiresAt = Ledger.exactLong(reply, "expiresAt");
            // A reachable host whose reply is malformed ends the login with an error instead of
            // passing the turn on. The reply must have version 1, a session shaped like an
            // identity and an expiry still in the future.
            if (Ledger.exactLong(reply, "v") != 1L
                    || !Ledger.identityShape(reply.optString("session"))
                    || expiresAt <= System.currentTimeMillis())
                throw new IOException("پاسخ ورود مدیر معتبر نیست.");
            // The signed network configuration is verified against the trusted key before the
            // Session exists. If verification throws, no session is returned.
            return new Session(host, reply.getString("session"),
                    NetworkConfig.verifyAndParse(reply.getJSONObject("config").toString(),
                            EnrollmentLink.trustedKey(context)), expiresAt);
        }
        // Reached only when every host was refused with a status other than 403, or could not be
        // reached.
        throw new IOException("میزبان ورود مدیر در دسترس نیست؛ اتصال را بررسی و دوباره تلاش کنید.",
                last);
    }

    static void publish(Context context, Ledger ledger, Session session, String title,
            String text, boolean alert, int level) throws Exception {
        // Each publish gets a fresh random command id, so two calls with the same text are two
        // separate commands. The Arabic variant takes its id from the caller instead.
        news(context, ledger, session, "fa", title, text, alert, level,
                UUID.randomUUID().toString());
    }

    /** Returns {"items":[{id,title,text,time}],"next":cursor}; cursor 0 asks for the newest. */
    static JSONObject announcementHistory(Context context, Ledger ledger, Session session,
            long cursor) throws Exception {
        // The same history path serves both languages; only the language tag, fa or ar, differs.
        return history(context, session, "fa", cursor);
    }

    static void retractAnnouncement(Context context, Ledger ledger, Session session,
            String targetId, String idempotencyKey) throws Exception {
        retract(context, ledger, session, "fa", targetId, idempotencyKey);
    }

    /** Arabic-only news: signed like an announcement, but kept off this device's ledger. */
    static void publishArabicNews(Context context, Ledger ledger, Session session, String title,
            String text, boolean alert, int level, String commandId) throws Exception {
        news(context, ledger, session, "ar", title, text, alert, level, commandId);
    }

    /** Same shape as announcementHistory. */
    static JSONObject arabicNewsHistory(Context context, Ledger ledger, Session session,
            long cursor) throws Exception {
        return history(context, session, "ar", cursor);
    }

    static void retractArabicNews(Context context, Ledger ledger, Session session, String newsId,
            String commandId) throws Exception {
        retract(context, ledger, session, "ar", newsId, commandId);
    }

    /** Publishes a UI text and returns the signed patch at revision base + 1. */
    static UiTextUpdates.Patch publishText(Context context, Ledger ledger, Session session,
            String source, String value, long base, String commandId) throws Exception {
        // Local validation runs first, so text the helper rejects never reaches the host.
        UiTextUpdates.validate(source, value);
        // base is the revision the edit was made against. A host that has moved past it answers
        // 409, which call turns into the changed-meanwhile message.
        JSONObject event = event(call(session, "admin-text", Ledger.obj("source", source,
                "value", value, "base", base, "command", commandId)));
        UiTextUpdates.Patch patch = UiTextUpdates.verify(event, EnrollmentLink.trustedKey(context));
        // The host must have signed exactly this edit. For example, with base 4 the patch must
        // carry revision 5 and the same source and value, or the edit is refused.
        if (!patch.source.equals(source) || !patch.value.equals(value)
                || patch.revision != base + 1L)
            throw new IOException("میزبان همین ویرایش متن را تأیید نکرد.");
        // The merge comes only after every check, so the ledger never receives a patch that
        // differs from the request.
        merge(ledger, event);
        return patch;
    }

    /** Publishes an Arabic UI text (under its control-form source) at revision base + 1. */
    static UiTextUpdates.Patch publishArabicText(Context context, Ledger ledger, Session session,
            String source, String value, long base, String commandId) throws Exception {
        // ArControl.source prefixes a plain source with the Arabic text namespace and leaves
        // namespaced sources as they are. Unlike Arabic news, the signed Arabic text is merged
        // into the ledger through publishText.
        return publishText(context, ledger, session, ArControl.source(source), value, base,
                commandId);
    }

    /**
     * The route admin history requests go through for this session: the endpoint of the active
     * window of the network configuration the host signed at sign-in.
     */
    static Route historyRoute(Context context, Session session) throws Exception {
        // An expired or closed session fails here, before any configuration lookup.
        if (!session.valid()) throw new IOException(EXPIRED);
        // now is read once, so the window and its endpoint are chosen for the same instant.
        long now = System.currentTimeMillis();
        SyncPolicy.Window window = session.config.policy.activeWindow(now);
        NetworkConfig.Endpoint endpoint =
                window == null ? null : session.config.endpoint(window.epochIndex, now);
        // The same message covers two cases: no active window, and an active window whose epoch
        // has no endpoint at now.
        if (endpoint == null) throw new IOException("مسیر خصوصی شبکه اکنون فعال نیست.");
        return new Route(window, session.config, endpoint);
    }

    private static void news(Context context, Ledger ledger, Session session, String language,
            String title, String text, boolean alert, int level, String command)
            throws Exception {
        CharityAnnouncements.validateText(title, text);
        // The level is range-checked only for alerts. When alert is false, the level is sent as
        // given and not compared later.
        if (alert && (level < 1 || level > 5))
            throw new IOException("سطح آژیر باید بین ۱ و ۵ باشد.");
        JSONObject event = event(call(session, "admin-publish", Ledger.obj("language", language,
                "title", title, "text", text, "alert", alert, "level", level,
                "command", command)));
        CharityAnnouncements.Message message =
                CharityAnnouncements.verify(event, EnrollmentLink.trustedKey(context));
        // The signed message must repeat the title, text and alert flag, and for alerts the level
        // too. Otherwise the host confirmed something other than what was sent.
        if (!message.title.equals(title) || !message.text.equals(text) || message.alert != alert
                || alert && message.alertLevel != level)
            throw new IOException("میزبان همین اطلاعیه را تأیید نکرد.");
        // Arabic news is verified but never merged, which keeps it off this device's ledger.
        if ("fa".equals(language)) merge(ledger, event);
    }

    private static JSONObject history(Context context, Session session, String language,
            long cursor) throws Exception {
        // History replies carry no single event wrapper. The reply holds v, a list of events and a
        // next cursor.
        JSONObject reply = call(session, "admin-history",
                Ledger.obj("language", language, "cursor", cursor));
        EnrollmentLink.fields(reply, "v", "events", "next");
        long next = Ledger.exactLong(reply, "next");
        // The cursor must be a non-negative whole number. It is handed back unchanged for the
        // caller's next page request.
        if (Ledger.exactLong(reply, "v") != 1L || next < 0L)
            throw new IOException("فهرست اطلاعیه‌های میزبان معتبر نیست.");
        // The trusted key is read once for the whole page instead of once per event.
        String key = EnrollmentLink.trustedKey(context);
        JSONArray events = reply.getJSONArray("events");
        JSONArray items = new JSONArray();
        for (int index = 0; index < events.length(); index++) {
            // Every event must verify. One failure throws and discards the whole page, so a partly
            // verified list is never returned.
            CharityAnnouncements.Message message =
                    CharityAnnouncements.verify(events.getJSONObject(index), key);
            // Only id, title, text and time are kept; alert fields from the signed message are not
            // passed on.
            items.put(Ledger.obj("id", message.id, "title", message.title, "text", message.text,
                    "time", message.time));
        }
        return Ledger.obj("items", items, "next", next);
    }

    private static void retract(Context context, Ledger ledger, Session session,
            String language, String target, String command) throws Exception {
        JSONObject event = event(call(session, "admin-retract",
                Ledger.obj("language", language, "target", target, "command", command)));
        // The verifier returns the id the signed retraction targets, and it must equal the id that
        // was asked for.
        if (!target.equals(AnnouncementRetractions.verify(event,
                EnrollmentLink.trustedKey(context))))
            throw new IOException("میزبان حذف همین خبر را تأیید نکرد.");
        if ("fa".equals(language)) merge(ledger, event);
    }

    /** POSTs request (plus v and the session) to the session's host and returns its answer. */
    private static JSONObject call(Session session, String action, JSONObject request)
            throws Exception {
        // The volatile token is read once into a local variable, so a concurrent close() cannot
        // turn it null between this check and the put below.
        String token = session.token;
        if (token == null || !session.valid()) throw new IOException(EXPIRED);
        // Adds v and the session token to the caller's own request object, which Ledger.obj built
        // just for this call.
        request.put("v", 1).put("session", token);
        try {
            // The deadline is the earlier of 20 seconds from now and the session's expiry. For
            // example, a session expiring in 5 seconds gives the request 5 seconds.
            return BoundedHttps.request(session.host + "?action=" + action, bytes(request),
                    Math.min(System.currentTimeMillis() + TIMEOUT, session.expiresAt),
                    new BoundedHttps.CancelToken());
        } catch (BoundedHttps.Refused refused) {
            // A 401 closes the session, so valid() fails from then on and later calls stop locally
            // without a request.
            if (refused.status == 401) {
                session.close();
                throw new IOException(EXPIRED, refused);
            }
            if (refused.status == 409)
                throw new IOException("این متن در این فاصله تغییر کرده است؛ دوباره باز کنید.",
                        refused);
            if (refused.status == 404)
                throw new IOException("این مورد روی میزبان پیدا نشد.", refused);
            // Every other refusal status gets a generic message. Plain IOExceptions such as
            // timeouts are not caught here and pass through as they are.
            throw new IOException("میزبان درخواست مدیر را نپذیرفت.", refused);
        }
    }

    /** The signed event of an answer {v:1, event}. */
    private static JSONObject event(JSONObject reply) throws Exception {
        EnrollmentLink.fields(reply, "v", "event");
        // Any version other than 1 is refused before the event is taken out.
        if (Ledger.exactLong(reply, "v") != 1L) throw new IOException("پاسخ میزبان معتبر نیست.");
        return reply.getJSONObject("event");
    }

    private static void merge(Ledger ledger, JSONObject event) throws Exception {
        // Ledger.merge takes JSON array text, so the single event is wrapped in a one-element
        // array.
        ledger.merge(new JSONArray().put(event).toString());
    }

    private static byte[] bytes(JSONObject request) {
        // UTF-8 keeps the Persian and Arabic text intact on the wire.
        return request.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Holds one admin sign-in. The host, config and expiry never change; only the token can be
     * cleared.
     */
    static final class Session {
        /** Wall-clock expiry in milliseconds. */
        final long expiresAt;
        /** The host that signed the admin in. */
        final String host;
        /** The network configuration the host signed at sign-in. */
        final NetworkConfig.Config config;
        /**
         * Volatile because close() may run on a different thread from the one making calls.
         */
        private volatile String token;

        Session(String host, String token, NetworkConfig.Config config, long expiresAt) {
            this.host = host;
            this.token = token;
            this.config = config;
            this.expiresAt = expiresAt;
        }

        boolean valid() {
            // Both conditions are needed: a closed session is invalid even before its expiry.
            // Validity follows the device's wall clock, so a clock change shifts it.
            return token != null && System.currentTimeMillis() < expiresAt;
        }

        /** Ends the session on this device; safe to call more than once. */
        void close() {
            token = null;
        }
    }

    /**
     * Bundles the window, configuration and endpoint that historyRoute chose for one instant.
     */
    static final class Route {
        final SyncPolicy.Window window;
        final NetworkConfig.Config config;
        final NetworkConfig.Endpoint endpoint;

        Route(SyncPolicy.Window window, NetworkConfig.Config config,
                NetworkConfig.Endpoint endpoint) {
            this.window = window;
            this.config = config;
            this.endpoint = endpoint;
        }
    }
}
