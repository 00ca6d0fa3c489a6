/*
 * Gates urgent news on the member's readiness choice and manages the teaser notifications shown
 * while news is closed. allowed reads the participation state from the ledger. choose records the
 * choice, then tries to clear teasers and announces the change. notification swaps a message for
 * the teaser when it is locked and tracks those ids in the locked set of the PREFS preferences.
 * clearLockedActive cancels them once access opens.
 */
package org.dralara.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Decides whether the user has joined the ready members and may read urgent news. The choice
 * ("می‌پیوندم" or financial help only) is the member's individual ledger event, which syncs so the
 * host's summary counts the ready members; news notifications shown before it carry a teaser in
 * place of the news.
 */
final class ReadinessAccess {
    static final String PREFS = "readiness241";
    static final String LOCKED_TITLE = "خبر جدیدی وجود دارد";
    /** The same words as ForegroundUrgentNotice's locked popup, so one edit changes both. */
    static final String LOCKED_TEXT = "شما به افراد آمادهٔ حرکت نپیوسته‌اید و هنوز نمی‌توانید اخبار این بخش را ببینید. "
            + "برای مشاهدهٔ خبر، پس از انجام دو مأموریت، «می‌پیوندم» را بزنید.";

    private ReadinessAccess() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** For callers without a ledger at hand, such as a notification built in the background. */
    static boolean allowed(Context context) {
        try {
            // Any failure while loading the active ledger or its state counts as not allowed, so
            // background notifications default to the teaser.
            return allowed(context, Ledger.active(context));
        } catch (Exception unavailable) {
            return false;
        }
    }

    /** Joined the ready members: chose «می‌پیوندم», which counts once both missions are done. */
    static boolean allowed(Context context, Ledger ledger) {
        // A null ledger, or one with no me, is never allowed.
        return ledger != null && ledger.me != null
                && JourneyHub.ready(IndividualParticipation.state(context, ledger));
    }

    /**
     * Records the member's choice; joining clears the teasers already in the notification shade.
     * Screens hear of it through the announcements broadcast.
     */
    static void choose(Context context, Ledger ledger, boolean ready) {
        try {
            // If recording fails, nothing else happens: teasers stay and no change is announced.
            IndividualParticipation.readiness(context, ledger, ready);
        } catch (Exception unsaved) {
            return;
        }
        // clearLockedActive checks allowed again, so a financial-help-only choice leaves the
        // teasers in place.
        clearLockedActive(context, ledger);
        CharityAnnouncements.changed(context);
    }

    /**
     * The message to show in a notification. A locked one keeps its id, time and alert but carries
     * the teaser; its id is remembered until access opens.
     */
    static CharityAnnouncements.Message notification(Context context,
                                                     CharityAnnouncements.Message message,
                                                     boolean locked) {
        SharedPreferences preferences = preferences(context);
        // Copied because a set returned by SharedPreferences must not be modified in place.
        Set<String> ids = new HashSet<>(preferences.getStringSet("locked", Collections.emptySet()));
        // Adds the id when locked and removes it otherwise, writing only when the set changed. A
        // message later shown unlocked leaves the set and is not cancelled afterwards.
        if (locked ? ids.add(message.id) : ids.remove(message.id))
            preferences.edit().putStringSet("locked", ids).apply();
        if (!locked) return message;
        // Title and text go through UiTextUpdates.resolve, so edited wording applies. Id, time,
        // read state and alert settings are carried over from the message.
        return new CharityAnnouncements.Message(message.id,
                UiTextUpdates.resolve(context, LOCKED_TITLE),
                UiTextUpdates.resolve(context, LOCKED_TEXT),
                message.time, message.read, message.alert, message.alertLevel);
    }

    /** Once the member may read the news, the teaser notifications still shown are cancelled. */
    static void clearLockedActive(Context context, Ledger ledger) {
        if (!allowed(context, ledger)) return;
        SharedPreferences preferences = preferences(context);
        Set<String> ids = preferences.getStringSet("locked", Collections.emptySet());
        if (ids.isEmpty()) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            // Each remembered id is the tag paired with the shared NOTIFICATION_ID, so only
            // teasers recorded here are cancelled.
            for (String id : ids) manager.cancel(id, CharityAnnouncements.NOTIFICATION_ID);
        }
        // The whole set is dropped after cancelling, even when no NotificationManager was
        // available.
        preferences.edit().remove("locked").apply();
    }
}
