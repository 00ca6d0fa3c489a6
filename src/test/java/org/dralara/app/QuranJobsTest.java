package org.dralara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuranJobsTest {
    private static String bundled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (InputStream in = context.getResources().openRawResource(R.raw.quran_catalog)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static byte[] gzip(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(data);
        }
        return out.toByteArray();
    }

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
            assertEquals(catalog.surahs.get(113).verses.get(5), catalog.find("114:6"));
        }
        assertTrue(persian.translation.startsWith("اردو"));
        assertTrue(arabic.translation.startsWith("الإنجليزية"));
        assertEquals("Alif, Lam, Meem", arabic.find("2:1").meaning);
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
        QuranCatalog zipped = QuranCatalog.read(new ByteArrayInputStream(gzip(json)));
        assertEquals(QuranCatalog.get(RuntimeEnvironment.getApplication()).find("36:1").meaning,
                zipped.find("36:1").meaning);
        try {
            QuranCatalog.read(new ByteArrayInputStream(gzip(new byte[17 * 1024 * 1024])));
            fail("accepted a catalogue over 16 MiB");
        } catch (Exception expected) {
            assertEquals("Quran catalog size", expected.getMessage());
        }
    }

    @Test public void changedCataloguesAreRefused() throws Exception {
        String json = bundled();
        refused(json, null, data -> data.remove("translation"));
        refused(json, "Quran catalog version", data -> put(data, "v", 2));
        refused(json, "Quran catalog version", data -> put(data, "count", 6235));
        refused(json, "Quran chapter count", data -> data.optJSONArray("surahs").remove(113));
        refused(json, "Quran chapter order", data -> {
            JSONArray surahs = data.optJSONArray("surahs");
            surahs.put(surahs.remove(0));
        });
        // A verse moved to another surah keeps the total but leaves Al-Kawthar with two.
        refused(json, "Quran verse count", data -> ayahs(data, 3).put(ayahs(data, 108).remove(2)));
        refused(json, "Incomplete Quran catalog", data -> ayahs(data, 2).remove(285));
        refused(json, "Quran row", data -> ayahs(data, 1).optJSONArray(0).remove(2));
        refused(json, "Incomplete Quran row", data -> put(ayahs(data, 1).optJSONArray(6), 2, ""));
    }

    private static void put(Object target, Object key, Object value) {
        try {
            if (target instanceof JSONObject) ((JSONObject) target).put((String) key, value);
            else if (target instanceof JSONArray) ((JSONArray) target).put((Integer) key, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
