/*
 * Gives the user actions over a PDF or ZIP already saved at a content URI: a result dialog, a
 * history list of saved PDFs, a send chooser, a two-page preview rendered on a background thread,
 * and printing through the system print framework by copying the same document bytes. Every dialog
 * builder first checks alive, and background work posts back with runOnUiThread and checks again
 * before touching views. The pdf flag picks the MIME type, the preference key and which buttons
 * appear. Preview and print both expect a document of exactly two pages.
 */
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Opens, shares, previews and prints only the durable public file selected by the user. */
final class SavedExportActions {

  /**
   * Only static helpers live here, so no instance is ever created.
   */
  private SavedExportActions() {
  }

  /**
   * True only when the activity is neither finishing nor destroyed and its decor view still has a
   * window token; showing a dialog without that token would fail with a bad token error.
   */
  static boolean alive(Activity activity) {
    return !activity.isFinishing() && !activity.isDestroyed()
      && activity.getWindow().getDecorView().getWindowToken() != null;
  }

  /** Shares only the durable file the user selected, never cached print data. */
  static Intent shareIntent(Uri uri, boolean pdf) {
    // A send intent that carries the URI as its stream extra, with a read grant for the app that
    // receives it.
    Intent intent = new Intent(Intent.ACTION_SEND)
      .setType(pdf ? "application/pdf" : "application/zip")
      .putExtra(Intent.EXTRA_STREAM, uri)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // Read grant flags apply to URIs in the intent's data and ClipData, so the URI is placed in
    // ClipData too; this lets the target picked in the chooser open it.
    intent.setClipData(ClipData.newRawUri(pdf ? "برگهٔ فراخوان دورو" : "بستهٔ میزبانی", uri));
    return intent;
  }

  /** Remembers the public URI so the user can dismiss the result and open it later. */
  static void remember(Activity activity, Uri uri, boolean pdf) {
    // Keeps one URI string per kind under the key pdf or zip, so a later save of the same kind
    // replaces the earlier one; apply writes in the background.
    activity.getSharedPreferences("public-saved-documents", Context.MODE_PRIVATE)
      .edit().putString(pdf ? "pdf" : "zip", uri.toString()).apply();
    // The marker is looked up by tag anywhere in the window's view tree and is only ever made
    // visible here, and only for a PDF; if no view has that tag, nothing changes.
    View marker = activity.getWindow().getDecorView().findViewWithTag("last-saved-public-pdf");
    if (pdf && marker != null) marker.setVisibility(View.VISIBLE);
  }

  /** Opens the newest saved PDF, or the history when none is saved. */
  static void lastPdf(Activity activity) {
    // Opens whichever entry entries() returns first, using a second history instance to resolve
    // its URI.
    List<PdfDownloadHistory.Entry> entries = new PdfDownloadHistory(activity).entries();
    // With no entries, the history dialog is shown instead, and it displays its empty-list
    // message.
    if (entries.isEmpty()) { history(activity); return; }
    show(activity, new PdfDownloadHistory(activity).source(entries.get(0)), true);
  }

