/*
 * Runs a dialog that lets the user reset the app's editable texts to their original values, or
 * undo the last reset. open() builds the views. loadStatus() reads the UiTextReset status on a
 * background thread, and show() renders it. start() runs a reset or undo on its own thread, and
 * progress comes back through runOnUiThread. The flags and last change only on the UI thread,
 * while reset is assigned from worker threads. The static publishing flag limits the process to
 * one run, and close() ends this controller for good.
 */
package org.dralara.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

final class UiTextResetController {
    /**
     * Shared by every controller instance, so only one publish runs in the process at a time, even
     * if the dialog is closed and a new controller is created.
     */
    private static final AtomicBoolean publishing = new AtomicBoolean();
    /**
     * Supplies the owner activity, active(), and the beginTextReset/endTextReset pair that
     * brackets each run.
     */
    private final TextLaboratory lab;
    /**
     * Non-null only while a dialog built by open() exists; the dismiss listener and close() both
     * clear it.
     */
    private AlertDialog dialog;
    private LinearLayout box;
    private TextView feedback;
    private Button restore;
    private Button undo;
    private ProgressBar progress;
    /**
     * Built by the first status load and replaced by every start(), so each run works on a fresh
     * instance.
     */
    private UiTextReset reset;
    /**
     * Newest status received, kept even while the dialog is hidden so a later open() can show it
     * during a run.
     */
    private UiTextResetPlan.Status last;
    /**
     * True from loadStatus() until its UI callback runs; start() and show() treat it as busy.
     */
    private boolean loading;
    /**
     * Set by start() and cleared in the run's final UI callback, which runs whether or not the
     * dialog is visible.
     */
    private boolean running;
    /**
     * Set only by close() and never cleared.
     */
    private boolean closed;

    UiTextResetController(TextLaboratory lab) {
        this.lab = lab;
    }

    /**
     * Rounds to whole pixels. For example, 18 dp at density 2.75 gives 49.5, which rounds to 50.
     */
    private int dp(int value) {
        return Math.round(value * lab.owner.getResources().getDisplayMetrics().density);
    }

    private boolean visible() {
        // Every UI callback checks this first, so results from threads that finish after the
        // dialog closes or the activity finishes are dropped.
        return !closed && dialog != null && dialog.isShowing() && lab.active() && !lab.owner.isFinishing();
    }

    private TextView label(String text, int sp, int color) {
        // Builds a centered right-to-left label; callers add it to box themselves.
        TextView view = new TextView(lab.owner);
        OwnerUi.setText(view, text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(6), dp(8), dp(6), dp(8));
        return view;
    }

