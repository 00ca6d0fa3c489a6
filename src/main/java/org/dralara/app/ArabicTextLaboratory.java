/*
 * Builds an Arabic-only text editor for a text laboratory session. It shows either a searchable,
 * paged list of editable sources or, when opened on one on-screen target, a single editor for that
 * target. open() claims the laboratory's text reset and registers the instance, and release()
 * gives both back at most once, after close() and any running save have finished. Each editor
 * reads the current patches from one snapshot and lets the user change text, size or a Quran verse
 * reference. publish() then sends one task per changed value on a background thread and checks
 * each acknowledgement, while active() stops all work once the session, owner or hosting activity
 * goes away.
 */
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class ArabicTextLaboratory {
    /**
     * Rows added per press of the more button; with 80 matches the list grows to 35, then 70, then
     * 80.
     */
    private static final int PAGE = 35;

    /**
     * Bound to the main looper so the expiry poll runs on the UI thread along with the dialogs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final TextLaboratory lab;
    private final MainActivity owner;
    /**
     * Activity that hosts the dialogs: the activity of the target's view when one is found,
     * otherwise the owner.
     */
    private final Activity display;
    /**
     * True when opened on a single target; in that case dismissing the editor closes the whole
     * session.
     */
    private final boolean targetOnly;
    /**
     * all holds every catalog row sorted by label; matched is the filtered subset that more()
     * pages through.
     */
    private final List<Row> all = new ArrayList<>();
    private final List<Row> matched = new ArrayList<>();

    /**
     * Volatile because active() also reads it on the publishing thread.
     */
    private volatile boolean closed;
    /**
     * Set while publish() has a save in flight; it blocks new edits and saves, and makes close()
     * defer release().
     */
    private boolean busy;
    /**
     * Makes release() run its body at most once.
     */
    private boolean released;

    private AlertDialog dialog;
    private AlertDialog editor;
    private OptionalDraftTranslation translation;
    private ArabicQuranPicker selectionPicker;
    private Button save;
    private TextView status;
    private EditText search;
    private TextView summary;
    private LinearLayout list;
    private Button more;
    private EditText input;
    /**
     * Tasks of the current editor, kept after a failed save so a retry resends the same commands;
     * null when none are built.
     */
    private List<Task> pending;
    /**
     * Number of matched rows already added to the list.
     */
    private int shown;

    // Closes the editor once the laboratory session is no longer active.
    private final Runnable expiry = new Runnable() {
        @Override
        public void run() {
            // The check reruns every second until the session ends, and from then on the runnable
            // stops reposting itself.
            if (!active()) {
                close();
                return;
            }
            handler.postDelayed(this, 1_000L);
        }
    };

    private ArabicTextLaboratory(TextLaboratory laboratory, TextLaboratory.Target target) {
        lab = laboratory;
        this.owner = laboratory.owner;
        display = presentation(this.owner, target);
        targetOnly = target != null;
    }

    private static Activity presentation(MainActivity activity, TextLaboratory.Target target) {
        // Falls back to the owner when there is no target, no view, or no activity for the view's
        // context.
        Activity host = target == null || target.view == null ? null
                : UiTextWindows.activity(target.view.getContext());
        return host == null ? activity : host;
    }

    static void show(TextLaboratory laboratory) {
        open(laboratory, null);
    }

    static void editTarget(TextLaboratory laboratory, TextLaboratory.Target target) {
        open(laboratory, target);
    }

    private static void open(TextLaboratory laboratory, TextLaboratory.Target target) {
        // Nothing is created unless all checks pass, including a successful beginTextReset, so a
        // refused reset never reaches release().
        if (laboratory == null || !laboratory.active() || laboratory.owner.textLab != laboratory
                || !laboratory.beginTextReset()) {
            return;
        }
        ArabicTextLaboratory editor = new ArabicTextLaboratory(laboratory, target);
        // Registered before anything can fail, so close() and release() can clear the link.
        laboratory.arabicEditor = editor;
        // On a runtime failure the half-built session is closed, which releases the reset, and the
        // exception still propagates.
        try {
            if (!editor.active()) {
                editor.close();
                return;
            }
            ArabicCatalog.initialize(laboratory.owner);
            // Without a target the full catalog list is shown; with one, the list is skipped and
            // only the expiry poll is started before the editor opens.
            if (target == null) {
                editor.catalog();
                editor.open();
                return;
            }
            String source = canonicalSource(target.source);
            editor.handler.post(editor.expiry);
            // The selection flag comes from the source itself: a positive selection stage marks a
            // Quran verse reference row.
            Row row = new Row(source, editor.title(source), target.fontOnly,
                    QuranCatalog.selectionStage(source) > 0, target.fontSp);
            editor.edit(row);
        } catch (RuntimeException e) {
            editor.close();
            throw e;
        }
    }

    private boolean active() {
        // All must hold: not closed, the laboratory active and still the owner's current one, and
        // neither the owner nor the hosting activity finishing or destroyed.
        return !closed && lab.active() && owner.textLab == lab
                && !owner.isFinishing() && !owner.isDestroyed()
                && !display.isFinishing() && !display.isDestroyed();
    }

    static boolean eligible(String source) {
        // Rejects empty, marker, over-6000-character, '@'-prefixed and tag-like strings, strings
        // made only of whitespace, punctuation and digits in any of the three digit sets (for
        // example "12:30"), and a fixed set of labels.
        if (source == null || source.isEmpty() || UiTextOriginal.isMarker(source)
                || source.length() > 6_000
                || source.startsWith("@") || source.indexOf('<') >= 0
                || source.indexOf('>') >= 0
                || source.matches("[\\s\\p{Punct}۰-۹٠-٩0-9]+")
                || "خیریه".equals(source)
                || "متن برنامه".equals(source)
                || "به‌روزرسانی متن رابط".equals(source)
                || "حذف اطلاعیه".equals(source)
                || "حذف سراسری اطلاعیه".equals(source)) {
            return false;
        }
        // Urgent news slots 0 to 4 are excluded here; catalog() adds them back as font-only rows.
        for (int slot = 0; slot <= 4; slot++) {
            if (PageUrgentNews.source(slot).equals(source)) return false;
        }

        // Quran sources, page-selection headings and stage texts are excluded here; catalog() adds
        // its own rows for stages 1, 2, 3 and 5.
        return !QuranVerses.isSource(source)
                && !source.startsWith("انتخاب آیه قرآن — صفحهٔ ")
                && !QuranVerses.initial(1).equals(source)
                && !QuranVerses.meaning(1).equals(source)
                && !QuranVerses.initial(2).equals(source)
                && !QuranVerses.meaning(2).equals(source)
                && !QuranVerses.initial(3).equals(source)
                && !QuranVerses.meaning(3).equals(source)
                && !QuranVerses.initial(5).equals(source)
                && !QuranVerses.meaning(5).equals(source);
    }

    private static String canonicalSource(String source) {
        // A font-control source is reduced to its text source by stripping the prefix, so
        // "@ui-ar-v1:font:X" gives "X" and font and text edits of one string share a row.
        return ArControl.font(source)
                ? source.substring("@ui-ar-v1:font:".length())
                : ArControl.canonical(source);
    }

    private String title(String source) {
        // Flyer fields are titled by their field label; any other source is titled by its own
        // text.
        PdfFlyerCopy.Field field = PdfFlyerCopy.bySource(source);
        return field == null ? source : field.label;
    }

    static int defaultFont(String source) {
        // Starting size in sp for rows that have no flyer field: three placeholders get 21, 16 and
        // 20, and every other source gets 16.
        return "{مبلغ همراهی}".equals(source) ? 21
                : "{کل همراهان}".equals(source) ? 16
                : "{آماده‌های حرکت}".equals(source) ? 20 : 16;
    }

    private void catalog() {
        // Rows are collected in a fixed order, and seen drops duplicates across the first three
        // groups: catalog strings, existing Arabic text or font patches, then every flyer field,
        // which skips eligible().
        Set<String> seen = new HashSet<>();
        for (String source : ArabicCatalog.sources()) {
            if (eligible(source) && seen.add(source)) {
                all.add(new Row(source, title(source), false, false,
                        defaultFont(source)));
            }
        }
        for (UiTextUpdates.Patch update : ArabicUiTextState.current(owner).values()) {
            String source = canonicalSource(update.source);
            if ((ArControl.text(update.source) || ArControl.font(update.source))
                    && eligible(source) && seen.add(source)) {
                all.add(new Row(source, title(source), false, false,
                        defaultFont(source)));
            }
        }
        for (PdfFlyerCopy.Field field : PdfFlyerCopy.fields()) {
            String source = PdfFlyerCopy.source(field.id);
            if (seen.add(source)) {
                all.add(new Row(source, title(source), false, false,
                        field.defaultSize));
            }
        }
        // Stage 5 is labelled page 4, so the stages show as pages 1 to 4; each gets a selection
        // row, an Arabic text row at 21 sp and a commentary row at 16 sp.
        for (int stage : new int[]{1, 2, 3, 5}) {
            int page = stage == 5 ? 4 : stage;
            all.add(new Row(QuranCatalog.selectionSource(stage),
                    localized("قرآن · انتخاب آیهٔ صفحهٔ ",
                            "القرآن · اختيار آية الصفحة ") + page,
                    false, true, 16f));
            all.add(new Row(QuranVerses.sourceForStage(stage),
                    localized("قرآن · متن عربی صفحهٔ ",
                            "القرآن · نص الصفحة ") + page,
                    false, false, 21f));
            all.add(new Row(QuranVerses.meaningSourceForStage(stage),
                    localized("قرآن · تفسیر عربی صفحهٔ ",
                            "القرآن · تفسير الصفحة ") + page,
                    false, false, 16f));
        }
        // News rows are font-only because their text is edited in the news panel.
        for (int slot = 0; slot <= 4; slot++) {
            all.add(new Row(PageUrgentNews.source(slot),
                    localized("فقط اندازهٔ خبر · صفحهٔ ",
                            "حجم خط الخبر فقط · الصفحة ") + slot,
                    true, false, 18f));
        }
        // Sorting by label makes the list order independent of the order of the groups above.
        all.sort((a, b) -> a.label.compareTo(b.label));
    }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(display);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(dp(16), dp(10), dp(16), dp(14));
        view.setTag(UiTextWindows.SKIP);
        return view;
    }

    private int dp(int value) {
        // Converts dp to pixels with the host's density and rounds; at density 2.0, dp(16) is 32.
        return Math.round(value * display.getResources().getDisplayMetrics().density);
    }

    private TextView label(String text, int sp) {
        TextView view = new TextView(display);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(0xffe2edf5);
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        view.setPadding(0, dp(7), 0, dp(7));
        view.setTypeface(AppTypography.font(display, false));
        return view;
    }

    private Button button(String text, Runnable action) {
        Button view = new Button(display);
        view.setText(text);
        view.setAllCaps(false);
        view.setMinHeight(dp(48));
        view.setOnClickListener(v -> action.run());
        return view;
    }

    private void secure(AlertDialog popup) {
        // FLAG_SECURE keeps the dialog out of screenshots and off non-secure displays; this is
        // applied to each dialog right after it is shown.
        popup.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        popup.getWindow().getDecorView().setTag(UiTextWindows.SKIP);
        AppTypography.apply(popup.getWindow().getDecorView());
    }

    private void open() {
        LinearLayout page = column();
        page.setBackgroundColor(0xff142e42);
        page.addView(label(localized(
                "ویرایش مستقل متن‌ها، اندازه‌ها و صفحه‌های عربی؛ نسخهٔ فارسی تغییر نمی‌کند.",
                "تحرير مستقل للنصوص والأحجام والصفحات العربية؛ لا تتغيَّر النسخة الفارسية."),
                14));

        search = new EditText(display);
        search.setSingleLine(true);
        search.setSaveEnabled(false);
        search.setHint(localized("جست‌وجوی متن، صفحه یا برگه…",
                "ابحث عن نص أو صفحة أو ورقة…"));
        search.setTextColor(0xff132f3c);
        search.setBackgroundColor(0xfff1f6f9);
        page.addView(search);

        LinearLayout classes = new LinearLayout(display);
        classes.setOrientation(LinearLayout.VERTICAL);
        classes.addView(button(localized("اخبار عربی", "الأخبار العربية"), () -> {
            // The session ends first, releasing the text reset, before the news panel opens.
            close();
            ArabicNewsPanel.show(lab);
        }));
        // Both presets filter by substring: the flyer prefix matches flyer sources, and the other
        // matches the Quran row labels built in catalog().
        classes.addView(button(localized("متن برگهٔ فراخوان", "نص ورقة الدعوة"),
                () -> filter("@pdf-flyer-v1:")));
        classes.addView(button(localized("قرآن و تفسیر عربی", "القرآن والتفسير العربي"),
                () -> filter("قرآن")));
        page.addView(classes);

        summary = label("", 12);
        page.addView(summary);
        list = column();
        page.addView(list);
        more = button(localized("نمایش موارد بیشتر", "عرض المزيد"), this::more);
        page.addView(more);

        ScrollView scroll = new ScrollView(display);
        scroll.addView(page);
        dialog = new AlertDialog.Builder(display)
                .setTitle(localized("ویرایش عربی", "تحرير النسخة العربية"))
                .setView(scroll)
                .setNegativeButton(localized("بستن", "إغلاق"), (item, button) -> close())
                .create();
        // A back press or outside tap cancels the dialog, and that ends the session just like the
        // close button.
        dialog.setOnCancelListener(item -> close());
        dialog.show();
        secure(dialog);
        // Each keystroke refilters from scratch; filter("") below fills the first page.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence text, int a, int b, int c) {
                filter(text.toString());
            }
            @Override public void afterTextChanged(Editable ignored) { }
        });
        filter("");
        handler.post(expiry);
    }

    /**
     * A row matches when the trimmed, root-lowercased query is empty or occurs in its label,
     * source, default text or current resolved text, so " PDF " becomes "pdf". The list is then
     * emptied and rebuilt from the first page.
     */
    private void filter(String raw) {
        if (!active()) return;
        String query = raw.trim().toLowerCase(Locale.ROOT);
        matched.clear();
        for (Row row : all) {
            String normal = defaultValue(row.source);
            String current = ArabicUiTextState.resolve(owner, row.source);
            if (query.isEmpty()
                    || row.label.toLowerCase(Locale.ROOT).contains(query)
                    || row.source.toLowerCase(Locale.ROOT).contains(query)
                    || normal.toLowerCase(Locale.ROOT).contains(query)
                    || current.toLowerCase(Locale.ROOT).contains(query)) {
                matched.add(row);
            }
        }
        list.removeAllViews();
        shown = 0;
        more();
    }

    private void more() {
        if (!active()) return;
        // With 40 matches and 35 shown, rows 35 to 39 are added, shown becomes 40 and the button
        // is hidden.
        int end = Math.min(matched.size(), shown + PAGE);
        for (int i = shown; i < end; i++) {
            Row row = matched.get(i);
            String caption = row.label.replace('\n', ' ');
            // The caption is flattened to one line and cut to 140 characters plus an ellipsis; the
            // row keeps its full label.
            if (caption.length() > 140) caption = caption.substring(0, 140) + "…";
            Button item = button(caption, () -> edit(row));
            item.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            item.setTag("arabic-text-entry");
            list.addView(item, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        shown = end;
        summary.setText(localized("متن‌های قابل ویرایش: ",
                "النصوص القابلة للتحرير: ") + matched.size()
                + localized(" · نمایش: ", " · المعروض: ") + shown);
        more.setVisibility(shown >= matched.size() ? View.GONE : View.VISIBLE);
    }

    static String defaultValue(String source) {
        // Gives the original Arabic text for a source, ignoring any patch.
        source = ArControl.canonical(source);
        if (QuranCatalog.selectionStage(source) > 0) {
            String fixed = ArabicCatalog.originalDefault(source);
            // For a selection source, a catalog default equal to the source means there is none,
            // so the reference starts empty.
            return fixed.equals(source) ? "" : fixed;
        }
        if (QuranVerses.isSource(source)) {
            return ArabicQuranDefaults.defaultForSource(source);
        }
        PdfFlyerCopy.Field field = PdfFlyerCopy.bySource(source);
        if (field != null) {
            String fixed = ArabicCatalog.originalDefault(source);
            // A flyer field with no catalog default of its own falls back to the catalog default
            // of the field's default text.
            return fixed.equals(source) ? ArabicCatalog.originalDefault(field.defaultText) : fixed;
        }
        return ArabicCatalog.originalDefault(source);
    }

    private String current(String source) {
        // Returns the patched text or the default; validate() uses it for the flyer fields not
        // being edited.
        UiTextUpdates.Patch update = ArabicUiTextState.current(owner)
                .get(UiTextUpdates.key(ArControl.source(source)));
        return update == null ? defaultValue(source) : update.value;
    }

    private int font(String source) {
        UiTextUpdates.Patch update = ArabicUiTextState.current(owner)
                .get(UiTextUpdates.key(ArControl.fontSource(source)));
        try {
            // Gives 0 when there is no patch or the value cannot be parsed; 0 means the original
            // size everywhere in this class.
            return update == null ? 0 : UiFontUpdates.parse(update.value);
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static int parseFont(UiTextUpdates.Patch update) {
        try {
            return update == null ? 0 : UiFontUpdates.parse(update.value);
        } catch (Exception ignored) {
            return 0;
        }
    }

    private long revision(String source) {
        UiTextUpdates.Patch update = ArabicUiTextState.current(owner)
                .get(UiTextUpdates.key(source));
        return update == null ? 0L : update.revision;
    }

    private void edit(Row row) {
        // Any open picker, editor or translation is replaced, and pending is cleared so a new
        // editor never resends an older editor's tasks.
        if (!active() || busy) return;
        if (selectionPicker != null) { selectionPicker.close(); selectionPicker = null; }
        if (editor != null) editor.dismiss();
        if (translation != null) { translation.close(); translation = null; }
        pending = null;
        String source = row.source;
        // One snapshot supplies both patches, so the shown value, size and base revisions sent on
        // save agree with each other.
        Map<String, UiTextUpdates.Patch> snapshot =
                ArabicUiTextState.current(owner);
        UiTextUpdates.Patch textPatch =
                snapshot.get(UiTextUpdates.key(ArControl.source(source)));
        UiTextUpdates.Patch sizePatch =
                snapshot.get(UiTextUpdates.key(ArControl.fontSource(source)));
        String value = textPatch == null ? defaultValue(source) : textPatch.value;
        int baseSize = parseFont(sizePatch);
        // The base is 0 when no patch exists; publish() expects the acknowledgement to carry base
        // + 1.
        long textBase = textPatch == null ? 0L : textPatch.revision;
        long sizeBase = sizePatch == null ? 0L : sizePatch.revision;
        PdfFlyerCopy.Field pdf = PdfFlyerCopy.bySource(source);
        // Size limits are 8 to 40 sp unless the flyer field defines its own.
        int min = pdf == null ? 8 : pdf.minSize;
        int max = pdf == null ? 40 : pdf.maxSize;
        // A one-element array lets the button lambdas change the size; 0 means use originalSize.
        int[] size = {baseSize};
        float originalSize = ArabicText.originalSize(
                source, pdf == null ? row.fallback : pdf.defaultSize);

        LinearLayout panel = column();
        panel.setBackgroundColor(0xff142e42);
        panel.addView(label(localized(row.fontOnly
                ? "متن خبر فقط از بخش اخبار عربی تغییر می‌کند؛ اینجا تنها اندازه را تنظیم کنید."
                : row.selection
                ? "سوره و آیه را از فهرست قرآن کامل انتخاب کنید؛ متن و تفسیر عربی پیش از انتخاب نمایش داده می‌شوند."
                : "فقط نسخهٔ عربی تغییر می‌کند. متغیرهای داخل آکولاد را حفظ کنید.",
                row.fontOnly
                ? "يُعدَّل نص الخبر من قسم الأخبار العربية فقط؛ اضبط الحجم هنا."
                : row.selection
                ? "اختر السورة والآية من فهرس القرآن الكامل؛ يظهر النص والتفسير العربي قبل الاختيار."
                : "يتغيَّر الإصدار العربي فقط. احتفظ بالمتغيرات بين الأقواس."
                ), 13));
        input = new EditText(display);
        input.setSaveEnabled(false);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMinLines(row.selection ? 1 : 3);
        input.setMaxLines(9);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                pdf == null ? 6_000 : pdf.maxChars)});
        input.setText(ArControl.editorDisplay(value));
        input.setTextColor(0xff132f3c);
        input.setBackgroundColor(0xfff0f5f8);
        // Font-only and selection rows hide the text box; selection rows fill it through the
        // picker instead.
        input.setVisibility(row.fontOnly || row.selection ? View.GONE : View.VISIBLE);
        OptionalDraftTranslation draftTranslation = null;
        if (!row.fontOnly && !row.selection && !QuranVerses.isSource(source)) {
            // The translation is usable only while this editor is showing, the session is active
            // and no save is running.
            translation = draftTranslation = new OptionalDraftTranslation(
                    display, input, () -> active() && editor != null
                    && editor.isShowing() && !busy, source,
                    pdf == null ? 6_000 : pdf.maxChars);
            panel.addView(translation);
        }
        panel.addView(input);

        TextView sample = label(row.fontOnly
                ? localized("نمونهٔ اندازهٔ خبر", "معاينة حجم الخبر")
                : ArControl.editorDisplay(value), Math.round(originalSize));
        panel.addView(sample);
        if (row.selection) {
            Button picker = button(localized("انتخاب سوره و آیه از فهرست",
                    "اختيار السورة والآية من القائمة"), () -> {
                if (selectionPicker != null) selectionPicker.close();
                selectionPicker = new ArabicQuranPicker(display,
                        () -> active() && editor != null && editor.isShowing(), verse -> {
                    // A picked verse writes its key into the hidden input and previews its Arabic
                    // text and commentary in the sample.
                    input.setText(verse.key());
                    ArabicText.raw(sample, verse.arabic + "\n\n" + verse.meaning);
                });
                selectionPicker.open();
            });
            panel.addView(picker);
        }
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence text, int a, int b, int c) {
                sample.setText(text);
            }
            @Override public void afterTextChanged(Editable ignored) { }
        });

        LinearLayout controls = new LinearLayout(display);
        controls.setGravity(Gravity.CENTER);
        TextView label = label("", 14);
        Runnable apply = () -> {
            // For size 0 the sample uses originalSize and the label shows the original marker
            // instead of a number.
            sample.setTextSize(size[0] == 0 ? originalSize : size[0]);
            label.setText(localized("اندازه: ", "الحجم: ")
                    + (size[0] == 0 ? localized("اولیه", "الأصلي") : Integer.toString(size[0])));
        };
        Button minus = button("−", () -> {
            // From size 0 the step starts at the rounded originalSize: with originalSize 16 and
            // min 8 it gives 15, and repeated presses stop at 8.
            size[0] = Math.max(min, (size[0] == 0 ? Math.round(originalSize) : size[0]) - 1);
            apply.run();
        });
        Button plus = button("+", () -> {
            size[0] = Math.min(max, (size[0] == 0 ? Math.round(originalSize) : size[0]) + 1);
            apply.run();
        });
        controls.addView(minus, new LinearLayout.LayoutParams(dp(52), ViewGroup.LayoutParams.WRAP_CONTENT));
        controls.addView(label, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        controls.addView(plus, new LinearLayout.LayoutParams(dp(52), ViewGroup.LayoutParams.WRAP_CONTENT));
        controls.setVisibility(row.selection ? View.GONE : View.VISIBLE);
        panel.addView(controls);
        Button restore = button(localized("متن و اندازهٔ اورجینال عربی",
                "النص والحجم العربيان الأصليان"), () -> {
            // Sets the default text and size 0; saving then sends a size task only if the base
            // size was not already 0.
            input.setText(ArControl.editorDisplay(defaultValue(source)));
            size[0] = 0;
            apply.run();
        });
        panel.addView(restore);
        apply.run();

        status = label("", 13);
        panel.addView(status);
        ScrollView scroll = new ScrollView(display);
        scroll.addView(panel);
        // Both buttons get null listeners here; the positive one is replaced after show(), so a
        // click no longer dismisses the dialog and a failed save keeps the editor open.
        editor = new AlertDialog.Builder(display)
                .setTitle(row.label)
                .setView(scroll)
                .setNegativeButton(localized("بستن", "إغلاق"), null)
                .setPositiveButton(localized("ثبت برای نسخهٔ عربی", "حفظ للإصدار العربي"), null)
                .create();
        AlertDialog popup = editor;
        popup.setOnDismissListener(item -> {
            // Acts only if this popup is still the current editor, because edit() dismisses the
            // old one just before creating its replacement.
            if (editor == popup) {
                editor = null;
                if (translation != null) {
                    translation.close();
                    translation = null;
                }
                if (targetOnly) close();
            }
        });
        editor.show();
        secure(editor);
        save = editor.getButton(AlertDialog.BUTTON_POSITIVE);
        OptionalDraftTranslation publishTranslation = draftTranslation;
        save.setOnClickListener(view -> {
            if (!active() || busy) return;
            // The save waits until the translation reports the draft as ready.
            if (publishTranslation != null && !publishTranslation.readyToPublish()) return;
            String replacement = ArControl.editorCanonical(input.getText().toString());
            // Verse references are normalized to ASCII digits before comparison and sending.
            if (row.selection) replacement = reference(replacement);
            // Kept tasks are resent with the same commands when saving again.
            if (pending == null) {
                // Built once per editor. Later saves reuse this list until a save succeeds, or
                // fails before anything was sent; an empty one sends nothing and is dropped.
                pending = new ArrayList<>();
                // A text task is built only when the canonical text differs from the value read at
                // open time.
                if (!row.fontOnly && !value.equals(replacement)) {
                    pending.add(new Task(source, replacement, textBase));
                }
                // A size task is built only when the size differs from the parsed base size, which
                // may be 0.
                if (!row.selection && size[0] != baseSize) {
                    pending.add(new Task(ArControl.fontSource(source),
                            Integer.toString(size[0]), sizeBase));
                }
            }
            if (pending.isEmpty()) {
                pending = null;
                status.setText(localized("تغییری برای ثبت وجود ندارد.", "لا توجد تغييرات للحفظ."));
                return;
            }
            // Inputs stay disabled until a save succeeds or fails before sending anything, so
            // retries carry the same values.
            input.setEnabled(false);
            minus.setEnabled(false);
            plus.setEnabled(false);
            restore.setEnabled(false);
            if (publishTranslation != null) {
                publishTranslation.setEditorEnabled(false);
            }
            publish(row, replacement, size[0], popup,
                    new View[]{input, minus, plus, restore});
        });
    }

    static String reference(String value) {
        // Trims, then maps Persian and Arabic-Indic digits to ASCII and keeps every other
        // character; "۲:٣" gives "2:3".
        StringBuilder out = new StringBuilder();
        for (char c : value.trim().toCharArray()) {
            if (c >= '۰' && c <= '۹') c = (char) ('0' + c - '۰');
            else if (c >= '٠' && c <= '٩') c = (char) ('0' + c - '٠');
            out.append(c);
        }
        return out.toString();
    }

    private void validate(Row row, String value, int size) throws Exception {
        // Runs on the publishing thread; any exception it throws aborts the save before a task is
        // sent.
        if (!row.fontOnly) {
            UiTextUpdates.validate(row.source, value);
            // An empty reference passes, but a non-empty one must exist in the Quran catalog.
            if (row.selection && !value.isEmpty() && ArabicQuranCatalog.get(owner).find(value) == null) {
                throw new IOException(localized("مرجع آیه معتبر نیست.",
                        "مرجع الآية غير صالح."));
            }
        }
        // The whole flyer is rebuilt from defaults with each field's current text and size, this
        // edit substituted, and then laid out; a field at size 0 uses its default size.
        if (PdfFlyerCopy.bySource(row.source) != null) {
            PdfFlyerCopy.Snapshot snapshot = PdfFlyerCopy.defaults();
            for (PdfFlyerCopy.Field field : PdfFlyerCopy.fields()) {
                String source = PdfFlyerCopy.source(field.id);
                int fieldSize = source.equals(row.source) ? size : font(source);
                snapshot = snapshot.with(field.id,
                        source.equals(row.source) ? value : current(source),
                        fieldSize == 0 ? field.defaultSize : fieldSize);
            }
            PublicInvitationPdf.checkLayout(owner, snapshot);
        }
    }

    private void publish(Row row, String value, int size, AlertDialog popup, View[] disabled) {
        busy = true;
        save.setEnabled(false);
        status.setText(localized("در حال دریافت تأیید ثبت عربی…",
                "جارٍ استلام تأكيد الحفظ العربي…"));
        List<Task> work = pending;
        // Seeded from earlier tries, so once any task was sent, a later retry that fails early
        // still keeps the inputs locked.
        boolean[] attempted = {false};
        for (Task task : work) attempted[0] |= task.attempted;
        new Thread(() -> {
            Exception kept = null;
            try {
                if (!active()) throw new IOException("Session expired");
                validate(row, value, size);
                for (Task task : work) {
                    if (task.done) continue;
                    if (!active()) throw new IOException("Session expired");
                    attempted[0] = true;
                    task.attempted = true;
                    // Each call carries the task's base revision and fixed command id, so a resent
                    // task repeats the command of its first try.
                    UiTextUpdates.Patch acknowledged = AdminClient.publishArabicText(
                            owner.getApplicationContext(), owner.inboxLedger(),
                            lab.session, task.source, task.value, task.base, task.command);
                    // The acknowledgement must echo the text source and value and advance the
                    // revision by exactly one; base 4 requires revision 5.
                    if (!acknowledged.source.equals(ArControl.source(task.source))
                            || !acknowledged.value.equals(task.value)
                            || acknowledged.revision != task.base + 1L) {
                        throw new IOException("Arabic acknowledgement mismatch");
                    }
                    // Finished tasks are skipped when the same list is retried.
                    task.done = true;
                }
            } catch (Exception failure) {
                kept = failure;
            }
            Exception error = kept;
            owner.runOnUiThread(() -> {
                busy = false;
                // close() skipped release() while busy, so the release happens here.
                if (closed) { release(); return; }
                if (!active()) { close(); return; }
                if (error != null) {
                    // When nothing was sent, the tasks are dropped and the inputs re-enabled, so
                    // the user can edit and save afresh.
                    if (!attempted[0]) {
                        pending = null;
                        for (View view : disabled) view.setEnabled(true);
                        if (translation != null) translation.setEditorEnabled(true);
                    }
                    // Status and the retry button are updated only for the editor that started
                    // this save.
                    if (editor == popup) {
                        status.setText(localized("ثبت کامل تأیید نشد؛ ورودی حفظ شد. برای ادامهٔ همان درخواست دوباره ثبت را بزنید. ",
                                "لم يتأكد اكتمال الحفظ؛ حُفظ الإدخال. اضغط الحفظ مجددًا لمتابعة الطلب نفسه. ") + error.getMessage());
                        save.setEnabled(true);
                    }
                    return;
                }
                pending = null;
                if (editor == popup) popup.dismiss();
                // The owner is re-rendered; any other host has its window's texts reapplied
                // instead.
                if (display == owner) owner.render();
                else if (display.getWindow() != null) {
                    UiTextWindows.apply(display.getWindow().getDecorView());
                }
                if (summary != null) summary.setText(localized(
                        "ویرایش عربی تأیید شد؛ پس از همگام‌سازی نمایش داده می‌شود.",
                        "تأكَّد التعديل العربي؛ يظهر بعد المزامنة."));
            });
        }, "central-arabic-text").start();
    }

    private void release() {
        // Ends the text reset claimed in open() and unlinks this instance from the laboratory, at
        // most once.
        if (released) return;
        released = true;
        lab.endTextReset();
        if (lab.arabicEditor == this) lab.arabicEditor = null;
    }

    void close() {
        // Repeat calls do nothing. It stops the poll and closes the child windows and dialogs, and
        // if a save is running, release waits for that save's UI callback.
        if (closed) return;
        closed = true;
        handler.removeCallbacks(expiry);
        if (translation != null) { translation.close(); translation = null; }
        if (selectionPicker != null) { selectionPicker.close(); selectionPicker = null; }
        if (editor != null) { editor.dismiss(); }
        if (dialog != null) { dialog.dismiss(); }
        if (!busy) release();
    }

    // The Persian text is always shown; the Arabic one is kept alongside.
    private String localized(String persian, String arabic) {
        return persian;
    }

    /**
     * One list entry, keyed by its canonical source, with the size used when no flyer default
     * applies.
     */
    static final class Row {
        final String source;
        final String label;
        final boolean fontOnly;
        final boolean selection;
        final float fallback;

        Row(String source, String label, boolean fontOnly, boolean selection, float fallback) {
            this.source = canonicalSource(source);
            this.label = label;
            // A font-control source always yields a font-only row, even when the caller passed
            // false.
            this.fontOnly = fontOnly || ArControl.font(source);
            this.selection = selection;
            this.fallback = fallback;
        }
    }

    /**
     * One value to publish, remembered across retries of the same editor.
     */
    private static final class Task {
        final String source;
        final String value;
        final long base;
        /**
         * Made once per task, so every resend of this task repeats the same id.
         */
        final String command = UUID.randomUUID().toString();
        /**
         * attempted is set just before the first send, and done after a matching acknowledgement.
         */
        boolean attempted;
        boolean done;

        Task(String source, String value, long base) {
            this.source = source;
            this.value = value;
            this.base = base;
        }
    }
}