  /** Lists the saved PDFs with their names and save timestamps. */
  static void history(Activity activity) {
    if (!alive(activity)) return;
    PdfDownloadHistory history = new PdfDownloadHistory(activity);
    List<PdfDownloadHistory.Entry> entries = history.entries();
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    // Right-to-left layout matches the Persian labels and rows.
    content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    content.setPadding(dp(activity, 14), dp(activity, 10), dp(activity, 14), dp(activity, 14));
    content.setBackgroundColor(0xFF07131D);
    TextView empty = new TextView(activity);
    // A positive result is the time left before a new print sheet may be fetched; zero or less
    // means no wait.
    long printWait = new CitizenMissionCooldown(activity).remaining("print");
    empty.setText(entries.isEmpty() ? "هنوز برگه‌ای در سابقه ذخیره نشده است."
      : "روی فایل بزنید تا همان برگه را ببینید، اشتراک بگذارید یا چاپ کنید. سابقه بدون اینترنت هم در دسترس است.");
    empty.setTextColor(0xFFDFF3F8);
    empty.setTextSize(13);
    empty.setTypeface(AppTypography.font(activity, false));
    empty.setTextDirection(View.TEXT_DIRECTION_RTL);
    empty.setGravity(Gravity.CENTER);
    content.addView(empty);
    TextView notice = new TextView(activity);
    notice.setTextColor(0xFFDFF3F8);
    notice.setTextSize(13);
    notice.setTypeface(AppTypography.font(activity, false));
    notice.setTextDirection(View.TEXT_DIRECTION_RTL);
    notice.setGravity(Gravity.CENTER);
    // The template fills the named placeholder with the formatted wait; with no wait, a plain
    // instruction is shown.
    if (printWait > 0L) UiTextWindows.template(notice, "مأموریت انجام شد؛ دریافت برگهٔ تازه تا {زمان دریافت} دیگر باز می‌شود.\nدسترسی به فایل‌های قبلی باز است.", "زمان دریافت", CitizenMissionCooldown.time(printWait));
    else notice.setText("برای برگه با تاریخ و نشانی تازه، «دریافت فایل PDF» را بزنید.");
    content.addView(notice);
    for (PdfDownloadHistory.Entry item : entries) {
      Button row = new Button(activity);
      // A savedAt of zero or less shows a fallback label. Locale.US keeps Western digits, and the
      // time is given in the device's default time zone.
      String date = item.savedAt > 0L ? new SimpleDateFormat("yyyy/MM/dd · HH:mm", Locale.US).format(new Date(item.savedAt)) : "ذخیره‌شده در نسخهٔ قبلی";
      UiTextWindows.template(row, "{نام فایل}\n{زمان ذخیره}", "نام فایل", item.name, "زمان ذخیره", date);
      row.setAllCaps(false);
      row.setTextSize(12);
      row.setTextColor(0xFFBFE9FF);
      row.setTypeface(AppTypography.font(activity, true));
      row.setBackground(OrganizationChrome.plate(activity, 0xFF132638, 3));
      row.setPadding(dp(activity, 8), dp(activity, 10), dp(activity, 8), dp(activity, 10));
      // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
      params.topMargin = dp(activity, 9);
      content.addView(row, params);
      // Tapping a row opens the result dialog for that entry as a PDF on top of the history
      // dialog, which stays open.
      row.setOnClickListener(v -> show(activity, history.source(item), true));
    }
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(content);
    new CommunityTheme.Builder(activity).setTitle("سابقهٔ دانلود برگه‌ها").setView(scroll).setNegativeButton("بستن", null).show();
  }

