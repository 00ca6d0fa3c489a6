/*
 * Blocks the installed app behind a full-screen dialog until no newer signed release is known or
 * the user installs one. The constructor restores a saved descriptor so blocking can start at
 * once. resume() fetches signed descriptors from up to 32 candidate routes in parallel, keeps the
 * highest through remember(), then either runs the release callback or shows the dialog.
 * download() fetches the APK through RequiredUpdateDownload and verifyFile, install() hands it to
 * the system installer, and resume() continues after settings or the installer return. A
 * generation counter and a per-download control token make late background results and progress
 * updates drop out after a stop, restart or close.
 */
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Required-version interception before the already installed application can appear. */
final class RequiredUpdateGate {
  /**
   * Install hooks: allowed reports whether installs may be requested, permission opens the screen
   * that grants it, and open launches the installer; the constructor supplies Android defaults
   * when none is passed.
   */
  interface InstallAccess { boolean allowed(); void permission(); void open(); }
  static final String PREFS = "required-android-update";
  /**
   * Per-route and whole-download limits in milliseconds (4 and 8 minutes); the total also arms the
   * UI watchdog in download().
   */
  static final long DOWNLOAD_ROUTE_MS = 240_000, DOWNLOAD_TOTAL_MS = 480_000;
  /**
   * Single daemon thread that fires deadline cutoffs for text() and transferText() by
   * disconnecting their connections; as a daemon it does not keep the process alive.
   */
  private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(task -> {
    Thread thread = new Thread(task, "update-cutoff"); thread.setDaemon(true); return thread;
  });
  /**
   * Separate daemon thread that fires the whole-download timeout, which only posts a stop to the
   * UI thread.
   */
  private static final ScheduledExecutorService WATCHDOG = Executors.newSingleThreadScheduledExecutor(task -> {
    Thread thread = new Thread(task, "update-ui-watchdog"); thread.setDaemon(true); return thread;
  });

  final Activity owner;
  final Runnable released;
  final InstallAccess installer;
  /**
   * Signed descriptor of a release newer than the installed version; while non-null the gate keeps
   * blocking.
   */
  JSONObject required;
  String route = "", status = "در حال بررسی و آماده‌سازی مسیر ارتباط…";
  /**
   * checking starts true so blocks() holds the app until the first resume pass decides.
   */
  boolean checking = true, busy, downloading, awaitingPermission, awaitingInstaller;
  /**
   * generation is bumped by each check, download, stop and close; any callback carrying an older
   * pass value discards its result.
   */
  volatile boolean closed;
  volatile long generation;
  /**
   * Each progress report takes the next number and only the latest posted one is applied, so a
   * delayed earlier update cannot overwrite a newer status.
   */
  private final AtomicLong progressSerial = new AtomicLong();
  private ScheduledFuture<?> downloadWatchdog;
  private RequiredUpdateDownload.Control transfer;
  AlertDialog dialog; AccessLoadingView loadingView;
  /**
   * Last APK that passed verifyFile, with its length and modification time captured so readyFor
   * can tell if the file changed or was replaced since.
   */
  long verifiedLength, verifiedModified; File verifiedReady; JSONObject verifiedRelease;

