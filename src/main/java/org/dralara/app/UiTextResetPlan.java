/*
 * Drives a reset of UI texts to their approved values, and its undo, so that either can resume
 * through a journal held in the Store. prepareReset or prepareUndo compares a fresh Environment
 * snapshot with the targets. It validates the changed sources and writes a journal of steps before
 * anything is sent. run then publishes each unfinished step with its expected revision and key,
 * checks the reply, and saves the journal after every step. The journal field is the shared state:
 * the constructor loads it, begin replaces it, and run and recheck mark steps done in place. run
 * does nothing unless a pending journal was loaded or a prepare wrote one.
 */
package org.dralara.app;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The resumable reset/undo engine that republishes UI texts as their originals and back. Each
 * prepare writes a journal before anything is sent: the mode, the steps (source, value, expected
 * revision, idempotency key, done) and, for a reset, the values shown just before it, which undo
 * restores. A run publishes the steps in order and records each confirmed one, so an interrupted
 * run continues where it stopped, even after the app restarts.
 */
final class UiTextResetPlan {
    /** The journal format written here. Version 1 journals are continued as recorded. */
    static final int VERSION = 2;

    /** Where the engine reads and writes its journal; read returns null when there is none. */
    interface Store {
        String read() throws Exception;

        void write(String payload) throws Exception;
    }

    /** The device, server and validation services that the engine works against. */
    interface Environment {
        boolean active();

        /**
         * Every call in this class passes true, so each plan and each recheck works from fresh
         * server state.
         */
        Map<String, Record> snapshot(boolean refresh) throws Exception;

        boolean eligible(String source);

        /**
         * Supplies a source's value wherever the baseline or the snapshot lacks it, both when
         * choosing a reset target and when comparing against what is current.
         */
        String fallback(String source) throws Exception;

        Set<String> resetSources();

        /**
         * Given the baseline value, or the fallback when the baseline lacks the source, returns
         * the text that a reset publishes for that source.
         */
        String resetValue(String source, String baselineValue);

        /**
         * Gives the backed-up value for a source that the snapshot lacks, so an undo still has
         * something to restore.
         */
        String fallbackSnapshot(Map<String, Record> current, String source) throws Exception;

        Record verify(JSONObject envelope) throws Exception;

        /**
         * run checks the returned record against the step it sent; expectedRevision is the
         * revision the step was planned or rebased on.
         */
        Record publish(String source, String value, long expectedRevision, String idempotencyKey)
                throws Exception;

        /**
         * Receives the whole target map before the journal is written, so a refused plan leaves
         * the stored journal and its backup as they were.
         */
        void validate(Map<String, String> edits) throws Exception;
    }

    /** Receives the status after each confirmed step of a run. */
    interface Progress {
        void update(Status status);
    }

    /** A verified UI-text value: source, value, revision and event id, with its signed envelope. */
    static final class Record {
        final String source;
        final String value;
        final long revision;
        final String id;
        final JSONObject envelope;

        Record(String source, String value, long revision, String id, JSONObject envelope) {
            this.source = source;
            this.value = value;
            this.revision = revision;
            this.id = id;
            this.envelope = envelope;
        }

        /** The form merged into the ledger: the signed event itself. */
        JSONObject wire() {
            return envelope;
        }
    }

    /** The approved original texts, identified by the hash of their asset. */
    static final class Baseline {
        final String sha;
        final Map<String, Record> records;

        Baseline(String sha, Map<String, Record> records) {
            this.sha = sha;
            this.records = records;
        }
    }

    /** Where the journal stands: mode is "RESET", "UNDO" or "UNDONE"; version 1 is older work. */
    static final class Status {
        /**
         * pending stays true until run confirms every step; total and done count the journal's
         * steps.
         */
        boolean pending;
        String mode;
        boolean canUndo;
        int total;
        int done;
        /**
         * Holds VERSION when there is no journal, otherwise the journal's own v.
         */
        int version;

        Status() {
        }
    }

    private final Store store;
    private final Environment environment;
    private final Baseline baseline;
    /**
     * Null until a journal is read or planned; run and recheck change this object in place and
     * then write it back whole.
     */
    private JSONObject journal;
    // True once this engine wrote the plan it runs, from a snapshot it has just taken.
    private boolean planned;

