/*
 * Shows a recurring reminder dialog that urges the user to turn on Bluetooth, built by hand from
 * views and an animated signal icon. tick() shows the dialog only when nextAt has passed, no
 * reminder is open, and ready() finds the owning activity focused and free of other dialogs or
 * blocking states. show() registers the dialog as owner.detailsDialog, which makes ready() false
 * while it is open. Dismissing, pause() and show() each push nextAt three minutes ahead, and
 * nextEntry() clears it so the next ready tick shows the reminder at once.
 */
package org.dralara.app;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class BluetoothReminder {
    /**
     * Milliseconds between reminders, 180 000 ms or three minutes, measured on elapsedRealtime,
     * which keeps counting while the device sleeps.
     */
    static final long INTERVAL = 180_000L;
    final MainActivity owner;
    AlertDialog dialog;
    /**
     * Earliest elapsedRealtime at which tick() may show the dialog; 0 means any ready tick shows
     * it.
     */
    long nextAt = 0L;
    BluetoothReminder(MainActivity owner) { this.owner = owner; }

    /**
     * True only when every check passes: no pending readiness prompt or choice, the activity is
     * foregrounded, initialized, not in demo mode, alive and focused, and none of the listed
     * panels or dialogs is open. Because show() stores its dialog in owner.detailsDialog, this
     * also stays false while the reminder itself is showing.
     */
    boolean ready() {
        return !owner.readinessManualPending && !owner.readinessChoicePending()
                && (owner.readinessPrompt == null
                || !owner.readinessPrompt.isShowing())
                && owner.foregroundActive
                && owner.initialized && !owner.demoMode && !owner.isFinishing()
                && !owner.isDestroyed() && owner.hasWindowFocus()
                && owner.textLab == null && (owner.adminPanel == null || !owner.adminPanel.isOpen())
                && (owner.requiredUpdate == null || !owner.requiredUpdate.blocks())
                && (owner.urgentPopup == null || !owner.urgentPopup.isShowing())
                && !(owner.workflowDialog != null && owner.workflowDialog.isShowing())
                && !(owner.detailsDialog != null && owner.detailsDialog.isShowing())
                && !(owner.inputDialog != null && owner.inputDialog.isShowing())
                && !(owner.qrDialog != null && owner.qrDialog.isShowing())
                && !(owner.newsHistoryDialog != null && owner.newsHistoryDialog.isShowing())
                && !(owner.notificationGateDialog != null && owner.notificationGateDialog.isShowing())
                && !(owner.voterStatusDialog != null && owner.voterStatusDialog.isShowing());
    }

    void tick() {
        // dialog == null is checked before ready() so an open reminder never reaches show();
        // show() also guards against this itself.
        if (SystemClock.elapsedRealtime() >= nextAt && dialog == null && ready()) show();
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel; at density 2.75, dp(24) gives 66 and
     * dp(1) gives 3.
     */
    int dp(int value) {
        return Math.round(value * owner.getResources().getDisplayMetrics().density);
    }

    TextView text(String value, int sp, int color, boolean bold) {
        TextView out = new TextView(owner);
        out.setText(value);
        out.setTextSize(sp);
        out.setTextColor(color);
        out.setTypeface(AppTypography.font(owner, bold));
        out.setGravity(Gravity.CENTER);
        out.setTextDirection(View.TEXT_DIRECTION_RTL);
        out.setIncludeFontPadding(false);
        // Unlimited lines and no ellipsis make long messages wrap in full instead of being cut
        // off.
        out.setMaxLines(Integer.MAX_VALUE);
        out.setEllipsize(null);
        out.setLineSpacing(dp(1), 1.05f);
        out.setPadding(dp(8), dp(6), dp(8), dp(6));
        CommunityTheme.preserveColors(out);
        return out;
    }

    /**
     * Animated icon of fading rings, an orbiting dot and a pulsing, rotating badge, all timed from
     * one clock value.
     */
    final class Signal extends BluetoothAnimatedView {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Signal(Context context) {
            super(context);
            setContentDescription("نشان متحرک ارتباط بلوتوث میان گوشی\u200cهای نزدیک");
        }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            boolean animated = ValueAnimator.areAnimatorsEnabled();
            // With animators disabled, now is 0, so the rings, dot and rotation freeze in their
            // starting positions and the pulse below is skipped.
            long now = animated ? SystemClock.uptimeMillis() : 0L;
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            float radius = dp(24);
            // Rings repeat every 2.6 s; at now = 1300 the phase is 0.5.
            float phase = (now % 2600L) / 2600f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            for (int i = 0; i < 3; i++) {
                // Staggers the three rings by a third of a cycle; at phase 0.5 their local values
                // are 0.5, 0.833 and 0.167, giving alphas 55, 18 and 91, so each ring fades as it
                // grows up to 19 dp beyond the badge.
                float local = (phase + i / 3f) % 1f;
                paint.setColor(Color.argb((int) (110 * (1f - local)), 36, 104, 146));
                canvas.drawCircle(cx, cy, radius + dp(19) * local, paint);
            }
            // The dot circles a 43 dp track once every 6.8 s; at now = 0 it sits directly right of
            // centre.
            float orbit = (float) (2.0 * Math.PI * (now % 6800L) / 6800.0);
            paint.setColor(0x55327DC4);
            canvas.drawCircle(cx, cy, dp(43), paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF51BDFF);
            canvas.drawCircle(cx + (float) Math.cos(orbit) * dp(43),
                    cy + (float) Math.sin(orbit) * dp(43), dp(3), paint);
            // save() and restore() keep the scale and rotation confined to the badge, so the rings
            // and dot drawn above are unaffected.
            canvas.save();
            // Scales the badge between 95.5% and 104.5% once per 2.6 s ring cycle.
            float pulse = 1f + (animated
                    ? (float) Math.sin(phase * 2.0 * Math.PI) * 0.045f : 0f);
            canvas.scale(pulse, pulse, cx, cy);
            paint.setColor(0xFF27668A);
            canvas.drawCircle(cx, cy, radius, paint);
            // The glyph turns one full circle every 12 s, on top of the pulse scaling.
            canvas.rotate(360f * (now % 12000L) / 12000f, cx, cy);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(3));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(Color.WHITE);
            // Draws a vertical stroke 38 dp tall with two zigzag strokes joining its ends across
            // the centre.
            Path path = new Path();
            path.moveTo(cx, cy - dp(19));
            path.lineTo(cx + dp(12), cy - dp(9));
            path.lineTo(cx - dp(12), cy + dp(10));
            path.moveTo(cx, cy + dp(19));
            path.lineTo(cx + dp(12), cy + dp(9));
            path.lineTo(cx - dp(12), cy - dp(10));
            path.moveTo(cx, cy - dp(19));
            path.lineTo(cx, cy + dp(19));
            canvas.drawPath(path, paint);
            canvas.restore();
        }
    }

    LinearLayout buildContent() {
        LinearLayout root = new LinearLayout(owner);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(14), dp(18), dp(18));
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setTag("bluetooth-reminder-content");
        root.setBackgroundColor(0xFF0B1424);
        CommunityTheme.preserveDesign(root);

        Signal signal = new Signal(owner);
        signal.setTag("bluetooth-reminder-signal");
        // -1 is MATCH_PARENT, so the icon spans the full width at a fixed 108 dp height.
        root.addView(signal, new LinearLayout.LayoutParams(-1, dp(108)));

        TextView title = text("بدون اینترنت هم در ارتباط بمانیم", 22, 0xFFF1F7FA, true);
        title.setTag("bluetooth-reminder-title");
        root.addView(title);
        BluetoothUi.add(owner, root, text(
                "اگر اینترنتتان قطع شد، بلوتوث را روشن کنید",
                15, 0xFFC6F5DE, true), -2, 3);

        LinearLayout box = BluetoothUi.column(owner);
        box.setPadding(dp(12), dp(12), dp(12), dp(12));
        box.setBackground(BluetoothUi.plate(owner, 0xFFF1F7FA, 0, 22));
        CommunityTheme.preserveDesign(box);
        TextView description = text("با فعال\u200cسازی بلوتوث و ارتباط برنامه، گوشی\u200cهای نزدیک خودکار همدیگر را پیدا می\u200cکنند و زنجیره\u0654 اتصال شکل می\u200cگیرد. بسته\u200cها از یک گوشی به گوشی بعدی منتقل می\u200cشوند.",
                15, 0xFF0B1424, false);
        description.setTag("bluetooth-reminder-explanation");
        box.addView(description);
        BluetoothUi.add(owner, box, text(
                "روشن کنید ← شناسایی خودکار ← انتقال بسته\u200cها", 12, 0xFF27668A, true),
                -2, 6);
        BluetoothUi.add(owner, root, box, -2, 13);

        BluetoothUi.add(owner, root, text(
                "مجوزهای بلوتوث و شناسایی اندروید باید روی هر دو گوشی فعال باشند.",
                12, 0xFFAFC6D5, false), -2, 9);

        Button start = BluetoothUi.button(owner,
                "فعال\u200cسازی بلوتوث و ارتباط", true, () -> {
                    // Dismissing first runs the dismiss listener, clearing the dialog fields and
                    // scheduling the next reminder before Bluetooth starts.
                    if (dialog != null) dialog.dismiss();
                    owner.perform(owner::startBluetooth);
                });
        start.setTag("bluetooth-reminder-activate");
        BluetoothUi.add(owner, root, start, -2, 13);

        LinearLayout row = new LinearLayout(owner);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        for (int i = 0; i < 2; i++) {
            // A final copy of i is needed because the lambda cannot capture the changing loop
            // variable.
            final int index = i;
            Button gate = BluetoothUi.button(owner, i == 0
                    ? "مشاهده\u0654 اتصال\u200cها" : "متوجه شدم", false, () -> {
                if (dialog != null) dialog.dismiss();
                // Only the first button opens the dashboard; the second just closes the reminder.
                if (index == 0) BluetoothDashboard.open(owner);
            });
            // Zero width with weight 1 splits the row equally between the two buttons.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1f);
            params.setMargins(dp(3), 0, dp(3), 0);
            row.addView(gate, params);
        }
        BluetoothUi.add(owner, root, row, -2, 8);
        return root;
    }

    void show() {
        if (dialog != null) return;
        LinearLayout content = buildContent();
        ScrollView scroll = new ScrollView(owner);
        scroll.setTag("bluetooth-reminder-scroll");
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(true);
        scroll.addView(content);
        FrameLayout root = BluetoothUi.shell(owner, scroll);
        root.setTag("bluetooth-reminder-root");
        AlertDialog shown = new UiTextDialogBuilder(owner).setView(root).create();
        // Both references are set before show() so ready() already reports a dialog open during
        // display.
        dialog = shown;
        owner.detailsDialog = shown;
        // The identity checks keep a later dialog stored in either field from being cleared by
        // this one's dismissal; the deadline restarts here so the three minutes count from when
        // the user closed it.
        shown.setOnDismissListener(dismissed -> {
            if (owner.detailsDialog == shown) owner.detailsDialog = null;
            if (dialog == shown) dialog = null;
            nextAt = SystemClock.elapsedRealtime() + INTERVAL;
        });
        // Also scheduled at show time so the deadline is pushed forward even before the dialog is
        // dismissed.
        nextAt = SystemClock.elapsedRealtime() + INTERVAL;
        shown.show();
        BluetoothUi.dialog(shown);
    }

    /**
     * Pushes the next reminder three minutes out before dismissing; the dismiss listener then sets
     * the same deadline again from its own time.
     */
    void pause() {
        nextAt = SystemClock.elapsedRealtime() + INTERVAL;
        if (dialog != null) dialog.dismiss();
    }

    /**
     * Makes the reminder due immediately, so it appears on the first tick where ready() holds.
     */
    void nextEntry() {
        nextAt = 0L;
    }
}
