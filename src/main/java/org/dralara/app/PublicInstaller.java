/*
 * Packages the app's own installed APK into a ZIP with a checksum file and a readme, plus a route
 * packet and an HTML link page when a cached public route exists, so it can be shared or saved to
 * a user-chosen document. write builds the archive only after confirming a single signing
 * certificate whose SHA-256 matches a fixed value. prepare caches the result in app-private
 * storage, keyed by the APK hash plus the cached route entry. prepareAsync, share and save each
 * call prepare on a background thread, and because prepare is synchronized those calls run one at
 * a time.
 */
package org.dralara.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Exports the installed APK as a ZIP for public installation after an exact signer check. */
final class PublicInstaller {
  /**
   * Request code that choose passes to startActivityForResult; the activity's result handler must
   * match it to get the destination URI for save.
   */
  static final int REQUEST = 75;
  /**
   * Size limit for the APK: 100 * 1024 * 1024 = 104,857,600 bytes. A larger file aborts write
   * before any ZIP bytes are written.
   */
  private static final int MAX_APK_BYTES = 100 * 1024 * 1024;
  /**
   * Lowercase hex SHA-256 of the only signing certificate write accepts, compared with
   * PublicDownloadRoute.hex of the digest.
   */
  private static final String SIGNER =
      "30e580b4710d5c5485f01c177474fc2311502c1bf65e41770e14cc37c89612e2";
  /**
   * Set true once prepare returns a cached or freshly written archive; volatile so other threads
   * see it without locking.
   */
  static volatile boolean ready;
  /**
   * Lets prepareAsync start only one background preparation at a time.
   */
  private static final AtomicBoolean preparing = new AtomicBoolean();

  /**
   * Fixed path under app-private files; prepare writes the archive here, with a sibling
   * identity.txt recording what it was built from.
   */
  static File readyFile(Context c) {
    return new File(new File(c.getFilesDir(), "public-install"),
        "DralaRa-Android-Install.zip");
  }

