/*
 * Runs a chain of AlertDialogs: a loading dialog, then surahs, verses and one verse's preview,
 * ending with the chosen verse handed to the caller's consumer. The catalogue loads on a
 * background thread, and its result returns to the UI thread. Every step first checks active(),
 * which combines the closed flag, the caller's condition and the activity's state. replace swaps
 * the one visible dialog so only one is ever on screen. Every dialog is secured, kept out of
 * UI-text binding and given the app font.
 */
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Dialog flow for browsing the Arabic Quran catalog and picking one verse. Each step replaces the
 * single visible dialog. Once closed, an instance stays closed, because nothing resets the flag.
 */
final class ArabicQuranPicker {
    private final Activity owner;
    private final BooleanSupplier allowed;
    private final Consumer<QuranCatalog.Verse> selected;
    /**
     * The single visible dialog. Set by open and replace, and cleared by close.
     */
    private AlertDialog dialog;
    /**
     * Set on the UI thread after a successful load. surahs, ayahs and preview read it.
     */
    private QuranCatalog catalog;
    /**
     * Set by close(). Every step, including the loader's UI callback, checks it through active(),
     * so a closed picker never shows another dialog.
     */
    private volatile boolean closed;

    ArabicQuranPicker(Activity owner, BooleanSupplier allowed,
            Consumer<QuranCatalog.Verse> selected) {
        this.owner = owner;
        this.allowed = allowed;
        this.selected = selected;
    }

    /**
     * Rechecked before every step because the user, the caller's condition or the activity's
     * lifecycle can change between dialogs.
     */
    private boolean active() {
        return !closed && allowed.getAsBoolean()
                && !owner.isFinishing() && !owner.isDestroyed();
    }

    private String pick(String persian, String arabic) {
        // The language is read at each call, so dialog labels follow the current system language.
        return ArabicLocale.enabled() ? arabic : persian;
    }

    void open() {
        if (!active()) return;
        LinearLayout working = new LinearLayout(owner);
        working.setPadding(24, 20, 24, 20);
        working.addView(new ProgressBar(owner));
        dialog = new AlertDialog.Builder(owner)
                .setTitle(pick("قرآن کامل عربی", "القرآن العربي الكامل"))
                .setView(working)
                .setNegativeButton(pick("بستن", "إغلاق"), (d, w) -> close())
                .create();
        // Back or an outside touch ends the whole picker, so a load still running is discarded
        // when it returns.
        dialog.setOnCancelListener(d -> close());
        dialog.show();
        secure();

        // The catalog loads off the UI thread. The result is only applied on the UI thread after
        // active() passes again.
        new Thread(() -> {
            // loaded and failure are copied into final locals below, because the UI-thread lambda
            // can only capture effectively final variables.
            QuranCatalog loaded = null;
            Exception failure = null;
            // ArabicQuranCatalog.get caches its result, so a retry after a success returns at
            // once.
            try { loaded = ArabicQuranCatalog.get(owner.getApplicationContext()); }
            catch (Exception exception) { failure = exception; }
            Exception finalFailure = failure;
            QuranCatalog finalLoaded = loaded;
            owner.runOnUiThread(() -> {
                // close() also dismisses the loading dialog if it is still shown.
                if (!active()) { close(); return; }
                // On failure the catalog field is left untouched, and the retry button runs open()
                // again with a fresh progress dialog.
                if (finalFailure != null) {
                    AlertDialog failed = new AlertDialog.Builder(owner)
                            .setTitle(pick("فهرست آماده نشد",
                                    "تعذّر تجهيز الفهرس"))
                            .setMessage(pick("انتخاب قبلی حفظ شد؛ دوباره تلاش کنید.",
                                    "حُفظ الاختيار السابق؛ حاول مجددًا."))
                            .setPositiveButton(pick("تلاش دوباره", "المحاولة مجددًا"),
                                    (d, w) -> open())
                            .setNegativeButton(pick("بستن", "إغلاق"),
                                    (d, w) -> close()).create();
                    replace(failed); return;
                }
                // On success the catalogue is stored before surahs() reads it.
                catalog = finalLoaded;
                surahs();
            });
        }, "central-arabic-quran").start();
    }

    private void secure() {
        if (dialog.getWindow() == null) return;
        // Blocks screenshots and display on non-secure screens for every dialog in the flow.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // The SKIP tag keeps UiTextWindows from binding the dialog's texts, which keeps them out
        // of the Arabic catalogue.
        dialog.getWindow().getDecorView().setTag(UiTextWindows.SKIP);
        AppTypography.apply(dialog.getWindow().getDecorView());
    }