    UiTextResetPlan(Store store, Environment environment, Baseline baseline) throws Exception {
        this.store = store;
        this.environment = environment;
        this.baseline = baseline;
        String raw = store.read();
        if (raw != null) {
            JSONObject read = new JSONObject(raw);
            int version = read.getInt("v");
            String mode = read.getString("mode");
            // Only v 1 or VERSION, with one of the three known modes, is accepted; anything else
            // fails construction instead of being continued.
            if ((version != 1 && version != VERSION) || !(mode.equals("RESET")
                    || mode.equals("UNDO") || mode.equals("UNDONE")))
                throw new IOException("نسخهٔ پشتیبان متن‌ها شناخته نشد.");
            journal = read;
        }
    }

    Status status() throws Exception {
        Status status = new Status();
        status.version = VERSION;
        // With no journal the status is empty: not pending, no mode, zero steps and canUndo false.
        if (journal == null) return status;
        status.version = journal.getInt("v");
        status.mode = journal.getString("mode");
        status.pending = journal.getBoolean("pending");
        JSONArray steps = journal.getJSONArray("steps");
        status.total = steps.length();
        for (int index = 0; index < steps.length(); index++) {
            if (steps.getJSONObject(index).getBoolean("done")) status.done++;
        }
        // Even a partly run reset can be undone: undo compares every backed-up value afresh.
        status.canUndo = status.mode.equals("RESET") && journal.getJSONObject("backup").length() > 0;
        return status;
    }

    private boolean pending(String mode) throws Exception {
        // True only for an unfinished journal of the given mode; a finished RESET, whose pending
        // is false, does not count.
        return journal != null && journal.getBoolean("pending") && journal.getString("mode").equals(mode);
    }

    /**
     * Plans the reset: every eligible source of the baseline, the server and the reset sources
     * whose reset value differs from what it holds now. False when there is none; the previous
     * backup is then kept. An unfinished reset is continued instead of planned again.
     */
    boolean prepareReset() throws Exception {
        // A pending undo blocks a new reset. A pending reset reports ready, so the caller runs it
        // again instead of planning over its backup.
        if (pending("UNDO")) throw new IOException("بازگشت قبلی ناتمام است؛ ابتدا آن را کامل کنید.");
        if (pending("RESET")) return true;
        Map<String, Record> current = environment.snapshot(true);
        // Sources are the sorted union of baseline, current and reset sources, so the steps are
        // planned and sent in the same order each time.
        Set<String> sources = new TreeSet<>(baseline.records.keySet());
        sources.addAll(current.keySet());
        sources.addAll(environment.resetSources());
        Map<String, String> targets = new TreeMap<>();
        JSONObject backup = new JSONObject();
        for (String source : sources) {
            if (!environment.eligible(source)) continue;
            Record approved = baseline.records.get(source);
            String target = environment.resetValue(source,
                    approved != null ? approved.value : environment.fallback(source));
            Record record = current.get(source);
            // A source whose current value, or its fallback, already equals the target gets
            // neither a step nor a backup. Example: a current "x" with target "y" plans a step and
            // backs up a="x", while b current "y" with target "y" is skipped.
            if (target.equals(record != null ? record.value : environment.fallback(source))) continue;
            targets.put(source, target);
            backup.put(source, record != null ? record.value
                    : environment.fallbackSnapshot(current, source));
        }
        // Returning before begin leaves the stored journal untouched, which is how the previous
        // backup survives a reset with nothing to change.
        if (targets.isEmpty()) return false;
        begin("RESET", targets, current, backup);
        return true;
    }

    /**
     * Plans the undo of the last reset: every backed-up source whose value differs from it now.
     * False when all of them already match.
     */
    boolean prepareUndo() throws Exception {
        if (pending("UNDO")) return true;
        // status() reads the journal, so this also refuses when no journal exists or the last run
        // was an undo (mode UNDONE).
        if (!status().canUndo) throw new IOException("پشتیبانی برای بازگشت وجود ندارد.");
        Map<String, Record> current = environment.snapshot(true);
        // The same backup object is carried into the UNDO journal, so the backed-up values stay
        // recorded after the undo.
        JSONObject backup = journal.getJSONObject("backup");
        Map<String, String> targets = new TreeMap<>();
        for (Iterator<String> keys = backup.keys(); keys.hasNext(); ) {
            String source = keys.next();
            Record record = current.get(source);
            String value = backup.getString(source);
            // Only sources that differ from their backup get a step. Example: backup a="x", b="y"
            // with current a="y", b="y" plans only a.
            if (!value.equals(record != null ? record.value : environment.fallback(source)))
                targets.put(source, value);
        }
        if (targets.isEmpty()) return false;
        begin("UNDO", targets, current, backup);
        return true;
    }