  /** Synchronous preparation must run off the UI thread. */
  static synchronized File prepare(Context c) throws Exception {
    // Reads and hashes the whole APK in 64 KiB chunks on every call, even when the cached archive
    // turns out to be current.
    File source = new File(c.getApplicationInfo().sourceDir);
    MessageDigest apk = MessageDigest.getInstance("SHA-256");
    try (InputStream in = new FileInputStream(source)) {
      byte[] bytes = new byte[65536];
      int read;
      while ((read = in.read(bytes)) != -1) apk.update(bytes, 0, read);
    }
    String apkSha = PublicDownloadRoute.hex(apk.digest());
    String cachedRoute;
    // A failed route lookup counts as no route (empty entry), so caching still works when no route
    // can be read.
    try {
      PublicDownloadRoute.Route route =
          PublicDownloadRoute.cached(c, System.currentTimeMillis());
      cachedRoute = route == null ? "" : route.entry;
    } catch (Exception ignored) {
      cachedRoute = "";
    }
    // The key changes when either the APK bytes or the route entry change, and either change
    // forces a rebuild, because the archive embeds the route.
    String fingerprint = apkSha + "\n" + cachedRoute;
    File ready = readyFile(c);
    File marker = new File(ready.getParentFile(), "identity.txt");
    // Reuse needs both files and an exact match with the marker text; the class name qualifies
    // ready because the local variable shadows the static field.
    if (ready.isFile() && marker.isFile()
        && new String(Files.readAllBytes(marker.toPath()),
              StandardCharsets.UTF_8).equals(fingerprint)) {
      PublicInstaller.ready = true;
      return ready;
    }
    if (!ready.getParentFile().isDirectory() && !ready.getParentFile().mkdirs()) {
      throw new IOException("Cannot retain public installer");
    }
    // Builds into a temporary sibling so a half-written ZIP never replaces the last complete one,
    // and the atomic move stays within one directory.
    File temporary = new File(ready.getParentFile(), "installer.part");
    try {
      try (OutputStream out = new FileOutputStream(temporary)) {
        PublicInstaller.write(c, out);
      }
      Files.move(temporary.toPath(), ready.toPath(),
          StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      // The marker is written only after the move succeeds, so a failed build cannot leave a
      // marker that matches the new fingerprint.
      Files.write(marker.toPath(), fingerprint.getBytes(StandardCharsets.UTF_8));
      PublicInstaller.ready = true;
    } finally {
      // Cleans up the part file when write or the move throws; after a successful move it no
      // longer exists.
      if (temporary.exists()) temporary.delete();
    }
    return ready;
  }

  /** Opportunistically retains a matching installer; never blocks startup. */
  static void prepareAsync(Context c) {
    // Returns at once if a preparation is already running; finally clears the flag so a later call
    // can retry after a failure.
    if (!preparing.compareAndSet(false, true)) return;
    // The application context keeps the thread from holding an activity alive.
    Context app = c.getApplicationContext();
    new Thread(() -> {
      try {
        prepare(app);
      } catch (Exception ignored) {
        // Failure is only logged, and the next call tries again.
        Log.i("DralaRaInstaller",
            "آماده‌سازی فایل نصب در تلاش بعدی تکرار می‌شود.");
      } finally {
        preparing.set(false);
      }
    }, "charity-retain-installer").start();
  }

  /** Builds the share intent for the prepared installer. */
  static Intent shareIntent() {
    // Fixed content URI, so the receiving app reads through a content provider rather than a file
    // path.
    Uri uri = Uri.parse(
        "content://org.dralara.app.qr/public-install.zip");
    Intent intent = new Intent(Intent.ACTION_SEND).setType("application/zip")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // Also placing the URI in ClipData lets the read-grant flag reach the app picked in the
    // chooser.
    intent.setClipData(ClipData.newRawUri("فایل نصب زنجیرهٔ اتحاد", uri));
    return intent;
  }

  /** Prepares off-thread, then shares through the app's content provider. */
  static void share(Activity a) {
    // prepare runs off the UI thread, and the chooser is started back on the UI thread only if the
    // activity is not finishing or destroyed by then.
    Toast.makeText(a, "در حال آماده‌کردن فایل برای اشتراک…",
        Toast.LENGTH_SHORT).show();
    new Thread(() -> {
      try {
        prepare(a.getApplicationContext());
        a.runOnUiThread(() -> {
          if (a.isFinishing() || a.isDestroyed()) return;
          Intent intent = shareIntent();
          try {
            a.startActivity(Intent.createChooser(intent,
                "اشتراک فایل نصب برنامه"));
          } catch (ActivityNotFoundException error) {
            Toast.makeText(a, "برنامه‌ای برای اشتراک فایل پیدا نشد.",
                Toast.LENGTH_LONG).show();
          }
        });
      } catch (Exception error) {
        a.runOnUiThread(() -> Toast.makeText(a,
            "فایل اشتراک آماده نشد؛ دوباره تلاش کنید.",
            Toast.LENGTH_LONG).show());
      }
    }, "charity-share-ready-installer").start();
  }

  /**
   * Opens the system document picker with the archive's default name; the chosen URI comes back in
   * the activity result under REQUEST.
   */
  static void choose(Activity a) {
    Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip")
        .putExtra(Intent.EXTRA_TITLE, "DralaRa-Android-Install.zip");
    try {
      a.startActivityForResult(i, REQUEST);
    } catch (ActivityNotFoundException error) {
      Toast.makeText(a, "انتخاب‌گر فایل روی این گوشی در دسترس نیست.",
          Toast.LENGTH_LONG).show();
    }
  }

  static void save(Activity activity, Uri destination) {
    // Toasts use the application context because the activity may be gone when the copy ends.
    Context app = activity.getApplicationContext();
    Toast.makeText(app, "در حال آماده‌سازی ZIP فایل نصب…",
        Toast.LENGTH_LONG).show();
    new Thread(() -> {
      String message;
      try {
        File prepared = prepare(app);
        // Opens the destination in "w" mode and copies the prepared archive into it in 64 KiB
        // chunks.
        try (InputStream input = new FileInputStream(prepared);
            OutputStream output =
                app.getContentResolver().openOutputStream(destination, "w")) {
          byte[] buffer = new byte[65536];
          int read;
          while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        }
        message = "ZIP نصب ذخیره شد؛ می‌توانید خود فایل را برای دیگران بفرستید.";
      } catch (Exception error) {
        try {
          // On any failure it tries to delete the partly written document; errors from that
          // attempt, such as a provider that cannot delete, are ignored.
          DocumentsContract.deleteDocument(app.getContentResolver(), destination);
        } catch (Exception ignored) {}
        message = "ذخیرهٔ بستهٔ نصب کامل نشد؛ دوباره تلاش کنید.";
      }
      String finalMessage = message;
      activity.runOnUiThread(() -> Toast.makeText(app, finalMessage,
          Toast.LENGTH_LONG).show());
    }, "charity-share-installer").start();
  }

  static String sizeLabel(Context c) {
    // Reports the raw APK size, not the ZIP size, to one decimal with US formatting: 5,242,880 /
    // 1,048,576 gives "5.0 MB".
    return String.format(Locale.US, "%.1f MB",
        new File(c.getApplicationInfo().sourceDir).length() / 1048576d);
  }

  /**
   * Writes one UTF-8 text entry; no other entry may be open when it is called.
   */
  private static void putTextEntry(ZipOutputStream zip, String name,
      String text) throws Exception {
    zip.putNextEntry(new ZipEntry(name));
    zip.write(text.getBytes(StandardCharsets.UTF_8));
    zip.closeEntry();
  }

  /** Escapes a value for use inside a double-quoted HTML attribute. */
  private static String attribute(String value) {
    // Ampersands are replaced first so entities added by the later replacements are not escaped
    // again; a"b becomes a&quot;b, and null becomes the text "null".
    return String.valueOf(value).replace("&", "&amp;").replace("\"", "&quot;")
        .replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;");
  }

  static void write(Context c, OutputStream out) throws Exception {
    // These checks run before any byte reaches out: a null stream, a split install (only the base
    // APK would be copied) and a signer mismatch.
    if (out == null) throw new IOException("Missing destination");
    if (c.getApplicationInfo().splitSourceDirs != null
        && c.getApplicationInfo().splitSourceDirs.length > 0) {
      throw new IOException("Split APK export is unsupported");
    }
    PackageInfo packageInfo = c.getPackageManager().getPackageInfo(
        c.getPackageName(), PackageManager.GET_SIGNATURES);
    // Requires exactly one signature; none, several, or a different digest throws
    // SecurityException.
    if (packageInfo.signatures == null || packageInfo.signatures.length != 1
        || !SIGNER.equals(PublicDownloadRoute.hex(
              MessageDigest.getInstance("SHA-256").digest(
                  packageInfo.signatures[0].toByteArray())))) {
      throw new SecurityException("Installed signer differs");
    }
    // The route is optional: if the lookup fails it stays null, and the two route-based entries
    // are left out.
    PublicDownloadRoute.Route route = null;
    try {
      route = PublicDownloadRoute.cached(c, System.currentTimeMillis());
    } catch (Exception ignored) {}
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    File apk = new File(c.getApplicationInfo().sourceDir);
    if (apk.length() > MAX_APK_BYTES) throw new IOException("APK exceeds budget");
    ZipOutputStream zip = new ZipOutputStream(out);
    zip.setLevel(6);
    try {
      zip.putNextEntry(new ZipEntry("charity-chain.apk"));
      try (InputStream in = new FileInputStream(apk)) {
        byte[] bytes = new byte[65536];
        int read;
        while ((read = in.read(bytes)) != -1) {
          // Each chunk is hashed as it is stored, so the checksum covers exactly the bytes in the
          // entry.
          digest.update(bytes, 0, read);
          zip.write(bytes, 0, read);
        }
      }
      zip.closeEntry();
      // Uses sha256sum's line format (hash, two spaces, name), so the extracted APK can be checked
      // with that tool.
      putTextEntry(zip, "SHA256SUMS.txt",
          PublicDownloadRoute.hex(digest.digest()) + "  charity-chain.apk\n");
      String guide =
          "بستهٔ نصب زنجیرهٔ اتحاد\n\n"
          + "1. فایل ZIP را استخراج کنید.\n"
          + "2. charity-chain.apk را روی گوشی اندروید نصب کنید.\n"
          + "3. برنامه را باز کنید. دریافت فایل نصب به اینترنت یا دامنه وابسته نیست؛ ثبت ورود و همگام‌سازی به دسترسی به یک سرویس معتبر نیاز دارد.\n"
          + "4. اگر مسیر ورود خودکار پیدا نشد و فایل START-HERE.html در بسته وجود دارد، پس از نصب آن را در مرورگر باز کنید و ادامهٔ ورود را بزنید.\n\n"
          + "این ZIP فقط فایل نصب عمومی و اطلاعات عمومی اتصال را دارد. اطلاعات اعضا، رمز مدیر یا پشتیبان خصوصی در آن نیست. فایل نصب سبک است؛ ابزارهای حجیم سرور جداگانه پس از اتصال دریافت و نگهداری می‌شوند.\n"
          + "اگر همهٔ مسیرهای شناخته‌شده از بین رفته باشند، نصب تازه به دریافت مسیر عمومیِ امضاشدهٔ جدید نیاز دارد. راهنمای عمومیِ بستهٔ احیا جداگانه در برنامه است.\n";
      putTextEntry(zip, "READ-ME-fa.txt", guide);
      if (route != null) {
        putTextEntry(zip, "public-entry.json", route.packet());
        // The route entry goes through attribute before it is placed inside the double-quoted
        // href.
        putTextEntry(zip, "START-HERE.html",
            "<!doctype html><html lang=\"fa\" dir=\"rtl\"><meta charset=\"utf-8\"><"
            + "meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
            + "<title>ادامه ورود</title><body style=\"font-family:sans-serif;"
            + "padding:24px;line-height:2\"><h1>پس از نصب برنامه</h1><p>این مسیر عمومی "
            + "است و شما را خودکار عضو گروه شخصی فرستنده نمی‌کند. برای ادامهٔ دعوت "
            + "شخصی، همان لینک دعوت را باز کنید.</p><a href=\"" + attribute(route.entry)
            + "\">ادامهٔ ورود به برنامه</a><p>اگر اطلاعات مسیر منقضی شده باشد، "
            + "نسخهٔ تازهٔ مسیر را از یک همراه فعال بگیرید.</p></body></html>");
      }
      // finish writes the ZIP central directory; close in finally also closes out, even when an
      // earlier step throws.
      zip.finish();
      zip.flush();
    } finally {
      zip.close();
    }
  }
}
