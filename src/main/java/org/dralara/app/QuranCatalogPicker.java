/*
 * Runs a step-by-step dialog flow that picks one Quran verse for a page stage and hands it to the
 * text laboratory. open() shows a loading dialog while a background thread loads the catalog, then
 * the UI thread moves on to the surah list. From there the user reaches a verse list or a number
 * picker, and then a preview whose apply button publishes the verse key. Each step swaps the
 * single dialog held in shown, and the closed flag and lab.active() are checked again before each
 * step, so a cancel or an inactive lab ends the flow.
 */
package org.dralara.app;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** Offline picker: scrollable list of all 114 surahs, then a verse, then a preview to apply. */
final class QuranCatalogPicker {
    private final TextLaboratory lab;
    private final MainActivity owner;
    /**
     * Page stage this picker edits; it selects the source keys and the title number, where stage 5
     * is titled as 4.
     */
    private final int stage;
    /**
     * Assigned on the UI thread only after a successful load, so the list and preview steps never
     * run while it is null.
     */
    private QuranCatalog catalog;
    /**
     * The one dialog on screen; replace() dismisses it before showing the next.
     */
    private AlertDialog shown;
    /**
     * Set only by close() and never cleared here, so a closed instance stays closed and a late
     * load result just closes again.
     */
    private boolean closed;

    QuranCatalogPicker(TextLaboratory lab, int stage) {
        this.lab = lab;
        owner = lab.owner;
        this.stage = stage;
    }

    /**
     * Shows nothing when the lab is inactive, so no thread starts and no dialog appears.
     */
    void open() {
        if (!lab.active()) return;
        LinearLayout loading = new LinearLayout(owner);
        loading.setPadding(dp(24), dp(20), dp(24), dp(20));
        loading.addView(new ProgressBar(owner));
        TextView copy = new TextView(owner);
        copy.setText("آماده\u200cسازی فهرست کامل قرآن…");
        copy.setPadding(dp(12), 0, 0, 0);
        loading.addView(copy);
        shown = new AlertDialog.Builder(owner).setView(loading)
                .setNegativeButton("انصراف", (dialog, which) -> close())
                .setOnCancelListener(dialog -> close()).create();
        shown.show();
        shown.getWindow().getDecorView().setTag(UiTextWindows.SKIP);
        OrganizationChrome.dialog(shown);
        // The catalog loads off the UI thread; any exception is logged and turned into a user
        // message instead of ending the flow with a crash.
        new Thread(() -> {
            String failure = null;
            QuranCatalog loaded = null;
            try {
                loaded = QuranCatalog.get(owner.getApplicationContext());
            } catch (Exception failed) {
                Log.e("QuranCatalog", "Bundled scripture catalog load failed", failed);
                failure = "فهرست قرآن بارگذاری نشد؛ انتخاب قبلی حفظ شده است.";
            }
            // Effectively final copies so the UI-thread lambda can capture the results.
            String safeFailure = failure;
            QuranCatalog safeCatalog = loaded;
            owner.runOnUiThread(() -> {
                // The user may have cancelled while loading, which sets closed; calling close()
                // again dismisses whatever dialog is still held.
                if (closed || !lab.active()) {
                    close();
                } else if (safeFailure != null) {
                    close();
                    Toast.makeText(owner, safeFailure, Toast.LENGTH_LONG).show();
                } else {
                    catalog = safeCatalog;
                    surahs();
                }
            });
        }, "offline-quran-catalog").start();
    }

    /**
     * getListView() is null for dialogs built with setView (number picker, preview), so fast
     * scroll is enabled only on adapter lists.
     */
    private void replace(AlertDialog next) {
        if (shown != null) shown.dismiss();
        shown = next;
        shown.show();
        shown.getWindow().getDecorView().setTag(UiTextWindows.SKIP);
        OrganizationChrome.dialog(shown);
        ListView list = shown.getListView();
        if (list != null) {
            list.setFastScrollEnabled(true);
        }
    }

