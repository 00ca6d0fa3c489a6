/*
 * Sends the user to a help screen, asks the system where to save either the portable hosting kit
 * (ZIP) or the dated A5 invitation flyer (PDF), and writes that file from a background thread.
 * open starts DownloadHelpActivity. choose starts the document picker, except that the flyer path
 * is handed to AutomaticFlyerDownload. save then writes to a destination Uri, such as one the
 * picker grants: it builds the content into a cache file, copies it to the destination and reports
 * the outcome on the main thread. copy produces the same content straight into a caller's stream.
 */
package org.dralara.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class PublicRescueFiles {
    /**
     * Request code that the two-argument choose passes to startActivityForResult, so the picker's
     * reply comes back with this value.
     */
    static final int REQUEST = 74;
    static final String ASSET = "public-rescue-host-kit.zip";

    private PublicRescueFiles(){}

    static void open(Activity activity) {
        open(activity, false);
    }

    static void open(Activity activity, boolean flyer) {
        // The flyer carries the publication mission "print"; the rescue kit passes null as that
        // extra.
        open(activity, flyer, flyer ? "print" : null);
    }

    static void open(Activity activity, boolean flyer, String publication) {
        // Only MainActivity provides a text laboratory, so launches from any other activity skip
        // the workflow calls.
        TextLaboratory laboratory = activity instanceof MainActivity
                ? ((MainActivity) activity).textLab
                : null;
        // An active lab is allowed the workflow before the launch, and the catch below cancels it
        // again if the launch fails, so no permission is left pending.
        if (laboratory != null && laboratory.active()) {
            laboratory.allowWorkflow();
        }
        try {
            activity.startActivity(new Intent(activity, DownloadHelpActivity.class)
                    .putExtra("kind", flyer ? "flyer" : "rescue")
                    .putExtra("publicationMission", publication));
        } catch (ActivityNotFoundException e) {
            if (laboratory != null) {
                laboratory.cancelWorkflow();
            }
            // Shown only when DownloadHelpActivity cannot be resolved.
            Toast.makeText(activity, "صفحهٔ راهنما در این نسخه در دسترس نیست؛ اپ را به‌روز کنید.", Toast.LENGTH_LONG).show();
        }
    }

    static void choose(Activity activity, boolean flyer) {
        if (flyer) {
            // Flyers skip the picker here, so the PDF branch of the three-argument choose is
            // reached only by callers that use it directly.
            AutomaticFlyerDownload.start(activity);
            return;
        }
        choose(activity, false, REQUEST);
    }

    static void choose(Activity activity, boolean flyer, int request) {
        // The openable category and MIME type make the picker offer a writable location; the
        // suggested file name depends on flyer.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(flyer ? "application/pdf" : "application/zip")
                .putExtra(Intent.EXTRA_TITLE, flyer
                        ? "DralaRa-Invitation-A5.pdf"
                        : "AlexSample-Hosting-Portable.zip");
        try {
            activity.startActivityForResult(intent, request);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "انتخاب‌گر فایل روی این گوشی در دسترس نیست.", Toast.LENGTH_LONG).show();
        }
    }

    static void save(Activity activity, Uri destination) {
        save(activity, destination, false);
    }

    static void save(Activity activity, Uri destination, boolean flyer) {
        Context context = activity.getApplicationContext();
        Toast.makeText(context, flyer
                        ? "در حال ساخت برگه با تاریخ امروز…"
                        : "در حال آماده‌سازی بستهٔ کامل میزبانی…",
                Toast.LENGTH_SHORT).show();
        // All network, PDF rendering and file I/O run on this named worker thread; UI work is
        // posted back to the main looper.
        new Thread(() -> {
            File prepared = null;
            // False while content is being prepared and true once it is ready, so the catch can
            // tell a preparation failure from a destination-write failure.
            boolean ready = false;
            try {
                if (flyer) {
                    // Refresh the flyer artwork (20 second budget) and build the A5 PDF in the cache.
                    String source = FlyerDownloadRoute.resolveFresh(context);
                    // The deadline is absolute: the current time plus 20000 ms.
                    PdfFlyerArtworkPrint.refresh(context, source,
                            System.currentTimeMillis() + 20000L, new BoundedHttps.CancelToken());
                    // The temporary file is deleted in the finally block whether the save succeeds
                    // or fails.
                    prepared = File.createTempFile("latest-duplex-flyer-", ".pdf",
                            context.getCacheDir());
                    try (OutputStream localPdf = new FileOutputStream(prepared)) {
                        PublicInvitationPdf.write(context, localPdf,
                                System.currentTimeMillis(), source);
                    }
                }
                else prepared = PortableHostPackage.prepare(context);
                ready = true;
                OutputStream stream = context.getContentResolver().openOutputStream(destination, "w");
                if (stream == null) throw new IOException("No destination stream");
                try {
                    // If there is no prepared file, copy builds and streams the package itself.
                    if (prepared != null) {
                        try (InputStream input = new FileInputStream(prepared)) {
                            byte[] buffer = new byte[32 * 1024];
                            for (int read; (read = input.read(buffer)) != -1;)
                                stream.write(buffer, 0, read);
                        }
                        stream.flush();
                    } else copy(context, stream, false);
                } finally {
                    // Closed in finally so the destination is released even when the copy fails,
                    // and the exception still reaches the catch with ready set.
                    stream.close();
                }
                if (flyer) {
                    try {
                        // History is recorded from the prepared PDF before it is deleted; if this
                        // fails, only a warning is logged and the save still counts as done.
                        new PdfDownloadHistory(context).record(destination,
                                prepared, System.currentTimeMillis());
                    } catch (Exception ignored) {
                        Log.w("UnionPublicExport",
                                "PDF saved; offline history copy unavailable");
                    }
                }
                final String message = flyer
                        ? "برگهٔ دوروی A5 با تاریخ امروز ساخته و ذخیره شد."
                        : "بستهٔ عمومی ذخیره و صحت فایل بررسی شد.";
                // remember and show touch the activity, so they run on the main thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    SavedExportActions.remember(activity, destination, flyer);
                    SavedExportActions.show(activity, destination, flyer);
                });
            } catch (Exception e) {
                // Keep the diagnostic code class-level only.
                Log.w("UnionPublicExport", (ready ? "destination-write" : "prepare-public-file")
                        + ": " + e.getClass().getSimpleName());
                // A write failure asks for a different folder; PortableHostPackage.NotReady shows
                // its own message; a flyer IOException whose message starts with the fixed prefix
                // shown has that message appended; every other failure gets a generic retry text.
                final String message = ready
                        ? "نوشتن فایل در پوشهٔ انتخاب‌شده انجام نشد؛ یک پوشهٔ دیگر مثل دانلودها انتخاب کنید."
                        : e instanceof PortableHostPackage.NotReady
                        ? e.getMessage()
                        : flyer
                        ? ("ساخت برگه انجام نشد. "
                        + (e instanceof IOException && e.getMessage() != null
                        && e.getMessage().startsWith("مسیر دریافت")
                        ? e.getMessage()
                        : "اینترنت و دسترسی به میزبان را بررسی و دوباره تلاش کنید."))
                        : "دریافت بستهٔ کامل نشد؛ اینترنت را بررسی و دوباره تلاش کنید.";
                new Handler(Looper.getMainLooper()).post(() ->
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show());
            } finally {
                // Runs after the main-thread post has been queued, and the posted actions use only
                // destination, not this file.
                if (prepared != null) prepared.delete();
            }
        }, "charity-public-kit-export").start();
    }

    static void copy(Context context, OutputStream out) throws Exception {
        copy(context, out, false);
    }

    /**
     * Writes into out without closing it, so the caller keeps ownership of the stream. A flyer is
     * rendered straight into out. The kit is first prepared as a file, then streamed through a 64
     * KiB buffer, and that file is deleted even if the write fails.
     */
    static void copy(Context context, OutputStream out, boolean flyer) throws Exception {
        if (out == null) throw new IOException("No destination");
        if (flyer) {
            String source = FlyerDownloadRoute.resolveFresh(context);
            PdfFlyerArtworkPrint.refresh(context, source,
                    System.currentTimeMillis() + 20000L, new BoundedHttps.CancelToken());
            PublicInvitationPdf.write(context, out, System.currentTimeMillis(), source);
            return;
        }
        File prepared = PortableHostPackage.prepare(context);
        try (InputStream input = new FileInputStream(prepared)) {
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = input.read(buffer)) != -1;)
                out.write(buffer, 0, read);
            out.flush();
        } finally {
            prepared.delete();
        }
    }
}
