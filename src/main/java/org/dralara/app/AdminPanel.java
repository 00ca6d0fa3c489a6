/*
 * Lets an administrator sign in by typing a 12-digit code into an invisible field, then either
 * passes the session to a caller-supplied consumer or shows an announcement composer dialog.
 * open() adds a transparent 1x1 field to the activity's content view and raises the keyboard.
 * Twelve digits (after a 250 ms pause) or the IME action run verifyHiddenCode, which logs in on a
 * background thread and returns to the UI thread through runOnUiThread. Sending from the composer
 * goes through a review dialog into publish, also off the UI thread, while the busy flag allows
 * only one login or publish at a time. close() tears down child tools, the field, the session and
 * both dialogs, and marks the panel closed so late callbacks stop at available().
 */
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Hidden admin panel: a 12-digit code typed into an invisible field opens the
 * announcement composer, or hands the signed-in session to a caller.
 */
final class AdminPanel {
    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Issues the token each login thread carries; when finish(token) is false on return, the
     * result is discarded and any session it produced is closed.
     */
    private final AdminLoginFeedback.Attempt loginAttempt = new AdminLoginFeedback.Attempt();
    /**
     * When non-null, a successful login hands the session here and the panel ends itself instead
     * of opening the composer; the consumer then owns the session.
     */
    private final Consumer<AdminClient.Session> authenticated;
    private final Ledger ledger;
    private final Runnable refresh;
    private AlertDialog dialog;
    private EditText hiddenCode;
    private PageNewsEditor pageNewsEditor;
    private AdminAnnouncementHistory history;
    private NewsPinAdmin pinnedNews;
    /**
     * Owned by the panel until close(), a hand-off to the consumer, or the re-login button closes
     * it.
     */
    private AdminClient.Session session;
    private AlertDialog reviewDialog;
    /**
     * Set once IME insets report the keyboard visible, so a later hide can be told apart from a
     * keyboard that never appeared.
     */
    private boolean keyboardWasShown;
    /**
     * Records whether FLAG_SECURE was already on before open(), so removeHiddenCode clears only a
     * flag this panel added.
     */
    private boolean secureWasSet;
    /**
     * True while a login or publish thread runs; a second verify or publish, or a page news
     * editor, is refused until the UI-thread callback resets it.
     */
    private boolean busy;
    /**
     * Set by close() and by the consumer hand-off and never cleared here, so after either one
     * available() is false and open() does nothing.
     */
    private boolean closed;
    /**
     * The pending delayed verification; every edit cancels it, so only the latest 12-digit text is
     * checked.
     */
    private Runnable verifyLater;
    private Toast loginFeedback;

    /**
     * Without a consumer, a successful login opens the composer.
     */
    AdminPanel(Activity activity, Ledger ledger, Runnable refresh) {
        this(activity, ledger, refresh, null);
    }

