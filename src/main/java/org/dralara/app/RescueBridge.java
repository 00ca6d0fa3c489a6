/*
 * Turns a hand-typed bridge address into one canonical https form and checks it on a background
 * thread before storing it. endpoint validates and normalises the address. prompt collects text in
 * a dialog and hands it to introduce. introduce resolves the address through InvitationHostRoute
 * with a ten-second deadline, stores the returned host in the PREFS set through remember, starts
 * PeerSummarySync, and reports the outcome in a toast on the UI thread.
 */
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/** Normalises rescue-bridge host addresses and lets the user introduce one by hand. */
final class RescueBridge {
    /** Host endpoints typed in by hand, under "hosts". */
    static final String PREFS = "rescue-bridge";

    private RescueBridge() {
    }

    /**
     * Returns the canonical https bridge endpoint for raw: lowercase scheme and host, no default
     * port, "/" for an empty path, and no user info, query or fragment. Throws for unusable input;
     * its own output maps to itself.
     */
    static String endpoint(String raw) throws Exception {
        // Null and strings over 2048 characters are refused before parsing; a syntax error comes
        // out of the URI constructor as URISyntaxException.
        if (raw == null || raw.length() > 2048) throw new IOException("نشانی میزبان معتبر نیست.");
        URI uri = new URI(raw.trim());
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        // getHost is null for an opaque URI or one without a usable server host, so such input is
        // refused; port 0 is refused, while -1 means no port was given.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null || uri.getPort() == 0)
            throw new IOException("نشانی میزبان باید با https:// شروع شود و پرسش یا # نداشته باشد.");
        int port = uri.getPort();
        return "https://" + uri.getHost().toLowerCase(Locale.ROOT)
                + (port == -1 || port == 443 ? "" : ":" + port) + (path.isEmpty() ? "/" : path);
    }

    /**
     * Shows the prompt for typing in a host address. A live address is remembered among the known
     * hosts and a sync with the network starts at once.
     */
    static void prompt(Activity owner, Ledger ledger) {
        EditText input = new EditText(owner);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // Keeps the address reading left to right even inside a right-to-left layout.
        input.setTextDirection(View.TEXT_DIRECTION_LTR);
        input.setHint("https://example.com/index.php");
        // The positive button passes the raw text to introduce, where validation happens off the
        // UI thread; the null listener on the negative button just dismisses.
        new AlertDialog.Builder(owner).setTitle("معرفی نشانی میزبان")
                .setMessage("نشانی کامل میزبان را با https:// در ابتدا و /index.php در انتها بنویسید.")
                .setView(input)
                .setNegativeButton("انصراف", null)
                .setPositiveButton("ذخیره", (dialog, which) ->
                        introduce(owner, ledger, input.getText().toString()))
                .show();
    }

    /**
     * Checks a host address in the background, typed in or read from a rescue card: a live one
     * is remembered among the known hosts and a sync with the network starts at once.
     */
    static void introduce(Activity owner, Ledger ledger, String typed) {
        // Only the application context is used for storage, sync and the toast, so the worker
        // thread does not depend on the activity for that work; the activity is still used for
        // runOnUiThread.
        Context application = owner.getApplicationContext();
        new Thread(() -> {
            String message;
            try {
                // endpoint runs inside the try, so malformed input gets the same failure toast as
                // an unreachable host; resolution is given a single-route list and ten seconds.
                String host = InvitationHostRoute.resolve(application,
                        Collections.singletonList(endpoint(typed)),
                        System.currentTimeMillis() + 10_000L, new BoundedHttps.CancelToken());
                // Stores the host returned by resolve, not the typed text.
                remember(application, host);
                PeerSummarySync.start(application, ledger);
                message = "میزبان ذخیره شد و همگام‌سازی آغاز شد.";
            } catch (Exception failure) {
                message = "این نشانی پاسخ معتبر نداد؛ نشانی را بررسی و دوباره تلاش کنید.";
            }
            // A final copy, because message is assigned in two branches and the lambda needs an
            // effectively final value.
            String shown = message;
            owner.runOnUiThread(() ->
                    Toast.makeText(application, shown, Toast.LENGTH_LONG).show());
        }, "rescue-bridge-prompt").start();
    }

    private static void remember(Context context, String host) throws IOException {
        // Copies the stored set before changing it, since a set returned by getStringSet must not
        // be modified in place; adding a host already present leaves the set unchanged.
        Set<String> hosts = new LinkedHashSet<>(context.getSharedPreferences(PREFS,
                Context.MODE_PRIVATE).getStringSet("hosts", Collections.emptySet()));
        hosts.add(host);
        // commit writes synchronously and returns false on failure, which becomes an IOException
        // so introduce shows the failure toast and never starts the sync.
        if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putStringSet("hosts", hosts).commit())
            throw new IOException("Host not stored");
    }
}
