/*
 * Lists the known rescue host endpoints in a card the caller supplies and keeps their reachability
 * text current from a daemon thread. known merges the InvitationHostRoute candidates with the
 * GatewayPool online set, putting online hosts first. attach builds one row per host, then loops
 * GatewayPool.check every PERIOD while available is true, posting each round's answers to the UI
 * thread.
 */
package org.dralara.app;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Known online rescue hosts, and a card showing their reachability. */
final class OnlineHostStatus {
    /** Pause between two checks while the card is shown. */
    static final long PERIOD = 30_000L;

    private OnlineHostStatus() {
    }

    /**
     * Fills the card with one row per known host and checks them again every 30 s while available
     * holds.
     */
    static void attach(Activity activity, LinearLayout card, BooleanSupplier available) {
        Context application = activity.getApplicationContext();
        // The host list is fixed at attach, so hosts learned later appear only when the card is
        // built again.
        List<String> hosts = known(application);
        TextView title = new TextView(activity);
        title.setText("میزبان‌های شناخته‌شده");
        card.addView(title);
        if (hosts.isEmpty()) {
            TextView none = new TextView(activity);
            none.setText("هنوز میزبانی شناخته نشده است.");
            card.addView(none);
            return;
        }
        List<TextView> rows = new ArrayList<>();
        for (String host : hosts) {
            TextView row = new TextView(activity);
            // Host rows are left out of live UI-text updates and shown left to right, as endpoints
            // read.
            row.setTag(UiTextWindows.SKIP);
            row.setTextDirection(View.TEXT_DIRECTION_LTR);
            row.setText(host + "  ·  در حال بررسی…");
            card.addView(row);
            rows.add(row);
        }
        Thread checks = new Thread(() -> {
            try {
                // available is tested only between rounds, so after it turns false a running check
                // and the following sleep of up to 30 s finish before the thread ends.
                while (available.getAsBoolean()) {
                    Map<String, Boolean> answers = GatewayPool.check(application, hosts);
                    activity.runOnUiThread(() -> {
                        for (int index = 0; index < hosts.size(); index++) {
                            // rows and hosts share indexes, so row i always shows host i.
                            rows.get(index).setText(hosts.get(index) + "  ·  "
                                    + (answers.get(hosts.get(index)) ? "در دسترس" : "بی‌پاسخ"));
                        }
                    });
                    Thread.sleep(PERIOD);
                }
            } catch (InterruptedException stopped) {
                // The card is gone.
            }
        }, "online-host-status");
        // As a daemon thread, it does not keep the process alive.
        checks.setDaemon(true);
        checks.start();
    }

    /** Known online host endpoints, those that answered at the last check first; never throws. */
    static List<String> known(Context context) {
        try {
            List<String> hosts = InvitationHostRoute.candidates(context);
            Set<String> online = GatewayPool.online(context);
            List<String> ordered = new ArrayList<>();
            // Two passes keep the candidates' own order within each group. For example, candidates
            // A, B, C with only C online give C, A, B.
            for (String host : hosts) if (online.contains(host)) ordered.add(host);
            for (String host : hosts) if (!online.contains(host)) ordered.add(host);
            return ordered;
        } catch (RuntimeException unreadable) {
            return Collections.emptyList();
        }
    }
}