    AdminPanel(Activity activity, Ledger ledger, Runnable refresh,
               Consumer<AdminClient.Session> authenticated) {
        this.activity = activity; this.ledger = ledger; this.refresh = refresh;
        this.authenticated = authenticated;
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Keeps the dialog's contents out of screenshots and non-secure displays; in this class it is
     * called right after show().
     */
    private void protect(AlertDialog target) {
        if (target.getWindow() != null) target.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        AdminNewsChrome.dialog(target);
    }

    /**
     * Every asynchronous callback checks this before touching views, so results that arrive after
     * close or activity teardown are dropped.
     */
    private boolean available() {
        return !closed && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Reports only the closed flag, so it is also true before open() has ever run.
     */
    boolean isOpen() {
        return !closed;
    }

    void open() {
        if (!available()) return;
        // Clears any earlier field and pending verify and resets attempt state, so repeated opens
        // start fresh and never stack fields.
        removeHiddenCode();
        loginAttempt.reset();
        keyboardWasShown = false;
        secureWasSet = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        FrameLayout root = activity.findViewById(android.R.id.content);
        hiddenCode = new EditText(activity);
        // A numeric password type brings up a digit keyboard and masks input; the length filter
        // caps text at 12, the same length that starts verification.
        hiddenCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        hiddenCode.setSingleLine(true);
        hiddenCode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        // No state saving, autofill or accessibility exposure, so the code is not restored,
        // suggested or read aloud.
        hiddenCode.setSaveEnabled(false);
        hiddenCode.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        hiddenCode.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        hiddenCode.setAlpha(0f); hiddenCode.setCursorVisible(false);
        hiddenCode.setBackgroundColor(Color.TRANSPARENT); hiddenCode.setTextColor(Color.TRANSPARENT);
        // Compact IME without extract UI, kept out of personalized learning.
        hiddenCode.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                | EditorInfo.IME_ACTION_DONE);
        hiddenCode.setFocusableInTouchMode(true);
        // Bottom-right gravity at 1x1 pixels keeps the focused field out of sight while still
        // receiving keystrokes.
        root.addView(hiddenCode, new FrameLayout.LayoutParams(1, 1, Gravity.BOTTOM | Gravity.RIGHT));
        // On API 30 and above, hiding the keyboard after it was shown can close the panel and
        // refresh the caller. The condition is checked again inside the posted runnable because
        // attempt state can change between the inset pass and the time the runnable runs.
        if (Build.VERSION.SDK_INT >= 30) {
            hiddenCode.setOnApplyWindowInsetsListener((view, insets) -> {
                boolean visible = insets.isVisible(WindowInsets.Type.ime());
                if (visible) keyboardWasShown = true;
                else if (loginAttempt.closeForImeHidden(keyboardWasShown, hiddenCode != null)) {
                    handler.post(() -> { if (loginAttempt.closeForImeHidden(keyboardWasShown, hiddenCode != null)) { close(); if (refresh != null) refresh.run(); } });
                }
                return insets;
            });
        }
        hiddenCode.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable editable) {
                // Verification is scheduled only when the text length is exactly 12, so fast
                // typing or a paste produces one delayed check rather than several.
                if (verifyLater != null) handler.removeCallbacks(verifyLater);
                if (editable.length() == 12) {
                    verifyLater = () -> verifyHiddenCode();
                    handler.postDelayed(verifyLater, 250L);
                }
            }
        });
        // Done verifies at once; verifyHiddenCode itself ignores input shorter than 12 digits.
        hiddenCode.setOnEditorActionListener((view, action, event) -> { verifyHiddenCode(); return true; });
        showKeyboard();
    }

    /**
     * Focus is requested now and the soft keyboard is shown on a later frame; the posted check
     * skips this if the field was replaced or removed, the panel is unavailable, or a login is
     * pending.
     */
    private void showKeyboard() {
        if (hiddenCode == null || !available()) return;
        EditText field = hiddenCode; field.requestFocus();
        field.post(() -> {
            if (field != hiddenCode || !available() || loginAttempt.pending()) return;
            ((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    /**
     * Cancels the previous toast so login messages replace each other instead of queueing.
     */
    private void loginFeedback(String message) {
        if (loginFeedback != null) loginFeedback.cancel();
        loginFeedback = OwnerUi.toast(activity, message, Toast.LENGTH_LONG);
        loginFeedback.show();
    }

    private void verifyHiddenCode() {
        if (!available() || hiddenCode == null || busy) return;
        String typed = hiddenCode.getText().toString();
        if (typed.length() < 12) return;
        // A negative value means loginAttempt refused a new attempt; otherwise the value is the
        // token checked when the thread returns.
        long attempt = loginAttempt.begin();
        if (attempt < 0L) return;
        busy = true;
        if (verifyLater != null) { handler.removeCallbacks(verifyLater); verifyLater = null; }
        // The field stays disabled while the check runs, so edits cannot start another verify.
        hiddenCode.setEnabled(false);
        loginFeedback("در حال بررسی امن رمز مدیر…");
        // The login and the failure text derived from its exception both run off the UI thread;
        // only the result is posted back.
        new Thread(() -> {
            AdminClient.Session next = null; Exception error = null;
            try { next = AdminClient.login(activity.getApplicationContext(), typed); }
            catch (Exception exception) { error = exception; }
            String message = AdminLoginFeedback.failure(error);
            AdminClient.Session succeeded = next;
            activity.runOnUiThread(() -> {
                // A stale attempt or a closed panel still closes a successful session, so it is
                // not left open with no owner.
                if (!loginAttempt.finish(attempt) || !available()) {
                    if (succeeded != null) succeeded.close();
                    return;
                }
                busy = false;
                if (succeeded != null) {
                    if (loginFeedback != null) { loginFeedback.cancel(); loginFeedback = null; }
                    // removeHiddenCode hides the keyboard and may clear FLAG_SECURE, and the
                    // composer dialogs then set it on their own windows through protect().
                    session = succeeded; removeHiddenCode();
                    if (authenticated != null) {
                        // Clearing the field before accepting keeps close() from later closing a
                        // session that now belongs to the consumer.
                        AdminClient.Session gatewaySession = session; session = null; closed = true;
                        loginAttempt.close(); authenticated.accept(gatewaySession);
                    } else compose();
                    return;
                }
                // On failure the field is emptied and re-enabled, the message is shown, and the
                // keyboard is raised again for another try.
                keyboardWasShown = false;
                if (hiddenCode != null) {
                    OwnerUi.setText(hiddenCode, "");
                    hiddenCode.setEnabled(true);
                }
                loginFeedback(message);
                showKeyboard();
            });
        }, "charity-admin-login").start();
    }

    /**
     * Safe to call repeatedly. When no field exists it returns before touching FLAG_SECURE.
     */
    private void removeHiddenCode() {
        if (verifyLater != null) { handler.removeCallbacks(verifyLater); verifyLater = null; }
        keyboardWasShown = false;
        if (hiddenCode == null) return;
        ((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(hiddenCode.getWindowToken(), 0);
        OwnerUi.setText(hiddenCode, "");
        if (hiddenCode.getParent() instanceof ViewGroup) ((ViewGroup)hiddenCode.getParent()).removeView(hiddenCode);
        hiddenCode = null;
        // Restores the window to its state before open(): the flag is cleared only if open() added
        // it.
        if (!secureWasSet) activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Holds the views from buildComposer so compose() can read and wire them; content is the inner
     * column and viewport is the ScrollView placed in the dialog.
     */
    static final class Composer {
        final LinearLayout hosts; final ScrollView viewport; final EditText title; final EditText input;
        final LinearLayout content; final CheckBox alarm; final SeekBar volume; final TextView volumeLabel; final TextView feedback;

        Composer(LinearLayout content,
                 LinearLayout hosts, ScrollView viewport, EditText title, EditText input,
                 CheckBox alarm, SeekBar volume, TextView volumeLabel, TextView feedback) {
            this.content = content; this.hosts = hosts; this.viewport = viewport;
            this.title = title; this.input = input; this.alarm = alarm; this.volume = volume;
            this.volumeLabel = volumeLabel; this.feedback = feedback;
        }
    }

    /** Builds the tag-addressable composer views. */
    static Composer buildComposer(Activity activity, Runnable openHistory,
                                  Runnable openBluetoothTools,
                                  IntConsumer openPageNews) {
        LinearLayout stack = AdminNewsChrome.column(activity, "admin-news-composer", 14);
        stack.setTag(UiTextWindows.SKIP); stack.setBackgroundColor(0xFFFCFDF9);
        LinearLayout hosts = AdminNewsChrome.card(activity, "admin-news-hosts", true);
        AdminNewsChrome.add(stack, hosts, 0);
        LinearLayout pages = AdminNewsChrome.card(activity, "admin-news-page-actions", false);
        AdminNewsChrome.heading(pages, "خبر ثابتِ صفحه‌ها", "برای هر چهار صفحه یک خبر بنویسید، یا فقط یک صفحه را تغییر دهید.", false);
        AdminNewsChrome.add(pages, pageNewsButton(activity, 0, openPageNews), 12);
        // first takes the values 1 and 3, giving rows for pages 1–2 and 3–4. The second button in
        // each row gets an 8 dp right margin as the gap inside the right-to-left row.
        for (int first = 1; first <= 4; first += 2) {
            LinearLayout row = new LinearLayout(activity);
            row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); row.setBaselineAligned(false);
            for (int page = first; page < first + 2; page++) {
                Button button = pageNewsButton(activity, page, openPageNews);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                if (page > first) params.rightMargin = AdminNewsChrome.dp(activity, 8);
                row.addView(button, params);
            }
            AdminNewsChrome.add(pages, row, 8);
        }
        AdminNewsChrome.add(stack, pages, 12);
        LinearLayout message = AdminNewsChrome.card(activity, "admin-news-general-message", false);
        AdminNewsChrome.heading(message, "اطلاعیه برای همه", "متن را بنویسید؛ پیش از ارسال، یک بار دیگر آن را بررسی می‌کنید.", false);
        EditText title = new EditText(activity); title.setTag("admin-news-title");
        OwnerUi.setText(title, "اطلاعات فوری"); title.setMaxLines(1);
        title.setSaveEnabled(false);
        AdminNewsChrome.input(title, "عنوان اطلاعیه", true); AdminNewsChrome.add(message, title, 12);
        EditText input = new EditText(activity); input.setTag("admin-news-body");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMinLines(4); input.setMaxLines(8); input.setSaveEnabled(false);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        AdminNewsChrome.input(input, "متن اطلاعیه را اینجا بنویسید…", false);
        AdminNewsChrome.add(message, input, 10); AdminNewsChrome.add(stack, message, 12);
        LinearLayout alert = AdminNewsChrome.card(activity, "admin-news-alert-controls", false);
        AdminNewsChrome.heading(alert, "هشدار همراه خبر", null, false);
        CheckBox alarm = new CheckBox(activity);
        alarm.setTag("admin-news-alarm");
        OwnerUi.setText(alarm, "همراه با آژیر و هشدار رنگی");
        alarm.setChecked(false);
        AdminNewsChrome.alarm(alarm); AdminNewsChrome.add(alert, alarm, 6);
        TextView volumeLabel = AdminNewsChrome.text(activity, "شدت آژیر: ۶۰٪", 13, AdminNewsChrome.INK, true);
        volumeLabel.setTag("admin-news-volume-label"); AdminNewsChrome.add(alert, volumeLabel, 5);
        SeekBar volume = new SeekBar(activity);
        volume.setTag("admin-news-volume");
        // Five steps map to (value + 1) × 20 percent: 0 → 20%, 4 → 100%, and the default 2 → 60%,
        // which matches the initial label.
        volume.setMax(4); volume.setProgress(2);
        // The slider starts disabled and dimmed; the alarm checkbox listener below turns both on
        // together.
        volume.setEnabled(false); volume.setContentDescription(OwnerUi.text("شدت آژیر برای گیرندگان؛ از بیست تا صد درصد"));
        AdminNewsChrome.volume(volume); AdminNewsChrome.add(alert, volume, 0);
        volumeLabel.setAlpha(0.45f); volume.setAlpha(0.45f);
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int value, boolean changed) {
                OwnerUi.setText(volumeLabel, "شدت آژیر: " + ((value + 1) * 20) + "٪");
            }
            public void onStartTrackingTouch(SeekBar seekBar) { /* no-op */ }
            public void onStopTrackingTouch(SeekBar seekBar) { /* no-op */ }
        });
        alarm.setOnCheckedChangeListener((button, enabled) -> {
            volume.setEnabled(enabled); volume.setAlpha(enabled ? 1f : 0.45f);
            volumeLabel.setAlpha(enabled ? 1f : 0.45f);
        });
        AdminNewsChrome.add(alert, AdminNewsChrome.text(activity,
                "آژیر کوتاه و رنگ هشدار پس از دریافت پیام نمایش داده می‌شوند. شدت صدا نسبت به تنظیم اعلان گوشی گیرنده است؛ تنظیمات صدای گوشی او تغییر نمی‌کند.",
                12, AdminNewsChrome.MUTED, false), 5); AdminNewsChrome.add(stack, alert, 12);
        LinearLayout tools = AdminNewsChrome.card(activity, "admin-news-tools", false);
        AdminNewsChrome.heading(tools, "سوابق و ابزارها", null, false);
        Button history = new Button(activity);
        history.setTag("admin-news-history");
        OwnerUi.setText(history, "اطلاعیه‌های قبلی و حذف برای همه");
        AdminNewsChrome.button(history, false); history.setOnClickListener(view -> openHistory.run());
        AdminNewsChrome.add(tools, history, 10);
        Button bluetooth = new Button(activity);
        bluetooth.setTag("admin-news-bluetooth-tools");
        OwnerUi.setText(bluetooth, "مدیریت آزمون بلوتوث");
        AdminNewsChrome.button(bluetooth, false);
        bluetooth.setOnClickListener(view -> openBluetoothTools.run());
        AdminNewsChrome.add(tools, bluetooth, 8);
        AdminNewsChrome.add(stack, tools, 12);
        // A polite live region makes accessibility services announce validation and send-progress
        // messages as they change.
        TextView feedback = AdminNewsChrome.text(activity, "", 12, AdminNewsChrome.INK, false);
        feedback.setTag("admin-news-feedback"); feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        AdminNewsChrome.add(stack, feedback, 10);
        ScrollView viewport = AdminNewsChrome.scroll(activity, stack, "admin-news-scroll");
        return new Composer(stack, hosts, viewport,
                title, input, alarm, volume, volumeLabel, feedback);
    }

    /**
     * The history tool replaces any earlier history window. The Bluetooth tool works only when the
     * host activity is a MainActivity.
     */
    private void compose() {
        if (!available() || session == null) return;
        Composer ui = buildComposer(activity, () -> {
            if (history != null) history.close();
            history = new AdminAnnouncementHistory(activity, ledger, session, refresh);
            history.open();
        }, () -> {
            if (activity instanceof MainActivity) DrillTest.coordinator((MainActivity)activity);
        }, this::editPageNews);
        OnlineHostStatus.attach(activity, ui.hosts, this::available);
        AdminNewsChrome.hostStatus(ui.hosts);
        if (pinnedNews != null) pinnedNews.close();
        // Attached views receive available as a liveness check; a previous pinned news tool is
        // closed before the new one attaches.
        pinnedNews = NewsPinAdmin.attach(activity, ui.content, ledger, session, refresh, this::available);
        EditText title = ui.title; EditText input = ui.input;
        CheckBox alarm = ui.alarm; SeekBar volume = ui.volume; TextView feedback = ui.feedback;
        // The positive button gets no listener here and is wired after show(), so a click keeps
        // the dialog open for validation instead of dismissing it.
        dialog = new OwnerUi.Builder(activity).setTitle("مدیریت اطلاعات فوری")
                .setView(ui.viewport)
                .setNegativeButton("بستن", (d, w) -> close())
                .setPositiveButton("بررسی و ارسال", null).create();
        dialog.setOnCancelListener(d -> close()); dialog.show(); protect(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String cleanTitle = title.getText().toString().trim();
            String text = input.getText().toString().trim();
            // A validation failure shows the exception message both inline and as a toast, and the
            // composer stays open for edits.
            try { CharityAnnouncements.validateText(cleanTitle, text); }
            catch (Exception exception) {
                OwnerUi.setText(feedback, exception.getMessage());
                OwnerUi.toast(activity, exception.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
            boolean requested = alarm.isChecked();
            // Sends 1 to 5; the review text shows it times 20, e.g. progress 2 → 3 → 60%.
            int alertVolume = volume.getProgress() + 1;
            // Only one review dialog exists at a time; confirming it sends the already trimmed
            // title and body.
            if (reviewDialog != null) reviewDialog.dismiss();
            reviewDialog = new OwnerUi.Builder(activity).setTitle(cleanTitle)
                    .setMessage(text + (requested ? "\n\nهشدار: این پیام همراه با آژیر و هشدار رنگی برای همه ارسال می‌شود. شدت آژیر: " + (alertVolume * 20) + "٪" : ""))
                    .setNegativeButton("بازگشت", null)
                    .setPositiveButton("تأیید و ارسال", (d, w) -> publish(cleanTitle, text, requested, alertVolume, feedback)).show();
            protect(reviewDialog);
        });
    }

    /**
     * page 0 means all four pages and 1 to 4 a single page; the label array has digits only for
     * indexes 1 to 4.
     */
    static Button pageNewsButton(Activity activity, int page, IntConsumer openPageNews) {
        PageUrgentNews.source(page);
        Button button = new Button(activity); button.setTag(page == 0 ? "admin-news-all-pages" : "admin-news-page-" + page);
        String label = page == 0 ? "نوشتن خبر برای هر چهار صفحه"
                : "خبر صفحه\u0654 " + new String[]{"", "۱", "۲", "۳", "۴"}[page];
        OwnerUi.setText(button, label);
        button.setContentDescription(OwnerUi.text(PageUrgentNews.source(page)));
        AdminNewsChrome.button(button, page == 0);
        button.setOnClickListener(view -> openPageNews.accept(page));
        return button;
    }

    /**
     * Needs a live session and no request in flight. A new editor replaces any open one, and when
     * it finishes the whole panel closes and the caller refreshes.
     */
    private void editPageNews(int page) {
        if (!available() || session == null) {
            OwnerUi.toast(activity, "ابتدا دوباره با رمز مدیر وارد شوید.", Toast.LENGTH_LONG).show();
            return;
        }
        if (busy) {
            OwnerUi.toast(activity, "درخواست قبلی هنوز در حال انجام است.", Toast.LENGTH_LONG).show();
            return;
        }
        if (pageNewsEditor != null) pageNewsEditor.close();
        pageNewsEditor = new PageNewsEditor(activity, ledger, session, page, () -> {
            close();
            if (refresh != null) refresh.run();
        });
        pageNewsEditor.open();
    }

    /**
     * Disables the send button and captures the current session, so the thread uses the session
     * that existed when send was confirmed.
     */
    private void publish(String title, String text, boolean alarm, int volume, TextView feedback) {
        if (!available() || busy || session == null) {
            OwnerUi.toast(activity, "نشست را بررسی کنید؛ ممکن است درخواست قبلی هنوز در حال انجام باشد.", Toast.LENGTH_LONG).show();
            return;
        }
        busy = true; OwnerUi.toast(activity, "در حال ثبت اطلاعیه…", Toast.LENGTH_SHORT).show();
        OwnerUi.setText(feedback, "در حال ثبت اطلاعیه…"); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        AdminClient.Session current = session;
        new Thread(() -> {
            String error = null;
            try { AdminClient.publish(activity.getApplicationContext(), ledger, current, title, text, alarm, volume); }
            catch (Exception exception) { error = exception.getMessage() == null ? "اطلاعیه ثبت نشد؛ دوباره تلاش کنید." : exception.getMessage(); }
            String failure = error;
            activity.runOnUiThread(() -> {
                // busy is cleared before the availability check, so the flag is reset even if the
                // panel closed meanwhile.
                busy = false; if (!available()) return;
                if (failure != null) {
                    OwnerUi.setText(feedback, failure);
                    // After a failure the send button becomes a re-login: it closes the session,
                    // dismisses the composer and calls open() again, which works because the panel
                    // is not marked closed.
                    Button retry = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    OwnerUi.setText(retry, "ورود دوباره");
                    retry.setEnabled(true);
                    retry.setOnClickListener(view -> { if (session != null) session.close(); session = null; dialog.dismiss(); open(); });
                } else { close(); if (refresh != null) refresh.run(); OwnerUi.toast(activity, "اطلاعیه ثبت شد؛ اعضا پس از دریافت پیام اعلان خواهند داشت.", Toast.LENGTH_LONG).show(); }
            });
        }, "charity-admin-publish").start();
    }

    /**
     * Sets closed first so pending callbacks stop at available(); each later step checks for null,
     * so repeated calls are harmless. The session is closed here unless it was already handed to
     * the consumer.
     */
    void close() {
        closed = true;
        if (pinnedNews != null) { pinnedNews.close(); pinnedNews = null; }
        loginAttempt.close();
        if (loginFeedback != null) { loginFeedback.cancel(); loginFeedback = null; }
        if (pageNewsEditor != null) { pageNewsEditor.close(); pageNewsEditor = null; }
        removeHiddenCode();
        if (history != null) { history.close(); history = null; }
        if (session != null) session.close(); session = null;
        if (reviewDialog != null) { reviewDialog.dismiss(); reviewDialog = null; }
        if (dialog != null) { dialog.dismiss(); dialog = null; }
    }
}
