/*
 * Runs a one-at-a-time background job that builds a two-page PDF flyer, checks it and passes it to
 * download history, while the main thread shows progress and result dialogs. start takes a per-app
 * lock, opens a loading dialog and launches a worker thread. The worker resolves a host, refreshes
 * artwork, then calls perform. It posts the outcome back so finish can release the lock and show
 * either a ready dialog or an error dialog. Job and DialogLifetime watch the owning activity
 * through weak references and lifecycle callbacks, so no dialog outlives it. Failures carry a
 * phase through PreparationFailure, which is turned into a log code and a user message.
 */
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

final class AutomaticFlyerDownload {
    /**
     * Writes the document for one card id into the given stream; perform passes a size-bounded
     * stream and owns closing it.
     */
    interface PdfWriter { void write(Context ctx, OutputStream out, long cardId) throws Exception; }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Holds the keys of jobs in progress; it is only read or changed inside the synchronized
     * tryAcquire and release.
     */
    private static final Set<String> RUNNING = new HashSet<>();
    /**
     * 16 MiB, or 16,777,216 bytes, shared by the streaming bound in perform and the file-size
     * check in validate.
     */
    private static final int MAX_BYTES = 16 * 1024 * 1024;
    private static final int MINT = 0xFFC6F5DE;
    private static final int INK = 0xFF0B1424;

    private AutomaticFlyerDownload() {}

    /**
     * Keys the lock on the app's files directory path, so all activities of one app share a single
     * job slot.
     */
    private static String key(Context c) { return c.getFilesDir().getAbsolutePath(); }

    /**
     * Set.add returns false when the key is already present, so a second caller is refused until
     * release removes it.
     */
    static synchronized boolean tryAcquire(Context c) { return RUNNING.add(key(c)); }

    static synchronized void release(Context c) { RUNNING.remove(key(c)); }

