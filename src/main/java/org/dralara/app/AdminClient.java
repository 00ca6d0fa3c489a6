// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;
import org.json.JSONObject;

/** Network client for admin operations: login, publishing, history and retraction. */
final class AdminClient {
    private AdminClient() {
    }

    /** Local format check of the admin code. */
    static void validateCode(String code) throws Exception {
    }

    static Session login(Context context, String code) throws Exception {
        return null;
    }

    static void publish(Context context, Ledger ledger, Session session, String title,
            String text, boolean alert, int level) throws Exception {
    }

    /** Returns {"items":[{id,title,text,time}],"next":cursor}; cursor 0 asks for the newest. */
    static JSONObject announcementHistory(Context context, Ledger ledger, Session session,
            long cursor) throws Exception {
        return null;
    }

    static void retractAnnouncement(Context context, Ledger ledger, Session session,
            String targetId, String idempotencyKey) throws Exception {
    }

    static void publishArabicNews(Context context, Ledger ledger, Session session, String title,
            String text, boolean alert, int level, String commandId) throws Exception {
    }

    /** Same shape as announcementHistory. */
    static JSONObject arabicNewsHistory(Context context, Ledger ledger, Session session,
            long cursor) throws Exception {
        return null;
    }

    static void retractArabicNews(Context context, Ledger ledger, Session session, String newsId,
            String commandId) throws Exception {
    }

    /** Publishes a UI text and returns the signed patch at revision base + 1. */
    static UiTextUpdates.Patch publishText(Context context, Ledger ledger, Session session,
            String source, String value, long base, String commandId) throws Exception {
        return null;
    }

    /** Publishes an Arabic UI text and returns the signed patch at revision base + 1. */
    static UiTextUpdates.Patch publishArabicText(Context context, Ledger ledger, Session session,
            String source, String value, long base, String commandId) throws Exception {
        return null;
    }

    /** The route admin history requests go through for this session. */
    static Route historyRoute(Context context, Session session) throws Exception {
        return null;
    }

    static final class Session {
        /** Wall-clock expiry in milliseconds. */
        final long expiresAt;

        Session(long expiresAt) {
            this.expiresAt = expiresAt;
        }

        boolean valid() {
            return false;
        }

        /** Ends the session; safe to call more than once. */
        void close() {
        }
    }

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
