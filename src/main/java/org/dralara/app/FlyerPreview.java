/*
 * Runs a background job that resolves a verified download route, refreshes the flyer artwork,
 * writes the invitation PDF to a bounded temporary file and renders its two pages, then shows the
 * pages side by side. begin() builds one PreviewWork and one PreviewCancellation around a shared
 * CancelToken and deadline, and hands them to FlyerPreviewWorker with this view as the target.
 * completed() accepts only the latest task and takes ownership of its PreviewResult. The attach
 * and visibility callbacks start a run when the view becomes visible with nothing running or
 * shown, and they stop the run and free the pages when the view is hidden or detached.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows the front and back of the invitation flyer, rendered from a freshly
 * generated PDF, as two thumbnails.
 *
 * Each retained page is a 300 x 425 ARGB bitmap, so keeping front and back
 * resident costs 1,020,000 bytes. Starting a new run cancels the current one
 * and releases the previously displayed pages.
 */
final class FlyerPreview extends LinearLayout
        implements FlyerPreviewWorker.Target {
    /**
     * Handed to FlyerPreviewWorker.create as MAIN::post, which queues work on the main looper.
     */
    private static final Handler MAIN =
            new Handler(Looper.getMainLooper());
    /** Time budget for resolving the download route, in milliseconds. */
    private static final long ROUTE_BUDGET = 20000L;
    /**
     * 16,777,216 bytes is 16 MiB. Both the write stream and the finished file are held to this
     * bound.
     */
    private static final int PDF_LIMIT = 16777216;
    /**
     * Each thumbnail holds 300 x 425 = 127,500 pixels at four bytes each, which is 510,000 bytes
     * per page.
     */
    private static final int THUMB_WIDTH = 300;
    private static final int THUMB_HEIGHT = 425;

    private static final int INK = 0xFF183044;
    private static final int MUTED = 0xFF52677B;
    private static final int BLUE = 0xFF246892;

    /** Owns the two rendered page bitmaps; closing recycles them once. */
    private static final class PreviewResult
            implements FlyerPreviewWorker.Resource {
        /**
         * pages[0] is the front and pages[1] the back, matching the order in which completed()
         * attaches them to the two image views.
         */
        final Bitmap[] pages;
        final AtomicBoolean closed = new AtomicBoolean();

        PreviewResult(Bitmap[] pages) {
            this.pages = pages;
        }

        @Override
        public void close() {
            // compareAndSet lets close be reached from several paths while recycling the bitmaps
            // only once.
            if (closed.compareAndSet(false, true)) recycle(pages);
        }
    }

    private static final class PreviewCancellation
            implements FlyerPreviewWorker.Cancellation {
        /**
         * This is the same token that PreviewWork polls and passes to the route lookup and the
         * artwork refresh, so request() reaches every step of the run.
         */
        final BoundedHttps.CancelToken token;

        PreviewCancellation(BoundedHttps.CancelToken token) {
            this.token = token;
        }

        @Override
        public boolean request() {
            token.cancelled = true;
            // Sets the flag that guard() polls, and reports whether a socket is open at this
            // moment.
            return token.activeSocket != null;
        }

        @Override
        public void closeConnections() {
            // closeConnections delegates to the token's cancel(), separately from request(), which
            // only sets the flag and reports the socket.
            token.cancel();
        }
    }

    /**
     * Resolves the download route, writes the invitation PDF to a size-bounded
     * temporary file and renders both pages to bitmaps.
     */
    private static final class PreviewWork
            implements FlyerPreviewWorker.Work {
        final Context application;
        /**
         * deadline is an absolute time from System.currentTimeMillis, and the route lookup
         * compares against the same clock.
         */
        final long deadline;
        final BoundedHttps.CancelToken token;

        PreviewWork(Context application, long deadline,
                    BoundedHttps.CancelToken token) {
            this.application = application;
            this.deadline = deadline;
            this.token = token;
        }

        private void guard() throws IOException {
            // Called between the long steps so that either a cancelled token or an interrupted
            // worker thread stops the run at the next step.
            if (token.cancelled || Thread.currentThread().isInterrupted())
                throw new IOException("Preview cancelled");
        }

        @Override
        public FlyerPreviewWorker.Resource run() throws Exception {
            // Both slots stay null until their page is drawn, so the finally block recycles only
            // what was actually created.
            Bitmap[] pages = new Bitmap[2];
            File pdf = null;
            boolean complete = false;
            try {
                // The first guard catches a cancellation made before the worker thread began to
                // run.
                guard();
                // The route lookup gets at most the route budget and never runs past the overall
                // deadline. Example: if the overall deadline is 20 s away, the lookup receives 20
                // s; if it is 8 s away, the lookup receives 8 s.
                String api = FlyerDownloadRoute.resolveFresh(application,
                        Math.min(deadline,
                                System.currentTimeMillis() + ROUTE_BUDGET),
                        token, InvitationHostRoute::resolve);
                guard();
                // The artwork refresh receives the whole deadline rather than the route budget, so
                // it gets whatever time the route lookup left.
                PdfFlyerArtworkPrint.refresh(application, api, deadline,
                        token);
                guard();
                // The text snapshot and issuedAt are taken after both network steps, so the PDF
                // carries the time at which it was actually written.
                PdfFlyerCopy.Snapshot copy =
                        PdfFlyerCopy.snapshot(application);
                long issuedAt = System.currentTimeMillis();
                // The temporary file is created in the app cache directory under a unique name, so
                // concurrent runs never write the same file.
                pdf = File.createTempFile("flyer-preview220-", ".pdf",
                        application.getCacheDir());
                try (FileOutputStream file = new FileOutputStream(pdf)) {
                    // Both write methods are overridden, so a bulk write is checked once and
                    // passed to the file in one call, rather than byte by byte as
                    // FilterOutputStream would otherwise do.
                    FilterOutputStream bounded = new FilterOutputStream(file) {
                        long bytes;

                        // Example: after 16,777,000 bytes, a 300-byte write brings the total to
                        // 16,777,300, which is over the 16,777,216 bound, so that write and every
                        // later one are refused.
                        private void reserve(int count) throws IOException {
                            // The running total is kept even when a write is rejected. A negative
                            // count is refused before it could lower the total and let later
                            // writes through. Only written bytes are counted, so the limit applies
                            // to the PDF as a whole.
                            if (count < 0
                                    || (bytes += count) > PDF_LIMIT)
                                throw new IOException("Preview PDF bound");
                        }

                        @Override
                        public void write(int value) throws IOException {
                            reserve(1);
                            out.write(value);
                        }

                        @Override
                        public void write(byte[] data, int offset,
                                          int count) throws IOException {
                            reserve(count);
                            out.write(data, offset, count);
                        }
                    };
                    // If the writer exceeds the bound or fails, the exception passes through the
                    // finally block, which deletes the partial file.
                    PublicInvitationPdf.write(application, bounded,
                            issuedAt, api, copy);
                }
                // This guard also drops a run that was cancelled while the PDF was being written,
                // before any rendering starts.
                guard();
                // The actual file length is checked again after the stream is closed. Files under
                // 5 bytes are rejected before they reach PdfRenderer.
                if (pdf.length() < 5L || pdf.length() > PDF_LIMIT)
                    throw new IOException("Preview PDF bound");
                // The descriptor and renderer are closed by try-with-resources before the finally
                // block deletes the temporary file.
                try (ParcelFileDescriptor descriptor =
                             ParcelFileDescriptor.open(pdf,
                                     ParcelFileDescriptor.MODE_READ_ONLY);
                     PdfRenderer renderer =
                             new PdfRenderer(descriptor)) {
                    // The preview always shows a front and a back, so any page count other than
                    // two fails the run.
                    if (renderer.getPageCount() != 2)
                        throw new IOException("Duplex preview required");
                    for (int i = 0; i < 2; i++) {
                        // Checking before each page lets a cancellation that arrives between the
                        // two renders stop the run without drawing the back.
                        guard();
                        try (PdfRenderer.Page page = renderer.openPage(i)) {
                            // Only pages of 420 x 595 points are accepted. That is the same 12:17
                            // shape as the 300 x 425 thumbnail (420 x 425 = 595 x 300 = 178,500),
                            // so the page fills the bitmap without distortion.
                            if (page.getWidth() != 420 || page.getHeight() != 595)
                                throw new IOException("A5 preview required");
                            // The bitmap is stored in the array immediately, so if rendering
                            // throws, the finally block still recycles it.
                            pages[i] = Bitmap.createBitmap(
                                    THUMB_WIDTH, THUMB_HEIGHT,
                                    Bitmap.Config.ARGB_8888);
                            pages[i].eraseColor(0xFFFFFFFF);
                            // With no clip or transform, the whole page is scaled onto the entire
                            // bitmap. The white fill drawn just before shows through wherever the
                            // page leaves areas unpainted.
                            page.render(pages[i], null, null,
                                    PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        }
                    }
                }
                guard();
                complete = true;
                // The PreviewResult takes over the bitmap array, and from here on only its close()
                // recycles the pages.
                return new PreviewResult(pages);
            } finally {
                // The temporary PDF is removed even on success, because the bitmaps already hold
                // everything the preview needs.
                if (pdf != null) pdf.delete();
                // Pages are recycled on every exit that does not reach the return, including a
                // cancellation noticed after both pages were drawn. Once complete is set, the
                // bitmaps belong to the returned PreviewResult.
                if (!complete) recycle(pages);
            }
        }
    }

    /**
     * images[0] shows the front and images[1] the back.
     */
    private final PreviewImage[] images = new PreviewImage[2];
    private final ProgressBar progress;
    private final TextView status;
    private final TextView retry;
    private final LinearLayout faces;
    private final Context application;
    /**
     * compact selects the dark, small variant, which has no face labels and no note and hides the
     * status line while a preview is shown.
     */
    private final boolean compact;
    private boolean ready;
    /**
     * current is the only task whose completion is accepted, and it is null when no run is in
     * progress.
     */
    private FlyerPreviewWorker.Task current;
    /**
     * displayed holds the result whose bitmaps are on screen, and it is null when none is shown.
     */
    private PreviewResult displayed;

    /**
     * The activity constructor always builds the full, non-compact variant.
     */
    FlyerPreview(MainActivity activity) {
        this(activity, false);
    }

    FlyerPreview(Context context, boolean compact) {
        super(context);
        this.compact = compact;
        // Background work receives the application context rather than the view's context, so a
        // run in progress does not keep the activity reachable.
        application = context.getApplicationContext();
        setTag("flyer220-preview");
        setOrientation(VERTICAL);
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setPadding(dp(compact ? 8 : 12), dp(compact ? 8 : 12),
                dp(compact ? 8 : 12), dp(compact ? 8 : 12));
        GradientDrawable background = new GradientDrawable();
        background.setColor(compact ? 0xFF102738
                : 0xF2F1F7FA);
        background.setCornerRadius(dp(18));
        background.setStroke(dp(1), compact ? 0x70496982
                : 0xFFD0DFE7);
        setBackground(background);
        CommunityTheme.preserveDesign(this);

        status = text("پیش‌نمایش برگه در حال آماده‌شدن است…", 12,
                compact ? 0xFFDFEBF5 : INK, true);
        status.setTag("flyer220-preview-status");
        // LayoutParams(-1, -2) means MATCH_PARENT width with WRAP_CONTENT height, and is used for
        // the full-width rows throughout.
        addView(status, new LayoutParams(-1, -2));

        progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        LayoutParams progressLayout = new LayoutParams(dp(24), dp(24));
        progressLayout.gravity = Gravity.CENTER;
        progressLayout.topMargin = dp(9);
        // The indeterminate spinner is shown from begin() until completed() accepts a result or a
        // failure.
        addView(progress, progressLayout);

        faces = new LinearLayout(context);
        faces.setOrientation(HORIZONTAL);
        faces.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        faces.setBaselineAligned(false);
        // The faces row stays GONE until completed() has attached both pages.
        faces.setVisibility(GONE);
        LayoutParams facesLayout = new LayoutParams(-1, -2);
        facesLayout.topMargin = dp(compact ? 0 : 10);
        addView(faces, facesLayout);
        // i = 0 builds the front column and i = 1 the back, so in the right-to-left row the front
        // lands on the right.
        for (int i = 0; i < 2; i++) {
            LinearLayout column = new LinearLayout(context);
            column.setOrientation(VERTICAL);
            column.setGravity(Gravity.CENTER);
            column.setLayoutDirection(LAYOUT_DIRECTION_RTL);
            images[i] = new PreviewImage(context);
            images[i].setTag(i == 0
                    ? "flyer220-preview-front"
                    : "flyer220-preview-back");
            images[i].setContentDescription(i == 0
                    ? "روی برگهٔ فعلی" : "پشت برگهٔ فعلی");
            column.addView(images[i], new LayoutParams(-2, -2));
            if (!compact) {
                TextView label = text(i == 0
                        ? "روی برگه · شهروندان"
                        : "پشت برگه · برنامه‌نویسان", 11, INK, true);
                label.setTag(i == 0
                        ? "flyer220-front-label"
                        : "flyer220-back-label");
                LayoutParams labelLayout = new LayoutParams(-1, -2);
                labelLayout.topMargin = dp(7);
                column.addView(label, labelLayout);
            }
            // Zero width with weight 1 gives both columns an equal share of the row's width.
            LayoutParams cell = new LayoutParams(0, -2, 1f);
            // In this right-to-left row the second column sits on the left, so its right margin
            // forms the gap between the two faces.
            if (i == 1) cell.rightMargin = dp(10);
            faces.addView(column, cell);
        }

        if (!compact) {
            TextView note = text("کد نصب و تاریخ برگه هنگام دریافت فایل دوباره بررسی و تازه می‌شوند.",
                    11, MUTED, false);
            note.setTag("flyer220-preview-note");
            LayoutParams noteLayout = new LayoutParams(-1, -2);
            noteLayout.topMargin = dp(9);
            addView(note, noteLayout);
        }

        retry = text("دوباره بررسی کنید", 13,
                compact ? 0xFFAAD9FF
                : BLUE, true);
        retry.setTag("flyer220-preview-retry");
        retry.setMinimumHeight(dp(48));
        retry.setPadding(dp(8), dp(5), dp(8), dp(5));
        retry.setClickable(true);
        retry.setFocusable(true);
        // Retry appears only after a failed or unattachable result, and it is hidden again when a
        // run starts.
        retry.setVisibility(GONE);
        // The retry link calls begin(), which rechecks attachment and visibility before it starts
        // anything.
        retry.setOnClickListener(ignored -> begin());
        LayoutParams retryLayout = new LayoutParams(-1, -2);
        retryLayout.topMargin = dp(3);
        addView(retry, retryLayout);
        // The lifecycle callbacks check ready, so none of them starts a run before every child
        // view exists.
        ready = true;
        UiTextWindows.apply(this);
    }

    private final class PreviewImage extends ImageView {
        PreviewImage(Context context) {
            super(context);
            // FIT_CENTER with adjusted bounds shows the whole page inside the measured box without
            // cropping it.
            setScaleType(ScaleType.FIT_CENTER);
            setAdjustViewBounds(true);
            setBackgroundColor(0xFFFFFFFF);
            setImportantForAccessibility(
                    IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Width is capped at 132 dp, and height follows the 12:17 page shape. Example: at
            // density 2, the width is 264 px and the height is round(264 x 17 / 12) = 374 px. If
            // the parent's AT_MOST height is smaller, the width is reduced to keep that shape.
            int requested = MeasureSpec.getMode(widthSpec)
                    == MeasureSpec.UNSPECIFIED
                    ? dp(132) : MeasureSpec.getSize(widthSpec);
            int maxWidth = dp(132);
            int width = Math.max(0, Math.min(maxWidth, requested));
            int height = Math.round(width * 17f / 12f);
            if (MeasureSpec.getMode(heightSpec) == MeasureSpec.AT_MOST
                    && height > MeasureSpec.getSize(heightSpec)) {
                height = MeasureSpec.getSize(heightSpec);
                width = Math.round(height * 12f / 17f);
            }
            // resolveSize keeps an EXACTLY size unchanged, so the 12:17 shape is enforced only
            // under AT_MOST and UNSPECIFIED specs; for example, an exact 200 px width stays 200
            // px.
            setMeasuredDimension(resolveSize(width, widthSpec),
                    resolveSize(height, heightSpec));
        }
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Text views never truncate: unlimited lines and no ellipsis let long messages wrap in full.
     */
    private TextView text(String value, int size, int color,
                          boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(AppTypography.font(getContext(), bold));
        view.setGravity(Gravity.CENTER);
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        view.setIncludeFontPadding(false);
        view.setMaxLines(Integer.MAX_VALUE);
        view.setEllipsize(null);
        view.setLineSpacing(dp(2), 1.12f);
        return view;
    }

    private void showStatus(String value) {
        // In compact mode the status line is hidden once a preview is shown, so it is made visible
        // again before new text is set.
        if (compact) status.setVisibility(VISIBLE);
        UiTextWindows.plain(status, value);
        UiTextWindows.apply(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // If the window is not yet visible, onWindowVisibilityChanged starts the run once it
        // becomes visible.
        if (ready && getWindowVisibility() == VISIBLE) begin();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (!ready) return;
        // Becoming visible while detached does nothing here, because onAttachedToWindow handles
        // that case.
        if (visibility == VISIBLE && isAttachedToWindow()) {
            // A run starts only when nothing is running and nothing is shown, so becoming visible
            // again does not restart a finished preview.
            if (current == null && displayed == null) begin();
        } else if (visibility != VISIBLE) {
            // When the window is hidden, the running task is cancelled and the roughly 1 MB of
            // page bitmaps is released.
            stop();
            clearImages();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView,
                                       int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Before the view is attached, this callback neither starts nor stops anything.
        if (!ready || !isAttachedToWindow()) return;
        // This fires when this view or an ancestor changes visibility. While the view is hidden it
        // keeps no running task and no pages.
        if (!isShown()) {
            stop();
            clearImages();
        } else if (getWindowVisibility() == VISIBLE
                && current == null && displayed == null) {
            // begin() rechecks these conditions and also requires isShown(), so a run starts only
            // when every ancestor is visible.
            begin();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching leaves both current and displayed null, so reattaching a visible view starts a
        // fresh run.
        stop();
        clearImages();
        super.onDetachedFromWindow();
    }

    /**
     * current is cleared before cancelling, so any completion for the old task fails the current
     * != task check in completed().
     */
    private void stop() {
        FlyerPreviewWorker.Task task = current;
        current = null;
        if (task != null) task.cancel();
    }

    private void clearImages() {
        faces.setVisibility(GONE);
        // Drawables are detached before the bitmaps are recycled, so no view is left drawing a
        // recycled bitmap.
        for (ImageView image : images) image.setImageDrawable(null);
        // displayed is cleared before close() is called, so calling clearImages again when nothing
        // is shown does nothing further.
        PreviewResult result = displayed;
        displayed = null;
        if (result != null) result.close();
    }

    private void begin() {
        // begin() returns silently when the view cannot be seen, and a later visibility callback
        // starts the run instead.
        if (!ready || !isAttachedToWindow()) return;
        if (getWindowVisibility() != VISIBLE || !isShown()) return;
        // Starting a new run first cancels the running one and frees the pages on display, so at
        // most one result is ever held.
        stop();
        clearImages();
        retry.setVisibility(GONE);
        progress.setVisibility(VISIBLE);
        showStatus("پیش‌نمایش برگه در حال آماده‌شدن است…");
        // Each run gets a fresh token, so cancelling an old run never touches the new one.
        BoundedHttps.CancelToken token =
                new BoundedHttps.CancelToken();
        // Route resolution, artwork refresh and PDF generation all share this single deadline.
        long deadline = System.currentTimeMillis() + ROUTE_BUDGET;
        PreviewWork work = new PreviewWork(application, deadline, token);
        PreviewCancellation cancellation = new PreviewCancellation(token);
        // This view is the completion target, and MAIN::post is the worker's poster.
        FlyerPreviewWorker.Task task =
                FlyerPreviewWorker.create(work, cancellation, this,
                        MAIN::post);
        // current is set before start(), so the task is already the accepted one whenever its
        // completion arrives.
        current = task;
        task.start();
    }

    @Override
    public boolean completed(FlyerPreviewWorker.Task task,
                             FlyerPreviewWorker.Resource resource,
                             Throwable failure) {
        // Returns true only when the result is kept in displayed. Stale, cancelled, detached or
        // hidden completions are not kept here.
        if (current != task || task.isCancelled() || !isAttachedToWindow())
            return false;
        if (getWindowVisibility() != VISIBLE || !isShown()) return false;
        // Clearing current here means that after a failure, a later visibility change starts a new
        // run, while after a success displayed prevents that.
        current = null;
        progress.setVisibility(GONE);
        // A missing or foreign resource is treated as a failure. failureText then receives null or
        // the thrown cause, and falls back to the generic wording when nothing matches.
        if (failure != null || !(resource instanceof PreviewResult)) {
            retry.setVisibility(VISIBLE);
            showStatus(failureText(failure));
            return false;
        }
        PreviewResult result = (PreviewResult) resource;
        // attachedPages counts how many images have already received a bitmap, ending at 2 when
        // both faces are set.
        int attachedPages = 0;
        try {
            // Pages are attached one at a time. If attaching throws, the catch clears both images
            // so that no view keeps a page from a result that is not retained.
            while (attachedPages < 2) {
                images[attachedPages].setImageBitmap(result.pages[attachedPages]);
                attachedPages++;
            }
            faces.setVisibility(VISIBLE);
            retry.setVisibility(GONE);
            showStatus("پیش‌نمایش برگه آماده است.");
            if (compact) status.setVisibility(GONE);
            // From here on, the view owns the result and frees it in clearImages().
            displayed = result;
            return true;
        } catch (RuntimeException attachFailure) {
            for (ImageView image : images) image.setImageDrawable(null);
            faces.setVisibility(GONE);
            retry.setVisibility(VISIBLE);
            if (compact) status.setVisibility(VISIBLE);
            UiTextWindows.plain(status,
                    "پیش‌نمایشِ تازه کامل نشد؛ دوباره تلاش کنید.");
            return false;
        }
    }

    /**
     * The cause chain is walked twice so that the older-installer message takes precedence even
     * when another known message sits closer to the top. For example, a failure that wraps
     * FlyerDownloadRoute's installer-older DownloadFailure yields the wording for that case.
     */
    private static String failureText(Throwable failure) {
        // This exception gets its own wording, ahead of any message found in the cause chain.
        if (failure instanceof RejectedExecutionException)
            return "پیش‌نمایش قبلی در حال پایان است؛ چند لحظهٔ دیگر دوباره تلاش کنید.";
        // An outdated installer on the host takes precedence over any other
        // cause found in the chain.
        for (Throwable walker = failure; walker != null;
             walker = walker.getCause()) {
            String message = walker.getMessage();
            if (message != null && message.contains(
                    "Invitation installer is older than this application"))
                return "نسخهٔ سازگارِ دریافت هنوز روی میزبان در دسترس نیست؛ کمی بعد دوباره تلاش کنید.";
        }
        // Other known causes get specific wording; anything else falls back
        // to a generic retry message.
        for (Throwable walker = failure; walker != null;
             walker = walker.getCause()) {
            String message = walker.getMessage();
            if (message != null && message.contains(
                    "Invitation text exceeds reserved area"))
                return "متن برگه با اندازهٔ فعلی جا نمی‌شود؛ پیش‌نمایش آماده نشد.";
            // This text is the start of FlyerDownloadRoute's route failure message, so a route
            // failure anywhere in the chain selects its own wording.
            if (message != null && message.contains(
                    "مسیر دریافت برنامه در دسترس نیست"))
                return "برای پیش‌نمایشِ تازه، اینترنت و دسترسی به میزبان لازم است. دوباره تلاش کنید.";
        }
        // This is also reached when failure is null, which happens when the resource was not a
        // PreviewResult and nothing was thrown.
        return "پیش‌نمایشِ تازه کامل نشد؛ دوباره تلاش کنید.";
    }

    /**
     * Null slots from a partly built array and bitmaps that are already recycled are skipped, so a
     * repeat call does nothing.
     */
    private static void recycle(Bitmap[] bitmaps) {
        for (Bitmap bitmap : bitmaps)
            if (bitmap != null && !bitmap.isRecycled())
                bitmap.recycle();
    }
}