  RequiredUpdateGate(Activity owner, Runnable released) { this(owner, released, null); }
  RequiredUpdateGate(Activity owner, Runnable released, InstallAccess installer) {
    this.owner = owner; this.released = released;
    // Default hooks check the unknown-sources permission, open this package's settings page for
    // it, and view the APK through a content URI with a read grant, also carried in ClipData.
    this.installer = installer == null ? new InstallAccess() {
      public boolean allowed() { return owner.getPackageManager().canRequestPackageInstalls(); }
      public void permission() { owner.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + owner.getPackageName()))); }
      public void open() {
        Uri file = Uri.parse("content://org.dralara.app.qr/required-update.apk");
        Intent install = new Intent(Intent.ACTION_VIEW)
          .setDataAndType(file, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        install.setClipData(ClipData.newRawUri("Android update", file)); owner.startActivity(install);
      }
    } : installer;
    // Restoring a saved descriptor lets the gate block before any network check; any read or
    // verification failure leaves required null and route empty.
    try {
      SharedPreferences preferences = owner.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
      JSONObject saved = PublicDownloadRoute.release(preferences.getString("release", ""),
        EnrollmentLink.trustedKey(owner), System.currentTimeMillis());
      if (needs(version(owner), saved)) { required = saved; route = RescueBridge.endpoint(preferences.getString("route", "")); }
    } catch (Exception ignored) {}
  }

  /**
   * Verifies text with the key, then stores it and its normalized route unless a valid stored
   * release has a higher versionCode. Example: stored 41, incoming 40 returns without writing;
   * incoming 41 with another sha256 throws. synchronized serializes the read, compare and commit
   * across callers.
   */
  static synchronized void remember(Context context, String source, String text, String key) throws Exception {
    JSONObject descriptor = PublicDownloadRoute.release(text, key, System.currentTimeMillis());
    String endpoint = RescueBridge.endpoint(source);
    SharedPreferences preferences = context.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    JSONObject current = null;
    try {
      // A stored value that no longer verifies counts as absent, so the incoming one replaces it.
      current = PublicDownloadRoute.release(preferences.getString("release", ""), key, System.currentTimeMillis());
    } catch (Exception ignored) {}
    if (current != null) {
      long next = descriptor.getLong("versionCode"), saved = current.getLong("versionCode");
      if (next < saved) return;
      if (next == saved && !descriptor.getString("sha256").equals(current.getString("sha256"))) {
        throw new IOException("Conflicting signed release");
      }
    }
    // commit() is synchronous, so a failed write surfaces here as an exception instead of being
    // lost.
    if (!preferences.edit().putString("release", text).putString("route", endpoint).commit()) {
      throw new IOException("Update requirement not retained");
    }
  }
  /**
   * The int versionCode is widened to long to compare with descriptor values.
   */
  static long version(Context context) throws Exception {
    return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
  }
  /**
   * True only when a release is present and its versionCode exceeds the installed one; a missing
   * versionCode reads as 0, which never exceeds it.
   */
  static boolean needs(long installed, JSONObject release) {
    return release != null && release.optLong("versionCode", 0) > installed;
  }
  /**
   * Blocks while the first check is running or while a newer release is pending.
   */
  boolean blocks() { return checking || required != null; }

  void resume() {
    if (closed) return;
    // Returning from the permission settings: a granted permission goes straight to install,
    // otherwise the status explains that the file stays ready.
    if (awaitingPermission) {
      awaitingPermission = false;
      try {
        if (installer.allowed()) { install(); return; }
        else { status = "اجازهٔ نصب فعال نشد. فایل آماده است؛ برای بازکردن تنظیمات، «نصب نسخهٔ آماده» را بزنید."; }
      } catch (Exception ignored) {
        status = "بررسی اجازهٔ نصب انجام نشد. فایل آماده است؛ «نصب نسخهٔ آماده» یا «دانلود دوبارهٔ فایل» را امتحان کنید.";
      }
      show(); return;
    }
    // Returning from the installer: if the installed version now meets the release, the app is
    // released; if the version lookup fails or is still older, the prompt stays.
    if (awaitingInstaller) {
      awaitingInstaller = false;
      try { if (!needs(version(owner), required)) { required = null; dismiss(); released.run(); return; } }
      catch (Exception ignored) {}
      status = "نصب هنوز کامل نشده است. «نصب نسخهٔ آماده» را بزنید؛ اگر پنجرهٔ نصب باز نمی‌شود، «دانلود دوبارهٔ فایل» را انتخاب کنید.";
      show(); return;
    }
    // A check or download is already running, so only the dialog is refreshed.
    if (busy) { show(); return; }
    // Bumping generation makes any earlier check's UI callback return without applying its result.
    long pass = ++generation; checking = true; show(); busy = true;
    new Thread(() -> {
      try {
        List<String> candidates = candidateRoutes(owner, route);
        String key = EnrollmentLink.trustedKey(owner);
        // One 7-second deadline is shared by all lookups; each connection's timeouts are clamped
        // to the time left.
        long deadline = System.currentTimeMillis() + 7_000;
        ExecutorService lookups = Executors.newFixedThreadPool(4);
        List<Callable<String[]>> tasks = new ArrayList<>();
        // At most 32 candidates, four fetched at once; a failed fetch yields null instead of an
        // exception.
        for (String candidate : candidates.subList(0, Math.min(32, candidates.size()))) {
          tasks.add(() -> {
            try {
              String url = candidate + "?action=download&file=public-android-release.json";
              return new String[] { candidate, text(url, deadline) };
            } catch (Exception ignored) { return null; }
          });
        }
        try {
          // invokeAll waits up to 7 seconds and cancels unfinished tasks; results go through
          // remember() in candidate order, so the highest valid versionCode ends up stored.
          for (Future<String[]> result : lookups.invokeAll(tasks, 7, TimeUnit.SECONDS)) {
            if (result.isCancelled()) continue;
            String[] item = result.get();
            if (item != null) { try { remember(owner, item[0], item[1], key); } catch (Exception ignored) {} }
          }
        } finally { lookups.shutdownNow(); }
      } catch (Exception ignored) {}
      // The UI step re-reads the stored descriptor rather than the fetched ones, so whatever
      // remember() kept, from this or an earlier run, decides.
      owner.runOnUiThread(() -> {
        // Dropped if the gate closed or a newer pass started.
        if (closed || pass != generation) return;
        busy = false; checking = false;
        try {
          SharedPreferences preferences = owner.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
          JSONObject release = PublicDownloadRoute.release(preferences.getString("release", ""),
            EnrollmentLink.trustedKey(owner), System.currentTimeMillis());
          // If reading or verifying throws, required keeps its previous value.
          if (needs(version(owner), release)) {
            required = release;
            route = RescueBridge.endpoint(preferences.getString("route", ""));
          } else { required = null; }
        } catch (Exception ignored) {}
        // No newer release: close the dialog and let the app continue.
        if (required == null) { dismiss(); released.run(); }
        else {
          status = "برای ادامه باید نسخهٔ " + required.optString("versionName")
            + " را نصب کنید. اطلاعات و عضویت شما حفظ می‌شود.";
          show();
        }
      });
    }, "union-required-update").start();
  }

  /**
   * Builds the dialog once, then refreshes its state on every call; does nothing when closed, when
   * the activity is going away, or when nothing blocks.
   */
  void show() {
    if (closed || owner.isFinishing() || owner.isDestroyed() || !blocks()) return;
    if (dialog == null) {
      loadingView = new AccessLoadingView(owner);
      dialog = new LoadingUpdateDialog(owner, loadingView);
      dialog.setCancelable(false); dialog.setCanceledOnTouchOutside(false);
      // Listeners are attached on show because AlertDialog buttons exist only then. Positive
      // installs a verified file or downloads, fresh forces a new download, and negative stops an
      // active download or rechecks.
      dialog.setOnShowListener(shown -> {
        ((LoadingUpdateDialog) dialog).fresh.setOnClickListener(view -> download(true));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
          if (readyFor(required)) install(); else download();
        });
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> {
          if (downloading) stopDownload("دریافت متوقف شد. برای ادامه، دوباره «دریافت و نصب» را بزنید. اطلاعات و عضویت شما حفظ شده است.");
          else resume();
        });
      });
      dialog.show();
      // Turns the dialog into an opaque full-screen window with no padding and matching system bar
      // colors.
      if (dialog.getWindow() != null) {
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xFF020609));
        dialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setStatusBarColor(0xFF020609); dialog.getWindow().setNavigationBarColor(0xFF020609);
        dialog.getWindow().setDimAmount(1.0f);
      }
      AppTypography.apply(dialog.getWindow().getDecorView());
    }
    loadingView.state(checking, busy, status);
    ((LoadingUpdateDialog) dialog).controls.setVisibility(checking && !downloading ? View.GONE : View.VISIBLE);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(checking ? View.GONE : View.VISIBLE);
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(checking ? View.GONE : View.VISIBLE);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF98E4C4);
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xFF83C7DD);
    // Positive is disabled while busy, which includes downloading, and when no release is
    // required.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!checking && !busy && required != null);
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(downloading ? "توقف دریافت" : "بررسی دوباره");
    // Negative stays enabled during a download so it can act as the stop button.
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(!busy || downloading);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(readyFor(required) ? "نصب نسخهٔ آماده" : "دریافت و نصب");
    updateControls();
  }
  void updateControls() {
    LoadingUpdateDialog view = (LoadingUpdateDialog) dialog;
    view.fresh.setTextColor(0xFF83C7DD);
    // The fresh-download button appears after checking and works only when idle with a required
    // release.
    view.fresh.setVisibility(checking ? View.GONE : View.VISIBLE);
    view.fresh.setEnabled(!checking && !busy && required != null);
  }
  boolean readyFor(JSONObject release) {
    // True when the verified file still exists with the same length and modification time and its
    // descriptor matches release in every compared field.
    return verifiedReady != null && verifiedReady.isFile() && verifiedReady.length() == verifiedLength
      && verifiedReady.lastModified() == verifiedModified && sameRelease(verifiedRelease, release);
  }

  static HttpsURLConnection open(String url, long deadline) throws Exception {
    // Throws once the deadline has passed; otherwise connect timeout is min(5s, left) and read
    // timeout min(8s, left), so 3,000 ms left gives 3,000 for both. Redirects are off, caching is
    // off, and bodies are requested uncompressed.
    long left = deadline - System.currentTimeMillis(); if (left <= 0) throw new IOException("Update deadline");
    HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
    connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
    connection.setRequestProperty("Cache-Control", "no-cache");
    connection.setRequestProperty("Accept-Encoding", "identity");
    connection.setConnectTimeout((int) Math.min(5_000, left));
    connection.setReadTimeout((int) Math.min(8_000, left)); return connection;
  }
  static String text(String url, long deadline) throws Exception {
    HttpsURLConnection connection = open(url, deadline);
    // The cutoff disconnects at the deadline even during a blocked read; the delay is at least 1
    // ms.
    ScheduledFuture<?> cutoff = TIMER.schedule(() -> disconnectAsync(connection), Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
    try { if (connection.getResponseCode() != 200) throw new IOException("Update unavailable");
    // Only a 200 response is read, passing a 65,536 limit to PeerEnrollment.read; the finally
    // block always cancels the cutoff and disconnects.
    try (InputStream input = connection.getInputStream()) { return PeerEnrollment.read(input, 65_536); }
    } finally { cutoff.cancel(false); disconnectAsync(connection); }
  }
  /**
   * Final path of the verified APK inside the app's private files directory.
   */
  static File file(Context context) { return new File(context.getFilesDir(), "required-update.apk"); }
  static void verifyFile(Context context, File file, JSONObject release) throws Exception {
    // Checks in order: exact byte size, SHA-256 hex against the descriptor, archive package name
    // and versionCode, then exactly one signer whose certificate SHA-256 equals the fixed value;
    // the size check comes first so a wrong file is rejected before hashing.
    if (file.length() != release.getLong("bytes")) throw new IOException("Update size");
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] chunk = new byte[65_536]; int read;
      while ((read = input.read(chunk)) != -1) digest.update(chunk, 0, read);
    }
    if (!PublicDownloadRoute.hex(digest.digest()).equals(release.getString("sha256"))) throw new IOException("Update hash");
    // API 28 and later report signers through signingInfo; older versions use the legacy
    // signatures field.
    PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(),
      Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
    if (info == null || !"org.dralara.app".equals(info.packageName)
      || info.versionCode != release.getLong("versionCode"))
      throw new IOException("Update package/version");
    Signature[] signatures = Build.VERSION.SDK_INT >= 28
      ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners()) : info.signatures;
    // More than one signer, or none, is rejected just like a wrong certificate digest.
    if (signatures == null || signatures.length != 1
      || !"30e580b4710d5c5485f01c177474fc2311502c1bf65e41770e14cc37c89612e2".equals(
      PublicDownloadRoute.hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()))))
      throw new IOException("Update signer");
  }
  static List<String> candidateRoutes(Context context, String primary) {
    // Order is the given primary route, then known hosts, then the bundled seed list; the set
    // keeps first occurrences, drops duplicates and caps at 32 entries.
    LinkedHashSet<String> ordered = new LinkedHashSet<>();
    addRoute(ordered, primary);
    for (String known : OnlineHostStatus.known(context)) addRoute(ordered, known);
    // A missing or malformed seed asset is ignored, leaving the routes gathered so far.
    try (InputStream input = context.getAssets().open("peer-relay-seed.json")) {
      JSONArray array = new JSONArray(PeerEnrollment.read(input, 65_536));
      for (int index = 0; index < array.length() && ordered.size() < 32; index++)
        addRoute(ordered, array.getString(index));
    } catch (Exception ignored) {}
    return new ArrayList<>(ordered);
  }
  private static void addRoute(Set<String> routes, String source) {
    // Each source is normalized through RescueBridge.endpoint; one that throws is skipped.
    if (routes.size() >= 32) return;
    try { routes.add(RescueBridge.endpoint(source)); } catch (Exception ignored) {}
  }
  static boolean sameRelease(JSONObject first, JSONObject second) {
    // Compares ten fields by their string form; a null argument or missing key throws and yields
    // false.
    try {
      for (String key : new String[] { "v", "kind", "package", "versionCode", "versionName",
        "bytes", "sha256", "signerSha256", "apk", "createdAt" }) {
        if (!first.get(key).toString().equals(second.get(key).toString())) return false;
      }
      return true;
    } catch (Exception ignored) { return false; }
  }
  /**
   * Like text(), but bound to the download control so cancelling aborts it, with cancellation,
   * deadline and a 65,536-byte cap checked during reading.
   */
  private static String transferText(String url, long deadline, RequiredUpdateDownload.Control control) throws Exception {
    HttpsURLConnection connection = open(url, deadline);
    control.bind(connection);
    ScheduledFuture<?> cutoff = TIMER.schedule(() -> disconnectAsync(connection),
      Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
    try {
      control.check();
      if (connection.getResponseCode() != 200) throw new IOException("Release unavailable");
      try (InputStream input = connection.getInputStream();
           ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] chunk = new byte[4_096]; int read;
        while ((read = input.read(chunk)) != -1) {
          control.check();
          // Example: with 63,000 bytes buffered and a 4,096-byte read, 65,536 minus 63,000 is
          // 2,536, which is less than 4,096, so the read throws.
          if (System.currentTimeMillis() >= deadline || read > 65_536 - output.size())
            throw new IOException("Release exceeds bounds");
          output.write(chunk, 0, read);
        }
        control.check();
        return output.toString("UTF-8");
      }
    } finally { cutoff.cancel(false); control.release(connection); disconnectAsync(connection); }
  }
  private static void disconnectAsync(HttpsURLConnection connection) {
    // Disconnecting on its own daemon thread means no caller, including the UI thread, waits for
    // the socket to close.
    Thread closer = new Thread(() -> {
      try { connection.disconnect(); } catch (Exception ignored) {}
    }, "update-connection-close");
    closer.setDaemon(true);
    closer.start();
  }
  private boolean current(long pass, RequiredUpdateDownload.Control control) {
    // A download callback counts only if the gate is open, its pass is still the latest, its
    // control is still the active transfer and it was not cancelled.
    return !closed && generation == pass && transfer == control && !control.cancelled;
  }
  private void stopDownload(String notice) {
    // Cancels the transfer and bumps generation so its result and progress are ignored, then
    // clears the watchdog and flags and shows the notice.
    if (!downloading) return;
    if (transfer != null) transfer.cancel();
    generation++; transfer = null;
    if (downloadWatchdog != null) { downloadWatchdog.cancel(false); downloadWatchdog = null; }
    downloading = false; busy = false; checking = false; status = notice; show();
  }
  private void progress(long pass, RequiredUpdateDownload.Control control, int index,
                        int count, long downloaded, long total, String kind) {
    // The number is taken on the worker thread so ordering reflects when reports were made.
    long sequence = progressSerial.incrementAndGet();
    owner.runOnUiThread(() -> {
      if (!current(pass, control) || sequence != progressSerial.get()) return;
      // The route suffix is added only when more than one route is being tried.
      String route = count > 1 ? "\nمسیر " + index + " از " + count : "";
      // Percent uses integer math capped at 100: 5,242,880 of 20,971,520 bytes shows 25 and 5.0 of
      // 20.0 MB; a kind not listed shows the ready message.
      if ("checking".equals(kind)) status = "در حال بررسی نسخهٔ معتبر در مسیر دریافت…" + route;
      else if ("downloading".equals(kind))
        status = String.format(Locale.US, "دریافت: %d٪\n%.1f از %.1f مگابایت",
          total > 0 ? Math.min(100, downloaded * 100 / total) : 0,
          downloaded / (1024d * 1024d), total / (1024d * 1024d)) + route;
      else if ("verifying".equals(kind))
        status = "دریافت کامل شد؛ در حال بررسی سلامت فایل و امضای برنامه…";
      else if ("fallback".equals(kind)) status = "این مسیر دریافت را کامل نکرد؛ مسیر دیگر بررسی می‌شود…";
      else status = "فایل کامل و معتبر آمادهٔ نصب است.";
      show();
    });
  }

  void download() { download(false); }
  void download(boolean fresh) {
    // Starts only when idle, not checking, open, and with a required release.
    if (closed || busy || checking || required == null) return;
    final long pass = ++generation;
    final RequiredUpdateDownload.Control control = new RequiredUpdateDownload.Control();
    transfer = control; busy = true; downloading = true;
    status = "نسخهٔ تازه در حال دریافت و بررسی است.";
    show();
    // Snapshots the release and route so the worker keeps using them even if a later check changes
    // required.
    final JSONObject release = required; final String endpoint = route;
    // If the download is still current when the total limit expires, it is stopped with a timeout
    // notice.
    downloadWatchdog = WATCHDOG.schedule(() -> owner.runOnUiThread(() -> {
      if (current(pass, control))
        stopDownload("زمان دریافت به پایان رسید. اتصال یا مسیر دیگری را امتحان کنید و دوباره «دریافت و نصب» را بزنید. اطلاعات شما حفظ شده است.");
    }), DOWNLOAD_TOTAL_MS, TimeUnit.MILLISECONDS);
    new Thread(() -> {
      RequiredUpdateDownload.Result value = null; Exception error = null;
      try {
        String key = EnrollmentLink.trustedKey(owner);
        File destination = file(owner);
        // Staging name combines the pass with a random UUID so partial files from different
        // attempts never share a name.
        File staging = new File(destination.getParentFile(), "required-update-" + pass + "-" + UUID.randomUUID() + ".partial");
        RequiredUpdateDownload.Source source = new RequiredUpdateDownload.Source() {
          // Re-fetches the descriptor from the route within 10 seconds and requires it to equal
          // the snapshot, so a route offering a different release is rejected.
          public void release(String source, long deadline, RequiredUpdateDownload.Control control) throws Exception {
            String text = transferText(RescueBridge.endpoint(source)
              + "?action=download&file=public-android-release.json", Math.min(deadline,
              System.currentTimeMillis() + 10_000), control);
            JSONObject signed = PublicDownloadRoute.release(text, key, System.currentTimeMillis());
            if (!sameRelease(release, signed)) throw new IOException("Signed update descriptor differs");
          }
          // Returns an opened connection after a cancellation check, leaving reading to the
          // fetcher.
          public HttpsURLConnection apk(String source, long deadline, RequiredUpdateDownload.Control control) throws Exception {
            control.check();
            return open(RescueBridge.endpoint(source) + "?action=download&file=app-release.apk", deadline);
          }
        };
        // Hands the candidate routes, both file paths, expected size, verification and progress
        // callbacks, control, time limits and the fresh flag to RequiredUpdateDownload.fetch.
        value = RequiredUpdateDownload.fetch(candidateRoutes(owner, endpoint), destination, staging,
          release.getLong("bytes"), source, downloaded -> verifyFile(owner, downloaded, release),
          (index, count, downloaded, total, kind) -> progress(pass, control, index, count, downloaded, total, kind),
          control, DOWNLOAD_ROUTE_MS, DOWNLOAD_TOTAL_MS, fresh);
      } catch (Exception failure) { error = failure; }
      // Effectively final copies so the UI lambda can capture the outcome.
      Exception result = error; RequiredUpdateDownload.Result success = value;
      owner.runOnUiThread(() -> {
        // A result from a stopped, replaced or closed download is discarded.
        if (!current(pass, control)) return;
        if (downloadWatchdog != null) { downloadWatchdog.cancel(false); downloadWatchdog = null; }
        transfer = null; downloading = false; busy = false;
        if (result != null) {
          status = "دریافت یا تأیید فایل از مسیرهای موجود کامل نشد. «دریافت و نصب» را دوباره بزنید یا مسیرها را بررسی کنید. اطلاعات و عضویت شما حفظ شده است.";
          show(); return;
        }
        // Records the verified file with its length and modification time for readyFor.
        if (success != null) { verifiedReady = success.file; verifiedRelease = release;
          verifiedLength = success.file.length(); verifiedModified = success.file.lastModified(); }
        // The route that worked is saved so candidateRoutes tries it first next time.
        if (success != null && !success.route.isEmpty()) {
          route = success.route;
          owner.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
            .edit().putString("route", route).apply();
        }
        // A successful download moves straight on to installing.
        install();
      });
    }, "union-update-download").start();
  }
  void install() {
    // A file that is not verified for the current release triggers a download instead.
    if (closed || required == null) return;
    if (!readyFor(required)) { download(); return; }
    try {
      if (!installer.allowed()) {
        status = "فایل آماده است. اجازهٔ نصب از این برنامه را در تنظیمات فعال کنید؛ پس از بازگشت، پنجرهٔ نصب باز می‌شود.";
        // The status is shown before leaving for settings, and awaitingPermission makes resume()
        // continue from here.
        show(); awaitingPermission = true; installer.permission(); return;
      }
      // awaitingInstaller makes resume() check the installed version when the user returns.
      awaitingInstaller = true; installer.open();
      status = "نصب را در پنجرهٔ اندروید تأیید کنید. اگر نصب را بستید، فایل آماده در همین صفحه باقی می‌ماند.";
      show();
    } catch (Exception failure) {
      // Clearing both flags lets the next resume() run a normal check.
      awaitingPermission = false; awaitingInstaller = false;
      status = "پنجرهٔ نصب باز نشد. می‌توانید دوباره «نصب نسخهٔ آماده» را بزنید یا «دانلود دوبارهٔ فایل» را انتخاب کنید.";
      show();
    }
  }
  /**
   * Drops the dialog and view so the next show() builds fresh ones.
   */
  void dismiss() { if (dialog != null) { dialog.dismiss(); dialog = null; loadingView = null; } }
  void close() {
    // Once closed, resume, show, download and install return early; bumping generation and
    // cancelling the transfer and watchdog silence any work still running.
    closed = true;
    if (transfer != null) transfer.cancel();
    generation++; transfer = null;
    if (downloadWatchdog != null) { downloadWatchdog.cancel(false); downloadWatchdog = null; }
    dismiss();
  }
}