    /** Validates the whole plan, then journals it before any step is sent. */
    private void begin(String mode, Map<String, String> targets, Map<String, Record> current,
                       JSONObject backup) throws Exception {
        // Validation runs first, and the journal is adopted in memory only after the store write
        // succeeds, so a failure in either leaves the engine on its previous journal.
        environment.validate(targets);
        JSONArray steps = new JSONArray();
        for (Map.Entry<String, String> target : targets.entrySet()) {
            Record record = current.get(target.getKey());
            steps.put(new JSONObject().put("source", target.getKey()).put("value", target.getValue())
                    .put("expected", record == null ? 0L : record.revision)
                    .put("key", UUID.randomUUID().toString()).put("done", false));
        }
        JSONObject next = new JSONObject().put("v", VERSION).put("baseline", baseline.sha)
                .put("mode", mode).put("pending", true).put("backup", backup).put("steps", steps);
        store.write(next.toString());
        journal = next;
        // This tells run that the steps come from this engine's own fresh snapshot, so the recheck
        // can be skipped.
        planned = true;
    }

    /**
     * Runs the journal's pending work, whichever mode it holds. resume is true when the work was
     * already pending before this engine's prepare; the texts are then checked again first,
     * since earlier sends may have landed without their reply.
     */
    void run(boolean resume, Progress progress) throws Exception {
        // Nothing happens without a pending journal, which also makes a second run after a
        // finished one a no-op.
        if (journal == null || !journal.getBoolean("pending")) return;
        JSONArray steps = journal.getJSONArray("steps");
        // A journal continued from the store, where planned is false, is always rechecked,
        // whatever resume says.
        if (resume || !planned) recheck(steps);
        for (int index = 0; index < steps.length(); index++) {
            JSONObject step = steps.getJSONObject(index);
            // Steps confirmed earlier or marked by recheck are skipped, so a rerun sends only what
            // is left.
            if (step.getBoolean("done")) continue;
            // Checked before every send: the loop stops with the journal saved up to the last
            // confirmed step.
            if (!environment.active()) throw new IOException("نشست آزمایشگاه پایان یافته است؛ کار ناتمام محفوظ است.");
            String source = step.getString("source"), value = step.getString("value");
            long expected = step.getLong("expected");
            // Example: a step planned at expected 4 is confirmed only by a record for the same
            // source and value at revision 5. Any other reply stops the run with that step still
            // not done.
            Record record = environment.publish(source, value, expected, step.getString("key"));
            // The reply must confirm this exact change, one revision above the expected one.
            if (!record.source.equals(source) || !record.value.equals(value)
                    || record.revision != expected + 1L)
                throw new IOException("تأیید سرور با متن فرستاده‌شده یکی نیست.");
            // The journal is written after each confirmed step, so an interruption loses at most
            // the step in flight, which recheck then finds on the server.
            step.put("done", true);
            store.write(journal.toString());
            progress.update(status());
        }
        // A finished reset keeps mode RESET and its backup, so it can still be undone. A finished
        // undo becomes UNDONE, which status reports as not undoable.
        journal.put("pending", false);
        if (journal.getString("mode").equals("UNDO")) journal.put("mode", "UNDONE");
        store.write(journal.toString());
        progress.update(status());
    }

    /**
     * Marks the steps the server already holds as done. A step whose text changed since it was
     * planned is rebased on the current revision with a fresh key, since its old key named
     * another base.
     */
    private void recheck(JSONArray steps) throws Exception {
        Map<String, Record> current = environment.snapshot(true);
        for (int index = 0; index < steps.length(); index++) {
            JSONObject step = steps.getJSONObject(index);
            if (step.getBoolean("done")) continue;
            Record record = current.get(step.getString("source"));
            // A source missing from the snapshot counts as revision 0, the same way begin plans
            // it.
            long revision = record == null ? 0L : record.revision;
            // An equal value means an earlier send landed, or the text already reads so, and the
            // step is marked done without sending.
            if (record != null && record.value.equals(step.getString("value"))) {
                step.put("done", true);
            } else if (revision != step.getLong("expected")) {
                step.put("expected", revision).put("key", UUID.randomUUID().toString());
            }
        }
        // The journal is saved once, after every step has been checked and before run sends
        // anything.
        store.write(journal.toString());
    }
}
