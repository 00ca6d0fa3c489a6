/*
 * Shows a paged list of previously sent announcements and lets an admin retract one for everyone.
 * `load()` fetches a page by cursor on a background thread, and `show()` turns it into a list
 * dialog. Picking an item opens `review()`, whose delete button calls
 * `AdminClient.retractAnnouncement` on another thread; on success it runs `refresh` and reloads
 * the first page. A UI-thread `busy` flag blocks overlapping requests. Every callback checks
 * `alive()`, so `close()` and activity teardown stop later UI work.
 */
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdminAnnouncementHistory {
    private final Activity owner;
    private final Ledger ledger;
    private final AdminClient.Session session;
    private final Runnable refresh;
    private AlertDialog list, detail;
    /**
     * `busy` and `closed` are only touched on the UI thread: in click handlers, in `close()` and
     * inside `runOnUiThread` callbacks.
     */
    private boolean busy, closed;

    AdminAnnouncementHistory(Activity owner, Ledger ledger,
            AdminClient.Session session, Runnable refresh) {
        this.owner = owner;
        this.ledger = ledger;
        this.session = session;
        this.refresh = refresh;
    }

    void open() { load(0); }

    /**
     * Checked both before starting work and when the background result arrives, because the thread
     * may finish after the activity has gone.
     */
    private boolean alive() {
        return !closed && !owner.isFinishing() && !owner.isDestroyed();
    }

    /**
     * `FLAG_SECURE` keeps these dialogs out of screenshots and off non-secure displays.
     */
    private void protect(AlertDialog dialog) {
        dialog.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SECURE);
        AdminNewsChrome.dialog(dialog);
    }

    /**
     * A cursor of 0 requests the newest page; later pages pass the `next` value of the page
     * before.
     */
    private void load(long cursor) {
        if (!alive() || busy) return;
        // Set before the thread starts so repeated taps are ignored; it is cleared in the callback
        // even when the owner is no longer alive.
        busy = true;
        OwnerUi.toast(owner, "دریافت فهرست اطلاعیه‌ها…",
                Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            JSONObject page = null;
            String problem = null;
            try {
                page = AdminClient.announcementHistory(owner, ledger,
                        session, cursor);
            } catch (Exception error) {
                // A fixed message replaces an exception that carries none.
                problem = error.getMessage() == null
                        ? "فهرست اطلاعیه‌ها دریافت نشد؛ دوباره تلاش کنید." : error.getMessage();
            }
            // Copied into final locals so the UI-thread lambda can capture them.
            JSONObject result = page;
            String failure = problem;
            owner.runOnUiThread(() -> {
                busy = false;
                if (!alive()) return;
                if (failure != null) {
                    OwnerUi.toast(owner, failure,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                show(result, cursor);
            });
        }, "charity-admin-history").start();
    }

    /**
     * Expects `items` (each with `title` and `time`) and `next`; a missing key throws and ends in
     * the "invalid list" toast.
     */
    private void show(JSONObject page, long cursor) {
        try {
            JSONArray items = page.getJSONArray("items");
            long next = page.getLong("next");
            ArrayList<String> labels = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // `DateFormat.format` reads `time` as epoch milliseconds.
                labels.add(item.getString("title") + "\n"
                        + DateFormat.format("yyyy/MM/dd HH:mm",
                        item.getLong("time")));
            }
            // The "older" entry is appended after the items, so an index at or past
            // `items.length()` selects it; for example, with 3 items and next = 42, indices 0–2
            // open a review and index 3 loads cursor 42.
            if (next > 0) labels.add("اطلاعیه‌های قدیمی‌تر ←");
            // Dismisses the previous page so only one list dialog is shown.
            if (list != null) list.dismiss();
            AlertDialog.Builder builder = new OwnerUi.Builder(owner)
                    .setTitle("اطلاعیه‌های قبلی — حذف برای همه")
                    .setNegativeButton("بازگشت", null);
            if (items.length() == 0) {
                builder.setMessage("اطلاعیهٔ قابل‌حذفی وجود ندارد.");
            } else {
                builder.setItems(labels.toArray(new String[0]),
                        (dialog, index) -> {
                    if (index >= items.length()) {
                        load(next);
                        return;
                    }
                    try {
                        review(items.getJSONObject(index));
                    } catch (Exception ignored) { }
                });
            }
            // The button that returns to the newest page appears only on later pages.
            if (cursor > 0) builder.setNeutralButton("جدیدترین‌ها",
                    (dialog, index) -> load(0));
            protect(list = builder.show());
        } catch (Exception error) {
            OwnerUi.toast(owner,
                    "فهرست معتبر نیست؛ دوباره تلاش کنید.",
                    Toast.LENGTH_LONG).show();
        }
    }

    private void review(JSONObject item) throws Exception {
        String target = item.getString("id");
        // One key is made per opened detail dialog, so a retry after a failure sends the same key
        // again.
        String idempotency = UUID.randomUUID().toString();
        // The positive button gets a null listener here and its own click handler below, so a tap
        // does not auto-dismiss the dialog while the request runs.
        protect(detail = new OwnerUi.Builder(owner)
                .setTitle(item.getString("title"))
                .setMessage(item.getString("text")
                        + "\n\nبا حذف برای همه، این اطلاعیه و اعلان آن پس از "
                        + "همگام‌سازی از گوشی‌ها کنار گذاشته می‌شود. "
                        + "این عمل بازگردانی ندارد.")
                .setNegativeButton("بازگشت",
                        (dialog, index) -> load(0))
                .setPositiveButton("حذف برای همه", null)
                .show());
        detail.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(button -> {
            // Shares `busy` with `load()`, so a retraction and a page fetch never overlap.
            if (busy) return;
            busy = true;
            detail.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setEnabled(false);
            new Thread(() -> {
                String problem = null;
                try {
                    AdminClient.retractAnnouncement(owner, ledger,
                            session, target, idempotency);
                } catch (Exception error) {
                    problem = error.getMessage() == null
                            ? "حذف انجام نشد؛ دوباره تلاش کنید." : error.getMessage();
                }
                String failure = problem;
                owner.runOnUiThread(() -> {
                    busy = false;
                    if (!alive()) return;
                    if (failure != null) {
                        // Re-enables the button so the user can retry with the same idempotency
                        // key.
                        detail.getButton(AlertDialog.BUTTON_POSITIVE)
                                .setEnabled(true);
                        OwnerUi.toast(owner, failure,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // On success, dismisses the detail, lets the caller refresh, then reloads the
                    // list from the newest page.
                    detail.dismiss();
                    if (refresh != null) refresh.run();
                    OwnerUi.toast(owner,
                            "حذف سراسری ثبت شد؛ گوشی‌ها پس از "
                                    + "همگام‌سازی اعمال می‌کنند.",
                            Toast.LENGTH_LONG).show();
                    load(0);
                });
            }, "charity-admin-retract").start();
        });
    }

    void close() {
        // Marks this instance closed so pending background callbacks do nothing.
        closed = true;
        if (list != null) list.dismiss();
        if (detail != null) detail.dismiss();
    }
}
