/*
 * Holds per-stage verse texts and their Persian meanings, and builds stage-keyed source strings
 * that isSource, isMeaningSource and defaultForSource match back to a default text. parse splits
 * text into trimmed, non-blank lines. bilingual interleaves two parsed texts into Slides.
 * duration, indexAt and nextAt treat a parsed list as a looping timeline.
 */
package org.dralara.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class QuranVerses {
    static final String SOURCE = "آیات قرآن — فهرست مشترک";

    // Stage 5 shares page 4.
    static String sourceForStage(int stage) {
        return "آیات قرآن — صفحهٔ " + (stage == 5 ? 4 : stage);
    }

    /**
     * Uses the same page mapping as sourceForStage, so stages 4 and 5 give the same string.
     */
    static String meaningSourceForStage(int stage) {
        return "معنی فارسی آیات — صفحهٔ " + (stage == 5 ? 4 : stage);
    }

    static boolean isMeaningSource(String source) {
        return source.startsWith("معنی فارسی آیات — صفحهٔ ");
    }
    /**
     * A null source throws, because startsWith is called on it once the SOURCE comparison fails.
     */
    static boolean isSource(String source) {
        return SOURCE.equals(source) || source.startsWith("آیات قرآن — صفحهٔ ") ||
            isMeaningSource(source);
    }

    /**
     * Only stages 1, 2, 3 and 5 have entries. Any other stage gives an empty string, as in initial
     * and meaning.
     */
    static String label(int stage) {
        switch (stage) {
            case 1: return "آل‌عمران · آیهٔ 103";
            case 2: return "بقره · آیهٔ 190";
            case 3: return "محمد · آیهٔ 7";
            case 5: return "حج · آیهٔ 39";
            default: return "";
        }
    }

    static String initial(int stage) {
        switch (stage) {
            case 1:
                return "وَاعْتَصِمُوا بِحَبْلِ اللَّهِ جَمِيعًا وَلَا تَفَرَّقُوا وَاذْكُرُوا نِعْمَتَ اللَّهِ عَلَيْكُمْ إِذْ كُنْتُمْ أَعْدَاءً فَأَلَّفَ بَيْنَ قُلُوبِكُمْ فَأَصْبَحْتُمْ بِنِعْمَتِهِ إِخْوَانًا وَكُنْتُمْ عَلَىٰ شَفَا حُفْرَةٍ مِنَ النَّارِ فَأَنْقَذَكُمْ مِنْهَا كَذَٰلِكَ يُبَيِّنُ اللَّهُ لَكُمْ آيَاتِهِ لَعَلَّكُمْ تَهْتَدُونَ";
            case 2:
                return "وَقَاتِلُوا فِي سَبِيلِ اللَّهِ الَّذِينَ يُقَاتِلُونَكُمْ وَلَا تَعْتَدُوا إِنَّ اللَّهَ لَا يُحِبُّ الْمُعْتَدِينَ";
            case 3:
                return "يَا أَيُّهَا الَّذِينَ آمَنُوا إِنْ تَنْصُرُوا اللَّهَ يَنْصُرْكُمْ وَيُثَبِّتْ أَقْدَامَكُمْ";
            case 5:
                return "أُذِنَ لِلَّذِينَ يُقَاتَلُونَ بِأَنَّهُمْ ظُلِمُوا وَإِنَّ اللَّهَ عَلَىٰ نَصْرِهِمْ لَقَدِيرٌ";
            default:
                return "";
        }
    }

    static String meaning(int stage) {
        switch (stage) {
            case 1:
                return "همه با هم به ریسمان خدا چنگ بزنید و از هم جدا نشوید. نعمت خدا را به یاد آورید: زمانی دشمن یکدیگر بودید و او دل‌هایتان را به هم پیوند داد؛ پس با نعمت او برادر شدید. شما در آستانهٔ افتادن در گودالی از آتش بودید و خدا نجاتتان داد. خدا نشانه‌های خود را این‌گونه برایتان روشن می‌کند تا راه درست را پیدا کنید.";
            case 2:
                return "در راه خدا با آنان که به جنگ شما می‌آیند بجنگید، اما از مرزها نگذرید؛ خدا کسانی را که تجاوز می‌کنند دوست ندارد.";
            case 3:
                return "ای اهل ایمان، اگر خدا را یاری کنید، او نیز یاریتان می‌کند و گام‌هایتان را استوار می‌سازد.";
            case 5:
                return "به کسانی که مورد جنگ قرار گرفته‌اند اجازهٔ نبرد داده شده، زیرا به آنان ستم شده است؛ و خدا بر یاری‌کردنشان توانایی کامل دارد.";
            default:
                return "";
        }
    }

    /**
     * Stage 4 is not in this list and stage 5 maps to page 4, so page-4 sources resolve to stage
     * 5's text.
     */
    static String defaultForSource(String source) {
        int[] stages = {1, 2, 3, 5};
        for (int stage : stages) {
            if (sourceForStage(stage).equals(source)) return initial(stage);
            if (meaningSourceForStage(stage).equals(source)) return meaning(stage);
        }
        return "";
    }

    /**
     * Each Arabic line is followed by the Persian line with the same index, if there is one. Extra
     * Persian lines are dropped, so 3 Arabic and 2 Persian lines give 5 slides.
     */
    static List<Slide> bilingual(String arabic, String persian) {
        List<String> a = parse(arabic), p = parse(persian);
        List<Slide> slides = new ArrayList<>();
        for (int i = 0; i < a.size(); i++) {
            slides.add(new Slide(a.get(i), false));
            if (i < p.size()) slides.add(new Slide(p.get(i), true));
        }
        return Collections.unmodifiableList(slides);
    }

    /**
     * For example, 500 verses, 0 lines and speed 1 give ceil(500*1000/30) = 16667, plus 2400 =
     * 19067 ms. A non-positive speed counts as 1.
     */
    static long readingDuration(float verses, float lines, float speed) {
        float factor = speed <= 0 ? 1f : speed;
        return Math.max(15_000L, (long) Math.ceil(
            (Math.max(0, verses) + Math.max(0, lines) / 3f) * 1_000f / (factor * 30f)) +
            2_400L);
    }

    static List<String> parse(String s) {
        List<String> out = new ArrayList<>();
        if (s == null) return Collections.unmodifiableList(out);
        // Blank and whitespace-only pieces are skipped, so repeated line breaks add no entries.
        for (String line : s.split("\\r\\n|\\r|\\n")) {
            String t = line.trim();
            if (!t.isEmpty()) out.add(t);
        }
        return Collections.unmodifiableList(out);
    }
    static long duration(String verse) {
        // Uses 90 ms per code point with a 15-second floor, so 200 code points give 18000 ms.
        return Math.max(15_000L, verse.codePointCount(0, verse.length()) * 90L);
    }
    static int indexAt(List<String> verses, long elapsed) {
        if (verses.isEmpty()) return -1;
        long total = 0; for (String v : verses) total += duration(v);
        // floorMod wraps elapsed into one loop and keeps negative values in range. With two 15000
        // ms lines, 40000 becomes 10000, which gives index 0.
        long r = Math.floorMod(elapsed, total);
        for (int i = 0; i < verses.size(); i++) {
            long d = duration(verses.get(i));
            if (r < d) return i;
            r -= d;
        }
        return 0;
    }
    static long nextAt(List<String> verses, long elapsed) {
        // With fewer than two lines nothing changes, so Long.MAX_VALUE is returned. In the example
        // above, the result is 5000 ms.
        if (verses.size() < 2) return Long.MAX_VALUE;
        long total = 0; for (String v : verses) total += duration(v);
        long r = Math.floorMod(elapsed, total);
        for (String v : verses) {
            long d = duration(v);
            if (r < d) return d - r;
            r -= d;
        }
        return 15_000L;
    }
    static final class Slide {
        final String text; final boolean persian;
        Slide(String t, boolean p) { text = t; persian = p; }
    }
}
