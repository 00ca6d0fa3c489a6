/*
 * Builds one Android screen, entirely in code, that edits and shows a local sample of a
 * group-charity workflow held in a ScenarioState. isMainPreview chooses between two modes. In
 * standalone mode the screen loads and saves the sample itself and hands the encoded sample to
 * another activity through an explicit intent. In preview mode it receives the encoded sample
 * through an intent extra or saved state and reports every change through onPreviewSampleChanged.
 * Each edit runs as a Change through commit, which snapshots the encoded state, persists,
 * re-renders and rolls back on any exception. render rebuilds the whole view tree from state each
 * time, and every dialog is tracked so all of them can be closed when the sample is replaced or
 * the activity ends.
 */
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The base class behaves as the standalone editor; a subclass switches to preview mode by
 * overriding the three protected hooks that follow, and every branch below tests isMainPreview
 * rather than storing the mode.
 */
public class ScenarioActivity extends Activity {
    /**
     * One key serves three roles: the intent extra carrying the encoded JSON sample, the key in
     * the saved-instance Bundle in preview mode, and the extra that applyToMain sends to the other
     * activity.
     */
    public static final String EXTRA_SCENARIO = "studioScenario";
    private static final int TEAL = 0xff008d88;
    private static final int NAVY = 0xff24335b;
    private static final int MUTED = 0xff647895;
    /**
     * The limit is 65536 bytes counted in UTF-8, not in characters, so Persian text uses it up
     * about twice as fast as ASCII.
     */
    private static final int MAX_SCENARIO_BYTES = 64 * 1024;
    /**
     * Each array index equals a stage number, so index 0 is the data-driven entry and 1 to 6 are
     * the forced stages; the array feeds the editor spinner, the stage chooser, the stage menu
     * title and render's stage label.
     */
    private final String[] stageNames = {
            "خودکار براساس داده‌ها", "۱ · تکمیل گروه", "۲ · دعوت یک نفر", "۳ · نیت کمک",
            "۴ · انتخاب امین و تحویل", "۵ · پرداخت به خیریه", "۶ · وظیفه انجام شد"
    };
    /**
     * Each index is stored as state.background; render applies a palette only for values above 0,
     * so index 0 keeps each stage's own colours.
     */
    private final String[] backgrounds = {
            "رنگ مخصوص هر مرحله", "فیروزه‌ای", "آبی", "بنفش", "کهربایی"
    };
    /**
     * Holds every dialog shown through track, so closeDialogs can dismiss them all when the sample
     * is replaced or the activity is destroyed.
     */
    private final Set<AlertDialog> modals = new HashSet<>();
    /**
     * Replaced as a whole on rollback, on a new preview intent and on reset, so code that runs
     * later must look members up again instead of keeping references from an older state.
     */
    private ScenarioState state;
    private StageAppearance appearance;
    /**
     * Rebuilt by every render call; summary adds its card to whichever page is current, so it must
     * only run during render.
     */
    private LinearLayout page;
    /**
     * Read by lambdas only when their buttons are clicked, after the dialog call has assigned it;
     * openEditor dismisses the previous editor before building a new one.
     */
    private AlertDialog editor;
    private AlertDialog memberStatus;

    /** True when this screen runs as the main app's preview. */
    protected boolean isMainPreview() { return false; }

    /** Called with the encoded sample whenever the preview's sample changes. */
    protected void onPreviewSampleChanged(String encodedScenario) throws Exception {}