    private Button action(String text, int color) {
        Button button = new Button(lab.owner);
        OwnerUi.setText(button, text);
        button.setTextSize(14);
        button.setAllCaps(false);
        // The text color is fixed, and the color argument only fills the rounded background.
        button.setTextColor(0xff102e3b);
        button.setTypeface(AppTypography.font(lab.owner, true));
        button.setGravity(Gravity.CENTER);
        button.setTextDirection(View.TEXT_DIRECTION_RTL);
        button.setMinHeight(dp(56));
        button.setPadding(dp(12), dp(9), dp(12), dp(9));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(18));
        button.setBackground(drawable);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving a full-width button.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(10);
        // Adds the button to box, so box must already exist; open() creates it first.
        box.addView(button, params);
        return button;
    }

    void open() {
        // close() is final: once closed, this controller never reopens.
        if (closed || !lab.active()) return;
        // A second open() while the dialog shows is a no-op, so the existing views are not
        // rebuilt.
        if (dialog != null && dialog.isShowing()) return;
        // Each open builds new views and replaces the restore, undo, progress and feedback fields,
        // so later callbacks update the current dialog.
        box = new LinearLayout(lab.owner);
        box.setTag(UiTextWindows.SKIP);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(18), dp(12), dp(18), dp(16));
        box.setBackgroundColor(0xff142e42);
        box.addView(label("متن اورجینال · به‌روزرسانی", 13, 0xffa9dccc));
        box.addView(label("با زدن ریست، متن‌های قابل‌ویرایش برنامه «به‌روزرسانی» می‌شوند؛ حتی متن‌هایی که هنوز ویرایش یا دیده نشده‌اند. ویرایش‌های تازهٔ شما بعد از ریست همچنان اعمال می‌شوند. مقدارهای ساختاری مثل اندازه، انتخاب آیه، شمارهٔ قدم، تاریخ و QR معتبر می‌مانند؛ خبرهای واقعی و طرح‌های بارگذاری‌شده تغییر نمی‌کنند.", 15, 0xffffffff));
        box.addView(label("هر بار که تغییرات تازه‌ای را ریست می‌کنید، آخرین متن‌ها و اندازه‌های شما درست قبل از همان ریست روی همین گوشی ذخیره می‌شوند. «بازگشت» همین آخرین وضعیت را برمی‌گرداند؛ حتی پس از بستن برنامه.", 13, 0xffbdd2df));
        restore = action("ریست متن‌ها به حالت اورجینال", 0xffc8f5e3);
        undo = action("بازگشت به متن‌های قبل از ریست", 0xffc7ddff);
        // Both buttons stay disabled until a status arrives through show().
        restore.setEnabled(false);
        undo.setEnabled(false);
        // The bar is hidden at first; show() reveals it when a run is active or work is pending.
        progress = new ProgressBar(lab.owner, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setVisibility(View.GONE);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(-1, dp(7));
        progressParams.topMargin = dp(18);
        box.addView(progress, progressParams);
        feedback = label("در حال بررسی نسخهٔ پشتیبان…", 13, 0xffd6e6ef);
        box.addView(feedback);
        ScrollView scroll = new ScrollView(lab.owner);
        scroll.setTag(UiTextWindows.SKIP);
        scroll.setFillViewport(false);
        scroll.addView(box);
        dialog = new OwnerUi.Builder(lab.owner)
            .setTitle(OwnerUi.text("بازیابی متن‌ها"))
            .setView(scroll)
            .setNegativeButton(OwnerUi.text("بستن"), null)
            .create();
        // Clearing the field makes visible() false, and it lets open() build a new dialog.
        dialog.setOnDismissListener((DialogInterface ignored) -> dialog = null);
        dialog.show();
        dialog.getWindow().getDecorView().setTag(UiTextWindows.SKIP);
        AppTypography.apply(dialog.getWindow().getDecorView());
        // Listeners are attached only after the buttons exist and the dialog is shown.
        restore.setOnClickListener((v) -> start(true));
        undo.setOnClickListener((v) -> start(false));
        // While a run is in progress, show the last known status rather than start a status read
        // that could race with it.
        if (running) show(last);
        else loadStatus();
    }

    private void loadStatus() {
        // Prevents a second status thread. loading is cleared before the visibility check, so
        // closing the dialog cannot leave it stuck.
        if (loading) return;
        loading = true;
        restore.setEnabled(false);
        undo.setEnabled(false);
        // The worker reads the status off the UI thread and passes only the outcome back through
        // runOnUiThread.
        new Thread(() -> {
            UiTextResetPlan.Status status = null;
            String error = null;
            try {
                // Created lazily. If the constructor throws, reset stays null and start() ignores
                // taps until a later load succeeds.
                if (reset == null) reset = new UiTextReset(lab);
                status = reset.status();
            } catch (Exception failure) {
                error = reason(failure);
            }
            // Effectively-final copies so the UI lambda can capture them.
            String message = error;
            UiTextResetPlan.Status value = status;
            lab.owner.runOnUiThread(() -> {
                loading = false;
                // A hidden dialog discards the result, and last is not updated on this path.
                if (!visible()) return;
                // On error, last keeps its previous value and both buttons are disabled until a
                // later load.
                if (message != null) {
                    OwnerUi.setText(
                            feedback,
                            "پشتیبان خوانده نشد؛ اطلاعات قبلی حفظ شده است.\n" + message
                    );
                    restore.setEnabled(false);
                    undo.setEnabled(false);
                    return;
                }
                last = value;
                show(value);
            });
        }, "text-reset-status233").start();
    }

    private void show(UiTextResetPlan.Status status) {
        if (!visible()) return;
        // A null status counts as nothing pending and no undo available.
        boolean pending = status != null && status.pending;
        // Example: pending work in mode "UNDO" disables restore and enables undo with the continue
        // label. Pending "RESET" work enables restore with the continue label, and undo only if
        // canUndo.
        boolean undoPending = pending && "UNDO".equals(status.mode);
        OwnerUi.setText(restore,
                pending && !undoPending
                        ? "ادامهٔ ریست ناتمام"
                        : "ریست متن‌ها به حالت اورجینال");
        OwnerUi.setText(undo,
                undoPending
                        ? "ادامهٔ بازگشت ناتمام"
                        : "بازگشت به متن‌های قبل از ریست");
        // Restore stays disabled while an undo is pending, so the unfinished undo must be
        // continued first.
        restore.setEnabled(!running && !loading && !(pending && undoPending));
        // Undo is enabled either for a normal undo or to continue a pending one.
        undo.setEnabled(!running && !loading && status != null
                && (status.canUndo || undoPending));
        // The bar shows during a run, or when unfinished work waits to be continued.
        progress.setVisibility(running || pending ? View.VISIBLE : View.GONE);
        // Determinate only when a total is known. For example, done 30 of total 120 fills a
        // quarter of the bar.
        if (status != null && status.total > 0) {
            progress.setIndeterminate(false);
            progress.setMax(status.total);
            progress.setProgress(status.done);
        } else {
            // Without a total, the bar animates only while running.
            progress.setIndeterminate(running);
        }
        if (running) {
            OwnerUi.setText(feedback,
                    status == null || status.total == 0
                            ? "در حال دریافت و بررسی متن‌های شبکه…"
                            : "ثبت تأییدشده: " + digits(status.done)
                                    + " از " + digits(status.total));
        } else if (pending && status.version == 1) {
            OwnerUi.setText(feedback,
                    "این کار ناتمام از نسخهٔ قبلی است و با همان مقصد قبلی ادامه می‌یابد؛ پس از تکمیل آن می‌توانید ریست تازهٔ به‌روزرسانی را انجام دهید.");
        } else if (pending) {
            OwnerUi.setText(feedback,
                    "کار هنوز کامل نشده است. با دکمهٔ ادامه، متن‌ها دوباره بررسی می‌شوند و همین کار ناتمام تکمیل می‌شود.");
        } else if (status != null && "RESET".equals(status.mode)) {
            OwnerUi.setText(feedback,
                    "ریست به اورجینال کامل شد؛ متن‌های قبل از آخرین ریست آمادهٔ بازگرداندن هستند.");
        } else if (status != null && "UNDONE".equals(status.mode)) {
            OwnerUi.setText(feedback,
                    "آخرین متن‌ها و اندازه‌های قبل از ریست بازگردانده شدند.");
        } else {
            OwnerUi.setText(feedback,
                    "ریست برای همهٔ کاربران منتشر می‌شود؛ هر گوشی پس از همگام‌سازی تغییرات را می‌بیند.");
        }
    }

    private void start(boolean resetMode) {
        // Taps are ignored after close, during a status load or run, or before any reset object
        // exists.
        if (closed || loading || running || reset == null) return;
        // If another controller's publish is still finishing, the tap is refused with a message
        // instead of waiting.
        if (!publishing.compareAndSet(false, true)) {
            OwnerUi.setText(feedback,
                    "کار قبلی هنوز در حال پایان است؛ چند لحظهٔ دیگر دوباره بزنید.");
            return;
        }
        // The lab may refuse to start; the shared flag is released here so later taps are not
        // locked out.
        if (!lab.beginTextReset()) {
            publishing.set(false);
            return;
        }
        // Set before show() so the buttons render disabled at once.
        running = true;
        // With running set and no status yet, both buttons are disabled and the bar spins.
        show(null);
        new Thread(() -> {
            UiTextResetPlan.Status result = null;
            String error = null;
            boolean unchanged = false;
            try {
                // If this constructor throws, reset keeps the instance from the previous load, and
                // the catch below reads status from it.
                reset = new UiTextReset(lab);
                // Captured before prepareReset or prepareUndo so run knows whether it is
                // continuing unfinished work.
                boolean previousPending = reset.status().pending;
                boolean changed = resetMode ? reset.prepareReset()
                        : reset.prepareUndo();
                // No change means prepare found nothing to do. run is skipped, and the UI later
                // reports that the texts are already original.
                unchanged = !changed;
                // Progress updates are posted to the UI thread and dropped while the dialog is
                // hidden. last is still kept current, so reopening shows the newest count.
                if (changed) reset.run(previousPending, (status) ->
                        lab.owner.runOnUiThread(() -> {
                            if (!visible()) return;
                            last = status;
                            show(status);
                        }));
                // Read after run so the final status reflects the finished work.
                result = reset.status();
            } catch (Exception failure) {
                error = reason(failure);
                // Reading the status after a failure is best effort; if it also throws, result
                // stays null and show renders the no-status state.
                try {
                    result = reset.status();
                } catch (Exception ignored) {
                }
            }
            // Released on the worker thread whatever the outcome, before the UI callback runs, so
            // a failed or dropped UI post cannot leave publishing stuck.
            publishing.set(false);
            UiTextResetPlan.Status finalStatus = result;
            String finalError = error;
            boolean finalUnchanged = unchanged;
            lab.owner.runOnUiThread(() -> {
                // These two lines run before the visibility check, so endTextReset always pairs
                // with the earlier beginTextReset, even after the dialog closes.
                running = false;
                lab.endTextReset();
                if (!visible()) {
                    // A finished run still re-renders the owner after the dialog has closed.
                    if (finalError == null) lab.owner.render();
                    return;
                }
                // last is updated even on failure, so a later open() shows the state after the
                // attempt.
                last = finalStatus;
                show(finalStatus);
                if (finalError != null) {
                    OwnerUi.setText(
                            feedback,
                            "کار کامل تأیید نشد؛ پشتیبان و پیشرفت کار محفوظ است.\n"
                                    + finalError
                    );
                    return;
                }
                // A successful run with no change only replaces the feedback that show() just
                // wrote.
                if (finalUnchanged) {
                    OwnerUi.setText(
                            feedback,
                            "متن‌های فعلی همین حالا اورجینال هستند؛ آخرین پشتیبانِ قبل از ریست حفظ شد."
                    );
                }
                // Re-render happens only on success, including the unchanged case.
                lab.owner.render();
            });
        }, "text-reset-publish233").start();
    }

    /**
     * Turns a failure into text for the feedback label, with a generic retry prompt when the
     * message is null or blank.
     */
    private static String reason(Exception failure) {
        String value = failure.getMessage();
        if (value == null || value.trim().isEmpty()) {
            return "ارتباط را بررسی کنید و دوباره تلاش کنید.";
        }
        // Long messages are cut to 240 characters to keep the dialog readable.
        return value.length() > 240 ? value.substring(0, 240) : value;
    }

    // Converts ASCII digits to Persian (Extended Arabic-Indic) digits.
    private static String digits(int value) {
        StringBuilder output = new StringBuilder();
        for (char character : Integer.toString(value).toCharArray()) {
            // The ten digits map in order onto '۰'..'۹', and other characters pass through. For
            // example, -42 becomes "-۴۲".
            output.append(character >= '0' && character <= '9'
                    ? (char) ('۰' + character - '0') : character);
        }
        return output.toString();
    }

    /**
     * closed is set first so pending callbacks see visible() false. Worker threads are not
     * stopped, and a running publish still calls endTextReset when it ends.
     */
    void close() {
        closed = true;
        if (dialog != null) {
            // dismiss() also fires the dismiss listener, which clears dialog as well.
            dialog.dismiss();
            dialog = null;
        }
    }
}
