// Stand-in for the system's print dialog and spooler behind android.print.PrintManager, which
// Robolectric does not shadow (print() does nothing without a print service). A Robolectric
// shadow, loaded only in test and start runs (src/test/resources/robolectric.properties). print()
// drives the app's PrintDocumentAdapter as the system does (start, layout with the requested
// attributes, write all pages into a spool file, finish) and keeps each job, with the page count
// that Apache PDFBox reads from the spooled file, in jobs() for the run to look at.
package org.dralara.standin.pdf;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PrintManager.class)
public class ShadowPrintManager {
    private static final List<Job> JOBS = Collections.synchronizedList(new ArrayList<>());

    @RealObject private PrintManager real;

    /** One print job as the spooler saw it. */
    public static final class Job {
        public final String name;
        public final PrintAttributes attributes;
        public volatile PrintDocumentInfo info;
        public final File spool;
        /** Pages that PDFBox reads in the spooled document; -1 until written. */
        public volatile int pages = -1;
        /** The adapter's failure message, or "cancelled". */
        public volatile String failure;
        public final CountDownLatch done = new CountDownLatch(1);

        Job(String name, PrintAttributes attributes, File spool) {
            this.name = name;
            this.attributes = attributes;
            this.spool = spool;
        }
    }

    /** The jobs printed in this test, oldest first. */
    public static List<Job> jobs() {
        synchronized (JOBS) {
            return new ArrayList<>(JOBS);
        }
    }

    @Resetter
    public static void reset() {
        JOBS.clear();
    }

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter,
            PrintAttributes attributes) {
        if (printJobName == null || printJobName.isEmpty())
            throw new IllegalArgumentException("printJobName cannot be empty");
        if (adapter == null) throw new IllegalArgumentException("documentAdapter cannot be null");
        File spool;
        try {
            spool = File.createTempFile("print-spool-", ".pdf");
        } catch (IOException full) {
            throw new IllegalStateException(full);
        }
        spool.deleteOnExit();
        Job job = new Job(printJobName, attributes, spool);
        JOBS.add(job);
        Handler main = new Handler(Looper.getMainLooper());
        CancellationSignal signal = new CancellationSignal();
        // onStart and onLayout run inside print(), before it returns, unlike Android, where the
        // system calls the adapter later, from its print dialog, on the main thread.
        adapter.onStart();
        // The caller's attributes reach onLayout as given, null included, and layout runs once,
        // unlike the system, which passes the attributes chosen in its dialog and lays out again
        // when they change.
        adapter.onLayout(null, attributes, signal, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                job.info = info;
                main.post(() -> write(adapter, job, signal, main));
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                end(adapter, job, null, String.valueOf(error), main);
            }

            @Override
            public void onLayoutCancelled() {
                end(adapter, job, null, "cancelled", main);
            }
        }, new Bundle());
        PrintJobInfo info = new PrintJobInfo();
        info.setLabel(printJobName);
        info.setAttributes(attributes);
        info.setCopies(1);
        info.setState(PrintJobInfo.STATE_QUEUED);
        return ReflectionHelpers.callConstructor(PrintJob.class,
                ClassParameter.from(PrintJobInfo.class, info),
                ClassParameter.from(PrintManager.class, real));
    }

    private static void write(PrintDocumentAdapter adapter, Job job, CancellationSignal signal,
            Handler main) {
        ParcelFileDescriptor destination;
        try {
            destination = ParcelFileDescriptor.open(job.spool, ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
        } catch (IOException unavailable) {
            end(adapter, job, null, unavailable.getMessage(), main);
            return;
        }
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, signal,
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        end(adapter, job, destination, null, main);
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        end(adapter, job, destination, String.valueOf(error), main);
                    }

                    @Override
                    public void onWriteCancelled() {
                        end(adapter, job, destination, "cancelled", main);
                    }
                });
    }

    private static void end(PrintDocumentAdapter adapter, Job job,
            ParcelFileDescriptor destination, String failure, Handler main) {
        try {
            if (destination != null) destination.close();
        } catch (IOException ignored) {
            // The spool file is read below either way.
        }
        if (failure == null) {
            try (PDDocument printed = Loader.loadPDF(job.spool)) {
                job.pages = printed.getNumberOfPages();
            } catch (IOException unreadable) {
                failure = "spooled document is not a PDF";
            }
        }
        job.failure = failure;
        main.post(() -> {
            adapter.onFinish();
            job.done.countDown();
        });
    }
}