    /** Leaves the preview. */
    protected void closeMainPreview() { finish(); }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // From API 35 the window draws behind the system bars, and render's inset listener adds
        // the bar sizes back as padding.
        if (Build.VERSION.SDK_INT >= 35) {
            getWindow().setDecorFitsSystemWindows(false);
        }
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                        View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // Created before the state is loaded, because render calls appearance.apply and the
        // lifecycle callbacks below null-check it.
        appearance = new StageAppearance(this);
        try {
            // In preview mode a saved Bundle wins over the launch intent, so recreation keeps the
            // last accepted sample rather than the original extra; standalone mode ignores both
            // and loads its own stored sample.
            state = isMainPreview()
                    ? decodeScenario(saved != null && saved.containsKey(EXTRA_SCENARIO)
                            ? saved.getString(EXTRA_SCENARIO)
                            : getIntent().getStringExtra(EXTRA_SCENARIO))
                    : ScenarioState.load(this);
            if (isMainPreview()) {
                // Reports the freshly decoded sample at once, so the host receives the re-encoded
                // form and not the raw extra it sent.
                onPreviewSampleChanged(state.encode().toString());
            }
            // render runs before readExtras because readExtras goes through change, which saves
            // and renders again on top of a screen that already exists.
            render();
            // Extras are a sample mutation, never an alternate rendering path:
            // an invalid launch request leaves the last sample on screen.
            if (!isMainPreview()) {
                readExtras(getIntent());
            }
        } catch (Exception e) {
            // Any failure while loading or first rendering, including a missing or oversized
            // preview extra, ends the activity after a long toast.
            Toast.makeText(this, "پیش‌نمایش باز نشد: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the newest intent, so a later recreation or read sees the latest
        // request.
        setIntent(intent);
        if (isMainPreview()) {
            // Validate before replacing the current sample.
            try {
                // Decoding and notifying the host both happen before closeDialogs and the
                // assignment, so a bad extra or a host rejection leaves the current sample and its
                // open dialogs untouched.
                ScenarioState decoded = decodeScenario(intent.getStringExtra(EXTRA_SCENARIO));
                onPreviewSampleChanged(decoded.encode().toString());
                closeDialogs();
                state = decoded;
                render();
            } catch (Exception e) {
                message("اطلاعات نمونه معتبر نیست: " + e.getMessage());
            }
        } else {
            readExtras(intent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Only preview mode stores the sample here; standalone mode gets it back from
        // ScenarioState.load in onCreate.
        if (!isMainPreview() || state == null) {
            return;
        }
        try {
            // If encoding fails nothing is stored, and onCreate then falls back to the intent's
            // extra.
            out.putString(EXTRA_SCENARIO, state.encode().toString());
        } catch (Exception ignored) {
        }
    }

    private static ScenarioState decodeScenario(String encoded) throws Exception {
        if (encoded == null || encoded.isEmpty()) {
            throw new IllegalArgumentException("اطلاعات نمونه ارسال نشده است.");
        }
        // For example, 40,000 Persian letters take 80,000 UTF-8 bytes and are rejected even though
        // the string has fewer than 65,536 characters.
        if (encoded.getBytes(StandardCharsets.UTF_8).length > MAX_SCENARIO_BYTES) {
            throw new IllegalArgumentException("اندازهٔ نمونه بیش از حد مجاز است.");
        }
        // The JSONObject constructor throws on malformed text, and that exception reaches the
        // caller unchanged, just like the two checks above.
        return ScenarioState.decode(new JSONObject(encoded));
    }

    /**
     * Standalone mode saves to its own store; preview mode only informs the host, and any host
     * failure becomes an IllegalArgumentException with the same message, so commit rolls back and
     * shows it.
     */
    private void persistSample() {
        if (!isMainPreview()) {
            state.save(this);
            return;
        }
        try {
            onPreviewSampleChanged(state.encode().toString());
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    private void applyToMain() {
        // The preview has no other app to hand off to, so the call does nothing there even though
        // commit with apply set calls it after each save.
        if (isMainPreview()) return;
        String message = "نسخهٔ جدید برنامهٔ اصلی زنجیرهٔ اتحاد باید نصب باشد تا نمونه در آن نمایش داده شود. تغییرها در آزمایشگاه ذخیره شدند.";
        try {
            String encoded = state.encode().toString();
            // Round-trips the encoding through decodeScenario, so a sample that could not be
            // accepted on the receiving side, for example one above MAX_SCENARIO_BYTES, fails here
            // with its message.
            decodeScenario(encoded);
            // Saving comes before the launch, so local changes persist even when the target
            // activity cannot be started; the default message says exactly that.
            persistSample();
            Intent apply = new Intent();
            apply.setComponent(new ComponentName("org.dralara.app",
                    "org.dralara.app.ScenarioPreviewActivity"));
            apply.putExtra(EXTRA_SCENARIO, encoded);
            // NEW_TASK is needed because the explicit component belongs to a separate task.
            apply.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(apply);
            return;
        } catch (ActivityNotFoundException ignored) {
            // The main app is missing; show the install hint.
        } catch (Exception e) {
            message = "اعمال نمونه انجام نشد: " + e.getMessage();
        }
        message(message);
    }

    /**
     * Turns optional launch extras into a single sample change; when none of the four sample keys
     * is present, state is left alone and only the self-test flag is checked.
     */
    private void readExtras(Intent intent) {
        boolean any = intent.hasExtra("sampleCapacity") || intent.hasExtra("sampleStage")
                || intent.hasExtra("sampleCompleted") || intent.hasExtra("sampleExpired");
        boolean hasCapacity = intent.hasExtra("sampleCapacity");
        int capacity = intent.getIntExtra("sampleCapacity", state.capacity);
        // If a capacity is given without a stage, the stage defaults to 2; otherwise the current
        // forced stage is kept.
        int stage = intent.getIntExtra("sampleStage", hasCapacity ? 2 : state.forcedStage);
        // -1 marks an absent count, and the checks below skip any negative value.
        int completed = intent.getIntExtra("sampleCompleted", -1);
        int expired = intent.getIntExtra("sampleExpired", -1);
        // Removed from this Intent object, so later reads of the same object, such as getIntent,
        // do not apply the mutation a second time.
        for (String key : new String[]{"sampleCapacity", "sampleStage", "sampleCompleted",
                "sampleExpired"}) {
            intent.removeExtra(key);
        }
        if (any) {
            // Validation runs inside the Change, so an out-of-range stage or count throws after
            // resize may already have run, and commit restores the earlier sample and shows the
            // message.
            change(() -> {
                state.capacityChoice = false;
                if (hasCapacity) {
                    // A capacity request also resets the invitations and forces stage 2; stage,
                    // completed and expired are applied afterwards and can override it.
                    state.resize(capacity, capacity);
                    state.forcedStage = 2;
                    state.setAllInvited(false);
                }
                if (stage < 0 || stage > 6) {
                    throw new IllegalArgumentException("مرحله نامعتبر است.");
                }
                state.forcedStage = stage;
                if (completed >= 0) {
                    if (completed > state.members.size()) {
                        throw new IllegalArgumentException(
                                "تعداد دعوت موفق بیشتر از اعضاست.");
                    }
                    // The first completed members count as invited and the rest do not; for
                    // example completed = 2 with 5 members marks indices 0 and 1.
                    for (int i = 0; i < state.members.size(); i++) {
                        state.members.get(i).invited = i < completed;
                    }
                }
                if (expired >= 0) {
                    int remaining = expired;
                    // Walks from the last member down and marks up to expired uninvited members as
                    // overdue, clearing the flag on everyone else; with 5 members, the first 2
                    // invited and expired = 2, indices 4 and 3 become overdue.
                    for (int i = state.members.size() - 1; i >= 0; i--) {
                        ScenarioState.Member member = state.members.get(i);
                        member.overdue = !member.invited && remaining > 0;
                        if (member.overdue) remaining--;
                    }
                }
            });
        }
        // The flag is removed before the thread starts, so the same intent object cannot start the
        // self-test twice.
        if (intent.getBooleanExtra("studioSelftest", false)) {
            intent.removeExtra("studioSelftest");
            // Runs the model self-test off the UI thread and logs its report.
            new Thread(() -> Log.i("CharityStudioTest", ScenarioTests.run()),
                    "studio-model-test").start();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (appearance != null) appearance.focus(focused);
    }

    @Override
    protected void onPause() {
        // appearance pauses before super.onPause so its work stops while the activity is still
        // fully valid.
        if (appearance != null) appearance.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed before appearance is closed, so no tracked dialog outlives the
        // activity window.
        closeDialogs();
        if (appearance != null) appearance.close();
        super.onDestroy();
    }

    private int dp(float value) {
        // Rounds density-independent pixels to whole pixels; for example 48 at density 2.625 gives
        // 126.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static String digits(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Shifts each ASCII digit into the Extended Arabic-Indic range and copies every other
            // character; for example '1' becomes U+06F1 and "$1,234.56" keeps its '$', ',' and
            // '.'.
            out.append(c >= '0' && c <= '9' ? (char) (c + 0x06f0 - '0') : c);
        }
        return out.toString();
    }

    private String money(long cents) {
        // Locale.US fixes the grouping and decimal marks before digits converts the numerals; for
        // example 123456 cents gives "$1,234.56" with Persian digits.
        return digits(String.format(Locale.US, "$%,.2f", cents / 100.0));
    }

    /**
     * Converges keyboard digits and Persian/Arabic-Indic variants before
     * strict money/integer validation. Grouping commas, currency symbols and
     * whitespace are dropped; boundaries are still enforced afterward.
     */
    private static String numeric(String text) {
        StringBuilder out = new StringBuilder();
        // Trims first and then drops grouping marks, '$' and inner whitespace; for example
        // "$1,234.50" becomes "1234.50". A minus sign or letters pass through unchanged and are
        // left for the parser to reject.
        for (char character : text.trim().toCharArray()) {
            if (character >= '۰' && character <= '۹') {
                character -= 0x06f0 - '0';
            } else if (character >= '٠' && character <= '٩') {
                character -= 0x0660 - '0';
            } else if (character == '٫') {
                character = '.';
            } else if (character == ',' || character == '٬' || character == '$' ||
                    Character.isWhitespace(character)) {
                continue;
            }
            out.append(character);
        }
        return out.toString();
    }

    private static long parseMoney(String raw, long max) {
        try {
            // Shifting the decimal point by two gives cents, and longValueExact throws when a
            // fraction remains; for example "12.5" gives 1250, while "12.345" gives 1234.5 and
            // fails.
            BigDecimal cents = new BigDecimal(numeric(raw)).movePointRight(2);
            return ScenarioState.bounded(cents.longValueExact(), max);
        } catch (Exception e) {
            // Every parse, exactness or bounding failure turns into this single user message, and
            // the cause is dropped.
            throw new IllegalArgumentException(
                    "مبلغ باید عدد مثبت یا صفر، حداکثر با دو رقم اعشار باشد.");
        }
    }

    private static int integer(String raw, int min, int max, String label) {
        try {
            // For example the Arabic-Indic "٥" becomes "5" and parses to 5; the range check then
            // throws inside this try, so out-of-range values and bad text end up with the same
            // message.
            int value = Integer.parseInt(numeric(raw));
            if (value < min || value > max) throw new Exception();
            return value;
        } catch (Exception e) {
            // The message carries both limits in Persian digits, built from the label and the min
            // and max arguments.
            throw new IllegalArgumentException(label + " باید بین " +
                    digits(min + " و " + max) + " باشد.");
        }
    }

    /**
     * Commits without closing a dialog and without handing the sample to the other activity.
     */
    private void change(Change change) {
        commit(change, null, false);
    }

    private void changeAndApply(Change change) {
        commit(change, null, true);
    }

    /**
     * Runs a change, saves the sample, closes the given dialog and re-renders;
     * on any failure the previous state is restored and the error is shown.
     */
    private boolean commit(Change change, AlertDialog dialogToClose, boolean apply) {
        // The empty string marks that no snapshot exists, so if encoding itself fails, the catch
        // leaves state as it is rather than decoding nothing.
        String previous = "";
        try {
            previous = state.encode().toString();
            change.run();
            persistSample();
            // The dialog closes only after the change and the save have both succeeded, so a
            // failed save keeps the form open with its inputs.
            if (dialogToClose != null) dialogToClose.dismiss();
            render();
            // applyToMain catches and reports its own errors, so a failed hand-off never rolls
            // back a change that was already saved.
            if (apply) applyToMain();
            return true;
        } catch (Exception e) {
            if (!previous.isEmpty()) {
                try {
                    // Restores state from the snapshot but does not persist or re-render.
                    state = ScenarioState.decode(new JSONObject(previous));
                } catch (Exception ignored) {
                }
            }
            message(e.getMessage());
            return false;
        }
    }

    private void track(AlertDialog dialog) {
        modals.add(dialog);
        // The dismiss listener drops the dialog from modals however it closes; setting it here
        // replaces any dismiss listener set earlier on the same dialog.
        dialog.setOnDismissListener(ignored -> modals.remove(dialog));
    }

    private void closeDialogs() {
        // Iterates over a copy because each dismiss fires the listener from track, which removes
        // the dialog from modals during the loop.
        for (AlertDialog dialog : new ArrayList<>(modals)) dialog.dismiss();
        modals.clear();
        // Clears the references too, so later openEditor or openMembers calls do not dismiss a
        // dialog that is already gone.
        editor = null;
        memberStatus = null;
    }

    private void message(String text) {
        // Every message goes through track, so closeDialogs also closes pending errors when the
        // sample is replaced.
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(text)
                .setPositiveButton("باشه", null).show();
        track(dialog);
        AppTypography.apply(dialog.getWindow().getDecorView());
    }

    private LinearLayout column() {
        LinearLayout out = new LinearLayout(this);
        out.setOrientation(LinearLayout.VERTICAL);
        // Columns are forced right-to-left to match the Persian labels, whatever the device
        // locale.
        out.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return out;
    }

    private TextView text(LinearLayout parent, String value, int sp, int color,
                          boolean bold) {
        TextView out = new TextView(this);
        out.setText(value);
        out.setTextSize(sp);
        out.setTextColor(color);
        out.setTypeface(AppTypography.font(this, bold));
        out.setPadding(0, dp(2), 0, dp(2));
        parent.addView(out);
        return out;
    }

    private Button button(String label, Runnable action, boolean primary) {
        Button decorated = new Button(this);
        decorated.setText(label);
        decorated.setAllCaps(false);
        decorated.setTextSize(12);
        decorated.setTypeface(AppTypography.font(this, true));
        // A primary button gets white text on a blue-to-teal gradient; a secondary one gets teal
        // text on a near-white gradient with a light border, and both have 20dp corners and a
        // shared ripple.
        decorated.setTextColor(primary ? 0xffffffff : TEAL);
        decorated.setMinimumHeight(dp(48));
        decorated.setMinHeight(dp(48));
        decorated.setPadding(dp(8), dp(3), dp(8), dp(3));
        int first = primary ? 0xff4269c5 : 0xffffffff;
        GradientDrawable fill = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{first, primary ? TEAL : 0xfff8fbfe});
        fill.setCornerRadius(dp(20));
        if (!primary) fill.setStroke(dp(1), 0xffcdddeb);
        decorated.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x304269c5), fill, null));
        // The click lambda runs the Runnable directly, so exceptions from actions that do not go
        // through commit are not caught here.
        decorated.setOnClickListener(v -> action.run());
        return decorated;
    }

    private void addButton(LinearLayout parent, String label, Runnable action) {
        LinearLayout.LayoutParams layout =
                new LinearLayout.LayoutParams(-1, dp(48));
        layout.setMargins(0, dp(5), 0, 0);
        parent.addView(button(label, action, false), layout);
    }

    private void rowButtons(LinearLayout parent, String firstLabel, Runnable firstAction,
                            String secondLabel, Runnable secondAction) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        parent.addView(row);
        for (Button buttonView : new Button[]{button(firstLabel, firstAction, false),
                button(secondLabel, secondAction, false)}) {
            LinearLayout.LayoutParams layout =
                    new LinearLayout.LayoutParams(0, dp(48), 1);
            layout.setMargins(dp(2), dp(4), dp(2), 0);
            row.addView(buttonView, layout);
        }
    }

