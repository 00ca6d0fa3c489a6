/*
 * Builds the Bluetooth dashboard and dialog chrome from plain views. `dashboard` fills the
 * dashboard's content column using views the dashboard already owns. `shell` and `dialog` frame
 * any scrolling content as a dark rounded window; `dialog` must run after the dialog is shown.
 * `add`, `column`, `plate` and `button` are the shared builders. Rows use full width, dp top
 * margins and right-to-left direction.
 */
package org.dralara.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Layout and styling helpers for the Bluetooth dashboard and the Bluetooth reminder: a dark
 * night-blue shell, light plates for the dark counters, and right-to-left columns.
 */
final class BluetoothUi {
    static final int NIGHT = 0xFF0B1424;
    static final int PAPER = 0xFFF1F7FA;
    static final int BLUE = 0xFF27668A;

    private BluetoothUi() {
    }

    /**
     * Lays the dashboard's rows into its content: the sync and radio lines, the radar, the four
     * counters on light tiles with their captions, the traffic and hint plates, the guide, and
     * the actions: turning Bluetooth on, the rescue card, and scanning a card or an invitation.
     */
    static void dashboard(BluetoothDashboard dashboard) {
        MainActivity owner = dashboard.owner;
        LinearLayout content = dashboard.content;
        TextView title = dashboard.text("ارتباط نزدیک بلوتوث", 20, PAPER);
        title.setTypeface(AppTypography.font(owner, true));
        // In `add`, height is raw layout pixels, so -2 means WRAP_CONTENT; the margin argument is
        // in dp.
        add(owner, content, title, -2, 0);
        add(owner, content, dashboard.sync, -2, 4);
        add(owner, content, dashboard.radio, -2, 2);
        // The radar is the only row with a fixed height, 190 dp.
        add(owner, content, dashboard.radar, CommunityTheme.dp(owner, 190), 8);
        String[] captions = {"اتصال فعال", "بستهٔ ارسالی", "بستهٔ دریافتی", "تبادل موفق"};
        // The counters are in the same order as the captions, so index i pairs a counter view with
        // its caption.
        TextView[] counters = {dashboard.connections, dashboard.packets,
                dashboard.receivedPackets, dashboard.records};
        // Two rows of two tiles: i is 0–1 in the first row and 2–3 in the second.
        for (int row = 0; row < 2; row++) {
            LinearLayout pair = new LinearLayout(owner);
            // Right-to-left puts the first tile of each pair on the right.
            pair.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            for (int i = row * 2; i < row * 2 + 2; i++) {
                LinearLayout tile = column(owner);
                tile.setGravity(Gravity.CENTER);
                tile.setBackground(plate(owner, PAPER, 0, 16));
                counters[i].setTextSize(20);
                counters[i].setTypeface(AppTypography.font(owner, true));
                tile.addView(counters[i], new LinearLayout.LayoutParams(-1, -2));
                tile.addView(dashboard.text(captions[i], 12, BLUE), new LinearLayout.LayoutParams(-1, -2));
                // Zero width with weight 1 splits each row equally between its two tiles, with 4
                // dp on each side.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1f);
                params.setMargins(CommunityTheme.dp(owner, 4), 0, CommunityTheme.dp(owner, 4), 0);
                pair.addView(tile, params);
            }
            add(owner, content, pair, -2, 8);
        }
        LinearLayout traffic = column(owner);
        traffic.setBackground(plate(owner, PAPER, 0, 16));
        traffic.addView(dashboard.bytes);
        traffic.addView(dashboard.last);
        traffic.addView(dashboard.hints);
        add(owner, content, traffic, -2, 10);
        add(owner, content, dashboard.guide, -2, 8);
        add(owner, content, button(owner, "فعال‌سازی بلوتوث و ارتباط", true,
                () -> owner.perform(owner::startBluetooth)), -2, 12);
        add(owner, content, button(owner, "کارت احیا · معرفی میزبان", false,
                () -> owner.perform(dashboard::chooseCard)), -2, 8);
        add(owner, content, button(owner, "اسکن QR کارت احیا یا دعوت", false, owner::scanQr),
                -2, 8);
    }

    /** The dark rounded frame that holds a dialog's scrolling content. */
    static FrameLayout shell(Context context, ScrollView content) {
        FrameLayout shell = new FrameLayout(context);
        shell.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        shell.setBackground(plate(context, NIGHT, 0xFF27445A, 26));
        // Clipping to the outline keeps the scrolling content inside the plate's rounded corners.
        shell.setClipToOutline(true);
        // The 2 dp inset leaves the plate's stroke visible around the content.
        int padding = CommunityTheme.dp(context, 2);
        shell.setPadding(padding, padding, padding, padding);
        shell.addView(content, new FrameLayout.LayoutParams(-1, -2));
        return shell;
    }

    /** After show(): the shell is the visible frame, 92% of the screen wide over a deep dim. */
    static void dialog(AlertDialog dialog) {
        if (dialog.getWindow() == null) return;
        // A transparent window background leaves the shell's plate as the only visible frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setDimAmount(0.72f);
        dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // On a 1080-pixel-wide screen the window is 993 pixels wide; its height follows the
        // content.
        dialog.getWindow().setLayout(
                (int) (dialog.getContext().getResources().getDisplayMetrics().widthPixels * 0.92f),
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    static void add(Context context, LinearLayout parent, View child, int height, int topMarginDp) {
        // -1 is MATCH_PARENT, so every row spans the column.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, height);
        params.topMargin = CommunityTheme.dp(context, topMarginDp);
        parent.addView(child, params);
    }

    static LinearLayout column(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return column;
    }

    static Drawable plate(Context context, int fillColor, int strokeColor, int radiusDp) {
        return CommunityWorkflowChrome.plate(context, fillColor, strokeColor, radiusDp);
    }

    /** A primary button is a pale blue plate with night text; the other is outlined in blue. */
    static Button button(Context context, String label, boolean primary, Runnable onClick) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTypeface(AppTypography.font(context, true));
        button.setGravity(Gravity.CENTER);
        // Removing the tint and state animator lets the plate show in its own colours, without the
        // default elevation animation on press.
        button.setBackgroundTintList(null);
        button.setStateListAnimator(null);
        button.setBackground(plate(context, primary ? 0xFF9ED8FF : NIGHT, primary ? 0 : 0xFF3D6F8E, 22));
        button.setTextColor(primary ? NIGHT : PAPER);
        // Both minimums are set: TextView's setMinHeight and View's setMinimumHeight are separate
        // limits.
        button.setMinHeight(CommunityTheme.dp(context, 52));
        button.setMinimumHeight(CommunityTheme.dp(context, 52));
        button.setOnClickListener(view -> onClick.run());
        CommunityTheme.preserveDesign(button);
        CommunityTheme.preserveColors(button);
        return button;
    }
}
