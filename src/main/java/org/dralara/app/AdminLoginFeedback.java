/*
 * Tracks one panel's admin login attempts and turns login failures into Persian text. Attempt
 * hands out increasing tokens, keeps at most one attempt pending, and accepts a result only if it
 * comes back with the current token while the panel is still open. failure ranks network timeouts
 * and unknown hosts first, then a message already in Arabic script, then a generic text chosen by
 * the exception type.
 */
package org.dralara.app;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/** Admin login attempt tracking and the Persian messages shown for failed logins. */
final class AdminLoginFeedback {
    private AdminLoginFeedback() {
    }

    /**
     * The login attempts of one admin panel: one at a time, each with its own token, so a late
     * answer to an attempt that is no longer current is recognised and dropped.
     */
    static final class Attempt {
        /**
         * The last token handed out; each begin() increases it by one.
         */
        private long current;
        private boolean pending;
        private boolean closed;

        /** Opens again for a fresh login; an attempt still in flight keeps its token. */
        void reset() {
            // pending is left as it is. For example, begin() returns 1, then close() and reset()
            // are called: a new begin() still returns -1 until finish(1) clears pending.
            closed = false;
        }

        /** A new token, or -1 while closed or while another attempt is pending. */
        long begin() {
            if (closed || pending) return -1L;
            pending = true;
            return ++current;
        }

        /** Ends the attempt; true only if it is the current one and the panel is still open. */
        boolean finish(long token) {
            // A stale token changes nothing. The matching token clears pending even when the panel
            // is closed, and then returns false so the result is dropped.
            if (token != current) return false;
            pending = false;
            return !closed;
        }

        boolean pending() {
            return pending;
        }

        /** A hidden keyboard closes the panel only after it was shown, with no login under way. */
        boolean closeForImeHidden(boolean keyboardWasShown, boolean fieldPresent) {
            // Closing is refused during a login, so hiding the keyboard while an attempt is in
            // flight never discards its result.
            return keyboardWasShown && fieldPresent && !pending && !closed;
        }

        void close() {
            closed = true;
        }
    }

    /**
     * The message for a failed login. The server's own message is shown when it gave one in
     * Persian; network failures and anything else get a plain Persian explanation. Null means
     * nothing failed, and gives an empty message.
     */
    static String failure(Exception error) {
        if (error == null) return "";
        if (error instanceof SocketTimeoutException) {
            return "پاسخ میزبان دیر رسید؛ اینترنت را بررسی کنید و دوباره رمز را وارد کنید.";
        }
        if (error instanceof UnknownHostException) {
            return "میزبان در دسترس نیست؛ اینترنت را بررسی کنید و دوباره تلاش کنید.";
        }
        String message = error.getMessage();
        // The range 0x0600–0x06FF is the Unicode Arabic block, which also holds the Persian
        // letters. Any message with at least one such letter is treated as meant for the user,
        // like those AdminClient throws.
        if (message != null && message.codePoints().anyMatch(c -> c >= 0x0600 && c <= 0x06FF)) {
            return message;
        }
        // Other messages fall back by type: an IOException gets the connection text, and anything
        // else gets the check-the-code text.
        return error instanceof IOException
                ? "ارتباط با میزبان برقرار نشد؛ دوباره تلاش کنید."
                : "ورود انجام نشد؛ رمز را بررسی کنید و دوباره وارد کنید.";
    }
}