    private EditText field(LinearLayout parent, String label, String value,
                           boolean numeric) {
        text(parent, label, 12, MUTED, false);
        EditText out = new EditText(this);
        out.setText(value);
        out.setTextSize(14);
        out.setSingleLine(true);
        out.setTypeface(AppTypography.font(this, false));
        // The numeric keyboard allows a decimal point; numeric and parseMoney or integer still
        // perform the real validation.
        out.setInputType(numeric
                ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                : InputType.TYPE_CLASS_TEXT);
        out.setPadding(dp(8), dp(5), dp(8), dp(5));
        parent.addView(out, new LinearLayout.LayoutParams(-1, dp(48)));
        return out;
    }

    private CheckBox check(LinearLayout parent, String label, boolean checked) {
        CheckBox out = new CheckBox(this);
        out.setText(label);
        out.setChecked(checked);
        out.setTextSize(13);
        out.setTypeface(AppTypography.font(this, false));
        out.setMinHeight(dp(48));
        parent.addView(out);
        return out;
    }

    private Spinner choice(LinearLayout parent, String label, String[] values,
                           int selected) {
        text(parent, label, 12, MUTED, false);
        Spinner out = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        out.setAdapter(adapter);
        // Clamps the index into the list; for example a stored background of 9 with five entries
        // selects index 4, and a negative value selects 0.
        out.setSelection(Math.max(0, Math.min(selected, values.length - 1)));
        parent.addView(out, new LinearLayout.LayoutParams(-1, dp(48)));
        return out;
    }

    private AlertDialog dialog(String title, LinearLayout content, boolean scroll) {
        return dialog(title, content, scroll, null);
    }

    /** The positive button is rebound after showing, so a failed commit
        keeps the dialog open instead of Android dismissing it. */
    private AlertDialog dialog(String title, LinearLayout content, boolean scroll,
                               Runnable commit) {
        content.setPadding(dp(16), dp(7), dp(16), dp(12));
        View body = content;
        if (scroll) {
            ScrollView scrollView = new ScrollView(this);
            scrollView.setFillViewport(false);
            scrollView.addView(content);
            body = scrollView;
        }
        // The negative button reads as close for view-only dialogs and as cancel for forms that
        // have a commit action.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title)
                .setView(body)
                .setNegativeButton(commit == null ? "بستن" : "لغو", null);
        if (commit != null) {
            // Added with a null listener so the button exists; onShow then replaces its click
            // handler, which stops the default auto-dismiss.
            builder.setPositiveButton("ذخیره و اعمال", null);
        }
        AlertDialog dialog = builder.create();
        // Touching outside does not dismiss the dialog, so unsaved form input is lost only through
        // the negative button or back.
        dialog.setCanceledOnTouchOutside(false);
        track(dialog);
        dialog.setOnShowListener(ignored -> {
            AppTypography.apply(dialog.getWindow().getDecorView());
            // Keep the keyboard hidden until a field is touched and resize the
            // form around it.
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            if (commit != null) {
                Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                save.setMinHeight(dp(48));
                save.setTextSize(14);
                save.setTextColor(TEAL);
                // The dialog now stays open on failure; commit dismisses it itself once the change
                // has been saved.
                save.setOnClickListener(view -> commit.run());
            }
        });
        dialog.show();
        return dialog;
    }

    private void heading(LinearLayout parent, String title) {
        text(parent, title, 15, NAVY, true).setPadding(0, dp(12), 0, dp(4));
    }

