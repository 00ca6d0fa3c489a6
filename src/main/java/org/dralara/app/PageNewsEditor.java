/*
 * Builds an admin dialog for writing a page's urgent news text, choosing an optional alarm and its
 * strength, and publishing it on a background thread. The constructors install a Sender and a
 * validity check: either ones bound to an AdminClient session, or ones supplied by the caller.
 * open() shows the dialog. submit() validates the text, records the request as pending, locks the
 * controls and sends it on a worker thread. Results return through runOnUiThread, so the shared
 * flags and pending fields are only touched on the UI thread. When the session has expired,
 * reauthenticate() logs in again and re-runs submit(). close() ends everything.
 */
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.BooleanSupplier;

final class PageNewsEditor {
    /**
     * Publish call used by submit(); throwing signals failure, and the exception's message is
     * shown to the user as the reason.
     */
    interface Sender {
        void send(String title, String text, boolean urgent, int alarmLevel) throws Exception;
    }

    final Activity owner;
    final int page;
    final Runnable completed;
    final LinearLayout content;
    final EditText input;
    final CheckBox alarm;
    final TextView volumeLabel;
    final SeekBar volume;
    final TextView feedback;
    final Button save;

    /**
     * Read at call time by the lambdas of the first constructor, so a session swapped in by
     * reauthenticate() is used by later sends.
     */
    private AdminClient.Session session;
    private Sender sender;
    private BooleanSupplier valid;
    /**
     * True only after reauthenticate() installs a session this editor created, so close() closes
     * that one and leaves a caller-supplied session open.
     */
    private boolean ownSession;
    /**
     * Set by close(); makes submit() a no-op and makes the worker callbacks drop their results.
     */
    private boolean closed;
    /**
     * True while a send thread is running; it locks every control, including save and the dialog's
     * close button.
     */
    private boolean busy;
    /**
     * The last submitted request until the server confirms it. While set, the editing controls
     * stay locked and a retry resends these exact values.
     */
    private String pendingText;
    private boolean pendingAlarm;
    private int pendingLevel;
    private AlertDialog dialog;
    private AlertDialog loginDialog;

    PageNewsEditor(
            Activity owner,
            Ledger ledger,
            AdminClient.Session session,
            int page,
            Runnable completed
    ) {
        // Builds the whole UI first; the session and lambdas are attached afterwards because the
        // shared constructor does not know about them.
        this(owner, page, completed);
        this.session = session;
        valid = () -> this.session != null && this.session.valid();
        sender = (title, text, urgent, level) -> AdminClient.publish(
                owner.getApplicationContext(), ledger, this.session, title, text, urgent, level);
    }

    PageNewsEditor(
            Activity owner,
            int page,
            Runnable completed,
            Sender sender,
            BooleanSupplier valid
    ) {
        this(owner, page, completed);
        this.sender = sender;
        this.valid = valid;
    }

