/*
 * Connects the UiTextResetPlan engine to Android. The constructor loads and hash-checks the
 * bundled approved baseline, builds an Environment bound to the text laboratory's session, and
 * builds a Storage that journals the plan in one file under the app's files directory. After that,
 * status, prepareReset, prepareUndo and run only delegate to the engine. The Environment fetches
 * the server's full text set, merges and checks it on the device, publishes values, validates
 * edits and caches the newest record per source. editable and defaultValue define which sources
 * may change and what they fall back to.
 */
package org.dralara.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Android data, approved-default, validation, and rollback adapter. */
final class UiTextReset {
    static final String ASSET = "ui-text-baseline232.json";
    /**
     * The asset bytes must hash to exactly this value, or the constructor throws.
     */
    static final String BASELINE_SHA =
            "7506306d8820b523cdd96fb4d6e6cc0e51b441e2e96f422109f7abec34a39eb2";

    private final TextLaboratory lab;
    private final Context context;
    private final UiTextResetPlan engine;

    /**
     * Loading and checking the baseline here means no instance exists without a verified baseline.
     */
    UiTextReset(TextLaboratory lab) throws Exception {
        this.lab = lab;
        context = lab.owner.getApplicationContext();
        Environment environment = new Environment();
        // The environment is built first because baseline verification uses its verify and
        // eligible methods.
        engine = new UiTextResetPlan(new Storage(context), environment, baseline(environment));
    }

    /**
     * This and the three methods below add no checks of their own; the engine decides.
     */
    UiTextResetPlan.Status status() throws Exception {
        return engine.status();
    }

    boolean prepareReset() throws Exception {
        return engine.prepareReset();
    }

    boolean prepareUndo() throws Exception {
        return engine.prepareUndo();
    }

    void run(boolean undo, UiTextResetPlan.Progress progress) throws Exception {
        engine.run(undo, progress);
    }