    private void render() {
        // Every size choice below depends on stage 2, which has the densest layout, so margins,
        // fonts and heights shrink only there.
        int stage = state.stage();
        int widePadding = stage == 2 ? 4 : 6;
        page = column();
        page.setPadding(dp(18), dp(widePadding), dp(18), dp(widePadding));
        if (Build.VERSION.SDK_INT >= 35) {
            // Base padding plus system-bar and cutout insets; requestApplyInsets after
            // setContentView makes this run for the new page.
            page.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() |
                        WindowInsets.Type.displayCutout());
                view.setPadding(dp(18) + bars.left, dp(widePadding) + bars.top,
                        dp(18) + bars.right, dp(widePadding) + bars.bottom);
                return insets;
            });
        }
        appearance.apply(page, stage, null);
        appearance.setMotionEnabled(state.animate);
        if (state.background > 0) {
            // Maps backgrounds indices 1 to 4 to palettes 1 to 4; element 0 only keeps the array
            // aligned because this branch needs a value above 0.
            int index = new int[]{1, 1, 2, 3, 4}[state.background];
            int[] colors = StageAppearance.colors(index);
            appearance.setPalette(colors);
            // The first two palette colours tint the status and navigation bars; with the default
            // background the bars keep whatever they had.
            getWindow().setStatusBarColor(colors[0]);
            getWindow().setNavigationBarColor(colors[1]);
        }
        setContentView(page);
        page.requestApplyInsets();

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        int chromeHeight = dp(stage == 2 ? 40 : 44);
        page.addView(header, new LinearLayout.LayoutParams(-1, chromeHeight));
        TextView title = new TextView(this);
        title.setText(isMainPreview() ? "زنجیرهٔ اتحاد" : "آزمایشگاه زنجیرهٔ اتحاد");
        title.setTypeface(AppTypography.font(this, true));
        title.setTextSize(stage == 2 ? 15 : 16);
        title.setTextColor(NAVY);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        header.addView(button("ویرایش", this::openEditor, true),
                new LinearLayout.LayoutParams(dp(76), dp(stage == 2 ? 38 : 42)));

        TextView sampleNotice = text(page, isMainPreview()
                ? "پیش‌نمایش آزمایشگاه · داده‌های نمونه"
                : "نمونهٔ محلی · با ذخیره و اعمال، در برنامهٔ اصلی ببینید",
                stage == 2 ? 9 : 10, 0xff8062bf, false);
        sampleNotice.setGravity(Gravity.CENTER);
        sampleNotice.setSingleLine(true);
        sampleNotice.setEllipsize(TextUtils.TruncateAt.END);
        if (stage == 2) {
            sampleNotice.setIncludeFontPadding(false);
            sampleNotice.setPadding(0, 0, 0, 0);
        }
        summary(stage == 2);
        // stageNames is indexed by stage(); a value outside 0 to 6 would throw here, so stage()
        // must stay in that range.
        TextView stageState = text(page, state.title + " · " + stageNames[stage],
                stage == 2 ? 11 : 13, NAVY, true);
        stageState.setGravity(Gravity.CENTER);
        // Keep the stage label on one line so it never takes stage height.
        stageState.setSingleLine(true);
        stageState.setEllipsize(TextUtils.TruncateAt.END);
        // The spoken description adds whether the stage follows the data (forcedStage 0) or is
        // forced.
        stageState.setContentDescription(state.title + "، " + stageNames[stage] +
                (state.forcedStage == 0 ? "، مرحله براساس داده‌های نمونه" :
                        "، پیش‌نمایش اجباری مرحله"));
        if (stage == 2) {
            stageState.setIncludeFontPadding(false);
            stageState.setPadding(0, dp(1), 0, dp(1));
        }
        // The capacity-choice sample replaces the whole stage body with a notice and a hand-off
        // button, and skips the stage views below.
        if (state.capacityChoice) {
            TextView capacityNotice = text(page,
                    "نمونهٔ صفحهٔ نخست آماده است. در برنامهٔ اصلی ظرفیت ۱۰، ۵۰ یا ۱۰۰ نفر را انتخاب کنید؛ انتخاب پس از تأیید در همین نمونه ثابت می‌ماند.",
                    16, NAVY, true);
            capacityNotice.setGravity(Gravity.CENTER);
            capacityNotice.setPadding(0, dp(24), 0, dp(16));
            addButton(page, "نمایش انتخاب ظرفیت در برنامهٔ اصلی",
                    this::applyToMain);
            // A zero-height view with weight 1 takes the free space, pushing the bottom buttons
            // and disclaimer to the bottom edge.
            page.addView(new View(this), new LinearLayout.LayoutParams(-1, 0, 1));
        } else if (stage == 2) {
            LinearLayout releaseBanner = new LinearLayout(this);
            releaseBanner.setGravity(Gravity.CENTER_VERTICAL);
            page.addView(releaseBanner, new LinearLayout.LayoutParams(-1, dp(56)));
            // You can invite while your own invitation is still open, or when at least one
            // invitation has been assigned to you.
            boolean canInvite = !state.own().invited || state.ownAssignments() > 0;
            InvitationQrButton emblem = new InvitationQrButton(this, canInvite);
            emblem.setMotionEnabled(state.animate);
            releaseBanner.addView(emblem,
                    new LinearLayout.LayoutParams(dp(52), dp(52)));
            emblem.setOnClickListener(ignored -> showQr("fresh"));
            LinearLayout actionText = column();
            actionText.setPadding(dp(8), 0, dp(8), 0);
            releaseBanner.addView(actionText, new LinearLayout.LayoutParams(0, -2, 1));
            // The default spoken text is refined below: it gives the assignment count when there
            // are assignments, and the done state when inviting is not possible.
            String accessibilityState = "بزنید تا یک نفر را دعوت کنید";
            text(actionText, canInvite
                    ? "بزنید تا یک نفر را دعوت کنید"
                    : "✓ دعوتتان انجام شده",
                    13, canInvite ? TEAL : 0xff08795f, true);
            if (!canInvite) {
                text(actionText, "برای تغییر وضعیت اعضا، روی آن‌ها بزنید", 9,
                        MUTED, false);
            }
            if (canInvite && state.ownAssignments() > 0) {
                accessibilityState = digits(state.ownAssignments() +
                        " دعوت به شما واگذار شده؛ بزنید تا یک نفر را دعوت کنید");
            } else if (!canInvite) {
                accessibilityState = "دعوتتان انجام شده";
            }
            actionText.setContentDescription(accessibilityState);
            // The group counts as complete only when the member count equals the capacity exactly;
            // the chip turns green with a check, otherwise amber with a circle.
            boolean complete = state.members.size() == state.capacity;
            TextView counter = new TextView(this);
            counter.setText((complete ? "✓" : "○") + "\n" +
                    digits(state.members.size() + " / " + state.capacity));
            counter.setGravity(Gravity.CENTER);
            counter.setTextSize(12);
            counter.setTypeface(AppTypography.font(this, true));
            counter.setTextColor(complete ? 0xff08795f : 0xffa96824);
            GradientDrawable chip = new GradientDrawable();
            chip.setColor(complete ? 0xffe7f7ef : 0xffffedd5);
            chip.setShape(GradientDrawable.OVAL);
            counter.setBackground(chip);
            releaseBanner.addView(counter,
                    new LinearLayout.LayoutParams(dp(48), dp(48)));
            // The journey receives the literal id "member-1" together with callbacks for editing a
            // member, opening a stage menu and showing the member grid.
            StageTwoJourney journey = new StageTwoJourney(this, state.pending(),
                    state.names(), state.helpers(), "member-1", state.successful(),
                    state.capacity, this::editMember, this::stageMenu, this::openMembers);
            journey.stages.setAnimationsEnabled(state.animate);
            page.addView(journey, new LinearLayout.LayoutParams(-1, 0, 1));
        } else {
            // Indexed by stage, with index 0 unused because StageMap only draws stages 1 to 6.
            String[] progressLabels = {"",
                    "گروه هنوز تکمیل نشده", "دعوت همهٔ اعضا تکمیل نشده",
                    "همهٔ اعضا نیت کمک را مشخص نکرده‌اند", "دریافت کامل امین تأیید نشده"};
            StageMap preview = new StageMap(this, stage, progressLabels,
                    this::stageMenu) {
                @Override
                boolean shouldAnimate() {
                    // Animates only when the sample allows motion and StageMap's own check also
                    // agrees.
                    return ScenarioActivity.this.state.animate && super.shouldAnimate();
                }
            };
            int current;
            // For example stage 3 with 4 responses and capacity 10 gives a fraction of 0.4 and the
            // label "4 / 10" in Persian digits; stage 5 counts the two final confirmations out of
            // 2, and stage 6 is always 1 of 1 with a check mark.
            if (stage == 1) current = state.members.size();
            else if (stage == 3) current = state.responses();
            else if (stage == 4) current = state.votes();
            else if (stage == 5) current = (state.finalAmin ? 1 : 0) + (state.finalCharity ? 1 : 0);
            else current = 1;
            int total = stage == 5 ? 2 : stage == 6 ? 1 : state.capacity;
            // Math.max stops a capacity of 0 from dividing by zero.
            preview.setProgress((float) current / Math.max(1, total),
                    stage == 6 ? "✓" : digits(current + " / " + total), stage == 1 ? "عضو گروه" :
                            stage == 3 ? "پاسخ مالی" : stage == 4 ? "شرکت در انتخاب امین" :
                                    stage == 5 ? "تأیید تحویل نهایی" : "وظیفه انجام شد");
            preview.prepareAnimation(state.animate, 0f);
            page.addView(preview, new LinearLayout.LayoutParams(-1, 0, 1));

            TextView notice = text(page, stage == 1 ? "هر عضو می‌تواند هر تعداد نفر را دعوت کند." :
                            stage == 3 ? "مبلغی را که قصد دارید کمک کنید، به دلار ثبت کنید. در این مرحله پرداختی انجام نمی‌شود؛ فقط نیت شما ثبت می‌شود." :
                                    stage == 4 ? "امین: " + (state.find(state.amin) == null ? "هنوز انتخاب نشده" : state.find(state.amin).name) +
                                            " · دریافت: " + money(state.paidTotal()) :
                                            stage == 5 ? state.notice :
                                                    "وظیفهٔ نمونه تکمیل شد؛ می‌توانید دور دیگری بسازید.",
                    11, MUTED, false);
            notice.setGravity(Gravity.CENTER);
            notice.setMaxLines(stage == 3 ? 3 : 2);
            LinearLayout.LayoutParams actionLayout =
                    new LinearLayout.LayoutParams(-1, dp(46));
            actionLayout.setMargins(0, dp(4), 0, 0);
            View actionButton;
            if (stage == 1) {
                // The invite button is disabled once the group is full; the click handler checks
                // stage and capacity again so a stale view cannot open the QR.
                boolean available = state.members.size() < state.capacity;
                GroupMissionButton groupAction = new GroupMissionButton(this, available);
                actionButton = groupAction;
                groupAction.setMotionEnabled(state.animate);
                groupAction.setEnabled(available);
                groupAction.setOnClickListener(ignored -> {
                    if (state.stage() == 1 && state.members.size() < state.capacity) {
                        showQr("group");
                    }
                });
            } else {
                actionButton = button(stage == 3 ? "ویرایش نیت‌ها و مبالغ" :
                                stage == 4 ? "ویرایش امین و تحویل‌ها" :
                                        stage == 5 ? "ویرایش تأییدهای پرداخت" : "ساخت دور تازهٔ نمونه",
                        () -> {
                            // The final stage's button starts a fresh round by applying the
                            // stage-1 preset; every other stage opens the money editor.
                            if (stage == 6) change(() -> state.preset(1));
                            else openMoneyEditor();
                        }, true);
            }
            page.addView(actionButton, actionLayout);
        }

        boolean mainSample = isMainPreview();
        // Preview mode offers leaving and the member status; standalone mode offers the hand-off
        // and the stage chooser.
        rowButtons(page, mainSample ? "بازگشت به گروه واقعی" : "ذخیره و اعمال",
                mainSample ? this::closeMainPreview : this::applyToMain,
                mainSample ? "وضعیت اعضا" : "رفتن به هر مرحله",
                mainSample ? this::openMembers : this::chooseStage);
        if (stage == 2) {
            // rowButtons has just added its row as the last child, so that row is fetched here and
            // its vertical margins are removed for the compact stage-2 layout.
            LinearLayout controls = (LinearLayout) page.getChildAt(page.getChildCount() - 1);
            for (int i = 0; i < controls.getChildCount(); i++) {
                LinearLayout.LayoutParams layout =
                        (LinearLayout.LayoutParams) controls.getChildAt(i).getLayoutParams();
                layout.setMargins(dp(2), 0, dp(2), 0);
                controls.getChildAt(i).setLayoutParams(layout);
            }
        }
        TextView disclaimer = text(page,
                "این صفحه نمونه است؛ پرداخت و اطلاعات گروه واقعی تغییر نمی‌کند.",
                stage == 2 ? 8 : 9, MUTED, false);
        disclaimer.setGravity(Gravity.CENTER);
        disclaimer.setMaxLines(stage == 2 ? 1 : 2);
        if (stage == 2) {
            disclaimer.setIncludeFontPadding(false);
            disclaimer.setPadding(0, 0, 0, 0);
            disclaimer.setSingleLine(true);
            disclaimer.setEllipsize(TextUtils.TruncateAt.END);
        }
        // Applies the app typography to the finished tree once, after every child has been added.
        AppTypography.apply(page);
    }

    private void summary(boolean compact) {
        LinearLayout card = column();
        card.setPadding(dp(10), dp(compact ? 3 : 6), dp(10), dp(compact ? 3 : 6));
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[]{NAVY, 0xff087f8c});
        background.setCornerRadius(dp(20));
        card.setBackground(background);
        page.addView(card, compact
                ? new LinearLayout.LayoutParams(-1, dp(48))
                : new LinearLayout.LayoutParams(-1, -2));
        LinearLayout first = new LinearLayout(this);
        // In compact mode both variables point to one row, so all three metrics share a single
        // line; otherwise the combined total gets its own row.
        LinearLayout second = compact ? first : new LinearLayout(this);
        card.addView(first);
        if (!compact) card.addView(second);
        metric(first, compact ? "گروه‌ها" : "گروه‌های نمونه",
                digits(Long.toString(state.displayedGroups())));
        metric(first, compact ? "اعضا" : "اعضای نمونه",
                digits(Long.toString(state.displayedMembers())));
        // The total comes from CampaignStats.contributionValue using the displayed actual and
        // potential amounts, and its full text is used.
        metric(second, "مجموع مبالغ همراهی", CampaignStats.contributionValue(
                state.displayedActual(), state.displayedPotential()).full);
        if (compact) {
            // Compact card: all metrics share one row, so strip font padding
            // and shrink values and labels. Each cell holds value then label.
            card.setGravity(Gravity.CENTER_VERTICAL);
            for (int index = 0; index < first.getChildCount(); index++) {
                // Depends on metric adding a column with the value at child 0 and the label at
                // child 1.
                LinearLayout cell = (LinearLayout) first.getChildAt(index);
                TextView value = (TextView) cell.getChildAt(0);
                TextView label = (TextView) cell.getChildAt(1);
                for (TextView view : new TextView[]{value, label}) {
                    view.setIncludeFontPadding(false);
                    view.setPadding(0, 0, 0, 0);
                }
                value.setAutoSizeTextTypeUniformWithConfiguration(
                        10, 14, 1, TypedValue.COMPLEX_UNIT_SP);
                label.setTextSize(8);
            }
        }
    }

    private void metric(LinearLayout parent, String label, String value) {
        LinearLayout cell = column();
        parent.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
        TextView number = text(cell, value, 16, 0xffffffff, true);
        number.setGravity(Gravity.CENTER);
        number.setSingleLine(true);
        // Auto-sizes from 16 sp down to 10 sp so large group or member counts stay on one line
        // within the cell.
        number.setAutoSizeTextTypeUniformWithConfiguration(
                10, 16, 1, TypedValue.COMPLEX_UNIT_SP);
        TextView title = text(cell, label, 9, 0xffd6e9ee, false);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
    }

    private void openEditor() {
        // Dismisses an editor that is already open, so only one editor exists and the field always
        // points to the visible one.
        if (editor != null) editor.dismiss();
        LinearLayout content = column();
        text(content, "«ذخیره و اعمال» پایین صفحه ثابت است و نمونه را در برنامهٔ اصلی نمایش می‌دهد. «لغو» و بازگشت، تغییرهای ذخیره‌نشده را کنار می‌گذارند.", 12, MUTED, false);
        addButton(content, "پیش‌نمایش انتخاب ظرفیت",
                () -> commit(state::prepareCapacityChoice, editor, true));
        EditText name = field(content, "نام گروه نمونه", state.title, false);
        EditText capacity = field(content, "ظرفیت گروه · از ۱ تا ۱۰۰",
                Integer.toString(state.capacity), true);
        EditText members = field(content, "تعداد اعضای فعلی · حداکثر برابر ظرفیت",
                Integer.toString(state.members.size()), true);
        LinearLayout samples = new LinearLayout(this);
        content.addView(samples);
        // Each quick-pick button fills both capacity and member count; nothing is saved until a
        // commit runs.
        for (int value : new int[]{3, 5, 10, 50, 100}) {
            Button choice = button(digits(Integer.toString(value)), () -> {
                capacity.setText(Integer.toString(value));
                members.setText(Integer.toString(value));
            }, false);
            LinearLayout.LayoutParams layout =
                    new LinearLayout.LayoutParams(0, dp(48), 1);
            layout.setMargins(dp(2), 0, dp(2), 0);
            samples.addView(choice, layout);
        }
        // Copies whatever text is in the capacity field, even if it has not been validated yet;
        // the form's checks judge it on save.
        rowButtons(content, "پر کردن ظرفیت", () -> members.setText(capacity.getText()),
                "فقط خودم", () -> members.setText("1"));
        Spinner stage = choice(content, "مرحلهٔ نمایشی", stageNames, state.forcedStage);
        Spinner background = choice(content, "رنگ پس‌زمینه", backgrounds, state.background);
        CheckBox animate = check(content, "پویانمایی", state.animate);
        CheckBox automatic = check(content, "آمار بالا از همین گروه محاسبه شود",
                state.automaticStats);

        // Reads and checks every field before touching state: capacity 1 to 100, members 1 to that
        // capacity, and a non-empty title trimmed by ScenarioState.limited to 80; a failure here
        // aborts before resize.
        Change form = () -> {
            int value = integer(capacity.getText().toString(), 1, 100, "ظرفیت");
            int occupied = integer(members.getText().toString(), 1, value, "تعداد اعضا");
            String title = ScenarioState.limited(name.getText().toString(), 80);
            if (title.isEmpty()) throw new IllegalArgumentException("نام گروه را بنویسید.");
            state.resize(value, occupied);
            state.title = title;
            state.forcedStage = stage.getSelectedItemPosition();
            state.background = background.getSelectedItemPosition();
            state.animate = animate.isChecked();
            state.automaticStats = automatic.isChecked();
        };
        heading(content, "دعوت‌ها");
        // Each shortcut first saves the form and then runs its own action as a single commit, so
        // invalid form values block the shortcut as well.
        rowButtons(content, "همه دعوت‌ها موفق",
                () -> applyEditor(form, () -> state.setAllInvited(true)),
                "همه دعوت‌ها ناتمام",
                () -> applyEditor(form, () -> state.setAllInvited(false)));
        // The label is chosen when the editor opens; the action flips whatever the invited flag
        // holds at click time, after the form has been applied.
        rowButtons(content, state.own().invited ? "دعوت من ناتمام شود" : "دعوت من موفق شود",
                () -> applyEditor(form, () -> state.own().invited = !state.own().invited),
                "یک دعوت به من واگذار کن",
                () -> applyEditor(form, () -> state.assignToMe()));
        // The next dialog opens only when saving the form succeeded; commit has already closed the
        // editor by then.
        addButton(content, "ویرایش نام و وضعیت تک‌تک اعضا",
                () -> { if (commit(form, editor, false)) openMembers(); });
        addButton(content, "ویرایش رأی‌ها و مهلت رأی‌گیری",
                () -> { if (commit(form, editor, false)) openVotingEditor(); });
        addButton(content, "ویرایش نیت‌ها، امین، پرداخت‌ها و آمار",
                () -> { if (commit(form, editor, false)) openMoneyEditor(); });

        heading(content, "ساخت نمونهٔ کامل هر مرحله");
        text(content, "این دکمه‌ها داده‌های همین نمونه را برای ورود طبیعی به مرحله تنظیم می‌کنند.", 11, MUTED, false);
        for (int value = 1; value <= 6; value++) {
            // Copies the loop variable into an effectively final local so each lambda keeps its
            // own stage number.
            int target = value;
            addButton(content, stageNames[value],
                    () -> applyEditor(form, () -> state.preset(target)));
        }
        addButton(content, "بازنشانی نمونهٔ محلی", () -> {
            AlertDialog confirm = new AlertDialog.Builder(this)
                    .setMessage("تنظیمات همین آزمایشگاه به نمونهٔ اولیه برگردد؟")
                    .setNegativeButton("لغو", null)
                    .setPositiveButton("بازنشانی", (d, w) -> {
                        // Replaces the sample directly instead of going through commit, so there
                        // is no snapshot rollback; both persistSample and applyToMain run
                        // afterwards.
                        state = new ScenarioState();
                        persistSample();
                        editor.dismiss();
                        render();
                        applyToMain();
                    }).show();
            track(confirm);
            AppTypography.apply(confirm.getWindow().getDecorView());
        });
        // The positive button saves the whole form and hands the sample over, and keeps the editor
        // open when validation fails.
        editor = dialog("ویرایش نمونه", content, true, () -> commit(form, editor, true));
    }

    private void applyEditor(Change form, Change specific) {
        // Applies the editor's form values and the specific action as one commit.
        commit(() -> {
            form.run();
            specific.run();
        }, editor, true);
    }

    private void chooseStage() {
        AlertDialog chooser = new AlertDialog.Builder(this).setTitle("مرحلهٔ پیش‌نمایش")
                .setItems(stageNames, (d, which) -> changeAndApply(() -> {
                    state.capacityChoice = false; state.forcedStage = which;
                })).setNegativeButton("بستن", null).show();
        track(chooser);
        AppTypography.apply(chooser.getWindow().getDecorView());
    }

    private void stageMenu(int requestedStage) {
        // A request of 0 resolves to the currently shown stage, so the menu always names and
        // targets a real stage.
        int stage = requestedStage == 0 ? state.stage() : requestedStage;
        AlertDialog menu = new AlertDialog.Builder(this)
                .setTitle(stageNames[Math.min(6, stage)])
                .setItems(new String[]{"نمایش همین مرحله · بدون تغییر داده‌ها",
                        "آماده‌سازی داده‌های نمونه برای این مرحله"}, (d, which) -> changeAndApply(() -> {
                    state.capacityChoice = false;
                    // The first item only forces the stage; the second rewrites the sample data
                    // through the preset for that stage.
                    if (which == 0) state.forcedStage = stage;
                    else state.preset(stage);
                })).setNegativeButton("بستن", null).show();
        track(menu);
        AppTypography.apply(menu.getWindow().getDecorView());
    }

    private void openMembers() {
        // Dismisses an older member grid first, so the grid callback always closes the dialog it
        // belongs to.
        if (memberStatus != null) memberStatus.dismiss();
        LinearLayout content = column();
        GridLegend legend = new GridLegend(this,
                new String[]{"دعوت موفق", "در انتظار دعوت", "مهلت گذشته"},
                new int[]{0xff18866d, 0xffd78924, 0xffca4b55},
                3, MUTED, false);
        content.addView(legend, new LinearLayout.LayoutParams(-1, -2));
        text(content, "برای ویرایش نام، دعوت، واگذاری و کمک مالی روی عضو بزنید.",
                11, NAVY, false);
        Set<String> invited = new HashSet<>();
        Set<String> overdue = new HashSet<>();
        for (ScenarioState.Member member : state.members) {
            if (member.invited) invited.add(member.id);
            // A member counts as overdue in the grid only when not invited; invited members show
            // as successful even if their overdue flag is set.
            if (member.overdue && !member.invited) overdue.add(member.id);
        }
        InvitationGrid grid = new InvitationGrid(this, state.names(), invited,
                overdue, "member-1", state.helpers(), id -> {
            // Closes the grid before opening the member form, so the two dialogs never stack.
            memberStatus.dismiss();
            editMember(id);
        });
        content.addView(grid, new LinearLayout.LayoutParams(-1,
                dp(Math.min(340f, getResources().getDisplayMetrics().widthPixels
                        / getResources().getDisplayMetrics().density - 52f))));
        memberStatus = dialog("وضعیت اعضای نمونه · " + digits(Integer.toString(state.members.size())), content, false);
    }

    private void editMember(String id) {
        // Ignores an id that is no longer in the sample, which can happen if the grid or journey
        // was built from an older state.
        ScenarioState.Member member = state.find(id);
        if (member == null) return;
        LinearLayout content = column();
        EditText name = field(content, "نام عضو", member.name, false);
        CheckBox invited = check(content, "دعوت موفق انجام شده", member.invited);
        CheckBox late = check(content, "مهلت دعوت تمام شده · رنگ قرمز", member.overdue);
        List<String> helpers = new ArrayList<>();
        List<String> helperNames = new ArrayList<>();
        // Index 0 means unassigned with an empty id; the member itself is left out of its own
        // helper choices.
        helpers.add("");
        helperNames.add("واگذار نشده");
        for (ScenarioState.Member candidate : state.members) {
            if (!candidate.id.equals(id)) {
                helpers.add(candidate.id);
                helperNames.add(candidate.name);
            }
        }
        Spinner helper = choice(content, "انجام دعوت به عهدهٔ چه کسی باشد؟",
                helperNames.toArray(new String[0]), Math.max(0, helpers.indexOf(member.helper)));
        CheckBox pledged = check(content, "پاسخ مالی مشخص شده · صفر یعنی تمایل ندارم",
                member.pledgeSet);
        EditText amount = field(content, "نیت کمک · دلار",
                String.format(Locale.US, "%.2f", member.cents / 100.0), true);
        List<String> vote = new ArrayList<>();
        List<String> voteNames = new ArrayList<>();
        vote.add("");
        voteNames.add("رأی ثبت نشده");
        for (int index = 0; index < state.members.size(); index++) {
            ScenarioState.Member candidate = state.members.get(index);
            // With no ballot restriction every member is a candidate; otherwise only the ids in
            // votingCandidates are offered, each labelled with its 1-based position in the member
            // list.
            if (state.votingCandidates.isEmpty() || state.votingCandidates.contains(candidate.id)) {
                vote.add(candidate.id);
                voteNames.add(digits(Integer.toString(index + 1)) + " · " + candidate.name);
            }
        }
        Spinner voteFor = choice(content, "رأی این عضو در دور جاری · فقط نمونه",
                voteNames.toArray(new String[0]), Math.max(0, vote.indexOf(member.voteFor)));
        CheckBox paid = check(content, "مبلغ به امین تحویل و دریافتش تأیید شده",
                member.paid);
        CheckBox visiblePayment = check(content, "عضو تحویل مبلغ را اعلام کرده است",
                member.announcedCents >= 0 || member.paid);
        EditText visibleAmount = field(content, "مبلغ اعلام‌شدهٔ تحویل توسط عضو · دلار",
                moneyInput(member.announcedCents < 0 ? member.cents : member.announcedCents),
                true);
        EditText received = field(content, "مبلغ واقعی دریافت‌شده نزد امین · دلار",
                moneyInput(member.receiptCents < 0 ? member.cents : member.receiptCents),
                true);
        // A one-element array lets the save lambda refer to the dialog that is created after it.
        final AlertDialog[] editor = new AlertDialog[1];
        Change form = () -> {
            String nextName = ScenarioState.limited(name.getText().toString(), 60);
            if (nextName.isEmpty()) throw new IllegalArgumentException("نام عضو را بنویسید.");
            // All three amounts are parsed before any field changes, so bad input throws before
            // the member is modified.
            long nextAmount = parseMoney(amount.getText().toString(), 1000000000000L);
            long nextAnnounced = parseMoney(visibleAmount.getText().toString(),
                    1000000000000L);
            long nextReceived = parseMoney(received.getText().toString(), 1000000000000L);
            // Look the member up again: the sample may have changed since the
            // form was opened.
            ScenarioState.Member target = state.find(id);
            if (target == null) {
                throw new IllegalArgumentException("این عضو در نمونهٔ جدید وجود ندارد.");
            }
            target.name = nextName;
            target.invited = invited.isChecked();
            target.overdue = late.isChecked();
            target.helper = helpers.get(helper.getSelectedItemPosition());
            target.pledgeSet = pledged.isChecked();
            target.cents = nextAmount;
            // The vote goes through setVote rather than a plain field write; an empty id removes
            // the vote.
            state.setVote(target, vote.get(voteFor.getSelectedItemPosition()));
            target.paid = paid.isChecked();
            // -1 means not announced or not received; the typed amount is kept only when its box
            // is ticked.
            target.announcedCents = visiblePayment.isChecked() ? nextAnnounced : -1;
            target.receiptCents = target.paid ? nextReceived : -1;
        };
        editor[0] = dialog("ویرایش " + member.name, content, true,
                () -> commit(form, editor[0], true));
    }

    private void openVotingEditor() {
        LinearLayout content = column();
        text(content, "این کنترل‌ها فقط دادهٔ آزمایشی را تغییر می‌دهند. رأی‌گیری اصلی هر عضو یک رأی دارد؛ با رأی همه یا پس از ۲۴ ساعت بسته می‌شود و تساوی، دور تازهٔ محدود به نفرات مساوی ایجاد می‌کند.", 12, MUTED, false);
        EditText remaining = field(content, "زمان باقی‌ماندهٔ نمونه · ساعت از ۰ تا ۲۴",
                Integer.toString(state.votingStarted == 0 ? 24 :
                        (int) Math.max(0, Math.min(24,
                                (state.votingStarted + 24L * 60 * 60 * 1000 -
                                        System.currentTimeMillis() +
                                        60L * 60 * 1000 - 1L) /
                                        (60L * 60 * 1000)))), true);
        List<String> candidates = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (int index = 0; index < state.members.size(); index++) {
            ScenarioState.Member member = state.members.get(index);
            // Uses the same candidate filter as editMember, so the unanimous choice lines up with
            // the options each member can vote for.
            if (state.votingCandidates.isEmpty() ||
                    state.votingCandidates.contains(member.id)) {
                candidates.add(member.id);
                names.add(digits(Integer.toString(index + 1)) + " · " + member.name);
            }
        }
        Spinner unanimous = choice(content,
                "نامزد برای ثبت رأی یکسان در نمونه", names.toArray(new String[0]), 0);
        CheckBox castAll = check(content, "هنگام ذخیره همه به این نامزد رأی بدهند", false);
        CheckBox clear = check(content, "هنگام ذخیره رأی‌های دور جاری پاک شوند", false);
        // The two save options exclude each other: ticking one unticks the other.
        castAll.setOnCheckedChangeListener((button, checked) -> {
            if (checked) clear.setChecked(false);
        });
        clear.setOnCheckedChangeListener((button, checked) -> {
            if (checked) castAll.setChecked(false);
        });
        text(content, "دور جاری: " + digits(Integer.toString(state.ballotRound + 1)) +
                " · رأی ثبت‌شده: " + digits(state.votes() + " / " +
                state.members.size()), 12, TEAL, true);
        final AlertDialog[] editor = new AlertDialog[1];
        Change form = () -> {
            int requested = integer(remaining.getText().toString(), 0, 24,
                    "زمان باقی‌مانده");
            // An empty candidate list would make the unanimous index lookup fail, so saving stops
            // with a message instead.
            if (candidates.isEmpty())
                throw new IllegalArgumentException("نامزدی در نمونه وجود ندارد.");
            state.ensureVoting(System.currentTimeMillis());
            // If the ballot has no candidate restriction yet, this fixes it to the members listed
            // when the dialog opened.
            if (state.votingCandidates.isEmpty()) {
                state.votingCandidates.addAll(candidates);
            }
            // Moves the start back so the remaining time equals the request; for example 6 hours
            // puts the start 18 hours ago.
            state.votingStarted = System.currentTimeMillis() -
                    (24L - requested) * 60 * 60 * 1000;
            // A reopened ballot has no amin yet, so the collection clock and
            // the amin's completion are cleared.
            state.collectionStarted = 0;
            state.amin = "";
            state.votingClosed = false;
            state.aminComplete = false;
            if (castAll.isChecked()) {
                for (ScenarioState.Member member : state.members) {
                    state.setVote(member,
                            candidates.get(unanimous.getSelectedItemPosition()));
                }
            } else if (clear.isChecked()) {
                for (ScenarioState.Member member : state.members) {
                    state.setVote(member, "");
                }
            }
        };
        addButton(content, "شروع دوبارهٔ رأی‌گیری نمونه · همهٔ نامزدها",
                () -> commit(() -> {
                    state.resetVoting();
                    state.amin = "";
                    state.aminComplete = false;
                    state.forcedStage = 4;
                    state.ensureVoting(System.currentTimeMillis());
                }, editor[0], true));
        editor[0] = dialog("رأی‌گیری نمونه", content, true,
                () -> commit(form, editor[0], true));
    }

    private void openMoneyEditor() {
        LinearLayout content = column();
        text(content, "برای مبلغ متفاوت هر شخص، از وضعیت اعضا همان عضو را انتخاب کنید.", 12, MUTED, false);
        // The uniform amount is written to members only when the box below is ticked when the form
        // is saved.
        EditText everyone = field(content, "مبلغ یکسان برای تمام اعضا · دلار", "10.00", true);
        CheckBox applyEveryone = check(content, "این مبلغ هنگام ذخیره برای همه ثبت شود", false);
        // Editing the uniform amount marks it to be applied to everyone on save.
        everyone.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start,
                                                    int count, int after) {
            }

            @Override public void onTextChanged(CharSequence value, int start,
                                                int before, int count) {
            }

            @Override public void afterTextChanged(Editable value) {
                // Any edit to the uniform amount ticks the apply box, so typing an amount is
                // enough for it to be saved.
                applyEveryone.setChecked(true);
            }
        });
        // These shortcuts commit at once through change, without closing this dialog or handing
        // off; the form's fields keep the values they were built with.
        rowButtons(content, "ثبت نیت یکسان برای همه", () -> change(() -> {
            long fixed = parseMoney(everyone.getText().toString(), 1000000000000L);
            for (ScenarioState.Member member : state.members) {
                member.pledgeSet = true;
                member.cents = fixed;
            }
        }), "پاسخ مالی همه نامشخص", () -> {
            // Unticks the apply box first, so a later save of the form does not give everyone a
            // pledge again.
            applyEveryone.setChecked(false);
            change(() -> {
                for (ScenarioState.Member member : state.members)
                    member.pledgeSet = false;
            });
        });
        rowButtons(content, "همه تحویل دادند", () -> change(() -> {
            for (ScenarioState.Member member : state.members) {
                member.paid = true;
                // Marks everyone as having delivered and confirms both the announced and received
                // amounts equal to each pledge.
                member.receiptCents = member.cents;
                member.announcedCents = member.cents;
            }
        }), "هیچ‌کس تحویل نداده", () -> change(() -> {
            for (ScenarioState.Member member : state.members) {
                member.paid = false;
                member.receiptCents = -1L;
                member.announcedCents = -1L;
            }
        }));
        addButton(content, "ویرایش رأی هر عضو و مهلت رأی‌گیری",
                this::openVotingEditor);

        List<String> candidates = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // Index 0 with an empty id means no amin; every member can be chosen, with no candidate
        // filter.
        candidates.add("");
        names.add("هنوز انتخاب نشده");
        for (ScenarioState.Member member : state.members) {
            candidates.add(member.id);
            names.add(member.name);
        }
        Spinner aminChoice = choice(content, "امین نمونه", names.toArray(new String[0]),
                Math.max(0, candidates.indexOf(state.amin)));
        CheckBox completed = check(content, "امین دکمهٔ دریافت کامل را زده", state.aminComplete);
        CheckBox aminDelivered = check(content, "تحویل نهایی توسط امین تأیید شده",
                state.finalAmin);
        CheckBox charityDelivered = check(content, "تحویل نهایی توسط خیریه تأیید شده",
                state.finalCharity);
        EditText notice = field(content, "متن اطلاعات پرداخت نمونه", state.notice, false);
        // Elapsed collection time counts only while an amin is set; with an amin but no start
        // time, the elapsed time is the whole clock value and the deadline shows 0.
        long elapsed = state.amin.isEmpty() ? 0 :
                Math.max(0, System.currentTimeMillis() - state.collectionStarted);
        // Remaining whole hours of the 48-hour collection window, rounded up.
        int originalHours = (int) ((49L * 60 * 60 * 1000 - 1 -
                Math.min(48L * 60 * 60 * 1000, elapsed)) / (60L * 60 * 1000));
        EditText deadline = field(content, "مهلت باقی‌ماندهٔ تحویل نمونه · ساعت از ۰ تا ۴۸",
                Integer.toString(originalHours), true);
        text(content, "مجموع دریافت‌شده از مبلغ واقعی تأییدشده توسط امین محاسبه می‌شود. نیت، اعلام تحویل و دریافت واقعی جدا هستند.", 11, MUTED, false);
        heading(content, "آمار بالای صفحه");
        CheckBox automaticStats = check(content,
                "آمار از اعضا و مبلغ همین گروه محاسبه شود",
                state.automaticStats);
        EditText nationalGroups = field(content, "تعداد کل گروه‌ها",
                Long.toString(state.nationalGroups), true);
        EditText nationalMembers = field(content, "تعداد کل شرکت‌کنندگان",
                Long.toString(state.nationalMembers), true);
        EditText nationalActual = field(content, "مجموع بالفعل · دلار",
                String.format(Locale.US, "%.2f", state.nationalActual / 100.0), true);
        EditText nationalPotential = field(content, "مجموع بالقوه · دلار",
                String.format(Locale.US, "%.2f", state.nationalPotential / 100.0), true);
        final AlertDialog[] editor = new AlertDialog[1];
        Change form = () -> {
            long groups = integer(nationalGroups.getText().toString(), 0, 1000000000,
                    "تعداد گروه‌ها");
            long participants = integer(nationalMembers.getText().toString(), 0,
                    1000000000, "تعداد شرکت‌کنندگان");
            long actualTotal = parseMoney(nationalActual.getText().toString(),
                    100000000000000L);
            long potentialTotal = parseMoney(nationalPotential.getText().toString(),
                    100000000000000L);
            // Parsed together with the other fields before any state change, so an invalid uniform
            // amount aborts the whole save.
            long uniformPledge = applyEveryone.isChecked()
                    ? parseMoney(everyone.getText().toString(), 1000000000000L) : 0;
            int requestedHours = integer(deadline.getText().toString(), 0, 48,
                    "مهلت باقی‌ماندهٔ تحویل");
            // Restart the collection clock only when the amin or the deadline changed.
            String nextAmin = candidates.get(aminChoice.getSelectedItemPosition());
            // Clearing the amin also clears the collection clock.
            if (nextAmin.isEmpty()) {
                state.collectionStarted = 0;
            } else if (!nextAmin.equals(state.amin) ||
                    requestedHours != originalHours) {
                // Sets the start so the remaining time equals the request; for example 12 hours
                // puts the start 36 hours ago.
                state.collectionStarted = System.currentTimeMillis() -
                        (48L - requestedHours) * 60 * 60 * 1000;
            }
            state.amin = nextAmin;
            state.aminComplete = completed.isChecked();
            state.finalAmin = aminDelivered.isChecked();
            state.finalCharity = charityDelivered.isChecked();
            state.notice = ScenarioState.limited(notice.getText().toString(), 1000);
            state.automaticStats = automaticStats.isChecked();
            state.nationalGroups = groups;
            state.nationalMembers = participants;
            state.nationalActual = actualTotal;
            state.nationalPotential = potentialTotal;
            // Applied last, after every field has been validated and stored.
            if (applyEveryone.isChecked()) {
                for (ScenarioState.Member member : state.members) {
                    member.pledgeSet = true;
                    member.cents = uniformPledge;
                }
            }
        };
        editor[0] = dialog("نیت‌ها، پرداخت و آمار نمونه", content, true,
                () -> commit(form, editor[0], true));
    }

    private static String moneyInput(long cents) {
        // Formats cents as a plain decimal with two places; for example 1050 becomes "10.50", with
        // no grouping or currency sign, so it parses back through parseMoney.
        return BigDecimal.valueOf(cents, 2).toPlainString();
    }

    private void showQr(String source) {
        try {
            // A random UUID makes each opened code different; the link also carries the source,
            // the capacity and the current member count.
            String token = "dralara-preview://studio/" + source + "?capacity=" +
                    state.capacity + "&members=" + state.members.size() + "&sample=" +
                    UUID.randomUUID();
            String shareMessage = "نمونهٔ آزمایشی زنجیرهٔ اتحاد\n" +
                    "لینک دعوت:\n" + token;
            EnumMap<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // A margin of 1 keeps a narrow quiet zone around the code inside the fixed 600 by 600
            // bitmap.
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new MultiFormatWriter().encode(token,
                    BarcodeFormat.QR_CODE, 600, 600, hints);
            Bitmap code = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
            // Copies the matrix into the bitmap pixel by pixel, black for set modules and white
            // for the rest.
            for (int y = 0; y < 600; y++) {
                for (int x = 0; x < 600; x++) {
                    code.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            LinearLayout content = column();
            ImageView picture = new ImageView(this);
            picture.setImageBitmap(code);
            picture.setContentDescription("QR آزمایشی " +
                    (source.equals("group") ? "تکمیل گروه" : "دعوت تازه"));
            picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
            content.addView(picture, new LinearLayout.LayoutParams(-1, dp(240)));
            TextView linkValue = text(content, token, 11, TEAL, false);
            linkValue.setTextDirection(View.TEXT_DIRECTION_LTR);
            linkValue.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            linkValue.setGravity(Gravity.LEFT);
            linkValue.setMaxLines(2);
            linkValue.setEllipsize(TextUtils.TruncateAt.END);
            linkValue.setTextIsSelectable(true);
            linkValue.setContentDescription("لینک دعوت نمونه: " + token);
            text(content, "این QR و لینک نمونه‌اند و در برنامهٔ اصلی عضوی ثبت نمی‌کنند.", 11, MUTED, false);
            addButton(content, "ارسال QR و لینک دعوت", () -> {
                try {
                    // A unique cache file name per share, so shares in quick succession do not
                    // overwrite each other's image.
                    File shared = new File(getCacheDir(),
                            "invite-studio-" + UUID.randomUUID() + ".png");
                    try (FileOutputStream output = new FileOutputStream(shared)) {
                        code.compress(Bitmap.CompressFormat.PNG, 100, output);
                    }
                    // The content URI uses the package name plus ".qr" as authority and the file
                    // name as path; a provider registered under that authority has to serve files
                    // from the cache directory.
                    Uri image = Uri.parse("content://" + getPackageName() +
                            ".qr/" + shared.getName());
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("image/png");
                    send.putExtra(Intent.EXTRA_STREAM, image);
                    send.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    // The ClipData carries the image and the text again alongside the extras, and
                    // the read-grant flag applies to the URIs it holds.
                    send.setClipData(new ClipData(new ClipDescription(
                            "QR و لینک دعوت نمونه",
                            new String[]{"image/png", "text/plain"}),
                            new ClipData.Item(shareMessage, null, null, image)));
                    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(send, "ارسال QR و لینک دعوت"));
                } catch (Exception e) {
                    message("اشتراک QR انجام نشد: " + e.getMessage());
                }
            });
            rowButtons(content, "کپی لینک دعوت", () -> {
                ClipboardManager clipboard =
                        (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copying does nothing, and shows no toast, when the clipboard service is
                // unavailable.
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText(
                            "لینک دعوت نمونه", token));
                    Toast.makeText(this, "لینک دعوت کپی شد", Toast.LENGTH_SHORT).show();
                }
            }, "ارسال فقط لینک", () -> {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(Intent.createChooser(send, "ارسال لینک دعوت نمونه"));
            });
            dialog(source.equals("group") ? "QR تکمیل گروه · نمونه" :
                    "QR دعوت تازه · نمونه", content, false);
        } catch (Exception e) {
            // Encoding or bitmap failures are reported in a tracked message, and no QR dialog is
            // opened.
            message("ساخت QR نمونه انجام نشد: " + e.getMessage());
        }
    }

    /**
     * Unlike Runnable, run may throw checked exceptions, which commit catches, rolls back and
     * reports as one error message.
     */
    interface Change { void run() throws Exception; }
}
