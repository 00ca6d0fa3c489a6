/*
 * Builds and runs a Bluetooth status dialog that shows sync freshness, radio and transport state,
 * packet and byte counters, recent exchange age and a guidance line, plus an animated radar view
 * of nearby connections. open creates the dashboard, whose constructor builds the rows and fills
 * them once; show wraps them in a dialog and starts a one-second tick that calls refresh until the
 * dialog is dismissed. refresh reads the owner's transport, the BluetoothMetrics preferences and
 * sync summaries, then pushes counts into the Radar fields that onDraw reads. chooseCard and
 * showCard turn a recovery route into a shareable QR card.
 */
package org.dralara.app;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

final class BluetoothDashboard {
    /**
     * The handler is bound to the main looper, so tick, refresh and the radar invalidation all run
     * on the UI thread.
     */
    final int ink = 0xff0b1424, green = 0xffc6f5de, red = 0xffffb5b5, blue = 0xff27668a; final Handler handler = new Handler(Looper.getMainLooper()); final MainActivity owner; final LinearLayout content;
    final TextView sync, radio, connections, packets, records, receivedPackets, bytes, last, hints, guide;
    /**
     * dialog stays null until show runs; closed flips to true only on dismissal and stops any tick
     * still queued.
     */
    final Radar radar; AlertDialog dialog; boolean closed;
    /**
     * Reports off when the service or adapter is missing, and also when reading the adapter throws
     * SecurityException, so a missing permission shows the same as a disabled radio.
     */
    static boolean radioEnabled(Context c) { try { BluetoothManager m = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE); return m != null && m.getAdapter() != null && m.getAdapter().isEnabled(); } catch (SecurityException ignored) { return false; } }
    /**
     * Every row is created before BluetoothUi.dashboard(this) receives the dashboard, and refresh
     * runs once so the rows hold values before show is called.
     */
    BluetoothDashboard(MainActivity activity) { owner = activity; content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(16), dp(14), dp(16), dp(18)); content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); sync = row(); radio = row(); radar = new Radar(activity); connections = row(); packets = row(); records = row(); receivedPackets = row(); bytes = row(); last = row(); hints = row(); guide = row(); BluetoothUi.dashboard(this); refresh(); }
    /**
     * Scales by display density and rounds, e.g. dp(16) at density 2.625 gives 42 pixels.
     */
    int dp(int value) { return Math.round(value * owner.getResources().getDisplayMetrics().density); }
    TextView text(String value, int size, int color) { TextView out = new TextView(owner); out.setText(value); out.setTextSize(size); out.setTextColor(color); out.setGravity(Gravity.CENTER); out.setTextDirection(View.TEXT_DIRECTION_RTL); out.setTypeface(AppTypography.font(owner, false)); out.setIncludeFontPadding(false); out.setMaxLines(Integer.MAX_VALUE); out.setEllipsize(null); out.setLineSpacing(dp(1), 1.05f); out.setPadding(dp(8), dp(5), dp(8), dp(5)); return out; }
    /**
     * Status rows start empty at 13sp and only get their text in refresh.
     */
    TextView row() { TextView out = text("", 13, 0xff0b1424); CommunityTheme.preserveColors(out); return out; }

    /**
     * The dismiss listener ends the refresh loop and clears owner.detailsDialog only while it
     * still points at this dialog, so a newer dialog registered there is left alone.
     */
    void show() { ScrollView scroll = new ScrollView(owner); scroll.setTag("bluetooth-dashboard-scroll"); scroll.setFillViewport(false); scroll.setVerticalScrollBarEnabled(true); scroll.addView(content); FrameLayout body = BluetoothUi.shell(owner, scroll); body.setTag("bluetooth-dashboard-root"); dialog = new UiTextDialogBuilder(owner).setView(body).create(); owner.detailsDialog = dialog; dialog.setOnDismissListener(d -> { closed = true; handler.removeCallbacks(tick); radar.stop = true; if (owner.detailsDialog == dialog) owner.detailsDialog = null; }); dialog.show(); BluetoothUi.dialog(dialog); handler.post(tick); }
    /**
     * Seconds are truncated before choosing the unit: a 125000 ms gap is 125 s, which falls in the
     * minute branch and reads as 2 minutes. A zero or negative then and a then later than now each
     * get their own fixed text.
     */
    static String age(long now, long then) { if (then <= 0) return "هنوز ثبت نشده"; if (then > now) return "زمان نامطمئن"; long seconds = (now - then) / 1000L; if (seconds < 60) return seconds + " ثانیه پیش"; if (seconds < 3600) return seconds / 60 + " دقیقه پیش"; return seconds / 3600 + " ساعت پیش"; }
    /**
     * Same rules as age, but the pattern and unit go through UiTextUpdates and UiTextTemplates so
     * the wording can be replaced; e.g. a 7500000 ms gap is 7500 s, past 3600, giving 7500/3600 =
     * 2 in the hour pattern.
     */
    String editableAge(long now, long then) { if (then <= 0) return UiTextUpdates.resolve(owner, "هنوز ثبت نشده"); if (then > now) return UiTextUpdates.resolve(owner, "زمان نامطمئن"); long s = (now - then) / 1000L; String key = s < 60 ? "{ثانیه} ثانیه پیش" : s < 3600 ? "{دقیقه} دقیقه پیش" : "{ساعت} ساعت پیش"; String unit = s < 60 ? "ثانیه" : s < 3600 ? "دقیقه" : "ساعت"; return UiTextTemplates.format(UiTextUpdates.resolve(owner, key), UiTextTemplates.values(unit, Long.toString(s < 60 ? s : s < 3600 ? s/60 : s/3600))); }
    void refresh() {
        // In individual mode freshness comes from the participation state built on the inbox
        // ledger; otherwise from the global campaign summary over known members. Only FRESH
        // colours the sync row green.
        long now = System.currentTimeMillis(); boolean individual = IndividualParticipation.enabled(owner); IndividualParticipation.State individualState = individual ? IndividualParticipation.state(owner, owner.inboxLedger()) : null; SyncFreshness.State freshness = individual ? individualState.freshness : GlobalCampaignSummary.freshness(owner, owner.knownSummaryMembers()); boolean fresh = freshness == SyncFreshness.State.FRESH; NetworkSyncIndicator.apply(this.sync, freshness); UiTextWindows.plain(this.sync, individual ? IndividualSyncState.label(freshness) : SyncFreshness.shortLabel(freshness)); this.sync.setTextColor(fresh ? green : red);
        // The app link counts as active only when a transport exists and its running flag is set.
        Transport transport = owner.transport; boolean enabled = radioEnabled(owner); UiTextWindows.template(radio, "بلوتوث: {وضعیت بلوتوث}  ·  ارتباط برنامه: {وضعیت ارتباط}", "وضعیت بلوتوث", UiTextUpdates.resolve(owner, enabled ? "روشن" : "خاموش یا بدون دسترسی"), "وضعیت ارتباط", UiTextUpdates.resolve(owner, transport != null && transport.running ? "فعال" : "غیرفعال")); radio.setTextColor(enabled ? 0xffadd7f5 : red);
        // With no transport, active and pending both fall back to 0; known peers count the stored
        // set, empty when never saved.
        int active = transport == null ? 0 : transport.activeConnections(); int pending = transport == null ? 0 : transport.pendingConnections(); Set<String> peers = owner.getSharedPreferences("settings", Context.MODE_PRIVATE).getStringSet("knownPeers", Collections.emptySet()); int known = peers.size(); SharedPreferences state = BluetoothMetrics.state(owner);
        // Byte totals are shown in whole kilobytes by integer division, so 1500 bytes shows as 1
        // and anything under 1024 shows as 0.
        UiTextWindows.template(connections, "{اتصال فعال}", "اتصال فعال", Integer.toString(active)); UiTextWindows.template(packets, "{بسته ارسالی}", "بسته ارسالی", Long.toString(state.getLong("sentPackets", 0))); UiTextWindows.template(receivedPackets, "{بسته دریافتی}", "بسته دریافتی", Long.toString(state.getLong("receivedPackets", 0))); UiTextWindows.template(records, "{تبادل موفق}", "تبادل موفق", Long.toString(state.getLong("successfulExchanges", 0))); UiTextWindows.template(bytes, "ارسال: {کیلوبایت ارسالی} KB  ·  دریافت: {کیلوبایت دریافتی} KB", "کیلوبایت ارسالی", Long.toString(state.getLong("sentBytes", 0) / 1024), "کیلوبایت دریافتی", Long.toString(state.getLong("receivedBytes", 0) / 1024)); UiTextWindows.template(last, "آخرین تبادل: {زمان تبادل}", "زمان تبادل", editableAge(now, state.getLong("lastSuccessfulExchange", 0)));
        // Any exception from the route lookup is swallowed and shown as 0 routes, so one failure
        // cannot break the per-second refresh.
        int routes; try { routes = RecoveryRoutes.candidates(owner, now).size(); } catch (Exception ignored) { routes = 0; } UiTextWindows.template(hints, "در حال اتصال: {در انتظار}  ·  گوشی شناخته‌شده: {گوشی شناخته‌شده}\nمسیر آماده\u0654 انتقال: {مسیر انتقال}  ·  ثبت تازه: {ثبت تازه}", "در انتظار", Integer.toString(pending), "گوشی شناخته‌شده", Integer.toString(known), "مسیر انتقال", Integer.toString(routes), "ثبت تازه", Long.toString(state.getLong("newRecords", 0)));

        // firstSeen is stored on the first refresh ever, giving a start point when no sync time
        // exists yet. The long-delay guidance appears only when at least 3600000 ms (one hour)
        // have passed since the last sync and data is not fresh; a sync time in the future never
        // counts as prolonged.
        SharedPreferences dashboardState = owner.getSharedPreferences("bluetooth-dashboard", Context.MODE_PRIVATE); long firstSeen = dashboardState.getLong("firstSeen", 0); if (firstSeen == 0) { firstSeen = now; dashboardState.edit().putLong("firstSeen", firstSeen).apply(); } GlobalCampaignSummary globalSummary = GlobalCampaignSummary.load(owner); long lastGlobalSync = individual ? owner.getSharedPreferences("individual-sync", Context.MODE_PRIVATE).getLong("lastSuccess", firstSeen) : globalSummary == null ? firstSeen : globalSummary.time; boolean prolonged = now >= lastGlobalSync && now - lastGlobalSync >= 3_600_000L; UiTextWindows.plain(guide, prolonged && !fresh ? "بیش از یک ساعت از تأیید اطلاعات گذشته است. بلوتوث و ارتباط برنامه را فعال کنید و نزدیک همراهان بمانید. رسیدن اطلاعات تازه به یک مسیر ارتباطی نیاز دارد." : individual ? IndividualSyncState.label(freshness) : SyncFreshness.label(freshness)); guide.setTextColor(fresh ? green : red);
        // transferring needs an active link and a lastTransfer within the past 2500 ms:
        // lastTransfer at now-1000 animates packets, at now-3000 it does not.
        radar.active = active; radar.pending = pending; radar.searching = transport != null && transport.running && transport.scanning; radar.transferring = active > 0 && now >= state.getLong("lastTransfer", 0) && now - state.getLong("lastTransfer", 0) < 2500; radar.invalidate();
    }
    /**
     * Reschedules itself every 1000 ms; the closed check stops a run that was already queued when
     * the dialog closed.
     */
    final Runnable tick = new Runnable() { @Override public void run() { if (closed) return; refresh(); handler.postDelayed(this, 1000); } };
    /**
     * Entry point: builds a fresh dashboard and shows it in one call.
     */
    static void open(MainActivity activity) { new BluetoothDashboard(activity).show(); }
    /**
     * With no candidate routes it falls back to RescueBridge.prompt instead of an empty list. The
     * chosen index maps back into the same captured list, and unlike refresh, exceptions from the
     * lookup propagate to the caller.
     */
    void chooseCard() throws Exception { List<String> paths = RecoveryRoutes.candidates(owner, System.currentTimeMillis()); if (paths.isEmpty()) { RescueBridge.prompt(owner, owner.inboxLedger()); return; } AlertDialog dialog = new UiTextDialogBuilder(owner).setTitle("کدام مسیر را معرفی می‌کنید؟").setItems(paths.toArray(new String[0]), (d, which) -> owner.perform(() -> showCard(paths.get(which)))).create(); dialog.show(); CommunityWorkflowChrome.dialog(dialog, blue); }
    /**
     * The route is URI-encoded into a custom-scheme payload before being rendered as a QR bitmap.
     * Sharing writes that bitmap as PNG under a random UUID name in the cache directory, then
     * sends a content URI carrying the same name with read permission granted to the receiver. The
     * address text is left-to-right and selectable, and copy puts the raw path on the clipboard.
     */
    void showCard(String path) throws Exception { String payload = "dralara://rescue?url=" + Uri.encode(path); Bitmap qr = owner.qrBitmap(payload); LinearLayout card = new LinearLayout(owner); card.setOrientation(LinearLayout.VERTICAL); TextView summary = text("این کارت فقط مسیر ارتباطی تازه را معرفی می‌کند؛ اختیار مدیریت یا عضویت ایجاد نمی‌کند.", 13, 0xff0b1424); card.addView(summary); ImageView image = new ImageView(owner); image.setImageBitmap(qr); image.setBackgroundColor(0xffffffff); image.setAdjustViewBounds(true); card.addView(image, new LinearLayout.LayoutParams(-1, dp(220))); TextView url = text(path, 12, blue); url.setTag(UiTextWindows.SKIP); url.setTextDirection(View.TEXT_DIRECTION_LTR); url.setTextIsSelectable(true); card.addView(url); card.setPadding(dp(12), dp(8), dp(12), dp(12)); card.setBackgroundColor(Color.TRANSPARENT); ScrollView scrollView = new ScrollView(owner); scrollView.addView(card); FrameLayout shell = CommunityWorkflowChrome.wrap(owner, scrollView, blue); shell.setTag("bluetooth-recovery-card-root"); AlertDialog dialog = new UiTextDialogBuilder(owner).setTitle("کارت احیای ارتباط").setView(shell).setNegativeButton("بستن", null).setNeutralButton("کپی نشانی", (d,w) -> ((ClipboardManager) owner.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("نشانی میزبان", path))).setPositiveButton("اشتراک کارت", (d,w) -> owner.perform(() -> { String name = "invite-" + UUID.randomUUID() + ".png"; File out = new File(owner.getCacheDir(), name); try (FileOutputStream stream = new FileOutputStream(out)) { qr.compress(Bitmap.CompressFormat.PNG, 100, stream); } Uri uri = Uri.parse("content://org.dralara.app.qr/" + name); Intent share = new Intent(Intent.ACTION_SEND); share.setType("image/png"); share.putExtra(Intent.EXTRA_STREAM, uri); share.putExtra(Intent.EXTRA_TEXT, "کارت مسیر تازه\u0654 ارتباط برنامه؛ برای دریافت مسیر، این QR را با برنامه اسکن کنید.\n" + path); share.setClipData(ClipData.newUri(owner.getContentResolver(), "کارت احیا", uri)); share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); owner.startActivity(Intent.createChooser(share, "ارسال کارت احیا")); })).create(); dialog.show(); CommunityWorkflowChrome.dialog(dialog, blue); }

    /**
     * Inner class, so it reads dp, ink, blue and owner from the enclosing dashboard.
     */
    final class Radar extends BluetoothAnimatedView {
        /**
         * refresh writes these counters and flags each tick and onDraw reads them; one Paint is
         * reused and restyled for every shape.
         */
        int active, pending; boolean searching, transferring, stop; final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Radar(Context c) { super(c); setContentDescription("نمای اتصال‌های واقعی همین گوشی؛ حرکت بسته فقط هنگام تبادل ثبت‌شده نمایش داده می‌شود"); }
        /**
         * base is 18% of the shorter side, and ring i has radius base*(1.15+0.34i), from 1.49 to
         * 2.17 times base. Each ring's arc turns once per 4000+1000i ms, with ring 2 turning
         * backward; arcs sweep 70 degrees while searching and 28 otherwise. With system animations
         * off the time is 0, so arcs stay fixed at i*70 degrees.
         */
        @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); TextLabDrawing.clear(this); float w = getWidth(), h = getHeight(), cx = w / 2f, cy = h / 2f - dp(5), base = Math.min(w, h) * .18f; long animationMillis = ValueAnimator.areAnimatorsEnabled() ? SystemClock.uptimeMillis() : 0; canvas.drawColor(ink); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(1)); for (int i = 1; i <= 3; i++) { float r = base * (1.15f + i * .34f); p.setColor(0xff31536a); canvas.drawCircle(cx, cy, r, p); float phase = animationMillis % (4000 + i * 1000) * 360f / (4000 + i * 1000) * (i % 2 == 0 ? -1 : 1); p.setColor(searching ? 0xff54beeb : 0x9954beeb); p.setStrokeWidth(dp(2)); canvas.drawArc(cx - r, cy - r, cx + r, cy + r, phase + i * 70, searching ? 70 : 28, false, p); p.setStrokeWidth(dp(1)); }
            // At most two connections are drawn, one left and one right at a third of the width
            // from centre. A transfer dot travels centre to peer every 1400 ms, and the core
            // pulses by 2.5% with a period of about 5 s. The label prefers an active link, then
            // searching, then waiting.
            if (searching) { p.setColor(0x3354beeb); p.setStrokeWidth(dp(8)); canvas.drawArc(cx - base * 2f, cy - base * 2f, cx + base * 2f, cy + base * 2f, animationMillis % 5000 * 360f / 5000, 45, false, p); } int visible = Math.min(active, 2); for (int i = 0; i < visible; i++) { float x = cx + (i == 0 ? -1 : 1) * w * .33f; p.setColor(0xff40bde5); p.setStrokeWidth(dp(2)); canvas.drawLine(cx, cy, x, cy, p); p.setStyle(Paint.Style.FILL); canvas.drawCircle(x, cy, dp(13), p); if (transferring) { float ph = (animationMillis % 1400) / 1400f; p.setColor(0xffadffe1); canvas.drawCircle(cx + (x - cx) * ph, cy, dp(4), p); } p.setStyle(Paint.Style.STROKE); } p.setStyle(Paint.Style.FILL); p.setColor(blue); float pulse = 1f + 0.025f * (float) Math.sin(animationMillis / 800f); canvas.drawCircle(cx, cy, base * pulse, p); glyph(canvas, p, cx, cy, base * 1.3f); p.setStyle(Paint.Style.FILL); p.setColor(Color.WHITE); p.setTypeface(AppTypography.font(owner, true)); p.setTextAlign(Paint.Align.CENTER); p.setTextSize(dp(10)); String radarLabel = active > 0 ? "ارتباط نزدیک فعال" : searching ? "جستجوی خودکار گوشی‌های نزدیک" : "در انتظار ارتباط نزدیک"; TextLabDrawing.draw(this, canvas, radarLabel, TextLabDrawing.text(this, radarLabel), cx, h - dp(9), p); }
    }
}