    private void replace(AlertDialog next) {
        // Dismissing does not fire the cancel listener, so moving between steps does not close the
        // picker.
        if (dialog != null) dialog.dismiss();
        dialog = next;
        // Every new dialog gets the cancel listener again, so back or an outside touch ends the
        // picker at any step.
        dialog.setOnCancelListener(d -> close());
        dialog.show();
        secure();
    }

    private void surahs() {
        if (!active()) return;
        CharSequence[] labels = new CharSequence[catalog.surahs.size()];
        for (int i = 0; i < labels.length; i++) {
            QuranCatalog.Surah surah = catalog.surahs.get(i);
            // Labels read "number · name", for example "2 · " followed by the surah's name.
            labels[i] = ArabicText.trustedText((surah.number) + " · " + surah.name);
        }
        replace(new AlertDialog.Builder(owner)
                .setTitle(pick("انتخاب سوره", "اختيار السورة"))
                .setItems(labels, (d, which) -> ayahs(catalog.surahs.get(which)))
                .setNegativeButton(pick("بستن", "إغلاق"), (d, w) -> close())
                .create());
    }

    private void ayahs(QuranCatalog.Surah surah) {
        if (!active()) return;
        CharSequence[] labels = new CharSequence[surah.verses.size()];
        for (int i = 0; i < labels.length; i++) {
            QuranCatalog.Verse verse = surah.verses.get(i);
            String preview = catalog.displayArabic(verse);
            // Long verses are cut to 180 characters plus an ellipsis so the list rows stay short.
            if (preview.length() > 180) preview = preview.substring(0, 180) + "…";
            labels[i] = ArabicText.trustedText((verse.number) + " · " + preview);
        }
        replace(new AlertDialog.Builder(owner)
                .setTitle(ArabicText.trustedText(surah.name))
                .setItems(labels, (d, which) -> preview(surah.verses.get(which)))
                .setNeutralButton(pick("فهرست سوره\u200cها", "قائمة السور"), (d, w) -> surahs())
                .setNegativeButton(pick("بستن", "إغلاق"), (d, w) -> close())
                .create());
    }

    private void preview(QuranCatalog.Verse verse) {
        if (!active()) return;
        LinearLayout layout = new LinearLayout(owner);
        layout.setTag(UiTextWindows.SKIP);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 14, 20, 14);
        TextView arabic = new TextView(owner);
        // The verse and its meaning are set through ArabicText.raw; only the verse gets the Quran
        // typeface.
        ArabicText.raw(arabic, catalog.displayArabic(verse));
        arabic.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f);
        arabic.setTypeface(AppTypography.quran(owner));
        arabic.setTextDirection(View.TEXT_DIRECTION_RTL);
        arabic.setPadding(0, 8, 0, 16);
        layout.addView(arabic);
        TextView meaning = new TextView(owner);
        ArabicText.raw(meaning, verse.meaning);
        meaning.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
        meaning.setTextDirection(View.TEXT_DIRECTION_RTL);
        layout.addView(meaning);
        ScrollView scroll = new ScrollView(owner);
        scroll.addView(layout);
        // Surahs are numbered from 1, so catalog.surahs must be ordered by number for this index
        // to match.
        String title = catalog.surahs.get(verse.surah - 1).name
                + " · " + verse.number;
        replace(new AlertDialog.Builder(owner)
                .setTitle(ArabicText.trustedText(title))
                .setView(scroll)
                .setNegativeButton(pick("آیه\u0654 دیگر", "آية أخرى"),
                        (d, w) -> ayahs(catalog.surahs.get(verse.surah - 1)))
                .setPositiveButton(pick("انتخاب این آیه", "اختيار هذه الآية"), (d, w) -> {
                    // Rechecked so that no selection is delivered after the picker or activity has
                    // gone away.
                    if (!active()) return;
                    // The verse is delivered first, and close() then dismisses the preview and
                    // ends the picker.
                    selected.accept(verse);
                    close();
                })
                .create());
    }

    void close() {
        // The flag is set first so a load still running sees it even if no dialog is open yet.
        closed = true;
        if (dialog != null) {
            // dismiss does not fire the cancel listener, so close is not re-entered.
            dialog.dismiss();
            dialog = null;
        }
    }
}
