/*
 * Runs an admin dialog for writing Arabic news, confirming it, and sending publish, history and
 * retract requests through AdminClient on worker threads, with each result applied back on the UI
 * thread. One busy flag allows only one request at a time: every entry point returns while it is
 * set, and controls() greys out the matching inputs. The panel is tied to its TextLaboratory
 * through available(), and a check every second closes everything once the lab is inactive or
 * replaced, or the activity is finishing or destroyed. Publish and retract reuse a random command
 * id when the same request is retried, and close() ends the text reset that show() began.
 */
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Admin dialog for writing, reviewing, publishing and retracting Arabic-only news. */
final class ArabicNewsPanel {
  private final Activity owner;
  private final TextLaboratory lab;
  private final Ledger ledger;
  /**
   * Main-looper handler that runs the once-a-second expiry check on the UI thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Ids of history rows already shown in the open history dialog; an id that appears again on a
   * later page is skipped, so each news item gets at most one row.
   */
  private final Set<String> ids = new HashSet<>();
  /**
   * Maps a news id to the command id of its retract request; a failed retract keeps the entry, so
   * the next attempt for that id sends the same command, and only success removes it.
   */
  private final Map<String, String> deleteCommands = new HashMap<>();
  private EditText title;
  private EditText body;
  private OptionalDraftTranslation titleTranslation;
  private OptionalDraftTranslation bodyTranslation;
  private CheckBox alarm;
  private SeekBar level;
  private Button submit;
  private Button more;
  private TextView status;
  private LinearLayout historyRows;
  private AlertDialog dialog;
  private AlertDialog review;
  private AlertDialog history;
  /**
   * True while one request runs on a worker thread; it is set on the UI thread before the thread
   * starts and cleared on the UI thread when the result arrives.
   */
  private boolean busy;
  /**
   * Set once by close(); from then on available() is false, so late results and callbacks leave
   * the UI alone.
   */
  private boolean closed;
  /**
   * JSON text of the last publish attempt, paired with pendingCommand, which holds the command id
   * sent for it.
   */
  private String pendingPayload;
  private String pendingCommand;
  /**
   * History paging cursor: zero asks for the newest page, and a zero "next" in a response marks
   * the end of the history.
   */
  private long before;

  private ArabicNewsPanel(TextLaboratory laboratory) {
    lab = laboratory;
    owner = laboratory.owner;
    // Every request from this panel is sent with this ledger and the lab's session.
    ledger = laboratory.owner.inboxLedger();
  }

  /**
   * Opens the panel only when the laboratory is active, is still the activity's current text lab,
   * and grants a text reset; otherwise nothing is shown. If building the UI throws, close() runs
   * first so the reset is ended before the exception is rethrown.
   */
  static void show(TextLaboratory laboratory) {
    if (laboratory == null
        || !laboratory.active()
        || laboratory.owner.textLab != laboratory
        || !laboratory.beginTextReset()) {
      return;
    }
    ArabicNewsPanel panel = new ArabicNewsPanel(laboratory);
    try {
      panel.open();
    } catch (RuntimeException error) {
      panel.close();
      throw error;
    }
  }

  /**
   * Every callback checks this before touching state, and it turns false as soon as the panel is
   * closed, the lab is replaced or inactive, or the activity is going away.
   */
  private boolean available() {
    return !closed
        && lab.active()
        && lab.owner.textLab == lab
        && !owner.isFinishing()
        && !owner.isDestroyed();
  }

