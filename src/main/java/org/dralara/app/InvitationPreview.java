/*
 * Builds a two-page invitation PDF, renders both pages to bitmaps off the UI thread, and shows
 * them in a scrolling column under right-to-left text labels. Loading starts once the view is
 * attached to a window and runs at most once per instance. A route check runs first, and its
 * result only chooses the status wording. After the bitmaps are posted to the UI thread the view
 * holds them in pages, and close() frees them and blocks any later result from being shown.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class InvitationPreview extends ScrollView {
    private final LinearLayout body;
    private final TextView status;
    /**
     * Null until a render is posted to the UI thread, and null again after close(); these bitmaps
     * are recycled only by close().
     */
    private Bitmap[] pages;
    /**
     * Set on the first effective load() and never reset, so reattaching the view does not retry a
     * failed load.
     */
    private boolean started;
    /**
     * Checked in the posted callbacks, so bitmaps that arrive after close() are recycled instead
     * of added to the view.
     */
    private volatile boolean closed;

    InvitationPreview(Context context) { this(context, true); }

    InvitationPreview(Context ctx, boolean showGuide) {
        super(ctx);
        setTag("invitation-preview-scroll");
        setFillViewport(true);
        CommunityTheme.preserveDesign(this);
        body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(14), dp(12), dp(14), dp(20));
        addView(body, new FrameLayout.LayoutParams(-1, -2));
        if (showGuide) body.addView(new CitizenMissionGuide(ctx),
                new LinearLayout.LayoutParams(-1, -2));
        label("پیش‌نمایش برگهٔ دورو · A5", 17, true);
        label("فایل با تاریخ شمسی امروز ساخته می‌شود. برای چاپ، اندازهٔ واقعی و چاپ دورو از لبهٔ بلند را انتخاب کنید.", 12, false);
        status = label("در حال بررسی مسیر دریافت و ساخت پیش‌نمایش…", 12, false);
    }

    /**
     * Every attach calls load(), but only the first attached call gets past its guard.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        load();
    }

    void load() {
        // A detached view returns without setting started, so it can still load on its next
        // attach.
        if (closed || started || !isAttachedToWindow()) return;
        started = true;
        new Thread(() -> {
            boolean fresh;
            // A failure here does not stop rendering; it only switches the status text to the
            // last-known-address warning.
            try { FlyerDownloadRoute.resolveFresh(getContext()); fresh = true; }
            catch (Exception blocked) { fresh = false; }
            Bitmap[] rendered = null;
            try {
                rendered = render(getContext(), System.currentTimeMillis());
                Bitmap[] finalPages = rendered;
                boolean finalFresh = fresh;
                post(() -> {
                    // After close() nothing else owns these bitmaps, so they are freed here.
                    if (closed) { recycle(finalPages); return; }
                    pages = finalPages;
                    if (finalFresh) status.setVisibility(GONE);
                    else status.setText("این پیش‌نمایش از آخرین نشانی شناخته‌شده استفاده می‌کند؛ برای ذخیرهٔ برگه با QR بررسی‌شده، اینترنت را وصل و دوباره تلاش کنید.");
                    // Index 0 is the front of the sheet and every later index is the back; render
                    // always returns two pages.
                    for (int i = 0; i < finalPages.length; i++) {
                        label(i == 0 ? "روی برگه · مأموریت شهروندی" : "پشت برگه · مأموریت برنامه‌نویسان", 14, true);
                        ImageView page = new ImageView(getContext());
                        page.setTag(i == 0 ? "flyer-preview-front" : "flyer-preview-back");
                        page.setContentDescription(i == 0
                                ? "پیش‌نمایش واقعی روی برگهٔ فراخوان"
                                : "پیش‌نمایش واقعی پشت برگهٔ فراخوان");
                        page.setAdjustViewBounds(true);
                        page.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        page.setImageBitmap(finalPages[i]);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                        params.setMargins(0, dp(5), 0, dp(16));
                        body.addView(page, params);
                    }
                    label("QR این برگه از مسیر دریافتِ تأییدشده هنگام تهیهٔ همین نسخه ساخته شده است. QR کاغذِ چاپ‌شده بعداً تغییر نمی‌کند.", 11, false);
                });
            } catch (Exception ex) {
                // rendered is set only once render() has returned, so this frees bitmaps if a
                // later step in this block throws.
                if (rendered != null) recycle(rendered);
                post(() -> {
                    if (!closed) status.setText("مسیر معتبر دریافت پیدا نشد؛ اینترنت را بررسی کنید و این صفحه را دوباره باز کنید.");
                });
            }
        }, "charity-flyer-preview").start();
    }

    static Bitmap[] render(Context context, long when) throws Exception {
        // The temporary PDF lives in the cache directory and is deleted in the finally block,
        // whether or not rendering succeeds.
        File generated = File.createTempFile("invitation-preview-", ".pdf", context.getCacheDir());
        Bitmap[] output = new Bitmap[2];
        try {
            try (OutputStream out = new FileOutputStream(generated)) {
                PublicInvitationPdf.write(context, out, when);
            }
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
                    generated, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(descriptor)) {
                // This check runs before any bitmap exists, so a wrong page count leaves nothing
                // to free.
                if (renderer.getPageCount() != 2) throw new IOException("Expected duplex invitation");
                for (int i = 0; i < 2; i++) {
                    try (PdfRenderer.Page page = renderer.openPage(i)) {
                        // Pages are drawn at twice their PDF size, so a 400x600 page gives an
                        // 800x1200 bitmap.
                        Bitmap raster = Bitmap.createBitmap(
                                page.getWidth() * 2, page.getHeight() * 2,
                                Bitmap.Config.ARGB_8888);
                        // The bitmap is stored before drawing, so if page.render throws, the catch
                        // block still recycles it.
                        output[i] = raster;
                        // Filled with white first so any area the page does not paint shows as
                        // paper, not transparent.
                        raster.eraseColor(0xffffffff);
                        page.render(raster, null, null,
                                PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    }
                }
            }
            return output;
        } catch (Throwable failure) {
            // Frees whichever pages were already created, then rethrows the original failure.
            recycle(output);
            throw failure;
        } finally {
            generated.delete();
        }
    }

    void close() {
        closed = true;
        // Clears every child, including the labels and the guide, but only once pages have been
        // shown.
        if (pages != null) { body.removeAllViews(); recycle(pages); pages = null; }
    }

    private static void recycle(Bitmap[] bitmaps) {
        if (bitmaps == null) return;
        // Skips null slots left by a partial render and bitmaps that were already recycled.
        for (Bitmap page : bitmaps) if (page != null && !page.isRecycled()) page.recycle();
    }

    /**
     * Each label is appended to body at once, so the call order sets the on-screen order.
     */
    private TextView label(String text, int sp, boolean title) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(title ? 0xfff1f7fa : 0xffa9bbd2);
        view.setTypeface(AppTypography.font(getContext(), title));
        view.setGravity(Gravity.RIGHT);
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        view.setLineSpacing(dp(2), 1.05f);
        view.setPadding(0, dp(5), 0, dp(7));
        body.addView(view, new LinearLayout.LayoutParams(-1, -2));
        return view;
    }
    private int dp(int value) {
        // Converts dp to pixels; at density 2.0, dp(14) gives 28.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
