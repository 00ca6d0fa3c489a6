// Writes the raw Quran catalogues in QuranCatalog's format from the npm package quran-json 3.1.2
// (Uthmani text of The Noble Qur'an Encyclopedia, translations from tanzil.net), unpacked by pom.xml:
//   node quran-catalog.js <unpacked package dir> <raw resource dir>
// The package has no Persian and no Arabic meaning: the Persian catalogue takes its Urdu (the
// nearest language), the Arabic one its English; each names it in its translation field.
const fs = require("fs");
const path = require("path");
const [from, to] = process.argv.slice(2);
const editions = {
    quran_catalog: ["quran_ur.json", "اردو، ابوالاعلی مودودی"],
    quran_catalog_ar: ["quran_en.json", "الإنجليزية، صحيح إنترناشيونال"],
};
for (const [name, [file, translation]] of Object.entries(editions)) {
    const chapters = JSON.parse(fs.readFileSync(path.join(from, "dist", file), "utf8"));
    // A row is [arabic, uthmani, meaning]; the package has one Arabic text, the Uthmani. The plain
    // arabic column writes its sukun (U+06E1) as the plain sukun U+0652.
    const surahs = chapters.map(chapter => ({number: chapter.id, name: chapter.name,
            ayahs: chapter.verses.map(verse => [verse.text.replace(/\u06E1/g, "\u0652"),
                    verse.text, verse.translation])}));
    const count = surahs.reduce((sum, surah) => sum + surah.ayahs.length, 0);
    fs.writeFileSync(path.join(to, name + ".json"),
            JSON.stringify({v: 1, count, translation, surahs}));
}