    /**
     * Closes the stream and fails as soon as the total would pass the maximum, so the buffer never
     * grows beyond it.
     */
    private static byte[] read(InputStream input, int maximum) throws Exception {
        // Try-with-resources closes both the stream and the buffer, on success and on failure.
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) != -1) {
                // Checked before each write. With maximum 1,048,576 and 1,044,480 bytes buffered,
                // an 8,192-byte read would reach 1,052,672, so it throws.
                if (output.size() + count > maximum) throw new IOException("فایل بازیابی بیش از اندازه بزرگ است.");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    private UiTextResetPlan.Baseline baseline(Environment environment) throws Exception {
        byte[] bytes = read(context.getAssets().open(ASSET), 1024 * 1024);
        // The hash covers the raw bytes before any parsing, so a changed asset is refused even
        // when its JSON is valid.
        if (!PdfFlyerArtwork.hash(bytes).equals(BASELINE_SHA)) {
            throw new IOException("نسخهٔ مرجع متن‌ها با حالت تأییدشدهٔ ۱٫۸٫۲۱۵ مطابقت ندارد.");
        }
        JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        CharityAnnouncements.fields(root, "v", "versionCode", "events");
        // Only format 1 built for versionCode 232 is accepted.
        if (Ledger.exactLong(root, "v") != 1L || Ledger.exactLong(root, "versionCode") != 232L) {
            throw new IOException("نسخهٔ مرجع متن‌ها معتبر نیست.");
        }
        JSONArray source = root.getJSONArray("events");
        // The bound is checked before the loop, so an oversized array is refused before any event
        // is verified.
        if (source.length() > 4000) throw new IOException("Baseline count bound");
        Map<String, UiTextResetPlan.Record> records = new TreeMap<>();
        for (int index = 0; index < source.length(); index++) {
            // Every event must verify, including ineligible ones that are then dropped. Because of
            // the && short-circuit, only eligible sources are inserted and checked for duplicates.
            UiTextResetPlan.Record record = environment.verify(source.getJSONObject(index));
            if (environment.eligible(record.source) && records.put(record.source, record) != null) {
                throw new IOException("Duplicate approved text source");
            }
        }
        // The baseline carries its asset hash together with the records keyed by source.
        return new UiTextResetPlan.Baseline(BASELINE_SHA, records);
    }

    static UiTextResetPlan.Record record(UiTextUpdates.Patch patch) throws Exception {
        // Copies the verified patch's source, value, revision, id and envelope into the engine's
        // record type.
        return new UiTextResetPlan.Record(patch.source, patch.value, patch.revision,
                patch.id, patch.envelope);
    }

    /**
     * This rule set decides what reset and undo may touch. Empty sources, sources over 6000
     * characters and control sources are excluded.
     */
    static boolean editable(String source) {
        // Sources that PdfFlyerArtwork.control accepts are refused here, before the font and flyer
        // rules below could admit them.
        if (source == null || source.isEmpty() || source.length() > 6000 || PdfFlyerArtwork.control(source)) {
            return false;
        }
        // Urgent news slots are never edited or rolled back here.
        for (int slot = 0; slot <= 4; slot++) {
            if (PageUrgentNews.source(slot).equals(source)) return false;
        }
        // A font control is editable only when it is the prefix followed by exactly 43 characters
        // from [A-Za-z0-9_-].
        if (UiFontUpdates.control(source)) return source.substring("@ui-font-v1:".length()).matches("[A-Za-z0-9_-]{43}");
        // Other "@" sources are editable only when they name a known flyer field. Plain sources
        // are always editable.
        if (source.startsWith("@")) return PdfFlyerCopy.bySource(source) != null;
        return true;
    }

    /**
     * The order matters because a source can match more than one test. Markers are checked first,
     * and font controls default to "0" meaning "approved size".
     */
    static String defaultValue(String source) throws Exception {
        // Refusing non-editable sources first means no default is ever produced for a source the
        // reset may not touch.
        if (!editable(source)) throw new IOException("نوع متن برای بازیابی مجاز نیست.");
        // An empty marker is not "1", so the default leaves original-text mode off.
        if (UiTextOriginal.isMarker(source)) return "";
        if (UiFontUpdates.control(source)) return "0";
        PdfFlyerCopy.Field flyer = PdfFlyerCopy.bySource(source);
        if (flyer != null) return flyer.defaultText;
        // An empty verse selection is the value validate accepts without a catalog lookup.
        if (QuranCatalog.selectionStage(source) > 0) return "";
        if (QuranVerses.isSource(source)) return QuranVerses.defaultForSource(source);
        // For a plain source, the source string itself is the default text.
        return source;
    }

    private final class Environment implements UiTextResetPlan.Environment {
        private Map<String, UiTextResetPlan.Record> current;

        @Override public boolean active() {
            // A session counts as over when the lab is inactive, has been replaced on its owner,
            // or the thread was interrupted.
            return lab.active() && lab.owner.textLab == lab && !Thread.currentThread().isInterrupted();
        }

        /**
         * The cache is filled on the first call or when refresh is true. It is replaced only after
         * every check passes, so a failed refresh keeps the previous snapshot. Callers get an
         * unmodifiable copy.
         */
        @Override public Map<String, UiTextResetPlan.Record> snapshot(boolean refresh) throws Exception {
            // An ended session fails before any network call, even when the cache is already
            // filled.
            if (!active()) throw new IOException("نشست آزمایشگاه پایان یافته است؛ دوباره وارد شوید.");
            if (refresh || current == null) {
                // The fetch uses the activity's inbox ledger and returns every patch the server
                // inventory reports for this session.
                Map<String, UiTextUpdates.Patch> observed = UiTextResetInventory
                        .fetch(context, lab.owner.inboxLedger(), lab.session);
                Map<String, UiTextResetPlan.Record> records = new TreeMap<>();
                JSONArray committed = new JSONArray();
                for (UiTextUpdates.Patch patch : observed.values()) {
                    // Ineligible patches are skipped before verification, so records only hold
                    // sources the reset may touch.
                    if (!eligible(patch.source)) continue;
                    // An envelope that fails verification aborts the whole refresh.
                    UiTextResetPlan.Record record = verify(patch.envelope);
                    records.put(record.source, record);
                    // Each verified record is kept in records for comparison and as wire JSON for
                    // the ledger merge.
                    committed.put(record.wire());
                }
                // A session that ended during the fetch must not commit what it received.
                if (!active()) throw new IOException("نشست آزمایشگاه پایان یافته است؛ دریافت کامل ثبت نشد.");
                // Store the received envelopes, then confirm each one is applied on the device.
                lab.owner.inboxLedger().merge(committed.toString());
                // process runs on the inbox ledger after the merge, so the current texts read next
                // reflect what was just stored.
                UiTextUpdates.process(context, lab.owner.inboxLedger());
                Map<String, UiTextUpdates.Patch> applied = UiTextUpdates.current(context);
                // Each received record must now be on the device with the same id, revision and
                // value.
                for (UiTextResetPlan.Record record : records.values()) {
                    // Device texts are keyed by UiTextUpdates.key of the source, not by the source
                    // itself.
                    UiTextUpdates.Patch patch = applied.get(UiTextUpdates.key(record.source));
                    if (patch == null || !patch.id.equals(record.id)
                            || patch.revision != record.revision
                            || !patch.value.equals(record.value)) {
                        throw new IOException("ذخیره یا تطبیق متن‌های دریافت‌شده کامل نشد؛ دوباره تلاش کنید.");
                    }
                }
                // An eligible text that exists only on the device aborts the refresh. Without this
                // check, a reset plan could ignore it.
                for (UiTextUpdates.Patch patch : applied.values()) {
                    if (eligible(patch.source) && !records.containsKey(patch.source)) {
                        throw new IOException("متنی روی گوشی هست که در فهرست کامل سرور نیست؛ پیش از ریست همگام‌سازی را بررسی کنید.");
                    }
                }
                current = records;
            }
            // A fresh TreeMap is wrapped, so later publish updates to current do not show through
            // maps already handed out.
            return Collections.unmodifiableMap(new TreeMap<>(current));
        }

        /**
         * Eligibility and fallbacks reuse the static editable and defaultValue, so the baseline,
         * snapshots and publishing share one rule set.
         */
        @Override public boolean eligible(String source) { return editable(source); }

        @Override public String fallback(String source) throws Exception { return defaultValue(source); }

        @Override public Set<String> resetSources() {
            // The false flag selects the Persian marker and phrase for every reset hook of this
            // environment.
            return UiTextOriginal.resetSources(false);
        }

        @Override public String resetValue(String source, String baseline) {
            return UiTextOriginal.target(source, baseline, false);
        }

        @Override public String fallbackSnapshot(Map<String, UiTextResetPlan.Record> current,
                                                 String source) throws Exception {
            return UiTextOriginal.fallbackSnapshot(current, source,
                    defaultValue(source), false);
        }

        @Override public UiTextResetPlan.Record verify(JSONObject envelope) throws Exception {
            // Verification uses the signing pin from UiTextUpdates.pin for this context before
            // converting the patch to a record.
            return record(UiTextUpdates.verify(envelope, UiTextUpdates.pin(context)));
        }

        @Override public UiTextResetPlan.Record publish(String source, String value, long expected,
                                                           String idempotency) throws Exception {
            // Both the session and the source are checked again right before publishing, because
            // the plan may call this late in a long run.
            if (!active() || !eligible(source)) throw new IOException("نشست یا نوع متن برای بازیابی معتبر نیست.");
            // expected and idempotency go to AdminClient.publishText unchanged, and the returned
            // patch becomes the record.
            UiTextResetPlan.Record record = record(AdminClient.publishText(context,
                    lab.owner.inboxLedger(), lab.session, source, value, expected, idempotency));
            // If publish runs before any snapshot, the cache starts with just this record.
            if (current == null) current = new TreeMap<>();
            UiTextResetPlan.Record previous = current.get(source);
            // The cache accepts a record only if its revision is newer, or the revision is equal
            // and the id sorts higher. This keeps a late, older reply from replacing newer state.
            if (previous == null || record.revision > previous.revision
                    || (record.revision == previous.revision && record.id.compareTo(previous.id) > 0)) {
                // For example, a cached revision 4 with id "b" stays when revision 4 with id "a"
                // arrives, but revision 5 replaces it.
                current.put(source, record);
            }
            // The server's record is returned even when the cache keeps a newer one.
            return record;
        }

        @Override public void validate(Map<String, String> edits) throws Exception {
            for (Map.Entry<String, String> edit : edits.entrySet()) {
                String source = edit.getKey(), value = edit.getValue();
                if (!eligible(source)) throw new IOException("این کنترل بخشی از بازیابی متن‌ها نیست.");
                // General text rules come first. Font values must then parse, and a non-empty
                // verse reference must exist in the catalog.
                UiTextUpdates.validate(source, value);
                if (UiFontUpdates.control(source)) UiFontUpdates.parse(value);
                if (QuranCatalog.selectionStage(source) > 0 && !value.isEmpty()
                        && QuranCatalog.get(context).find(value) == null) {
                    throw new IOException("مرجع آیهٔ قرآن معتبر نیست.");
                }
            }
            // The layout is checked for every flyer field together. An unedited field uses its
            // default text, not its current value, and a missing or zero font uses the field's
            // default size.
            PdfFlyerCopy.Snapshot proposed = PdfFlyerCopy.defaults();
            for (PdfFlyerCopy.Field field : PdfFlyerCopy.fields()) {
                String source = PdfFlyerCopy.source(field.id);
                String text = edits.containsKey(source) ? edits.get(source) : field.defaultText;
                // A flyer field's font is edited under its own source, derived through
                // UiFontUpdates.source from the field's text source.
                String fontRaw = edits.get(UiFontUpdates.source(source));
                int size = fontRaw == null ? 0 : UiFontUpdates.parse(fontRaw);
                // A field with neither a text nor a font edit enters the layout with its default
                // text and default size.
                proposed = proposed.with(field.id, text, size == 0 ? field.defaultSize : size);
            }
            // Any exception from checkLayout fails the whole edit set, after every per-source
            // check passed.
            PublicInvitationPdf.checkLayout(context, proposed);
        }
    }

    private static final class Storage implements UiTextResetPlan.Store {
        /**
         * The lock is static because every instance uses the same file in the app's files
         * directory.
         */
        private static final Object IO_LOCK = new Object();
        private final File file;
        private final AtomicFile atomic;

        Storage(Context context) throws Exception {
            // The canonical directory is used as the base, so in recoverable the journal's
            // canonical path can equal its absolute path.
            File directory = context.getFilesDir().getCanonicalFile();
            if (!directory.isDirectory()) throw new IOException("پوشهٔ خصوصی برنامه در دسترس نیست.");
            // The name is fixed, so every Storage instance works on the same journal, which is
            // what the static lock guards.
            file = new File(directory, "ui-text-reset233.json");
            atomic = new AtomicFile(file);
            synchronized (IO_LOCK) {
                // Checking in the constructor makes a bad journal fail at setup, before the engine
                // reads or writes.
                recoverable();
            }
        }

        /**
         * The main, .bak and .new paths must not resolve elsewhere, for example through a symlink.
         * Any that exist must be regular files of at most 33558528 bytes, which is 32 MiB plus 4
         * KiB.
         */
        private void recoverable() throws Exception {
            // AtomicFile works with .bak and .new companions of the main file, so each of them is
            // checked too.
            for (String suffix : new String[]{"", ".bak", ".new"}) {
                File candidate = new File(file.getPath() + suffix);
                if (!candidate.getCanonicalFile().equals(candidate.getAbsoluteFile())
                        || (candidate.exists() && (!candidate.isFile()
                        || candidate.length() > 33558528L))) {
                    throw new IOException("فایل بازیابی معتبر نیست؛ پشتیبان قبلی حفظ شد.");
                }
            }
        }

        @Override public String read() throws Exception {
            synchronized (IO_LOCK) {
                recoverable();
                // A leftover .bak alone still counts as a journal, because AtomicFile reads from
                // the backup when it exists.
                if (!file.exists() && !new File(file.getPath() + ".bak").exists()) return null;
                // The read limit equals the size bound that recoverable enforces on each file.
                byte[] bytes = UiTextReset.read(atomic.openRead(), 33558528);
                JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                CharityAnnouncements.fields(root, "v", "payload", "hash");
                String payload = root.getString("payload");
                // Both the version and the stored hash of the payload must match, or reading stops
                // with the files left as they are.
                if (Ledger.exactLong(root, "v") != 1L || !Ledger.hash(payload).equals(root.getString("hash"))) {
                    throw new IOException("فایل بازیابی آسیب دیده است؛ پشتیبان قبلی دست‌نخورده ماند.");
                }
                return payload;
            }
        }

        @Override public void write(String payload) throws Exception {
            synchronized (IO_LOCK) {
                recoverable();
                // The payload is capped at 16 MiB. JSON escaping can enlarge it, so the wrapped
                // bytes are also checked against the read limit, keeping every written file
                // readable.
                if (payload.getBytes(StandardCharsets.UTF_8).length
                        > 16 * 1024 * 1024) throw new IOException("Reset journal bound");
                // The wrapper holds the version, the payload and its hash, the same three fields
                // read checks.
                byte[] bytes = new JSONObject().put("v", 1).put("payload", payload)
                        .put("hash", Ledger.hash(payload)).toString().getBytes(StandardCharsets.UTF_8);
                // Escaping can make the wrapped bytes larger than the payload, so they are checked
                // against the read limit separately.
                if (bytes.length > 33558528) throw new IOException("Reset storage bound");
                FileOutputStream output = null;
                boolean finished = false;
                try {
                    // AtomicFile writes to a separate file and replaces the journal only in
                    // finishWrite, so an interrupted write leaves the old journal readable.
                    output = atomic.startWrite();
                    output.write(bytes);
                    atomic.finishWrite(output);
                    finished = true;
                } finally {
                    // Any failure before finishWrite discards the partial write and leaves the
                    // previous journal in place.
                    if (!finished && output != null) atomic.failWrite(output);
                }
            }
        }
    }
}