    private PageNewsEditor(Activity owner, int page, Runnable completed) {
        PageUrgentNews.source(page);
        this.owner = owner;
        this.page = page;
        this.completed = completed;

        content = AdminNewsChrome.column(owner, "admin-page-news-editor", 14);
        content.setTag(UiTextWindows.SKIP);
        content.setBackgroundColor(0xFFFCFDF9);

        LinearLayout fields = AdminNewsChrome.column(
                owner, "admin-page-news-fields", 0);
        LinearLayout intro = AdminNewsChrome.card(
                owner, "admin-page-news-intro", true);
        // Page 0 stands for all four pages (see the save button tag), so it gets its own heading
        // and explanation.
        AdminNewsChrome.heading(intro,
                page == 0
                        ? "یک خبر برای هر چهار صفحه"
                        : "خبر اختصاصی همین صفحه",
                page == 0
                        ? "با یک بار ثبت، خبر روی هر چهار صفحه قرار می‌گیرد و هر گوشی پس از دریافت فقط یک اعلان می‌گیرد. خبر اختصاصیِ جدیدتر فقط متن همان صفحه را تغییر می‌دهد."
                        : "این متن برای همهٔ کاربران در همین صفحه به‌روزرسانی می‌شود. اعلان پس از دریافت خبر نمایش داده می‌شود.",
                true);
        AdminNewsChrome.add(fields, intro, 0);

        LinearLayout writing = AdminNewsChrome.card(
                owner, "admin-page-news-writing", false);
        AdminNewsChrome.heading(writing, "متن خبر", null, false);
        input = new EditText(owner);
        input.setTag("admin-page-news-input");
        // Keeps the framework from restoring old text from saved state, and excludes the field
        // from autofill.
        input.setSaveEnabled(false);
        input.setImportantForAutofill(
                View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        input.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMinLines(4);
        input.setMaxLines(8);
        // The 6000 limit matches the maximum quoted in submit()'s validation message.
        input.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(6000)
        });
        // Prefills the field with the text currently stored for this page, so the admin edits
        // rather than retypes.
        OwnerUi.setText(input, PageUrgentNews.text(owner, page));
        AdminNewsChrome.input(input, "خبر را اینجا بنویسید…", false);
        AdminNewsChrome.add(writing, input, 10);
        AdminNewsChrome.add(fields, writing, 12);

        LinearLayout toneCard = AdminNewsChrome.card(
                owner, "admin-page-news-alerts", false);
        AdminNewsChrome.heading(
                toneCard, "هشدار همراه خبر", null, false);
        alarm = new CheckBox(owner);
        alarm.setTag("admin-page-news-alarm");
        OwnerUi.setText(alarm, "همراه با آژیر و هشدار رنگی");
        AdminNewsChrome.alarm(alarm);
        AdminNewsChrome.add(toneCard, alarm, 6);
        volumeLabel = AdminNewsChrome.text(owner, "شدت آژیر: ۶۰٪",
                13, 0xFF0B1424, true);
        volumeLabel.setTag("admin-page-news-volume-label");
        AdminNewsChrome.add(toneCard, volumeLabel, 5);
        volume = new SeekBar(owner);
        volume.setTag("admin-page-news-volume");
        // Progress 0..4 maps to level progress+1 (1..5) and to label percent (progress+1)*20. The
        // default progress 2 gives level 3 and 60%, which matches the initial label text.
        volume.setMax(4);
        volume.setProgress(2);
        // Disabled and dimmed until the alarm box is checked.
        volume.setEnabled(false);
        volume.setContentDescription(OwnerUi.text(
                "شدت آژیر گیرندگان، از بیست تا صد درصد"));
        AdminNewsChrome.volume(volume);
        AdminNewsChrome.add(toneCard, volume, 0);
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(
                    SeekBar ignored, int progress, boolean user) {
                OwnerUi.setText(volumeLabel,
                        "شدت آژیر: " + (progress + 1) * 20 + "٪");
            }

            public void onStartTrackingTouch(SeekBar ignored) {
            }

