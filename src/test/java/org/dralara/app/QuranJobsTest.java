/*
 * Robolectric tests of the Quran verse band on the main screen, of the admin text lab's verse
 * picker, and of the catalogue loader. The UI tests open the lab with the admin code, go through
 * the surah list and then the verse list in list dialogs, and use until to wait for the app to
 * take the published choice in. The loader tests feed QuranCatalog.read the bundled raw catalogue,
 * either gzipped or changed in one field at a time, and check the exact refusal message each
 * change must raise. QuranCatalog and ArabicQuranCatalog are checked through the same find, label
 * and surahs members.
 */
package org.dralara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

import org.dralara.standin.StandInHost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuranJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void host() throws Exception {
        StandInHost.start();
    }

    private MainActivity launch() {
        // Sets up the activity from the launcher intent and gives its window focus; it answers no
        // dialog and waits for nothing.
        return Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()))
                .setup().windowFocusChanged(true).get();
    }

    /** Runs the main looper and its clock until the condition holds (other threads' work too). */
    static void until(BooleanSupplier condition) throws Exception {
        // The deadline is wall-clock: up to 30 seconds of rounds, each running 200 ms of looper
        // time and then sleeping 20 ms, and fail throws once the deadline has passed.
        for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) fail("timed out");
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** The admin's way into the text lab: long press on the corner circle, then the code. */
    static void openLab(MainActivity activity) throws Exception {
        // The corner circle is taken as the root's second child.
        activity.root.getChildAt(1).performLongClick();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The code field is taken as the last child added to the content frame, where the long
        // press left it.
        EditText code = (EditText) content.getChildAt(content.getChildCount() - 1);
        code.setText(StandInHost.setting("admin.code"));
        // IME_ACTION_DONE submits the code as the keyboard's done key would.
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        until(() -> activity.textLab != null);
    }

    private static TextView band(MainActivity activity, String tag) {
        return activity.root.findViewWithTag(tag);
    }

    private static AlertDialog dialog() {
        // Gives null when no dialog has been shown; listed checks for that.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static boolean listed(int rows) {
        AlertDialog shown = dialog();
        // Needs a showing list dialog with exactly the given number of rows, so 114 matches the
        // surah list and 286 the verses of the second surah.
        return shown != null && shown.isShowing() && shown.getListView() != null
                && shown.getListView().getCount() == rows;
    }

    private static void pick(int index) {
        // Passes no view, with both position and id set to the index. Indexes are zero-based, so
        // pick(1) chooses the second surah and pick(254) its 255th verse, which gives 2:255.
        dialog().getListView().performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    private static boolean shows(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test public void verseBandTapOpensTheFullReadingWithItsSource() throws Exception {
        MainActivity activity = launch();
        // The band's text is read before the tap, so the reading dialog can be checked for the
        // same Arabic.
        String arabic = band(activity, "quran-verse").getText().toString();
        assertFalse(arabic.isEmpty());
        band(activity, "quran-verse").performClick();
        // The reading lists the Arabic lines and their meaning in turn, then the source link.
        View reading = dialog().getWindow().getDecorView();
        assertTrue(shows(reading, arabic));
        assertTrue(shows(reading, "معنی روان فارسی"));
        assertTrue(shows(reading, "https://tanzil.net"));
    }

    @Test public void labChoosesAVerseFromTheCatalogueForAllGroups() throws Exception {
        MainActivity activity = launch();
        openLab(activity);
        band(activity, "quran-verse").performClick();
        until(() -> listed(114));
        pick(1);
        // Picking a surah puts the verse list up at once, so here a plain assert is enough.
        assertTrue(listed(286));
        pick(254);
        AlertDialog preview = dialog();
        View body = preview.getWindow().getDecorView();
        assertTrue(shows(body, "ترجمهٔ اردو، ابوالاعلی مودودی"));
        preview.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> !preview.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("متن و تنظیم اندازه ثبت شد"));
        // The app's 5-second tick takes the published choice in and draws the page again.
        QuranCatalog catalog = QuranCatalog.get(app);
        // The expected text is the catalogue's display form of 2:255, the same form the band
        // draws.
        String chosen = catalog.displayArabic(catalog.find("2:255"));
        until(() -> chosen.equals(band(activity, "quran-verse").getText().toString()));
        // The band keeps the verse's sukun, written as U+0652 in the plain column.
        assertTrue(chosen.contains("ٱلْحَي"));
    }

    @Test @Config(qualifiers = "ar")
    public void arabicLabPicksAVerseFromTheArabicCatalogue() throws Exception {
        MainActivity activity = launch();
        openLab(activity);
        ArrayList<View> buttons = new ArrayList<>();
        activity.root.findViewsWithText(buttons, "متن‌ها", View.FIND_VIEWS_WITH_TEXT);
        // Keeps only views whose text equals the label exactly, dropping views that merely contain
        // it.
        buttons.removeIf(button -> !((TextView) button).getText().toString().equals("متن‌ها"));
        buttons.get(0).performClick();
        EditText search = first(dialog().getWindow().getDecorView(), EditText.class);
        search.setText("انتخاب آیهٔ صفحهٔ 1");
        // The search narrows the entries, and the arabic-text-entry view then opens the editor for
        // that entry.
        dialog().getWindow().getDecorView().findViewWithTag("arabic-text-entry").performClick();
        AlertDialog editor = dialog();
        buttons.clear();
        editor.getWindow().getDecorView().findViewsWithText(buttons,
                "انتخاب سوره و آیه از فهرست", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        until(() -> listed(114));
        pick(1);
        pick(254);
        // The preview's positive button writes the chosen key into the editor's first field, as
        // the check below reads it.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        View body = editor.getWindow().getDecorView();
        assertEquals("2:255", first(body, EditText.class).getText().toString());
        assertTrue(shows(body, ArabicQuranCatalog.get(app).find("2:255").meaning));
    }

    /**
     * Depth-first search in child order that tests the root first; gives null when no view of the
     * type exists.
     */
    private static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
    /**
     * Reads the catalogue bundled as a raw resource as UTF-8 text, so the loader tests start from
     * the real data.
     */
    private static String bundled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (InputStream in = context.getResources().openRawResource(R.raw.quran_catalog)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The GZIPOutputStream is closed before toByteArray, and closing writes the gzip trailer;
     * taking the bytes inside the try would give a cut-off stream.
     */
    private static byte[] gzip(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(data);
        }
        return out.toByteArray();
    }

    /**
     * Applies one change to a fresh parse and expects QuranCatalog.read to throw, while a null
     * message accepts any exception. fail throws AssertionError, which is not an Exception, so it
     * escapes the catch and fails the test when a changed catalogue is accepted.
     */
    private static void refused(String json, String message, Consumer<JSONObject> change)
            throws Exception {
        JSONObject data = new JSONObject(json);
        change.accept(data);
        try {
            QuranCatalog.read(new ByteArrayInputStream(data.toString().getBytes(StandardCharsets.UTF_8)));
            fail("accepted a changed catalogue");
        } catch (Exception expected) {
            if (message != null) assertEquals(message, expected.getMessage());
        }
    }

    /**
     * Surah numbers are 1-based, so surah 2 is index 1; errors become AssertionError because
     * Consumer lambdas cannot throw checked exceptions.
     */
    private static JSONArray ayahs(JSONObject data, int surah) {
        try {
            return data.getJSONArray("surahs").getJSONObject(surah - 1).getJSONArray("ayahs");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test public void bothBuiltCataloguesLoadWholeAndNameTheirTranslation() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        QuranCatalog persian = QuranCatalog.get(context);
        QuranCatalog arabic = ArabicQuranCatalog.get(context);
        for (QuranCatalog catalog : new QuranCatalog[] {persian, arabic}) {
            assertEquals(114, catalog.surahs.size());
            assertEquals(286, catalog.surahs.get(1).verses.size());
            assertEquals("البقرة · آیهٔ 255", catalog.label(catalog.find("2:255")));
            // Keys are 1-based: 114:6 is the surah at index 113 and its verse at index 5.
            assertEquals(catalog.surahs.get(113).verses.get(5), catalog.find("114:6"));
        }
        assertTrue(persian.translation.startsWith("اردو"));
        assertTrue(arabic.translation.startsWith("الإنجليزية"));
        assertEquals("Alif, Lam, Meem", arabic.find("2:1").meaning);
        // A verse past the end, a surah past 114 and a zero-padded verse number all give null, so
        // keys must match exactly.
        assertNull(persian.find("114:7"));
        assertNull(persian.find("115:1"));
        assertNull(persian.find("2:0255"));
        // The display form drops the small Quranic marks (U+06D6..U+06ED) of the Uthmani text.
        String verse = persian.find("2:2").arabic;
        assertTrue(verse.matches(".*[\\u06D6-\\u06ED].*"));
        assertFalse(persian.displayArabic(persian.find("2:2")).matches(".*[\\u06D6-\\u06ED].*"));
    }

    @Test public void gzipCatalogueReadsAndItsExpandedSizeIsCapped() throws Exception {
        byte[] json = bundled().getBytes(StandardCharsets.UTF_8);
        // Gzip input is read as well and gives the same meaning for 36:1 as the bundled catalogue.
        QuranCatalog zipped = QuranCatalog.read(new ByteArrayInputStream(gzip(json)));
        assertEquals(QuranCatalog.get(RuntimeEnvironment.getApplication()).find("36:1").meaning,
                zipped.find("36:1").meaning);
        try {
            // 17 MiB of zero bytes compresses small but expands past the 16 MiB cap, so the read
            // must stop on the expanded size.
            QuranCatalog.read(new ByteArrayInputStream(gzip(new byte[17 * 1024 * 1024])));
            fail("accepted a catalogue over 16 MiB");
        } catch (Exception expected) {
            assertEquals("Quran catalog size", expected.getMessage());
        }
    }

    @Test public void changedCataloguesAreRefused() throws Exception {
        String json = bundled();
        // A missing translation is refused with any message.
        refused(json, null, data -> data.remove("translation"));
        refused(json, "Quran catalog version", data -> put(data, "v", 2));
        // A changed v and a changed count are both refused as a version mismatch.
        refused(json, "Quran catalog version", data -> put(data, "count", 6235));
        // Removing index 113 leaves 113 surahs.
        refused(json, "Quran chapter count", data -> data.optJSONArray("surahs").remove(113));
        // Moving the first surah to the end keeps 114 surahs but breaks their order.
        refused(json, "Quran chapter order", data -> {
            JSONArray surahs = data.optJSONArray("surahs");
            surahs.put(surahs.remove(0));
        });
        // A verse moved to another surah keeps the total but leaves Al-Kawthar with two.
        refused(json, "Quran verse count", data -> ayahs(data, 3).put(ayahs(data, 108).remove(2)));
        // Dropping the second surah's last verse leaves 285 of its 286.
        refused(json, "Incomplete Quran catalog", data -> ayahs(data, 2).remove(285));
        // Removing the third column from the first row of surah 1 changes the row's shape.
        refused(json, "Quran row", data -> ayahs(data, 1).optJSONArray(0).remove(2));
        // Blanking the third column of surah 1's seventh row keeps the shape but leaves a field
        // empty.
        refused(json, "Incomplete Quran row", data -> put(ayahs(data, 1).optJSONArray(6), 2, ""));
    }

    /**
     * The key is cast to String for objects and to Integer for arrays, and any other target is
     * ignored; a JSONException becomes an AssertionError so the call can sit inside lambdas.
     */
    private static void put(Object target, Object key, Object value) {
        try {
            if (target instanceof JSONObject) ((JSONObject) target).put((String) key, value);
            else if (target instanceof JSONArray) ((JSONArray) target).put((Integer) key, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