    /**
     * Must run on the main thread because it shows dialogs and toasts; a call from another thread
     * reposts itself and returns.
     */
    static void start(Activity activity) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(() -> start(activity));
            return;
        }
        if (!SavedExportActions.alive(activity)) return;
        Context app = activity.getApplicationContext();
        // A refused acquire only shows a toast; no Job is created, so nothing needs to be
        // released.
        if (!tryAcquire(app)) {
            Toast.makeText(activity, "آماده‌سازی برگه در حال انجام است.", Toast.LENGTH_SHORT).show();
            return;
        }
        Job job = new Job(app, activity);
        // If showing the loading dialog or starting the worker throws, finish still runs so the
        // lock is released and an error dialog is offered.
        try { job.showLoading(); job.begin(); }
        catch (Exception error) { job.finish(null, error); }
    }

    /**
     * Drives one run from lock to result; finish is its single exit and uses the finished flag so
     * release and unregistering happen once.
     */
    private static final class Job implements Application.ActivityLifecycleCallbacks {
        final Context context;
        final WeakReference<Activity> owner;
        Application application;
        WeakReference<AlertDialog> loading = new WeakReference<>(null);
        WeakReference<TextView> progressText = new WeakReference<>(null);
        /**
         * foreground starts true because start runs from a visible activity; pause and resume
         * callbacks update it later.
         */
        boolean foreground = true, finished;

        Job(Context context, Activity activity) {
            this.context = context;
            owner = new WeakReference<>(activity);
            // Lifecycle tracking is only set up when the context is an Application; otherwise
            // foreground stays true and stop or destroy are not observed.
            if (context instanceof Application) {
                application = (Application) context;
                application.registerActivityLifecycleCallbacks(this);
            }
        }

        void showLoading() {
            Activity activity = owner.get();
            if (activity == null || !SavedExportActions.alive(activity)) return;
            // The tags give the loading root and phase label stable handles for lookup.
            LinearLayout root = content(activity); root.setTag("automatic-flyer-loading");
            ProgressBar progress = new ProgressBar(activity); progress.setIndeterminate(true);
            progress.setIndeterminateTintList(ColorStateList.valueOf(0xFF14745F));
            LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(dp(activity, 40), dp(activity, 40));
            size.gravity = Gravity.CENTER; root.addView(progress, size);
            TextView title = text(activity, "در حال بررسی میزبان معتبر…", 18, INK, true);
            title.setTag("automatic-flyer-phase"); progressText = new WeakReference<>(title);
            LinearLayout.LayoutParams side = new LinearLayout.LayoutParams(-1, -2); side.topMargin = dp(activity, 14);
            root.addView(title, side);
            TextView hint = text(activity, "فایل به‌صورت خودکار روی گوشی ذخیره می‌شود.", 13, 0xFF52677B, false);
            LinearLayout.LayoutParams bodySide = new LinearLayout.LayoutParams(-1, -2); bodySide.topMargin = dp(activity, 7);
            root.addView(hint, bodySide);
            // Not cancelable, so the user cannot dismiss it while the worker runs; only
            // dismissLoading closes it.
            AlertDialog dialog = builder(activity).setView(root).setCancelable(false).create();
            dialog.show();
            CommunityWorkflowChrome.dialog(dialog, 0xFF2F6B89);
            loading = new WeakReference<>(dialog);
        }

        /**
         * Safe to call from the worker: the update is posted to the main thread and dropped if the
         * job has finished or the label is gone.
         */
        void progress(String value) {
            MAIN.post(() -> {
                TextView view = progressText.get();
                if (!finished && view != null) UiTextWindows.plain(view, value);
            });
        }

        void begin() {
            // All network and file work happens here; the main thread only receives the final Uri
            // or exception.
            Thread worker = new Thread(() -> {
                long launchedAt = SystemClock.elapsedRealtime();
                Uri result = null; Exception error = null;
                try {
                    // A 60-second overall budget measured from before route resolution. The
                    // artwork step gets at most 15 seconds of it: if resolving took 50 s, min
                    // leaves only 10 s.
                    long deadline = System.currentTimeMillis() + 60_000L;
                    // The retry callback logs each failed attempt with the time since launch and
                    // updates the progress label.
                    String host = FlyerDownloadRoute.resolveForDownload(context, (attempt, label) -> {
                        logFailure("route-retry-" + attempt, label, SystemClock.elapsedRealtime() - launchedAt);
                        progress("در حال بررسی دوبارهٔ مسیر معتبر…");
                    });
                    progress("در حال بررسی طرح تازهٔ برگه…");
                    try {
                        PdfFlyerArtworkPrint.refresh(context, host,
                                Math.min(deadline, System.currentTimeMillis() + 15_000L),
                                new BoundedHttps.CancelToken());
                    } catch (Exception artworkError) {
                        // Wrapping with phase "artwork" lets failurePhase and failureMessage tell
                        // artwork errors apart from route errors.
                        throw new PreparationFailure("artwork", artworkError);
                    }
                    progress("در حال ساخت و ذخیرهٔ برگه…");
                    // The current time in milliseconds becomes the card id, and perform hands it
                    // to both the writer and download history.
                    long cardId = System.currentTimeMillis();
                    result = perform(context, cardId,
                            (app, output, stamp) -> PublicInvitationPdf.write(app, output, stamp, host));
                    Log.i("UnionFlyer", "phase=ready elapsedMs="
                            + (SystemClock.elapsedRealtime() - launchedAt));
                } catch (Exception failure) {
                    error = failure;
                    // A failure without a PreparationFailure in its chain, such as one thrown by
                    // route resolution, is logged as phase "route".
                    logFailure(failurePhase(failure), failure, SystemClock.elapsedRealtime() - launchedAt);
                }
                // Copies into effectively final locals so the posted lambda can capture them.
                Uri ready = result; Exception failed = error;
                MAIN.post(() -> finish(ready, failed));
            }, "union-automatic-flyer"); worker.setDaemon(true); worker.start();
        }

        void dismissLoading() {
            // References are cleared first so later progress posts find no label, and a second
            // call finds no dialog.
            AlertDialog dialog = loading.get(); loading.clear(); progressText.clear();
            if (dialog != null) { try { dialog.dismiss(); } catch (Exception ignored) {} }
        }

        void finish(Uri result, Exception error) {
            if (finished) return;
            // The lock is released before any UI work, so the retry button can start a new job at
            // once.
            finished = true; release(context); dismissLoading();
            if (application != null) { application.unregisterActivityLifecycleCallbacks(this); application = null; }
            Activity activity = owner.get(); owner.clear();
            // Stops silently if the activity was destroyed, is paused, or is no longer alive; the
            // file, if made, stays in history.
            if (activity == null || !foreground || !SavedExportActions.alive(activity)) return;
            if (error == null && result != null) { showReady(activity, result); return; }
            AlertDialog dialog = builder(activity).setTitle("ذخیرهٔ برگه انجام نشد")
                    .setMessage(failureMessage(error))
                    .setPositiveButton("تلاش دوباره", (item, which) -> start(activity))
                    .setNeutralButton("سابقهٔ فایل‌ها", (item, which) -> SavedExportActions.history(activity))
                    .setNegativeButton("بستن", null).show();
            CommunityWorkflowChrome.dialog(dialog, 0xFF2F6B89); bindLifetime(activity, dialog);
        }

        @Override public void onActivityResumed(Activity value) { if (value == owner.get()) foreground = true; }
        @Override public void onActivityPaused(Activity value) { if (value == owner.get()) foreground = false; }
        /**
         * Stopping closes only the loading dialog; the worker keeps running and finish decides
         * later whether the activity can show a result.
         */
        @Override public void onActivityStopped(Activity value) { if (value == owner.get()) dismissLoading(); }
        @Override public void onActivityDestroyed(Activity value) {
            // Clearing the owner here makes finish see a null activity and skip every dialog.
            if (value == owner.get()) { dismissLoading(); owner.clear(); }
        }
        @Override public void onActivityCreated(Activity value, Bundle saved) {}
        @Override public void onActivityStarted(Activity value) {}
        @Override public void onActivitySaveInstanceState(Activity value, Bundle saved) {}
    }

    /**
     * Streams the writer's output into a temporary file, syncs it, validates it, and then hands it
     * to history. Any exception is rethrown as a PreparationFailure named after the step that was
     * running.
     */
    static Uri perform(Context context, long id, PdfWriter writer) throws Exception {
        if (writer == null) throw new IllegalArgumentException("Missing PDF writer");
        // Tracks the step reported when an exception is wrapped in PreparationFailure.
        String phase = "staging";
        File temp = null;
        try {
            File dir = new File(context.getFilesDir(), "automatic-public-pdf");
            // The directory check comes first, so a missing directory is only an error when mkdirs
            // also fails.
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("PDF staging unavailable");
            // A random name keeps separate runs from sharing a staging file.
            temp = new File(dir, UUID.randomUUID() + ".pdf.tmp");
            try (FileOutputStream raw = new FileOutputStream(temp)) {
                // Rejects output once the written size passes MAX_BYTES.
                OutputStream bounded = new FilterOutputStream(raw) {
                    long count;
                    @Override public void write(int value) throws IOException {
                        reserve(1); out.write(value);
                    }
                    @Override public void write(byte[] value, int start, int length) throws IOException {
                        reserve(length); out.write(value, start, length);
                    }
                    void reserve(int length) throws IOException {
                        // Counts before writing, so the write that would pass the limit is refused
                        // and never reaches the file. With 16,777,210 bytes written, a 7-byte
                        // write makes 16,777,217 and throws.
                        if (length < 0 || (count += length) > MAX_BYTES) {
                            throw new IOException("PDF exceeds offline bound");
                        }
                    }
                };
                // Only the writer call is reported as "render"; flushing and syncing afterwards
                // count as "staging" again.
                phase = "render";
                writer.write(context, bounded, id);
                phase = "staging";
                // Syncing the descriptor pushes the bytes to storage before the file is closed and
                // read back by validate.
                bounded.flush(); raw.getFD().sync();
            }
            phase = "validation";
            validate(temp);
            phase = "history";
            // The temp file is deleted by the finally block on every exit, including after
            // retainPrepared returns.
            return new PdfDownloadHistory(context).retainPrepared(temp, id);
        } catch (Exception failure) {
            throw new PreparationFailure(phase, failure);
        } finally {
            // Also runs on success, so no staging file is left behind after any run.
            if (temp != null) temp.delete();
        }
    }

    private static void validate(File file) throws Exception {
        // The length check rejects empty, truncated or oversized files before any parsing.
        if (file.length() < 5 || file.length() > MAX_BYTES) throw new IOException("Prepared PDF bound");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] header = new byte[5];
            // A single read must return all five bytes of the PDF magic prefix "%PDF-", or the
            // file is rejected.
            if (input.read(header) != 5 || header[0] != '%' || header[1] != 'P'
                    || header[2] != 'D' || header[3] != 'F' || header[4] != '-') {
                throw new IOException("Prepared document is not PDF");
            }
        }
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            // Opening with PdfRenderer confirms the file can be parsed. It must have exactly two
            // pages, front and back.
            if (renderer.getPageCount() != 2) throw new IOException("Duplex PDF required");
        }
    }

    private static void showReady(Activity activity, Uri uri) {
        if (!SavedExportActions.alive(activity)) return;
        // The Uri is recorded before the dialog is built, so it is remembered even if the dialog
        // is never shown.
        SavedExportActions.remember(activity, uri, true);
        LinearLayout root = content(activity); root.setTag("automatic-flyer-ready");
        root.addView(text(activity, "برگه آماده است", 20, INK, true),
                new LinearLayout.LayoutParams(-1, -2));
        TextView caption = text(activity, "روی گوشی ذخیره شد و در سابقهٔ دانلودها هم در دسترس است.",
                13, 0xFF52677B, false);
        LinearLayout.LayoutParams captionSide = new LinearLayout.LayoutParams(-1, -2);
        captionSide.topMargin = dp(activity, 8); root.addView(caption, captionSide);
        // In a right-to-left row the first child, the view button, sits on the right and the send
        // button to its left.
        LinearLayout actions = new LinearLayout(activity); actions.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        actions.setBaselineAligned(false);
        Button view = button(activity, "مشاهده", true, () -> SavedExportActions.preview(activity, uri));
        view.setTag("automatic-flyer-view");
        Button send = button(activity, "ارسال", false, () -> SavedExportActions.share(activity, uri, true));
        send.setTag("automatic-flyer-send");
        // Zero width with weight 1 gives both buttons equal halves of the row.
        actions.addView(view, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams sendSide = new LinearLayout.LayoutParams(0, -2, 1);
        // In this RTL row the right margin on send forms the gap between the two buttons.
        sendSide.rightMargin = dp(activity, 8); actions.addView(send, sendSide);
        LinearLayout.LayoutParams actionsSide = new LinearLayout.LayoutParams(-1, -2);
        actionsSide.topMargin = dp(activity, 18); root.addView(actions, actionsSide);
        AlertDialog dialog = builder(activity).setView(root).create(); dialog.show();
        CommunityWorkflowChrome.dialog(dialog, 0xFF2F6B89); bindLifetime(activity, dialog);
    }

    static Intent viewIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Also puts the Uri in the clip data so the read grant is carried through clip data as
        // well.
        intent.setClipData(ClipData.newRawUri("برگهٔ فراخوان دورو", uri));
        return intent;
    }

    /**
     * An IOException that records which step of preparation failed; its own message never matches
     * the text checks in failureCode.
     */
    static final class PreparationFailure extends IOException {
        final String phase;
        PreparationFailure(String phase, Throwable error) {
            super("PDF preparation phase: " + phase, error);
            this.phase = phase;
        }
    }

    /**
     * Returns the phase of the first PreparationFailure found while walking outward through
     * causes, or "route" when there is none.
     */
    static String failurePhase(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof PreparationFailure) {
                return ((PreparationFailure) current).phase;
            }
        }
        return "route";
    }

    /**
     * Checks each link of the cause chain, outermost first, and returns the first match. For a
     * "render" failure caused by "PDF exceeds offline bound", the outer message does not match,
     * the cause does, and the result is "pdf-size". If nothing matches, it returns
     * "installer-older" from the route, or else the phase.
     */
    static String failureCode(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof FlyerDownloadRoute.DownloadFailure) {
                return ((FlyerDownloadRoute.DownloadFailure) current).reason;
            }
            String message = current.getMessage();
            if (message != null && message.startsWith("Invitation text exceeds reserved area")) {
                return "text-bounds";
            }
            if (message != null && (message.contains("PDF exceeds offline bound")
                    || message.contains("PDF history bound"))) {
                return "pdf-size";
            }
            if (message != null && message.contains("ENOSPC")) return "storage-full";
        }
        // Only the "installer-older" route reason is passed through; other route reasons fall back
        // to the phase name.
        String route = FlyerDownloadRoute.reason(error);
        return "installer-older".equals(route) ? route : failurePhase(error);
    }

    static String failureMessage(Throwable error) {
        // Codes are checked before phases, so a storage-full cause inside an artwork failure gets
        // the storage message, not the artwork one.
        String phase = failurePhase(error), code = failureCode(error);
        String base = "storage-full".equals(code)
                ? "حافظهٔ لازم برای ذخیرهٔ برگه در دسترس نیست. فضای آزاد گوشی را بررسی کنید و دوباره تلاش کنید."
                : "installer-older".equals(code)
                ? "نسخهٔ دریافت روی میزبان‌های در دسترس هنوز با این نسخهٔ برنامه هماهنگ نیست. کمی بعد دوباره تلاش کنید."
                : "route-cache".equals(code)
                ? "میزبان بررسی شد، اما نگهداری نشانی آن روی گوشی انجام نشد. فضای آزاد و وضعیت حافظهٔ گوشی را بررسی کنید."
                : "artwork".equals(phase)
                ? "دریافت و بررسی طرح تازهٔ برگه کامل نشد. اتصال را بررسی و دوباره تلاش کنید."
                : "route".equals(phase)
                ? "هنوز مسیر معتبر دریافت برنامه پیدا نشده است. اینترنت و دسترسی به میزبان را بررسی کنید؛ برگه با کد تأییدنشده ذخیره نمی‌شود."
                : "render".equals(phase)
                ? "ساخت فایل برگه کامل نشد. دوباره تلاش کنید؛ اگر تکرار شد برنامه را به‌روز کنید."
                : "validation".equals(phase)
                ? "بررسی فایل ساخته‌شده موفق نبود؛ فایل ناقص ذخیره نشده است. دوباره تلاش کنید."
                : "ذخیرهٔ فایل داخل برنامه انجام نشد. فضای آزاد و وضعیت حافظهٔ گوشی را بررسی و دوباره تلاش کنید.";
        // Each failure message ends by pointing to earlier files in download history.
        return base + "\nفایل‌های قبلی از سابقهٔ دانلودها در دسترس هستند.";
    }

    /**
     * Logs only exception class names, up to six deep and joined by '>', for example
     * "PreparationFailure>IOException". Messages are left out.
     */
    private static void logFailure(String phase, Throwable error, long elapsed) {
        StringBuilder causes = new StringBuilder();
        Throwable current = error;
        for (int depth = 0; current != null && depth < 6; depth++, current = current.getCause()) {
            if (causes.length() > 0) causes.append('>');
            causes.append(current.getClass().getSimpleName());
        }
        Log.w("UnionFlyer", "phase=" + phase + " code=" + failureCode(error)
                + " elapsedMs=" + elapsed + " causes=" + causes);
    }

    /**
     * Closes a result dialog when its activity stops or is destroyed, and unregisters itself when
     * the dialog is dismissed another way.
     */
    private static final class DialogLifetime implements Application.ActivityLifecycleCallbacks {
        Application application; final WeakReference<Activity> owner;
        final WeakReference<AlertDialog> dialog;
        DialogLifetime(Application application, Activity host, AlertDialog value) {
            this.application = application;
            owner = new WeakReference<>(host); dialog = new WeakReference<>(value);
            application.registerActivityLifecycleCallbacks(this);
            // A dismissal by the user or by detach itself calls detach(false), which does nothing
            // further once application is null.
            value.setOnDismissListener(item -> detach(false));
        }
        void detach(boolean close) {
            // application is cleared before unregistering, so the nested detach(false) triggered
            // by dismiss cannot unregister twice.
            Application app = application; application = null;
            if (app != null) app.unregisterActivityLifecycleCallbacks(this);
            AlertDialog current = dialog.get();
            if (close && current != null) { try { current.dismiss(); } catch (Exception ignored) {} }
            owner.clear(); dialog.clear();
        }
        @Override public void onActivityStopped(Activity value) { if (value == owner.get()) detach(true); }
        @Override public void onActivityDestroyed(Activity value) { if (value == owner.get()) detach(true); }
        @Override public void onActivityCreated(Activity value, Bundle saved) {}
        @Override public void onActivityStarted(Activity value) {}
        @Override public void onActivityResumed(Activity value) {}
        @Override public void onActivityPaused(Activity value) {}
        @Override public void onActivitySaveInstanceState(Activity value, Bundle outState) {}
    }

    private static void bindLifetime(Activity activity, AlertDialog dialog) {
        // Without an Application context there is no lifecycle tracking, so the dialog closes only
        // by user action.
        if (activity.getApplicationContext() instanceof Application) {
            new DialogLifetime((Application) activity.getApplicationContext(), activity, dialog);
        }
    }

    private static int dp(Context context, int value) {
        // Converts dp to pixels and rounds; at density 2.75, 40 dp becomes 110 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static TextView text(Context context, String value, int sp, int color, boolean bold) {
        TextView view = new TextView(context); view.setText(value); view.setTextSize(sp);
        view.setTextColor(color); view.setTypeface(AppTypography.font(context, bold));
        view.setTextDirection(View.TEXT_DIRECTION_RTL); view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false); view.setLineSpacing(dp(context, 2), 1.15f);
        // Unlimited lines with no ellipsis so long right-to-left messages wrap in full.
        view.setMaxLines(Integer.MAX_VALUE); view.setEllipsize(null); return view;
    }

    private static AlertDialog.Builder builder(Activity activity) {
        // MainActivity gets its own builder type; every other activity uses the community theme
        // builder.
        return activity instanceof MainActivity ? new UiTextDialogBuilder((MainActivity) activity)
                : new CommunityTheme.Builder(activity);
    }

    private static LinearLayout content(Activity activity) {
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setPadding(dp(activity, 20), dp(activity, 22), dp(activity, 20), dp(activity, 22));
        // Right-to-left, vertical root with 20 dp side and 22 dp top and bottom padding, shared by
        // the loading and ready dialogs.
        CommunityTheme.preserveDesign(root); return root;
    }

    private static Button button(Activity activity, String value, boolean primary, Runnable action) {
        Button button = new Button(activity); button.setText(value); button.setAllCaps(false);
        button.setTextSize(16); button.setTypeface(AppTypography.font(activity, true));
        // Primary buttons pair dark INK text with the MINT background; secondary ones pair light
        // text with a dark background.
        button.setTextColor(primary ? INK : 0xFFF1F7FA); button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(activity, 52)); button.setMinimumHeight(dp(activity, 52));
        button.setPadding(dp(activity, 10), dp(activity, 12), dp(activity, 10), dp(activity, 12));
        button.setMaxLines(Integer.MAX_VALUE); button.setEllipsize(null);
        // Removing the tint keeps the theme from recoloring the custom plate background set next.
        button.setBackgroundTintList(null);
        button.setBackground(CommunityWorkflowChrome.plate(activity,
                primary ? MINT : 0xFF173A55, 0, 26));
        button.setOnClickListener(view -> action.run());
        CommunityTheme.preserveDesign(button); CommunityTheme.preserveColors(button);
        JourneyMotion.press(button); return button;
    }
}