  private void open() {
    LinearLayout content = AdminNewsChrome.column(owner, "arabic-news-panel", 14);
    // Marked so UiTextWindows skips this panel.
    content.setTag(UiTextWindows.SKIP);
    content.setBackgroundColor(0xfffcfdf9);
    AdminNewsChrome.heading(
        content,
        "اخبار عربی",
        "این بخش فقط برای برنامهٔ عربی است؛ خبرهای نسخهٔ فارسی تغییر نمی‌کنند. متن عربی را خودتان بنویسید.",
        false);

    title = new EditText(owner);
    OwnerUi.setText(title, "أخبار الاستعداد للتحرّك");
    title.setSingleLine(true);
    title.setSaveEnabled(false);
    title.setTag("arabic-news-title");
    AdminNewsChrome.input(title, "عنوان عربی", true);
    AdminNewsChrome.add(content, title, 14);
    AdminNewsChrome.add(
        content,
        AdminNewsChrome.text(
            owner, "ترجمهٔ اختیاری عنوان", 12, -11376778, false),
        6);
    // Each translation editor gets available() as a callback, and translationReady() checks both
    // editors before review and publish.
    titleTranslation = AdminNewsChrome.translation(owner, title, this::available, 120);
    AdminNewsChrome.add(content, titleTranslation, 4);

    body = new EditText(owner);
    body.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    body.setMinLines(5);
    body.setSaveEnabled(false);
    body.setTag("arabic-news-body");
    AdminNewsChrome.input(body, "متن خبر را به عربی اینجا بنویسید…", false);
    AdminNewsChrome.add(content, body, 10);
    AdminNewsChrome.add(
        content,
        AdminNewsChrome.text(
            owner, "ترجمهٔ اختیاری متن", 12, -11376778, false),
        6);
    bodyTranslation = AdminNewsChrome.translation(owner, body, this::available, 12000);
    AdminNewsChrome.add(content, bodyTranslation, 4);

    alarm = new CheckBox(owner);
    OwnerUi.setText(alarm, "ارسال همراه با آژیر");
    alarm.setTag("arabic-news-alarm");
    AdminNewsChrome.alarm(alarm);
    AdminNewsChrome.add(content, alarm, 10);
    final TextView intensity =
        AdminNewsChrome.text(owner, "شدت آژیر: ۶۰٪", 13, -11376778, false);
    AdminNewsChrome.add(content, intensity, 3);
    level = new SeekBar(owner);
    // Five steps, 0 to 4, starting in the middle; the label shows (step + 1) * 20 percent, so step
    // 2 reads 60 and step 4 reads 100, and publish sends step + 1, a level from 1 to 5.
    level.setMax(4);
    level.setProgress(2);
    // Stays disabled until the alarm box is ticked.
    level.setEnabled(false);
    AdminNewsChrome.volume(level);
    AdminNewsChrome.add(content, level, 0);
    level.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar control, int value, boolean fromUser) {
            OwnerUi.setText(intensity, "شدت آژیر: " + ((value + 1) * 20) + "٪");
          }

          @Override
          public void onStartTrackingTouch(SeekBar control) {}