            public void onStopTrackingTouch(SeekBar ignored) {
            }
        });
        alarm.setOnCheckedChangeListener((ignored, checked) -> {
            // Also checks busy and pendingText, so ticking the box cannot unlock the slider during
            // a send or while a request is unconfirmed.
            volume.setEnabled(checked && !busy && pendingText == null);
            volume.setAlpha(checked ? 1f : 0.45f);
            volumeLabel.setAlpha(checked ? 1f : 0.45f);
        });
        volumeLabel.setAlpha(0.45f);
        volume.setAlpha(0.45f);
        AdminNewsChrome.add(toneCard, AdminNewsChrome.text(owner,
                "آژیر تابع تنظیمات اعلان و صدای گوشی گیرنده است.",
                12, 0xFF526776, false), 5);
        AdminNewsChrome.add(fields, toneCard, 12);

        // Caps the scroll area so the feedback line and save button stay visible below it.
        ScrollView fieldsScroll = new ScrollView(owner) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // Uses the given height when it is bounded. Otherwise it falls back to the screen
                // height minus 140dp, with a floor of 320dp. For example, screenHeightDp 700 gives
                // 560dp, and 200 gives 180dp.
                int availableHeight = MeasureSpec.getSize(heightSpec);
                if (MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED ||
                        availableHeight == 0) {
                    availableHeight = dp(Math.max(
                            320,
                            getResources().getConfiguration()
                                    .screenHeightDp) - 140);
                }
                int siblingHeight = 0;
                // Sums the heights and vertical margins of the visible siblings (feedback line and
                // save button), so the scroll area gets only what is left.
                if (getParent() instanceof LinearLayout) {
                    LinearLayout parent =
                            (LinearLayout) getParent();
                    for (int index = 0;
                         index < parent.getChildCount();
                         index++) {
                        View child = parent.getChildAt(index);
                        if (child == this ||
                                child.getVisibility() == View.GONE) {
                            continue;
                        }
                        LinearLayout.LayoutParams childParams =
                                (LinearLayout.LayoutParams)
                                        child.getLayoutParams();
                        // Measures each sibling with unbounded height so its natural height is
                        // known before this view's own measure completes.
                        child.measure(
                                ViewGroup.getChildMeasureSpec(
                                        widthSpec, 0,
                                        childParams.width),
                                MeasureSpec.makeMeasureSpec(
                                        0, MeasureSpec.UNSPECIFIED));
                        siblingHeight += child.getMeasuredHeight() +
                                childParams.topMargin +
                                childParams.bottomMargin;
                    }
                }
                // Clamps the result to 0..480dp. Example at density 2: 1200px available minus
                // 200px of siblings gives 1000px, capped to 960px. AT_MOST lets short content wrap
                // smaller.
                int allowed = Math.max(
                        0,
                        Math.min(dp(480),
                                availableHeight - siblingHeight));
                super.onMeasure(
                        widthSpec,
                        MeasureSpec.makeMeasureSpec(
                                allowed, MeasureSpec.AT_MOST));
            }
        };
        fieldsScroll.setTag("admin-page-news-scroll");
        fieldsScroll.setScrollBarSize(dp(2));
        fieldsScroll.setScrollbarFadingEnabled(true);
        fieldsScroll.setClipToPadding(false);
        fieldsScroll.addView(
                fields,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT));
        content.addView(
                fieldsScroll,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

        feedback = AdminNewsChrome.text(owner, "",
                12, 0xFF0B1424, false);
        feedback.setTag("admin-page-news-feedback");
        // The minimum height stops the layout jumping when a message appears. The polite live
        // region makes screen readers announce each status change.
        feedback.setMinHeight(dp(22));
        feedback.setAccessibilityLiveRegion(
                View.ACCESSIBILITY_LIVE_REGION_POLITE);
        AdminNewsChrome.add(content, feedback, 8);
        save = new Button(owner);
        save.setTag(page == 0
                ? "admin-news-save-all-pages"
                : "admin-news-save-page-" + page);
        OwnerUi.setText(save, page == 0
                ? "ثبت خبر برای هر چهار صفحه"
                : "ذخیره و ارسال اعلان");
        AdminNewsChrome.button(save, true);
        AdminNewsChrome.add(content, save, 6);
        // The same submit() path serves first sends and retries.
        save.setOnClickListener(view -> submit());
    }

    /**
     * Rounds to the nearest pixel; for example, 22dp at density 2.75 is 60.5, which becomes 61px.
     */
    private int dp(int value) {
        return Math.round(value * owner.getResources().
                getDisplayMetrics().density);
    }

    /**
     * Must run before controls() can reach the dialog's buttons, since AlertDialog creates them
     * only when shown.
     */
    void open() {
        dialog = new OwnerUi.Builder(owner)
                .setTitle(page == 0
                        ? "خبر هر چهار صفحه"
                        : PageUrgentNews.source(page))
                .setView(content)
                .setNegativeButton(
                        "بستن",
                        (ignored, which) -> close())
                .create();
        // Back-press or outside-tap cancellation takes the same cleanup path as the close button.
        dialog.setOnCancelListener(ignored -> close());
        dialog.show();
        // FLAG_SECURE keeps screenshots and screen recording from capturing the news text.
        dialog.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SECURE);
        // Resizing for the keyboard triggers a new measure, so the scroll cap shrinks and the save
        // button stays above the keyboard.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams
                        .SOFT_INPUT_ADJUST_RESIZE);
        AdminNewsChrome.dialog(dialog);
    }

    /**
     * Always updates the inline line; a toast is added only once open() has created the dialog.
     */
    private void status(String message) {
        OwnerUi.setText(feedback, message);
        if (dialog != null) {
            OwnerUi.toast(owner, message, Toast.LENGTH_LONG).show();
        }
    }

    private void controls() {
        // Editing is locked while sending or while a request is unconfirmed. Save stays enabled
        // when only pending, so the same request can be retried.
        boolean enabled = !busy && pendingText == null;
        input.setEnabled(enabled);
        alarm.setEnabled(enabled);
        volume.setEnabled(
                enabled && alarm.isChecked());
        save.setEnabled(!busy);
        if (dialog != null) {
            dialog.setCancelable(!busy);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setEnabled(!busy);
        }
    }

    void submit() {
        if (closed) {
            return;
        }
        if (busy) {
            status("ارسال در حال انجام است…");
            return;
        }
        // With an unconfirmed request, it does not relogin automatically, since the earlier send
        // may have landed; the admin is told to check existing announcements first. Without one,
        // the text is kept and a login prompt opens if the dialog exists.
        if (!valid.getAsBoolean()) {
            if (pendingText != null) {
                status("نشست مدیر تمام شده است. پیش از ارسال دوباره، فهرست اطلاعیه‌های قبلی را بررسی کنید؛ نتیجهٔ درخواست قبلی هنوز تأیید نشده است.");
            } else {
                status("نشست مدیر پایان یافته است؛ متن حفظ شده است. دوباره وارد شوید.");
                if (dialog != null) {
                    reauthenticate();
                }
            }
            return;
        }

        // A pending (unconfirmed) request is resent unchanged instead of the edited fields.
        String text = pendingText != null
                ? pendingText : input.getText().toString();
        boolean urgent = pendingText != null
                ? pendingAlarm : alarm.isChecked();
        int level = pendingText != null
                ? pendingLevel : volume.getProgress() + 1;
        try {
            // Any validation exception maps to one generic message about empty or overlong text.
            CharityAnnouncements.validateText(PageUrgentNews.title(page), text);
        } catch (Exception error) {
            status("متن اخبار را وارد کنید؛ حداکثر 6000 نویسه.");
            return;
        }

        // Recorded before sending, so a failure leaves the exact request ready for retry with
        // editing still locked.
        pendingText = text;
        pendingAlarm = urgent;
        pendingLevel = level;
        busy = true;
        controls();
        OwnerUi.setText(save, "در حال ذخیره و ارسال…");
        status("در حال دریافت تأیید از سرور…");

        // The network call runs off the UI thread. A null or blank error message falls back to the
        // exception's simple class name, so the status never ends empty.
        new Thread(() -> {
            String failure = null;
            try {
                sender.send(PageUrgentNews.title(page), text, urgent, level);
            } catch (Exception error) {
                String message = error.getMessage();
                failure = message == null || message.trim().isEmpty()
                        ? error.getClass().getSimpleName() : message;
            }
            final String result = failure;
            owner.runOnUiThread(() -> {
                // Busy is cleared even when closed, so the flag never stays stuck. Views are left
                // alone once the editor or activity is going away.
                busy = false;
                if (closed || owner.isFinishing() || owner.isDestroyed()) {
                    return;
                }
                controls();
                if (result != null) {
                    OwnerUi.setText(save, "بررسی نتیجه و تلاش دوباره");
                    status("ثبت تأیید نشد؛ متن شما حفظ شده است. "
                            + result);
                    return;
                }
                // Only a confirmed send clears the pending request.
                pendingText = null;
                status(page == 0
                        ? "خبر برای هر چهار صفحه ثبت شد؛ پس از دریافت روی گوشی‌ها نمایش داده می‌شود."
                        : "ثبت و ارسال تأیید شد؛ اعلان پس از دریافت روی گوشی‌ها نمایش داده می‌شود.");
                // The completion callback runs on the UI thread and only after a confirmed send.
                if (completed != null) {
                    completed.run();
                }
            });
        }, "page-news-publish").start();
    }

    /**
     * Guards against stacking a second login prompt when submit() runs repeatedly.
     */
    private void reauthenticate() {
        if (loginDialog != null && loginDialog.isShowing()) {
            return;
        }
        EditText code = new EditText(owner);
        // Numeric password input of at most 12 digits, excluded from saved state and autofill like
        // the news field.
        code.setInputType(InputType.TYPE_CLASS_NUMBER |
                InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        code.setSingleLine(true);
        code.setSaveEnabled(false);
        code.setImportantForAutofill(
                View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        code.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(12)
        });
        loginDialog = new OwnerUi.Builder(owner)
                .setTitle("ورود دوباره؛ متن حفظ شده است")
                .setView(code)
                .setNegativeButton("انصراف", null)
                .setPositiveButton(
                        "ورود و ادامهٔ ارسال",
                        null)
                .create();
        loginDialog.show();
        loginDialog.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SECURE);
        // The positive listener is attached after show() rather than through the builder, so a
        // rejected code keeps the dialog open instead of auto-dismissing it.
        loginDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(ignoredButton -> {
                    String value = code.getText().toString();
                    try {
                        AdminClient.validateCode(value);
                    } catch (Exception error) {
                        code.setError(OwnerUi.text(error.getMessage()));
                        return;
                    }
                    // Disabled while the login thread runs so repeated taps cannot start parallel
                    // logins.
                    loginDialog.getButton(
                            AlertDialog.BUTTON_POSITIVE)
                            .setEnabled(false);
                    new Thread(() -> {
                        AdminClient.Session fresh;
                        String failure;
                        try {
                            fresh = AdminClient.login(owner.getApplicationContext(), value);
                            failure = null;
                        } catch (Exception error) {
                            fresh = null;
                            failure = error.getMessage();
                        }
                        AdminClient.Session bound = fresh;
                        String message = failure;
                        owner.runOnUiThread(() -> {
                            // If the editor closed meanwhile, the new session is closed at once so
                            // it is not left open.
                            if (closed) {
                                if (bound != null) {
                                    bound.close();
                                }
                                return;
                            }
                            loginDialog.getButton(
                                    AlertDialog.BUTTON_POSITIVE)
                                    .setEnabled(true);
                            if (bound == null) {
                                code.setError(OwnerUi.text(message == null
                                        ? "ورود انجام نشد؛ دوباره تلاش کنید."
                                        : message));
                                return;
                            }
                            // The session being replaced is closed, whether it came from the
                            // caller or from an earlier relogin.
                            if (session != null) {
                                session.close();
                            }
                            session = bound;
                            ownSession = true;
                            OwnerUi.setText(code, "");
                            loginDialog.dismiss();
                            // Pending is null on this path (relogin only starts without a pending
                            // request), so the resend reads the current fields.
                            submit();
                        });
                    }, "page-news-relogin").start();
                });
    }

    void close() {
        // Set first so any worker callback still in flight sees it and stops.
        closed = true;
        if (ownSession && session != null) {
            session.close();
        }
        if (loginDialog != null) {
            loginDialog.dismiss();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