    /**
     * Styling is reapplied on every getView call because super may return a recycled view.
     */
    private ArrayAdapter<String> adapter(String[] rows) {
        return new ArrayAdapter<String>(owner, android.R.layout.simple_list_item_1, rows) {
            @Override public View getView(int position, View convert, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convert, parent);
                view.setTextColor(0xFFE8F9EE);
                view.setTypeface(AppTypography.font(owner, false));
                view.setTextSize(15);
                view.setMinHeight(dp(48));
                view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                return view;
            }
        };
    }

    private void surahs() {
        if (closed || !lab.active()) {
            close();
            return;
        }
        // Row i maps directly back to catalog.surahs.get(i), so the click index needs no
        // translation; a surah with number 2 and 286 verses reads "2 · name — 286 آیه".
        String[] rows = new String[114];
        for (int i = 0; i < rows.length; i++) {
            QuranCatalog.Surah surah = catalog.surahs.get(i);
            rows[i] = surah.number + " · " + surah.name + " — " + surah.verses.size() + " آیه";
        }
        replace(new AlertDialog.Builder(owner).setTitle("انتخاب سوره — صفحه\u0654 " + (stage == 5 ? 4 : stage))
                .setAdapter(adapter(rows), (dialog, index) -> ayahs(catalog.surahs.get(index)))
                .setNegativeButton("بستن", (dialog, which) -> close()).create());
    }

    /**
     * Builds a fresh row on each call without using convert; the Arabic is capped at two lines
     * with an end ellipsis.
     */
    private ArrayAdapter<QuranCatalog.Verse> verseAdapter(QuranCatalog.Surah surah) {
        return new ArrayAdapter<QuranCatalog.Verse>(owner, android.R.layout.simple_list_item_1, surah.verses) {
            @Override public View getView(int position, View convert, ViewGroup parent) {
                QuranCatalog.Verse verse = getItem(position);
                LinearLayout row = new LinearLayout(owner);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setPadding(dp(16), dp(6), dp(16), dp(6));
                TextView number = label("آیه\u0654 " + verse.number, 11);
                number.setTextColor(0xFF91B69E);
                row.addView(number);
                TextView text = label(catalog.displayArabic(verse), 23);
                text.setTag("quran-verse");
                text.setTypeface(AppTypography.quran(owner));
                text.setMaxLines(2);
                text.setEllipsize(TextUtils.TruncateAt.END);
                row.addView(text);
                return row;
            }
        };
    }

    /**
     * The wheel runs from 1 to the verse count with wrapping off, and getValue() - 1 turns the
     * choice into a zero-based index, so picking 7 previews verses.get(6).
     */
    private void verseNumber(QuranCatalog.Surah surah) {
        NumberPicker picker = new NumberPicker(owner);
        picker.setMinValue(1);
        picker.setMaxValue(surah.verses.size());
        picker.setWrapSelectorWheel(false);
        picker.setFormatter(value -> Integer.toString(value));
        // Blocking descendant focus keeps the picker's inner text field from opening the keyboard.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        replace(new AlertDialog.Builder(owner).setTitle("شماره\u0654 آیه — " + surah.name).setView(picker)
                .setPositiveButton("مشاهده\u0654 آیه", (dialog, which) ->
                        preview(surah.verses.get(picker.getValue() - 1)))
                .setNegativeButton("فهرست آیه\u200cها", (dialog, which) -> ayahs(surah)).create());
    }

    private void ayahs(QuranCatalog.Surah surah) {
        if (closed || !lab.active()) {
            close();
            return;
        }
        replace(new AlertDialog.Builder(owner).setTitle(surah.name)
                .setAdapter(verseAdapter(surah), (dialog, index) -> preview(surah.verses.get(index)))
                .setNeutralButton("انتخاب شماره\u0654 آیه", (dialog, which) -> verseNumber(surah))
                .setNegativeButton("فهرست سوره\u200cها", (dialog, which) -> surahs()).create());
    }

    /**
     * The target key and its revision are read when the preview is built, not when apply is
     * tapped, and that revision is passed to publish.
     */
    private void preview(QuranCatalog.Verse verse) {
        if (closed || !lab.active()) {
            close();
            return;
        }
        String target = QuranCatalog.selectionSource(stage);
        long revision = UiTextUpdates.revision(owner, target);
        LinearLayout column = new LinearLayout(owner);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(18), dp(10), dp(18), dp(12));
        TextView arabic = label(catalog.displayArabic(verse), 27);
        arabic.setTag("quran-verse");
        arabic.setTypeface(AppTypography.quran(owner));
        arabic.setShadowLayer(dp(2), 0, 0, 0x9032FF70);
        column.addView(arabic);
        // These controls adjust the preview text sizes under the same per-stage source keys the
        // panel reads, and they are handed to publish along with the note and dialog.
        FontSizeControl arabicSize = new FontSizeControl(owner, QuranVerses.sourceForStage(stage), arabic, 21f);
        column.addView(arabicSize);
        TextView meaning = label("ترجمه\u0654 " + catalog.translation + "\n" + verse.meaning, 15);
        column.addView(meaning);
        FontSizeControl meaningSize =
                new FontSizeControl(owner, QuranVerses.meaningSourceForStage(stage), meaning, 16f);
        column.addView(meaningSize);
        TextView source = label("متن: پروژه\u0654 تنزیل\nhttps://tanzil.net", 11);
        Linkify.addLinks(source, Linkify.WEB_URLS);
        source.setMovementMethod(LinkMovementMethod.getInstance());
        column.addView(source);
        TextView note = label("با اعمال، آیه و معنی فارسی این صفحه برای همه\u0654 گروه\u200cها با هم تغییر می\u200cکنند.", 12);
        column.addView(note);
        ScrollView scroll = new ScrollView(owner);
        scroll.addView(column);
        // verse.surah is one-based, so subtracting 1 finds that surah in catalog.surahs for the
        // back-to-list button.
        AlertDialog preview = new AlertDialog.Builder(owner).setTitle(catalog.label(verse)).setView(scroll)
                .setNeutralButton("انتخاب آیه\u0654 دیگر", (dialog, which) ->
                        ayahs(catalog.surahs.get(verse.surah - 1)))
                .setNegativeButton("انصراف", (dialog, which) -> close())
                .setPositiveButton("اعمال برای همه\u0654 گروه\u200cها", null).create();
        // getButton returns a button only after the dialog has been shown, so the apply listener
        // is attached after replace().
        replace(preview);
        // Custom listener keeps the dialog open while the selection is published.
        preview.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // The lab can become inactive while the preview is open, so it is checked again at tap
            // time.
            if (!lab.active()) {
                close();
                return;
            }
            // Passes the current page with the stage's selection key, the verse key and the
            // captured revision; the note and dialog go along so publish can work on them.
            lab.publish(new TextLaboratory.Target(owner.page, target), verse.key(), revision,
                    note, preview, arabicSize, meaningSize);
        });
    }

    /**
     * Size is in sp, and the text is forced right-to-left and right-aligned for Persian and
     * Arabic.
     */
    private TextView label(String text, int size) {
        TextView view = new TextView(owner);
        view.setText(text);
        view.setTextColor(0xFFA6FFC0);
        view.setTextSize(size);
        view.setTypeface(AppTypography.font(owner, false));
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        view.setGravity(Gravity.RIGHT);
        view.setPadding(0, dp(6), 0, dp(8));
        return view;
    }

    /**
     * Rounds to the nearest pixel, so at density 2.75 dp(24) gives 66.
     */
    private int dp(int value) {
        return Math.round(value * owner.getResources().getDisplayMetrics().density);
    }

    /**
     * Can run more than once; after the first call shown is null and only the flag is set again.
     */
    void close() {
        closed = true;
        if (shown != null) {
            shown.dismiss();
            shown = null;
        }
    }
}