          @Override
          public void onStopTrackingTouch(SeekBar control) {}
        });
    // The level slider follows the alarm box but stays off while a request is running.
    alarm.setOnCheckedChangeListener((control, checked) -> level.setEnabled(checked && !busy));

    Button historyButton = new Button(owner);
    OwnerUi.setText(historyButton, "سابقه و حذف خبرهای عربی");
    historyButton.setTag("arabic-news-history");
    AdminNewsChrome.button(historyButton, false);
    historyButton.setOnClickListener(
        view -> {
          // History can only be opened while no request is running.
          if (!busy) openHistory();
        });
    AdminNewsChrome.add(content, historyButton, 12);

    status =
        AdminNewsChrome.text(
            owner,
            "ثبت فقط با تأیید امضاشدهٔ سرور موفق اعلام می‌شود. اگر نشست پایان یافت، متن را نگه دارید و دوباره وارد آزمایشگاه شوید.",
            12,
            -11376778,
            false);
    // A polite live region makes screen readers announce each new status message.
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    AdminNewsChrome.add(content, status, 12);

    dialog =
        new OwnerUi.Builder(owner)
            .setTitle("مدیریت اخبار عربی")
            .setView(AdminNewsChrome.scroll(owner, content, "arabic-news-scroll"))
            .setNegativeButton("بستن", (ignored, which) -> close())
            .setPositiveButton("بررسی و ارسال", null)
            .create();
    dialog.setOnCancelListener(ignored -> close());
    dialog.show();
    // FLAG_SECURE blocks screenshots and display on non-secure screens; the window only exists
    // after show().
    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    AdminNewsChrome.dialog(dialog);
    submit = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    submit.setOnClickListener(view -> review());
    // Starts the expiry loop, which runs until the panel becomes unavailable.
    handler.post(expiry);
  }

  /**
   * Reschedules itself every second while available() holds, and closes the panel on the first
   * failed check; close() removes any pending run from the handler.
   */
  private final Runnable expiry =
      new Runnable() {
        @Override
        public void run() {
          if (!available()) close();
          else handler.postDelayed(this, 1_000);
        }
      };

  /**
   * Title, body and alarm follow only the busy flag. Submit, translations and the history button
   * also require availability; the history button stays off once the history has reached its end.
   */
  private void controls() {
    if (titleTranslation != null) {
      titleTranslation.setEditorEnabled(!busy && available());
    }
    if (bodyTranslation != null) {
      bodyTranslation.setEditorEnabled(!busy && available());
    }
    if (submit != null) submit.setEnabled(!busy && available());
    if (title != null) title.setEnabled(!busy);
    if (body != null) body.setEnabled(!busy);
    if (alarm != null) alarm.setEnabled(!busy);
    if (level != null) level.setEnabled(!busy && alarm.isChecked());
    // While no rows have been shown yet, the button stays enabled even with a zero cursor, so a
    // failed first fetch can be retried.
    if (more != null) more.setEnabled(!busy && available() && (before != 0 || ids.isEmpty()));
  }

  private void review() {
    if (!available() || busy) return;
    if (!translationReady()) return;
    // Title and body are trimmed and validated here, and the values shown in the confirmation are
    // the ones captured for publish, so edits made while it is open are not sent.
    final String titleText = title.getText().toString().trim();
    final String bodyText = body.getText().toString().trim();
    try {
      CharityAnnouncements.validateText(titleText, bodyText);
    } catch (Exception invalid) {
      OwnerUi.setText(status, invalid.getMessage());
      return;
    }
    final boolean alert = alarm.isChecked();
    // Slider progress 0 to 4 becomes a level from 1 to 5.
    final int seekLevel = level.getProgress() + 1;
    // Only one confirmation dialog exists at a time.
    if (review != null) review.dismiss();
    review =
        new OwnerUi.Builder(owner)
            .setTitle(ArabicText.trustedText(titleText))
            .setMessage(
                ArabicText.trustedText(
                    bodyText
                        + (alert
                            ? "\n\nاین خبر برای نسخهٔ عربی همراه با آژیر ارسال می‌شود."
                            : "\n\nاین خبر فقط برای نسخهٔ عربی است.")))
            .setNegativeButton("بازگشت", null)
            .setPositiveButton("تأیید و ارسال", (ignored, which) -> publish(titleText, bodyText, alert, seekLevel))
            .show();
    review.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    AdminNewsChrome.dialog(review);
  }

  /**
   * A missing translation editor counts as ready.
   */
  private boolean translationReady() {
    return (titleTranslation == null || titleTranslation.readyToPublish())
        && (bodyTranslation == null || bodyTranslation.readyToPublish());
  }

  private void publish(String titleText, String bodyText, boolean alert, int seekLevel) {
    if (!available() || busy) return;
    if (!translationReady()) return;
    String payload;
    try {
      payload =
          Ledger.obj("title", titleText, "text", bodyText, "alert", alert, "level", seekLevel).toString();
    } catch (Exception payloadProblem) {
      return;
    }
    // Unchanged content keeps its command id, so a retry after a failure sends the same id as the
    // first attempt. For example, a failure followed by a retry with the same text sends one id
    // twice, while editing the body in between sends a new one.
    if (!payload.equals(pendingPayload)) {
      pendingPayload = payload;
      pendingCommand = UUID.randomUUID().toString();
    }
    final String command = pendingCommand;
    busy = true;
    OwnerUi.setText(status, "در حال دریافت تأیید ثبت خبر عربی…");
    controls();
    new Thread(
            () -> {
              Exception error = null;
              try {
                AdminClient.publishArabicNews(
                    owner.getApplicationContext(),
                    ledger,
                    lab.session,
                    titleText,
                    bodyText,
                    alert,
                    seekLevel,
                    command);
              } catch (Exception problem) {
                error = problem;
              }
              final Exception finalError = error;
              owner.runOnUiThread(
                  () -> {
                    // busy is cleared before the availability check, so the flag does not stay set
                    // even when the panel closed while the request ran.
                    busy = false;
                    if (!available()) return;
                    controls();
                    if (finalError != null) {
                      OwnerUi.setText(
                          status, "ثبت تأیید نشد؛ متن شما حفظ شده است. " + finalError.getMessage());
                      // On failure the typed text stays in place and the submit label changes to
                      // invite a retry, which reuses the pending command.
                      OwnerUi.setText(submit, "بررسی نتیجه و تلاش دوباره");
                    } else {
                      // Success forgets the pending command, so the next publish gets a fresh id
                      // even with identical text; only the body is cleared, while the title, alarm
                      // and level stay as they were.
                      pendingCommand = null;
                      pendingPayload = null;
                      OwnerUi.setText(body, "");
                      OwnerUi.setText(
                          status,
                          "ثبت خبر عربی تأیید شد. گوشی‌های نسخهٔ عربی پس از دریافت آن را نمایش می‌دهند.");
                      OwnerUi.setText(submit, "بررسی و ارسال");
                    }
                  });
            },
            "arabic-news-publish")
        .start();
  }

  private void openHistory() {
    if (!available() || busy) return;
    // Reopening replaces any earlier history dialog and resets the seen ids and the cursor, so
    // listing starts again from the newest page.
    if (history != null) history.dismiss();
    ids.clear();
    before = 0;
    LinearLayout root = AdminNewsChrome.column(owner, "arabic-news-history-list", 12);
    historyRows = AdminNewsChrome.column(owner, "arabic-news-history-rows", 0);
    AdminNewsChrome.add(root, historyRows, 0);
    more = new Button(owner);
    OwnerUi.setText(more, "دریافت سابقهٔ خبرهای عربی");
    AdminNewsChrome.button(more, false);
    more.setOnClickListener(view -> loadHistory());
    AdminNewsChrome.add(root, more, 12);
    history =
        new OwnerUi.Builder(owner)
            .setTitle("سابقهٔ اخبار عربی")
            .setView(AdminNewsChrome.scroll(owner, root, "arabic-news-history-scroll"))
            .setNegativeButton("بستن", null)
            .show();
    history.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    AdminNewsChrome.dialog(history);
    // The first page is requested at once; later pages come from the more button.
    loadHistory();
  }

  private void loadHistory() {
    // The history dialog must still be showing, because the rows and the more button belong to it.
    if (!available() || busy || history == null || !history.isShowing()) return;
    busy = true;
    controls();
    // The cursor is captured before the thread starts so the response's next value can be compared
    // with the one actually sent.
    final long cursor = before;
    new Thread(
            () -> {
              Exception error = null;
              JSONObject response = null;
              try {
                response =
                    AdminClient.arabicNewsHistory(
                        owner.getApplicationContext(), ledger, lab.session, cursor);
              } catch (Exception problem) {
                error = problem;
              }
              final Exception finalError = error;
              final JSONObject finalResponse = response;
              owner.runOnUiThread(
                  () -> {
                    busy = false;
                    if (!available() || history == null || !history.isShowing()) return;
                    controls();
                    if (finalError != null) {
                      OwnerUi.setText(more, "دریافت انجام نشد؛ تلاش دوباره");
                      OwnerUi.setText(status, finalError.getMessage());
                      return;
                    }
                    try {
                      JSONArray items = finalResponse.getJSONArray("items");
                      for (int index = 0; index < items.length(); index++) {
                        JSONObject news = items.getJSONObject(index);
                        String id = news.getString("id");
                        // Set.add returns false for an id already shown, which skips overlapping
                        // items between pages.
                        if (!ids.add(id)) continue;
                        LinearLayout row = AdminNewsChrome.card(owner, "arabic-news-row", false);
                        TextView rowTitle =
                            AdminNewsChrome.text(owner, "", 17, -16051164, true);
                        ArabicText.raw(rowTitle, news.getString("title"));
                        AdminNewsChrome.add(row, rowTitle, 0);
                        TextView rowBody =
                            AdminNewsChrome.text(owner, "", 12, -11376778, false);
                        ArabicText.raw(rowBody, news.getString("text"));
                        AdminNewsChrome.add(row, rowBody, 6);
                        AdminNewsChrome.add(
                            row,
                            AdminNewsChrome.text(
                                owner,
                                DateFormat.getDateTimeInstance()
                                    .format(new Date(news.getLong("time"))),
                                11,
                                -11376778,
                                false),
                            6);
                        Button removeButton = new Button(owner);
                        OwnerUi.setText(removeButton, "حذف این خبر عربی برای همه");
                        AdminNewsChrome.button(removeButton, false);
                        // The row view is captured so a confirmed retract can remove exactly this
                        // card.
                        removeButton.setOnClickListener(view -> confirmDelete(id, row));
                        AdminNewsChrome.add(row, removeButton, 9);
                        AdminNewsChrome.add(historyRows, row, 10);
                      }
                      // Stores the cursor for the next page; zero means no older items remain.
                      before = finalResponse.getLong("next");
                      // Label choice: an empty first page with no rows reads as "none yet", a zero
                      // cursor after rows reads as the end, and any other cursor offers older
                      // items.
                      OwnerUi.setText(
                          more,
                          items.length() == 0 && ids.isEmpty()
                              ? "هنوز خبر عربی ثبت نشده است."
                              : before == 0 ? "پایان سابقه" : "دریافت خبرهای قدیمی‌تر");
                      more.setEnabled(before != 0);
                      // A non-zero cursor that did not move would fetch the same page forever, so
                      // it is treated as a malformed response. For example, sending cursor 500 and
                      // receiving next 500 disables the button.
                      if (before != 0 && before == cursor) {
                        throw new Exception("نشانگر سابقه پیش نرفت.");
                      }
                    } catch (Exception malformed) {
                      more.setEnabled(false);
                      OwnerUi.setText(
                          status, "پاسخ سابقه معتبر نبود؛ صفحه را دوباره باز کنید.");
                    }
                  });
            },
            "arabic-news-history")
        .start();
  }

  /**
   * Retracting always goes through this confirmation, and only while the panel is available and
   * idle.
   */
  private void confirmDelete(String id, View row) {
    if (available() && !busy) {
      new OwnerUi.Builder(owner)
          .setTitle("حذف خبر عربی")
          .setMessage(
              "این خبر و اعلان آن پس از همگام‌سازی از نسخهٔ عربی کنار گذاشته می‌شود. این عمل بازگردانی ندارد.")
          .setNegativeButton("بازگشت", null)
          .setPositiveButton("حذف برای همه", (ignored, which) -> remove(id, row))
          .show();
    }
  }

  private void remove(String id, View row) {
    if (!available() || busy) return;
    // The command id for this news id is reused if an earlier retract of it failed, and created
    // otherwise.
    String command = deleteCommands.get(id);
    if (command == null) {
      command = UUID.randomUUID().toString();
      deleteCommands.put(id, command);
    }
    busy = true;
    controls();
    final String finalCommand = command;
    new Thread(
            () -> {
              Exception error = null;
              try {
                AdminClient.retractArabicNews(
                    owner.getApplicationContext(), ledger, lab.session, id, finalCommand);
              } catch (Exception problem) {
                error = problem;
              }
              final Exception finalError = error;
              owner.runOnUiThread(
                  () -> {
                    busy = false;
                    if (!available()) return;
                    controls();
                    if (finalError != null) {
                      OwnerUi.setText(status, "حذف تأیید نشد؛ دوباره تلاش کنید. "
                          + finalError.getMessage());
                      return;
                    }
                    // Success drops the stored command; the id stays in ids, so a later page in
                    // the same dialog that repeats it adds no row.
                    deleteCommands.remove(id);
                    // The card is removed only if it is still attached, since the history dialog
                    // may have been rebuilt meanwhile.
                    if (row.getParent() instanceof ViewGroup) {
                      final ViewGroup parent = (ViewGroup) row.getParent();
                      parent.removeView(row);
                    }
                    OwnerUi.setText(
                        status, "حذف خبر عربی تأیید شد؛ پس از همگام‌سازی اعمال می‌شود.");
                  });
            },
            "arabic-news-retract")
        .start();
  }

  /**
   * Safe to call more than once; only the first call releases the editors, stops the expiry loop,
   * dismisses every dialog and ends the text reset.
   */
  private void close() {
    if (closed) return;
    closed = true;
    if (titleTranslation != null) titleTranslation.close();
    if (bodyTranslation != null) bodyTranslation.close();
    handler.removeCallbacks(expiry);
    if (review != null) review.dismiss();
    if (history != null) history.dismiss();
    if (dialog != null) dialog.dismiss();
    // Ends the text reset that show() obtained through beginTextReset().
    lab.endTextReset();
  }
}
