// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

/** Admin login attempt tracking and the Persian messages shown for failed logins. */
final class AdminLoginFeedback {
    private AdminLoginFeedback() {
    }

    /** The login attempts of one admin panel. */
    static final class Attempt {
        Attempt() {
        }

        void reset() {
        }

        long begin() {
            return 0;
        }

        boolean finish(long token) {
            return false;
        }

        boolean pending() {
            return false;
        }

        boolean closeForImeHidden(boolean keyboardWasShown, boolean fieldPresent) {
            return false;
        }

        void close() {
        }
    }

    static String failure(Exception error) {
        return "";
    }
}
