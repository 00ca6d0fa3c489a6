/*
 * Runs an admin card that publishes the pin as a UI-text update on a background thread. The
 * buttons call choose or publish, both guarded by busy and usable. publish marks the card busy,
 * sends the new target with the current revision as base, and hands the result back to the UI
 * thread. There, show re-reads the pin and re-enables the buttons. close sets closed, so results
 * that arrive later change nothing but busy.
 */
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The pinned-news section of the admin composer: shows the pinned item and pins another one or
 * none. The pin is published like a UI text, so every phone shows it after its next sync.
 */
final class NewsPinAdmin {
    private final Activity activity;
    private final Ledger ledger;
    private final AdminClient.Session session;
    private final Runnable refresh;
    private final BooleanSupplier available;
    private final LinearLayout card;
    private final TextView status;
    private final Button pin;
    private final Button unpin;
    /**
     * Holds the pick dialog that is open, so a second choose or close can dismiss it.
     */
    private AlertDialog chooser;
    private boolean busy, closed;
    // A retry of the same target resends the same command, so the server applies it once.
    private String pendingTarget, pendingCommand;

    private NewsPinAdmin(Activity activity, LinearLayout content, Ledger ledger,
                            AdminClient.Session session, Runnable refresh,
                            BooleanSupplier available) {
        this.activity = activity; this.ledger = ledger; this.session = session;
        this.refresh = refresh; this.available = available;
        card = AdminNewsChrome.card(activity, "admin-news-pin", false);
        AdminNewsChrome.heading(card, "خبر سنجاق‌شده",
                "یک خبر بالای فهرست خبرهای همه می‌ماند تا سنجاق برداشته شود.", false);
        status = AdminNewsChrome.text(activity, "", 12, 0xFF0B1424, false);
        status.setTag("admin-news-pin-status");
        AdminNewsChrome.add(card, status, 6);
        pin = new Button(activity); pin.setTag("admin-news-pin-choose");
        OwnerUi.setText(pin, "سنجاق کردن یک خبر");
        AdminNewsChrome.button(pin, false); pin.setOnClickListener(view -> choose());
        AdminNewsChrome.add(card, pin, 8);
        unpin = new Button(activity); unpin.setTag("admin-news-pin-clear");
        OwnerUi.setText(unpin, "برداشتن سنجاق");
        AdminNewsChrome.button(unpin, false); unpin.setOnClickListener(view -> publish(""));
        AdminNewsChrome.add(card, unpin, 8);
        AdminNewsChrome.add(content, card, 12);
        // Fills the status and button states once at construction, from the pin as it stands now.
        show(null);
    }

    static NewsPinAdmin attach(Activity activity, LinearLayout content, Ledger ledger,
                                  AdminClient.Session session, Runnable refresh,
                                  BooleanSupplier available) {
        return new NewsPinAdmin(activity, content, ledger, session, refresh, available);
    }

    /**
     * The section acts only while it is not closed, the host reports it available, and the admin
     * session is still valid.
     */
    private boolean usable() {
        return !closed && available.getAsBoolean() && session.valid();
    }

    /** Shows the pinned title, or a note when given one, and enables the buttons while idle. */
    private void show(String note) {
        // Reads the Persian pin only. A pin whose news is no longer listed reads as empty, which
        // also keeps unpin disabled for it.
        String target = NewsPin.state(activity, ledger, false).target;
        String text = "خبری سنجاق نشده است.";
        for (CharityAnnouncements.Message message : CharityAnnouncements.messages(activity, ledger)) {
            if (message.id.equals(target)) text = "سنجاق‌شده: " + message.title;
        }
        OwnerUi.setText(status, note == null ? text : note);
        pin.setEnabled(!busy && usable());
        // Unpin is offered only while something is pinned.
        unpin.setEnabled(!busy && usable() && !target.isEmpty());
    }

    private void choose() {
        if (busy || !usable()) return;
        List<CharityAnnouncements.Message> messages = CharityAnnouncements.messages(activity, ledger);
        if (messages.isEmpty()) { show("هنوز خبری برای سنجاق کردن نیست."); return; }
        String[] titles = new String[messages.size()];
        for (int index = 0; index < titles.length; index++) titles[index] = messages.get(index).title;
        // A dialog still open from an earlier tap is dismissed before a new one replaces it.
        if (chooser != null) chooser.dismiss();
        // titles and messages share indexes, so which maps straight to the chosen message's id.
        // Picking an item publishes at once, with no further confirmation.
        chooser = new OwnerUi.Builder(activity).setTitle(OwnerUi.text("کدام خبر سنجاق شود؟"))
                .setItems(OwnerUi.items(titles), (d, which) -> publish(messages.get(which).id))
                .setNegativeButton(OwnerUi.text("بستن"), null).show();
    }

    private void publish(String target) {
        if (busy || !usable()) return;
        // A new command id is made only when none is pending or the target changed, so retrying
        // the same target after a failure reuses the id. Success clears it, so a later identical
        // pin gets a fresh id.
        if (pendingCommand == null || !target.equals(pendingTarget)) {
            pendingTarget = target; pendingCommand = UUID.randomUUID().toString();
        }
        String command = pendingCommand;
        // The revision is read on the UI thread before the worker starts, and is sent as the base
        // the update applies on top of.
        long base = UiTextUpdates.revision(activity, NewsPin.SOURCE);
        // busy is set before show, so the buttons render disabled while the request runs and a
        // second publish is refused.
        busy = true;
        show("در حال ثبت سنجاق…");
        new Thread(() -> {
            String error = null;
            try {
                AdminClient.publishText(activity.getApplicationContext(), ledger, session,
                        NewsPin.SOURCE, target, base, command);
            } catch (Exception failure) {
                // Any failure becomes text for the status line. A failure without a message falls
                // back to its class name, for example IOException.
                error = failure.getMessage() == null ? failure.getClass().getSimpleName()
                        : failure.getMessage();
            }
            String outcome = error;
            activity.runOnUiThread(() -> {
                busy = false;
                // busy is cleared even after close, but nothing else is touched then.
                if (closed) return;
                if (outcome != null) {
                    // On failure pendingCommand is kept, so the next tap on the same target
                    // retries with the same id.
                    show("سنجاق ثبت نشد؛ دوباره بزنید. " + outcome);
                    return;
                }
                pendingCommand = null;
                show(target.isEmpty() ? "سنجاق برداشته شد؛ گوشی‌ها پس از همگام‌سازی به‌روز می‌شوند."
                        : "سنجاق ثبت شد؛ گوشی‌ها پس از همگام‌سازی آن را نشان می‌دهند.");
                // refresh is optional. When given, it lets the composer update after a successful
                // publish.
                if (refresh != null) refresh.run();
            });
        }, "news-pin240").start();
    }

    /** Detaches the section and ignores late results; the session belongs to the composer. */
    void close() {
        closed = true;
        if (chooser != null) { chooser.dismiss(); chooser = null; }
        // Removes the card only when its parent is a LinearLayout, which is the kind of container
        // it was added to.
        if (card.getParent() instanceof LinearLayout) ((LinearLayout) card.getParent()).removeView(card);
    }
}
