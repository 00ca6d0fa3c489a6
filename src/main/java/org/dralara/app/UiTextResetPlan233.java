// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/** The resumable reset/undo engine that republishes UI texts as their originals and back. */
final class UiTextResetPlan233 {
    /** Where the engine reads and writes its journal; read returns null when there is none. */
    interface Store {
        String read() throws Exception;

        void write(String payload) throws Exception;
    }

    /** The device, server and validation services that the engine works against. */
    interface Environment {
        boolean active();

        Map<String, Record> snapshot(boolean refresh) throws Exception;

        boolean eligible(String source);

        String fallback(String source) throws Exception;

        Set<String> resetSources();

        String resetValue(String source, String baselineValue);

        String fallbackSnapshot(Map<String, Record> current, String source) throws Exception;

        Record verify(JSONObject envelope) throws Exception;

        Record publish(String source, String value, long expectedRevision, String idempotencyKey)
                throws Exception;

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

        /** The form merged into the ledger. */
        JSONObject wire() {
            return null;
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
        boolean pending;
        String mode;
        boolean canUndo;
        int total;
        int done;
        int version;

        Status() {
        }
    }

    UiTextResetPlan233(Store store, Environment environment, Baseline baseline) throws Exception {
    }

    Status status() throws Exception {
        return null;
    }

    boolean prepareReset() throws Exception {
        return false;
    }

    boolean prepareUndo() throws Exception {
        return false;
    }

    void run(boolean resume, Progress progress) throws Exception {
    }
}
