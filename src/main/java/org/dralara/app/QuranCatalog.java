/*
 * Loads a bundled Quran data set, plain or gzip-compressed, into an immutable model of chapters
 * and verses. Input is rejected when its version, chapter count, chapter order, per-chapter verse
 * count or verse total of 6236 does not match. get parses the resource once under a lock and
 * caches the result in a static field; a failed parse leaves the cache null, so the next call
 * tries again. find resolves "surah:ayah" references, label and displayArabic format verses, and
 * the static selection helpers map between stage numbers and source labels.
 */
package org.dralara.app;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class QuranCatalog {
    /**
     * Read and written only inside the synchronized get, so concurrent first calls parse the
     * resource once.
     */
    private static QuranCatalog cached;

    final String translation;
    final List<Surah> surahs;

    private QuranCatalog(JSONObject data) throws Exception {
        // Checked before any chapter is parsed, so data in another format fails fast with an
        // IOException.
        if (data.getInt("v") != 1 || data.getInt("count") != 6236) {
            throw new IOException("Quran catalog version");
        }
        translation = data.getString("translation");
        JSONArray chapters = data.getJSONArray("surahs");
        if (chapters.length() != 114) throw new IOException("Quran chapter count");
        List<Surah> parsed = new ArrayList<>();
        int count = 0;
        for (int index = 0; index < 114; index++) {
            JSONObject value = chapters.getJSONObject(index);
            int number = index + 1;
            if (value.getInt("number") != number) throw new IOException("Quran chapter order");
            JSONArray ayahs = value.getJSONArray("ayahs");
            // 3 and 286 are the shortest and longest chapter lengths in the Quran; rows outside
            // that range mean corrupt data.
            if (ayahs.length() < 3 || ayahs.length() > 286) throw new IOException("Quran verse count");
            List<Verse> verses = new ArrayList<>();
            for (int ayah = 0; ayah < ayahs.length(); ayah++) {
                // Verse numbers are 1-based: array index 0 becomes ayah 1.
                verses.add(new Verse(number, ayah + 1, ayahs.getJSONArray(ayah)));
                count++;
            }
            parsed.add(new Surah(number, value.getString("name"), verses));
        }
        // The per-chapter bounds alone would allow a wrong overall total, so the sum is checked
        // too.
        if (count != 6236) throw new IOException("Incomplete Quran catalog");
        surahs = Collections.unmodifiableList(parsed);
    }

    static synchronized QuranCatalog get(Context context) throws Exception {
        if (cached == null) {
            cached = read(context.getResources().openRawResource(R.raw.quran_catalog));
        }
        return cached;
    }

    static QuranCatalog read(InputStream raw) throws Exception {
        try (InputStream stream = new BufferedInputStream(raw)) {
            // mark(2) with reset pushes the two peeked bytes back, so the stream continues from
            // its start whether or not it is gzip.
            stream.mark(2);
            int first = stream.read();
            int second = stream.read();
            stream.reset();
            // The catalog may be stored gzip-compressed; detect it by the gzip magic bytes.
            try (InputStream source = first == 0x1f && second == 0x8b
                    ? new GZIPInputStream(stream) : stream) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = source.read(buffer)) != -1) {
                    // Limits decoded data to 16 MiB and checks before each write. For example,
                    // with 16,770,000 bytes held, a further 16,384-byte read would reach
                    // 16,786,384, which is over 16,777,216, so the read aborts.
                    if (output.size() + read > 16 * 1024 * 1024) {
                        throw new IOException("Quran catalog size");
                    }
                    output.write(buffer, 0, read);
                }
                return new QuranCatalog(new JSONObject(new String(
                        output.toByteArray(), StandardCharsets.UTF_8)));
            }
        }
    }

    Verse find(String reference) {
        // Each side must be one to three digits with no leading zero. "2:255" passes, while
        // "02:255", "2:0" or "1000:1" return null before parsing, so parseInt cannot overflow.
        if (reference == null || !reference.matches("[1-9][0-9]{0,2}:[1-9][0-9]{0,2}")) {
            return null;
        }
        String[] parts = reference.split(":");
        int surah = Integer.parseInt(parts[0]);
        int ayah = Integer.parseInt(parts[1]);
        // The pattern still allows values up to 999, so both numbers are range-checked. "115:1"
        // returns null, and so does any ayah past the end of the chapter's list.
        if (surah < 1 || surah > 114) return null;
        List<Verse> verses = surahs.get(surah - 1).verses;
        return ayah < 1 || ayah > verses.size() ? null : verses.get(ayah - 1);
    }

    String label(Verse verse) {
        return surahs.get(verse.surah - 1).name + " · آیهٔ " + verse.number;
    }

    String displayArabic(Verse verse) {
        String text = verse.arabic.replace("\uFEFF", "");
        // The reference basmala comes from the first verse of chapter 1 with U+FEFF marks removed,
        // so it compares like the equally stripped text.
        String basmala = surahs.get(0).verses.get(0).arabic.replace("\uFEFF", "");
        // Drop the leading basmala from the first verse of every surah except Al-Fatiha.
        if (verse.surah != 1 && verse.number == 1 && text.startsWith(basmala + " ")) {
            text = text.substring(basmala.length() + 1);
        }
        // Strips U+06D6 to U+06ED, the Arabic block's Quranic annotation signs, then collapses
        // runs of whitespace to single spaces.
        return text.replaceAll("[\\u06D6-\\u06ED]", "").replaceAll("\\s+", " ").trim();
    }

    static String selectionSource(int stage) {
        // Stage 5 is labelled as page 4, so stages 1, 2, 3 and 5 read as pages 1 to 4.
        return "انتخاب آیه قرآن — صفحهٔ " + (stage == 5 ? 4 : stage);
    }

    static int selectionStage(String source) {
        // Reverses selectionSource over the four stages it is used with, so the page-4 label maps
        // back to 5. Any other text returns 0.
        int[] stages = {1, 2, 3, 5};
        for (int stage : stages) {
            if (selectionSource(stage).equals(source)) return stage;
        }
        return 0;
    }

    static final class Surah {
        final int number;
        final String name;
        final List<Verse> verses;

        Surah(int number, String name, List<Verse> verses) {
            this.number = number;
            this.name = name;
            this.verses = Collections.unmodifiableList(verses);
        }
    }

    /**
     * One catalog row. Its constructor needs exactly three non-empty strings in the order arabic,
     * uthmani, meaning.
     */
    static final class Verse {
        final int surah;
        final int number;
        final String arabic;
        final String uthmani;
        final String meaning;

        Verse(int surah, int number, JSONArray value) throws Exception {
            this.surah = surah;
            this.number = number;
            if (value.length() != 3) throw new IOException("Quran row");
            arabic = value.getString(0);
            uthmani = value.getString(1);
            meaning = value.getString(2);
            if (arabic.isEmpty() || uthmani.isEmpty() || meaning.isEmpty()) {
                throw new IOException("Incomplete Quran row");
            }
        }

        /**
         * Produces the same "surah:ayah" form that find accepts, so find(verse.key()) returns the
         * verse at the same position.
         */
        String key() {
            return surah + ":" + number;
        }
    }
}