  /**
   * The share button is always offered; printing and preview are added only for a PDF. The print
   * button goes inside the content view because all three dialog button slots are already used.
   */
  static void show(Activity activity, Uri uri, boolean pdf) {
    if (!alive(activity)) return;
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(activity, 18), dp(activity, 12), dp(activity, 18), dp(activity, 12));
    content.setBackgroundColor(0xFF07131D);
    TextView message = new TextView(activity);
    message.setText(pdf
      ? "برگهٔ دوروی A5 ذخیره شد. همین فایل را ببینید، برای چاپ‌کننده بفرستید یا چاپ کنید.\nروی برگه برای شهروندان و پشت آن برای برنامه‌نویسان است."
      : "بسته ذخیره شد. همین فایل برای اشتراک آماده است.");
    message.setTextColor(0xFFDFF3F8);
    message.setTextSize(14);
    message.setGravity(Gravity.CENTER);
    message.setTypeface(AppTypography.font(activity, false));
    content.addView(message);
    AlertDialog.Builder dialog = new CommunityTheme.Builder(activity)
      .setTitle(pdf ? "برگهٔ شما آماده است" : "فایل ذخیره شد")
      .setView(content)
      .setNegativeButton("بستن", null)
      .setNeutralButton("اشتراک فایل", (d, w) -> share(activity, uri, pdf));
    if (pdf) {
      Button print = new Button(activity);
      print.setText("چاپ همین فایل");
      print.setAllCaps(false);
      print.setOnClickListener(v -> print(activity, uri));
      content.addView(print);
      dialog.setPositiveButton("مشاهدهٔ PDF", (d, w) -> preview(activity, uri));
    }
    dialog.show();
  }

  static void share(Activity activity, Uri uri, boolean pdf) {
    // Wrapping the intent in a chooser lets the user pick the app; if no app can take it, a toast
    // is shown.
    try { activity.startActivity(Intent.createChooser(shareIntent(uri, pdf), "ارسال فایل با پیام‌رسان دلخواه")); }
    catch (ActivityNotFoundException error) { Toast.makeText(activity, "برنامه‌ای برای اشتراک فایل پیدا نشد.", Toast.LENGTH_LONG).show(); }
  }

  /**
   * The toast is shown at once because reading and rendering happen on a new thread and may take a
   * moment.
   */
  static void preview(Activity activity, Uri uri) {
    Toast.makeText(activity, "در حال بازکردن همان فایل ذخیره‌شده…", Toast.LENGTH_SHORT).show();
    new Thread(() -> {
      // Declared outside the try so the catch block can recycle any page already rendered before a
      // failure.
      Bitmap[] pages = new Bitmap[2];
      try (ParcelFileDescriptor descriptor = activity.getContentResolver().openFileDescriptor(uri, "r");
           PdfRenderer renderer = new PdfRenderer(descriptor)) {
        // Any page count other than exactly two goes to the catch block and its error dialog.
        if (renderer.getPageCount() != 2) throw new IOException("Duplex PDF required");
        for (int index = 0; index < 2; index++) try (PdfRenderer.Page page = renderer.openPage(index)) {
          // Each 840 by 1190 ARGB_8888 bitmap takes 840 × 1190 × 4 = 3,998,400 bytes, about 7.6
          // MiB for both pages, which is why they are recycled on every exit path.
          pages[index] = Bitmap.createBitmap(840, 1190, Bitmap.Config.ARGB_8888);
          // PdfRenderer draws over the bitmap's existing pixels, so a white fill makes unpainted
          // areas look like paper instead of transparent.
          pages[index].eraseColor(0xFFFFFFFF);
          // With no clip and no transform, the page is scaled to fill the whole bitmap.
          page.render(pages[index], null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        }
        // Views can only be built on the UI thread; if the activity ended while pages were
        // rendering, the bitmaps are freed instead of shown.
        activity.runOnUiThread(() -> {
          if (!alive(activity)) { recycle(pages); return; }
          LinearLayout sheet = new LinearLayout(activity);
          sheet.setOrientation(LinearLayout.VERTICAL);
          for (int index = 0; index < 2; index++) {
            TextView heading = new TextView(activity);
            heading.setText(index == 0 ? "روی برگه · شهروندان" : "پشت برگه · برنامه‌نویسان");
            heading.setGravity(Gravity.CENTER); heading.setTextColor(0xFFBFE9FF); sheet.addView(heading);
            ImageView image = new ImageView(activity); image.setAdjustViewBounds(true);
            image.setImageBitmap(pages[index]); sheet.addView(image, new LinearLayout.LayoutParams(-1, -2));
          }
          ScrollView scroll = new ScrollView(activity); scroll.addView(sheet);
          AlertDialog dialog = new CommunityTheme.Builder(activity)
            .setTitle("مشاهدهٔ فایل ذخیره‌شده")
            .setView(scroll)
            .setPositiveButton("اشتراک فایل", (d, w) -> share(activity, uri, true))
            .setNeutralButton("چاپ", (d, w) -> print(activity, uri))
            .setNegativeButton("بستن", null).create();
          // Image views are detached before their bitmaps are recycled, so no view is left holding
          // a recycled bitmap.
          dialog.setOnDismissListener(d -> { sheet.removeAllViews(); recycle(pages); });
          // The size is set after show(), once the window exists; on a 2400-pixel-tall screen the
          // height is 2400 × 0.85 = 2040.
          dialog.show(); if (dialog.getWindow() != null) dialog.getWindow().setLayout(-1, (int) (activity.getResources().getDisplayMetrics().heightPixels * .85f));
        });
      } catch (Exception error) {
        // Any failure, including a missing file, a null descriptor or the wrong page count, frees
        // the pages rendered so far and then reports the error if the activity is still alive.
        recycle(pages);
        activity.runOnUiThread(() -> { if (alive(activity)) new CommunityTheme.Builder(activity).setTitle("بازکردن فایل").setMessage("دسترسی به فایل ذخیره‌شده برقرار نیست. اگر فایل را جابه‌جا یا حذف کرده‌اید، برگه را دوباره ذخیره کنید.").setPositiveButton("بستن", null).show(); });
      }
    }, "union-open-saved-pdf").start();
  }

  /** Prints the already-durable PDF inside the same user-selected SAF document. */
  static void print(Activity activity, Uri uri) {
    PrintManager manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
    // Without a print service, the user is pointed to sharing instead.
    if (manager == null) { Toast.makeText(activity, "خدمت چاپ روی این گوشی در دسترس نیست؛ فایل را اشتراک بگذارید.", Toast.LENGTH_LONG).show(); return; }
    manager.print("برگهٔ فراخوان دوروی زنجیرهٔ اتحاد", new PrintDocumentAdapter() {
      @Override public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal signal, LayoutResultCallback callback, Bundle extras) {
        if (signal.isCanceled()) { callback.onLayoutCancelled(); return; }
        // Print attributes are ignored because the file is sent as is; it always reports two
        // pages, and passing true marks every layout as changed, so content is requested again
        // after each layout.
        callback.onLayoutFinished(new PrintDocumentInfo.Builder("UnionChain-A5-Duplex.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(2).build(), true);
      }
      @Override public void onWrite(PageRange[] ranges, ParcelFileDescriptor destination, CancellationSignal signal, WriteResultCallback callback) {
        // The copy runs on its own thread so the stream I/O stays off the thread that calls
        // onWrite.
        new Thread(() -> {
          try (InputStream input = activity.getContentResolver().openInputStream(uri);
               OutputStream output = new FileOutputStream(destination.getFileDescriptor())) {
            // openInputStream can return null, and that case is turned into the same failure path
            // as an I/O error.
            if (input == null) throw new IOException("File unavailable");
            byte[] buffer = new byte[32768]; long total = 0; int read;
            while ((read = input.read(buffer)) != -1) {
              // Cancellation is checked once per 32768-byte chunk, and the method returns without
              // finishing the write.
              if (signal.isCanceled()) { callback.onWriteCancelled(); return; }
              // Caps the copy at 16 MiB.
              total += read; if (total > 16777216L) throw new IOException("PDF bound");
              // The limit is checked before each write, so a file of exactly 16,777,216 bytes (512
              // full chunks) is copied, while a longer one fails before its last chunk is written.
              output.write(buffer, 0, read);
            }
            // All pages are reported whatever ranges were requested, because the whole file was
            // copied.
            callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
          } catch (Exception error) { callback.onWriteFailed("دسترسی به فایل چاپ برقرار نشد؛ می‌توانید آن را برای چاپ‌کننده اشتراک بگذارید."); }
        }, "union-print-saved-pdf").start();
      }
    }, new PrintAttributes.Builder()
      .setMediaSize(PrintAttributes.MediaSize.ISO_A5)
      .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
      .setDuplexMode(PrintAttributes.DUPLEX_MODE_LONG_EDGE).build());
  }

  /**
   * Only the read and write bits of flags are kept; if neither is set, nothing is persisted. A
   * SecurityException, raised when the grant cannot be persisted, is ignored.
   */
  static void retainPermission(Context context, Uri uri, int flags) {
    int access = flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    if (access != 0) try { context.getContentResolver().takePersistableUriPermission(uri, access); } catch (SecurityException ignored) { }
  }

  /**
   * Skips null slots and bitmaps already recycled, so the dismiss path and the error path can both
   * call it on the same array.
   */
  private static void recycle(Bitmap[] pages) {
    for (Bitmap page : pages) if (page != null && !page.isRecycled()) page.recycle();
  }

  /**
   * Converts dp to pixels by multiplying by the screen density and rounding; for example, 14 dp at
   * density 2.75 gives 38.5, which rounds to 39.
   */
  private static int dp(Context context, int value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }
}
