/*
 * Builds a two-page blank A5 PDF with one thin frame per page, caches it in app-private storage,
 * and either copies it to a chosen destination or offers it through a fixed content URI with
 * dialogs to view or send it. Slow work runs on the single worker thread, and results come back to
 * the main thread through MAIN. Job, Preview and Lifetime follow the owning activity's lifecycle
 * through weak references, so a finished task never touches a destroyed or backgrounded screen.
 * RUNNING and VIEWING each admit one preparation and one preview at a time. prepare reuses a
 * cached file whenever it still passes validation.
 */
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.AtomicFile;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

final class PdfFlyerArtworkGuide {
    /**
     * MAX_BYTES is 256 KiB and caps both the generated template and any cached file that readyFile
     * will accept.
     */
    static final int REQUEST = 23018, MAX_BYTES = 262_144;
    static final String FILE_NAME = "Example-A5-Blank-Template.pdf";
    static final String PATH = "/blank-a5/" + FILE_NAME;
    private static final String DIRECTORY = "a5-blank-guide-v1";
    /**
     * Results from the worker are posted through this handler so that dialogs and toasts are only
     * created on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Runs at most one thread, and that thread exits after 30 idle seconds because the core size
     * is zero. The one-slot queue holds a single waiting task, so with one running and one waiting
     * the next execute throws RejectedExecutionException. Callers catch that to reset their state.
     */
    private static final ExecutorService WORKER = new ThreadPoolExecutor(
            0, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1),
            runnable -> {
                Thread thread = new Thread(runnable, "a5-blank-guide");
                // As a daemon thread, the worker does not keep the process alive on its own.
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * Holds the preparation started by choose until its run finishes, so a second tap only shows a
     * toast instead of starting duplicate work.
     */
    private static final AtomicReference<Job> RUNNING = new AtomicReference<>();
    /**
     * Holds the preview being rendered or shown; it is cleared when the bitmaps are recycled.
     */
    private static final AtomicReference<Preview> VIEWING = new AtomicReference<>();

    /**
     * Produces the template bytes; prepare wraps the stream so that writing past MAX_BYTES throws.
     */
    @FunctionalInterface interface Writer { void write(Context context, OutputStream output) throws Exception; }
    /**
     * Rejects a candidate file by throwing; returning normally means the file is accepted.
     */
    @FunctionalInterface interface Validator { void validate(File file) throws Exception; }

    private PdfFlyerArtworkGuide() { }

    /**
     * Registers lifecycle callbacks before showing the progress dialog and submitting, so the job
     * can see pauses and stops that happen while it runs.
     */
    static void choose(Activity activity) {
        if (!SavedExportActions.alive(activity)) return;
        Job job = new Job(activity);
        // Publishes the job atomically; if another job is already set, the tap only produces a
        // toast.
        if (!RUNNING.compareAndSet(null, job)) {
            Toast.makeText(activity, "قالب در حال آماده‌شدن است…", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            job.attach();
            job.loading();
            WORKER.execute(job);
        } catch (RuntimeException | OutOfMemoryError e) {
            // Releases the slot only if it still belongs to this job, then tears down the dialog
            // and callbacks so a later tap can start again.
            RUNNING.compareAndSet(job, null);
            job.abandon();
            if (SavedExportActions.alive(activity)) Toast.makeText(activity,
                    "آماده‌سازی قالب آغاز نشد؛ دوباره بزنید.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the exact URI that uri() builds: content scheme, this authority and path, and
     * no query or fragment.
     */
    static boolean matches(Uri uri) {
        return uri != null && "content".equals(uri.getScheme())
                && "org.dralara.app.qr".equals(uri.getAuthority())
                && PATH.equals(uri.getEncodedPath())
                && uri.getQuery() == null && uri.getFragment() == null;
    }
    static Uri uri() { return Uri.parse("content://org.dralara.app.qr" + PATH); }

    /**
     * Resolves the cache path under the canonical files directory. It refuses a symbolic link or
     * any path whose canonical form differs, for both the directory and the file, so the template
     * is never read or written through a redirected location.
     */
    private static File location(Context context) throws IOException {
        File files = context.getApplicationContext().getFilesDir().getCanonicalFile();
        File directory = new File(files, DIRECTORY);
        if (Files.isSymbolicLink(directory.toPath())
                || !directory.getCanonicalFile().equals(directory)) {
            throw new IOException("محل قالب معتبر نیست.");
        }
        File file = new File(directory, FILE_NAME);
        if (Files.isSymbolicLink(file.toPath()) || !file.getCanonicalFile().equals(file)) {
            throw new IOException("فایل قالب معتبر نیست.");
        }
        return file;
    }

    /**
     * A file counts as ready only if it exists, is 5 to MAX_BYTES long, and its first five bytes
     * read as "%PDF-". Every failure, including a path rejected by location, is rethrown as
     * FileNotFoundException with the original as its cause.
     */
    static File readyFile(Context context) throws FileNotFoundException {
        try {
            File file = location(context);
            if (!file.isFile() || file.length() < 5 || file.length() > MAX_BYTES) {
                throw new IOException("قالب آماده نیست.");
            }
            try (InputStream input = new FileInputStream(file)) {
                byte[] header = new byte[5];
                // A single read must return all five header bytes; a shorter read is treated as an
                // invalid file.
                if (input.read(header) != 5 || header[0] != '%' || header[1] != 'P'
                        || header[2] != 'D' || header[3] != 'F' || header[4] != '-') {
                    throw new IOException("قالب معتبر نیست.");
                }
            }
            return file;
        } catch (IOException e) {
            FileNotFoundException notFound =
                    new FileNotFoundException("قالب خالی هنوز آماده نشده است.");
            notFound.initCause(e);
            throw notFound;
        }
    }

    /**
     * Synchronized on the class, so concurrent save and choose tasks never build the same cache
     * file at once. The second caller finds the first caller's result and reuses it.
     */
    static synchronized File prepare(Context context, Writer writer, Validator validator)
            throws Exception {
        File destination = location(context);
        // Any failure to read or validate the cached file falls through to a rebuild instead of
        // propagating.
        try {
            File ready = readyFile(context);
            validator.validate(ready);
            return ready;
        } catch (Exception ignored) {
        }
        File directory = destination.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("فضای ذخیرهٔ قالب در دسترس نیست.");
        }
        // Checked again after mkdirs, because the directory may only now exist and must still be
        // its own canonical path.
        if (!directory.getCanonicalFile().equals(directory)) {
            throw new IOException("محل قالب تغییر کرده است.");
        }
        // The temp file lives in the same directory, so a rejected build never touches the cached
        // file, and the finally block always removes it.
        File temp = File.createTempFile("blank-guide-", ".pending", directory);
        AtomicFile atomic = new AtomicFile(destination);
        FileOutputStream stream = null;
        try {
            try (OutputStream file = new FileOutputStream(temp)) {
                OutputStream limited = new FilterOutputStream(file) {
                    private int bytes;
                    private void add(int count) throws IOException {
                        // Comparing count against the remaining room avoids integer overflow. For
                        // example, with 262000 bytes written, a 200-byte chunk exceeds the 144
                        // left and throws before anything is passed on. A negative count also
                        // throws.
                        if (count < 0 || count > MAX_BYTES - bytes) {
                            throw new IOException("اندازهٔ قالب بیش از حد مجاز است.");
                        }
                        bytes += count;
                    }
                    @Override public void write(int value) throws IOException {
                        add(1); out.write(value); }
                    // Counts the whole chunk once and hands it straight to the file stream.
                    @Override public void write(byte[] buffer, int offset, int count)
                            throws IOException { add(count); out.write(buffer, offset, count); }
                };
                writer.write(context, limited);
                limited.flush();
            }
            // Checked again on disk, because the writer could close without writing anything.
            if (temp.length() < 5 || temp.length() > MAX_BYTES) {
                throw new IOException("قالب کامل ساخته نشد.");
            }
            validator.validate(temp);
            // Only a build that passed validation is copied into AtomicFile, so the destination is
            // replaced in one step and never holds a partial template.
            stream = atomic.startWrite();
            try (InputStream input = new FileInputStream(temp)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = input.read(buffer)) != -1;) stream.write(buffer, 0, count);
            }
            atomic.finishWrite(stream);
            // A finished write is never rolled back.
            stream = null;
            return readyFile(context);
        } catch (Exception e) {
            // Still non-null only if the failure came before finishWrite; failWrite then discards
            // the partial new contents.
            if (stream != null) atomic.failWrite(stream);
            throw e;
        } finally {
            temp.delete();
        }
    }

    private static void validate(File file) throws Exception {
        // Opens the file read-only and requires exactly two pages of 420 by 595 points, the A5
        // size named in the error messages. These are the dimensions write produces.
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(
                file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(pfd)) {
            if (renderer.getPageCount() != 2) throw new IOException("قالب باید دوصفحه‌ای باشد.");
            for (int index = 0; index < 2; index++) try (PdfRenderer.Page page =
                    renderer.openPage(index)) {
                if (page.getWidth() != 420 || page.getHeight() != 595) {
                    throw new IOException("اندازهٔ قالب باید A5 باشد.");
                }
            }
        }
    }

    /**
     * The context parameter is unused. The method draws each page white with a 0.35-point black
     * rectangle that is 369 by 383 points, then writes the whole document to the stream.
     */
    static void write(Context ignored, OutputStream output) throws Exception {
        if (output == null) throw new IOException("محل ذخیره باز نشد.");
        PdfDocument pdf = new PdfDocument();
        try {
            for (int page = 0; page < 2; page++) {
                // Pages are numbered 1 and 2 from the loop index.
                PdfDocument.Page pdfPage = pdf.startPage(new PdfDocument.PageInfo
                        .Builder(420, 595, page + 1).create());
                try {
                    Canvas canvas = pdfPage.getCanvas();
                    canvas.drawColor(0xFFFFFFFF);
                    Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
                    border.setColor(0xFF000000);
                    border.setStyle(Paint.Style.STROKE);
                    border.setStrokeWidth(0.35f);
                    canvas.drawRect(25.5f, 74.5f, 394.5f, 457.5f, border);
                } finally { pdf.finishPage(pdfPage); }
            }
            pdf.writeTo(output);
            output.flush();
        } finally { pdf.close(); }
    }

    /**
     * Copies the cached template into a destination the user picked, after retaining access to it
     * with the given flags. The work bypasses RUNNING, so its only protections against overlap are
     * prepare's lock and the worker's capacity.
     */
    static void save(Activity activity, Uri destination, int flags) {
        if (destination == null) return;
        SavedExportActions.retainPermission(activity, destination, flags);
        Context context = activity.getApplicationContext();
        // Only a weak reference to the activity crosses into the worker; the task itself uses the
        // application context.
        WeakReference<Activity> ownerReference = new WeakReference<>(activity);
        try { WORKER.execute(() -> {
            Exception failure = null;
            File source = null;
            try {
                source = prepare(context, PdfFlyerArtworkGuide::write, PdfFlyerArtworkGuide::validate);
                try (InputStream input = new FileInputStream(source);
                        OutputStream output = context.getContentResolver()
                                .openOutputStream(destination, "w")) {
                    if (output == null) throw new IOException("محل ذخیره باز نشد.");
                    byte[] buffer = new byte[8192];
                    for (int count; (count = input.read(buffer)) != -1;) output.write(
                            buffer, 0, count);
                    output.flush();
                }
            } catch (Exception e) {
                failure = e;
            }
            Exception result = failure;
            // The outcome is delivered on the main thread, and is dropped if the activity is gone
            // or fails the alive check by then.
            MAIN.post(() -> {
                Activity owner = ownerReference.get();
                ownerReference.clear();
                if (owner == null || !SavedExportActions.alive(owner)) return;
                if (result == null) showReady(owner, uri());
                else showError(owner);
            });
        }); } catch (RejectedExecutionException e) {
            Toast.makeText(activity, "قالب در حال آماده‌شدن است؛ دوباره بزنید.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private static int dp(Context context, int value) {
        // Scales a dp value by screen density and rounds it. For example, 22 at density 2.75 is
        // 60.5, which rounds to 61 pixels.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
    private static LinearLayout panel(Activity activity) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Forces right-to-left layout, matching the right-to-left text direction set on every
        // label.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setPadding(dp(activity, 22), dp(activity, 22), dp(activity, 22), dp(activity, 20));
        root.setTag(UiTextWindows.SKIP);
        CommunityTheme.preserveDesign(root);
        return root;
    }
    private static TextView text(Activity activity, String value, int sp, boolean bold, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTypeface(AppTypography.font(activity, bold));
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(activity, 2), 1.12f);
        // Allows unlimited lines with no ellipsis, so long messages wrap fully instead of being
        // cut off.
        view.setMaxLines(Integer.MAX_VALUE);
        view.setEllipsize(null);
        return view;
    }
    private static Button action(Activity activity, String value, boolean primary, Runnable onTap) {
        Button button = new Button(activity);
        button.setText(value);
        CommunityWorkflowChrome.styleButton(button, 0xFF2F6B89, primary);
        button.setTextSize(16);
        button.setMinimumHeight(dp(activity, 52));
        button.setOnClickListener(view -> onTap.run());
        JourneyMotion.press(button);
        return button;
    }
    private static void decorate(AlertDialog dialog) {
        CommunityWorkflowChrome.dialog(dialog, 0xFF2F6B89);
        if (dialog.getWindow() != null)
            dialog.getWindow().getDecorView().setTag(UiTextWindows.SKIP);
    }

    /**
     * The view button previews and the send button shares the same content URI. Lifetime dismisses
     * the dialog if the activity stops or is destroyed.
     */
    private static void showReady(Activity activity, Uri uri) {
        if (!SavedExportActions.alive(activity)) return;
        LinearLayout root = panel(activity);
        root.addView(text(activity, "قالب خالی A5 آماده است", 21, true, 0xFF17283D));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                -1, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = dp(activity, 10);
        root.addView(text(activity,
                "روی گوشی ذخیره شد. فایل دوصفحه‌ای را در Word باز کنید و فقط داخل کادر بنویسید.",
                14, false, 0xFF52677B), rowParams);
        LinearLayout actions = new LinearLayout(activity);
        actions.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        actions.setBaselineAligned(false);
        actions.addView(action(activity, "مشاهده", true, () -> preview(activity, uri)),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // With right-to-left layout, this margin creates the gap between the two equal-weight
        // buttons.
        sendParams.rightMargin = dp(activity, 9);
        actions.addView(action(activity, "ارسال", false, () -> share(activity, uri)), sendParams);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                -1, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionParams.topMargin = dp(activity, 20);
        root.addView(actions, actionParams);
        AlertDialog dialog = new CommunityTheme.Builder(activity)
                .setView(root).setNegativeButton("بستن", null).create();
        dialog.show();
        decorate(dialog);
        new Lifetime(activity, dialog, null);
    }

    private static void showError(Activity activity) {
        if (!SavedExportActions.alive(activity)) return;
        AlertDialog dialog = new CommunityTheme.Builder(activity)
                .setTitle("قالب آماده نشد")
                .setMessage("ساخت یا ذخیرهٔ قالب کامل نشد. فضای آزاد گوشی را بررسی کنید و دوباره بزنید.")
                .setPositiveButton("تلاش دوباره", (d, w) -> choose(activity))
                .setNegativeButton("بستن", null).create();
        dialog.show();
        decorate(dialog);
        new Lifetime(activity, dialog, null);
    }

    /**
     * The read grant travels with both the extra and the ClipData, so the app chosen in the
     * chooser can open the URI.
     */
    private static void share(Activity activity, Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType("application/pdf")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("قالب خالی A5", uri));
            activity.startActivity(Intent.createChooser(intent, "ارسال همان قالب خالی"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "برنامه‌ای برای ارسال فایل پیدا نشد.", Toast.LENGTH_LONG).show();
        }
    }

    private static void preview(Activity activity, Uri uri) {
        // As in choose, the preview slot is claimed atomically, so repeated taps while rendering
        // or viewing only show a toast.
        Preview preview = new Preview(activity, uri);
        if (!VIEWING.compareAndSet(null, preview)) {
            Toast.makeText(activity, "قالب باز است یا در حال بازشدن است…",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        preview.attach();
        // If the worker is full, the slot and callbacks are released at once so a later tap can
        // retry.
        try { WORKER.execute(preview); } catch (RejectedExecutionException e) {
            VIEWING.compareAndSet(preview, null);
            preview.detach();
            Toast.makeText(activity, "کار قبلی در حال پایان است؛ دوباره بزنید.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private static void recycle(Bitmap[] bitmaps) {
        // Tolerates null slots and already-recycled bitmaps, so it can run more than once on the
        // same array.
        for (Bitmap bitmap : bitmaps) if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }

    /**
     * Shared base for work tied to one activity. It keeps only the application context and a weak
     * reference to the activity, and it follows pause, resume and destroy events for that activity
     * alone.
     */
    private static abstract class Watching implements Application.ActivityLifecycleCallbacks {
        final Context context;
        final WeakReference<Activity> owner;
        Application application;
        volatile boolean cancelled;
        /**
         * Starts true because tasks are created from a tap on a visible screen. Pause sets it
         * false and resume sets it true again.
         */
        boolean foreground = true;

        Watching(Activity activity) {
            context = activity.getApplicationContext();
            owner = new WeakReference<>(activity);
        }

        void attach() {
            // Callbacks are registered only when the application context really is an Application;
            // otherwise no events arrive and detach does nothing.
            if (context instanceof Application) {
                application = (Application) context;
                application.registerActivityLifecycleCallbacks(this);
            }
        }

        void detach() {
            // Clears the field before unregistering, so a second detach call does nothing.
            Application current = application;
            application = null;
            if (current != null) current.unregisterActivityLifecycleCallbacks(this);
        }

        /**
         * Returns the activity only while it is uncancelled, resumed, still referenced and passes
         * the alive check; otherwise it returns null and callers skip the UI.
         */
        Activity live() {
            Activity activity = owner.get();
            return cancelled || !foreground || activity == null
                    || !SavedExportActions.alive(activity) ? null : activity;
        }

        @Override public void onActivityPaused(Activity activity) {
            if (activity == owner.get()) foreground = false;
        }
        @Override public void onActivityResumed(Activity activity) {
            if (activity == owner.get()) foreground = true;
        }
        @Override public void onActivityDestroyed(Activity activity) {
            if (activity == owner.get()) {
                // Destruction cancels the work for good, so run and finish stop using the
                // activity.
                cancelled = true;
                owner.clear();
                detach();
            }
        }
        @Override public void onActivityCreated(Activity activity, Bundle state) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle b) { }
    }

    private static final class Job extends Watching implements Runnable {
        /**
         * A shared placeholder, so progress is never null and dismiss works before loading runs.
         */
        private final WeakReference<AlertDialog> empty = new WeakReference<>(null);
        private WeakReference<AlertDialog> progress = empty;

        Job(Activity activity) { super(activity); }

        /**
         * Shows a non-cancelable spinner dialog; if the activity is not live, the job still runs
         * but without a dialog.
         */
        void loading() {
            Activity activity = live();
            if (activity == null) return;
            LinearLayout root = panel(activity);
            ProgressBar bar = new ProgressBar(activity);
            bar.setIndeterminate(true);
            bar.setIndeterminateTintList(ColorStateList.valueOf(0xFF2F6B89));
            root.addView(bar, new LinearLayout.LayoutParams(
                    dp(activity, 42), dp(activity, 42)) {{
                gravity = Gravity.CENTER;
            }});
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    -1, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.topMargin = dp(activity, 14);
            root.addView(text(activity, "در حال آماده‌سازی و ذخیرهٔ قالب…",
                    17, true, 0xFF17283D), rowParams);
            AlertDialog dialog = new CommunityTheme.Builder(activity)
                    .setView(root).setCancelable(false).create();
            dialog.show();
            decorate(dialog);
            progress = new WeakReference<>(dialog);
        }

        @Override public void run() {
            Exception failure = null;
            File source = null;
            try {
                // A job cancelled before it reaches the worker skips the build and posts the
                // failure path, which shows no error because cancelled is set.
                if (!cancelled) source = prepare(context,
                        PdfFlyerArtworkGuide::write, PdfFlyerArtworkGuide::validate);
            } catch (Exception | OutOfMemoryError e) {
                failure = new IOException("Blank guide preparation incomplete", e);
            } finally { RUNNING.compareAndSet(this, null); }
            File ready = source;
            Exception result = failure;
            MAIN.post(() -> finish(ready, result));
        }

        void abandon() {
            cancelled = true;
            dismiss();
            // owner.clear runs even if unregistering throws.
            try { detach(); } finally { owner.clear(); }
        }

        void dismiss() {
            AlertDialog dialog = progress.get();
            progress.clear();
            if (dialog != null) try { dialog.dismiss(); }
            catch (Exception ignored) { }
        }

        void finish(File source, Exception failure) {
            // The progress dialog is closed first. Unregistering and dropping the owner follow, so
            // finish leaves nothing attached however it ends.
            dismiss();
            Activity activity = live();
            detach();
            owner.clear();
            if (activity == null) return;
            if (source != null && failure == null) showReady(activity, uri());
            else if (!cancelled) showError(activity);
        }
        @Override public void onActivityDestroyed(Activity activity) {
            if (activity == owner.get()) dismiss();
            super.onActivityDestroyed(activity);
        }
        /**
         * Stopping hides the spinner; the paused flag already keeps finish from showing a result.
         */
        @Override public void onActivityStopped(Activity activity) {
            if (activity == owner.get()) dismiss();
        }
    }

    /**
     * Ties a shown dialog to its activity, dismissing it when the activity stops or is destroyed
     * and running the cleanup exactly once.
     */
    private static final class Lifetime extends Watching {
        private final WeakReference<AlertDialog> dialog;
        private final Runnable cleanup;
        private boolean cleaned;

        Lifetime(Activity activity, AlertDialog shown, Runnable release) {
            super(activity);
            dialog = new WeakReference<>(shown);
            cleanup = release;
            attach();
            // Registered after attach, so a user dismissal also unregisters callbacks and runs the
            // cleanup.
            shown.setOnDismissListener(closed -> close(false));
        }

        void close(boolean dismissDialog) {
            // Guards the single run: both the dismiss listener and lifecycle events call close,
            // and dismissing here fires the listener again.
            if (cleaned) return;
            cleaned = true;
            detach();
            AlertDialog open = dialog.get();
            dialog.clear();
            if (dismissDialog && open != null) try { open.dismiss(); } catch (Exception ignored) { }
            if (cleanup != null) cleanup.run();
            owner.clear();
        }
        @Override public void onActivityDestroyed(Activity activity) {
            if (activity == owner.get()) close(true);
            super.onActivityDestroyed(activity);
        }
        @Override public void onActivityStopped(Activity activity) {
            if (activity == owner.get()) close(true);
        }
    }

    private static final class Preview extends Watching implements Runnable {
        final Uri uri;

        Preview(Activity activity, Uri uri) {
            super(activity);
            this.uri = uri;
        }

        /**
         * Renders both pages off the main thread into 420 by 595 ARGB_8888 bitmaps, about 1 MB
         * each, opened through the content URI rather than the cache path.
         */
        @Override public void run() {
            Bitmap[] bitmaps = new Bitmap[2];
            boolean posted = false;
            try {
                if (cancelled) return;
                try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                     PdfRenderer renderer = new PdfRenderer(pfd)) {
                    if (renderer.getPageCount() != 2) throw new IOException("Two guide pages required");
                    for (int index = 0; index < 2; index++) try (PdfRenderer.Page page = renderer.openPage(index)) {
                        bitmaps[index] = Bitmap.createBitmap(420, 595, Bitmap.Config.ARGB_8888);
                        // Filled white first so the rendered page has an opaque background.
                        bitmaps[index].eraseColor(0xFFFFFFFF);
                        page.render(bitmaps[index], null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    }
                }
                // Once show is posted, that call owns the bitmaps and the VIEWING slot; posted
                // tells the finally block not to release them.
                if (!cancelled) {
                    MAIN.post(() -> show(bitmaps));
                    posted = true;
                }
            } catch (Exception | OutOfMemoryError e) {
                MAIN.post(() -> {
                    Activity activity = live();
                    if (activity != null) Toast.makeText(activity,
                            "بازکردن قالب انجام نشد؛ همان فایل همچنان برای ارسال آماده است.",
                            Toast.LENGTH_LONG).show();
                });
            } finally {
                // Covers the cancelled early return, errors and a late cancellation. Detaching is
                // posted so callback state changes only on the main thread.
                if (!posted) {
                    recycle(bitmaps);
                    VIEWING.compareAndSet(this, null);
                    MAIN.post(this::detach);
                }
            }
        }

        void show(Bitmap[] bitmaps) {
            Activity activity = live();
            // Callbacks are no longer needed here, because the Lifetime created below watches the
            // activity from now on.
            detach();
            owner.clear();
            // If the activity went away while rendering, the bitmaps are freed and the slot is
            // released instead of showing anything.
            if (activity == null) {
                recycle(bitmaps);
                VIEWING.compareAndSet(this, null);
                return;
            }
            AlertDialog dialog = null;
            try {
                LinearLayout root = panel(activity);
                for (Bitmap bitmap : bitmaps) {
                    ImageView image = new ImageView(activity);
                    image.setAdjustViewBounds(true);
                    image.setImageBitmap(bitmap);
                    root.addView(image, new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                ScrollView scroll = new ScrollView(activity);
                scroll.setTag(UiTextWindows.SKIP);
                scroll.addView(root);
                dialog = new CommunityTheme.Builder(activity)
                        .setTitle("قالب خالی A5 · رو و پشت")
                        .setView(scroll)
                        .setPositiveButton("ارسال", (d, w) -> share(activity, uri))
                        .setNegativeButton("بستن", null).create();
                dialog.show();
                decorate(dialog);
                // The cleanup detaches the images before recycling them and frees the preview slot
                // whenever the dialog closes.
                new Lifetime(activity, dialog, () -> {
                    root.removeAllViews();
                    recycle(bitmaps);
                    VIEWING.compareAndSet(this, null);
                });
            } catch (RuntimeException | OutOfMemoryError e) {
                // If building or showing fails, the bitmaps and slot are released here, since no
                // Lifetime will run the cleanup.
                if (dialog != null) try { dialog.dismiss(); } catch (Exception ignored) { }
                recycle(bitmaps);
                VIEWING.compareAndSet(this, null);
            }
        }
    }
}
