/*
 * Keeps a history of at most 20 saved PDFs. The list is a JSON array under "pdf-history" in
 * private SharedPreferences, the newest URI is also under "pdf", and copies of the PDFs sit in a
 * private files subdirectory, named by entry id. retain copies a prepared file in, rewrites both
 * keys with rollback on failure, then deletes copies the list no longer references. entries reads
 * the list back and folds in a lone "pdf" value missing from it, and source resolves an entry to
 * its archived copy when one exists. All reads and writes hold one static lock shared by every
 * instance.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PdfDownloadHistory {
    /**
     * Bounds both the entries read back and the entries written, the legacy entry included.
     */
    static final int LIMIT = 20;
    static final class Entry {
        final String id;
        final String name;
        final Uri original;
        final long savedAt;

        Entry(String id, String name, Uri original, long savedAt) {
            this.id = id;
            this.name = name;
            this.original = original;
            this.savedAt = savedAt;
        }
    }

    /**
     * 16 MiB cap on a retained copy, checked against the file length and again while copying.
     */
    private static final int MAX_BYTES = 16 * 1024 * 1024;
    /**
     * Static, so instances using different preference files or directories still serialize with
     * one another.
     */
    private static final Object LOCK = new Object();
    private final Context context;
    private final SharedPreferences preferences;
    private final File directory;

    PdfDownloadHistory(Context context) {
        this(context, "public-saved-documents", "saved-public-pdfs");
    }

    PdfDownloadHistory(Context context, String preferenceFile, String directoryName) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences(preferenceFile, Context.MODE_PRIVATE);
        // Letters, digits and hyphens only, which keeps the directory a single path segment inside
        // the app's files directory.
        if (!directoryName.matches("[a-zA-Z0-9-]+")) throw new IllegalArgumentException("Invalid history directory");
        directory = new File(this.context.getFilesDir(), directoryName);
    }

    List<Entry> entries() {
        synchronized (LOCK) {
            List<Entry> entries = new ArrayList<>();
            try {
                String raw = preferences.getString("pdf-history", "");
                // Anything over 128 KiB is handled like unparsable JSON and yields an empty list.
                if (raw.length() > 128 * 1024) throw new JSONException("History bound");
                JSONArray array = raw.isEmpty() ? new JSONArray() : new JSONArray(raw);
                for (int i = 0; i < Math.min(array.length(), LIMIT); i++) {
                    JSONObject object = array.getJSONObject(i);
                    String id = object.getString("id");
                    String name = object.optString("name", "\u0628\u0631\u06af\u0647\u0654 \u0641\u0631\u0627\u062e\u0648\u0627\u0646 \u062f\u0648\u0631\u0648 \u00b7 A5");
                    String uri = object.getString("uri");
                    // Entries that fail the id, URI length or scheme checks are skipped one at a
                    // time; names are cut to 160 chars and negative times become 0.
                    if (id.matches("[a-zA-Z0-9-]{1,64}") && uri.length() <= 4096
                            && "content".equals(Uri.parse(uri).getScheme())) {
                        entries.add(new Entry(id, name.length() > 160 ? name.substring(0, 160) : name,
                                Uri.parse(uri), Math.max(0L, object.optLong("savedAt", 0L))));
                    }
                }
            } catch (Exception ignored) {
                entries.clear();
            }
            String legacy = preferences.getString("pdf", "");
            // A content URI under "pdf" that is not already listed is shown first, with id
            // "legacy" and time 0; that id never matches archivedFile's pattern, so source returns
            // its stored URI.
            if (legacy.length() <= 4096 && "content".equals(Uri.parse(legacy).getScheme())) {
                boolean present = false;
                Uri uri = Uri.parse(legacy);
                for (Entry item : entries) present |= item.original.equals(uri);
                if (!present) {
                    entries.add(0, new Entry("legacy", "\u0628\u0631\u06af\u0647\u0654 \u0630\u062e\u06cc\u0631\u0647\u200c\u0634\u062f\u0647\u0654 \u0642\u0628\u0644\u06cc",
                            uri, 0L));
                    // Trims back to LIMIT when the legacy entry makes the list 21 long.
                    if (entries.size() > LIMIT) entries.remove(entries.size() - 1);
                }
            }
            return entries;
        }
    }

    void record(Uri rawUri, File prepared, long savedAt) throws Exception {
        // The caller's URI becomes the entry's URI, while the copy is filed under a fresh UUID.
        retain(UUID.randomUUID().toString(), rawUri, prepared, savedAt);
    }

    Uri retainPrepared(File prepared, long savedAt) throws Exception {
        String id = UUID.randomUUID().toString();
        // Same path form that source builds for archived entries, so the returned URI and later
        // lookups agree.
        Uri displayUri = Uri.parse(
                "content://org.dralara.app.qr/saved-pdf/" + id + ".pdf"
        );
        retain(id, displayUri, prepared, savedAt);
        return displayUri;
    }

    private void retain(
            String id, Uri displayUri, File prepared, long savedAt
    ) throws Exception {
        synchronized (LOCK) {
            if (displayUri == null || !"content".equals(displayUri.getScheme())
                    || displayUri.toString().length() > 4096) {
                throw new IOException("Invalid document URI");
            }
            if (prepared == null || !prepared.isFile()
                    || prepared.length() > MAX_BYTES) {
                throw new IOException("Prepared PDF unavailable");
            }
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("History directory unavailable");
            }
            // The copy goes to a .tmp name and is renamed only once complete and synced, so a
            // partial copy never carries the .pdf name.
            File temporary = new File(directory, id + ".tmp");
            File target = new File(directory, id + ".pdf");
            boolean retained = false;
            try {
                try (InputStream input = new FileInputStream(prepared);
                        FileOutputStream output = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[32768];
                    long written = 0;
                    for (int read; (read = input.read(buffer)) != -1;) {
                        written += read;
                        // Counted during the copy as well, since the file may have grown after the
                        // length check above.
                        if (written > MAX_BYTES) throw new IOException("PDF history bound");
                        output.write(buffer, 0, read);
                    }
                    // Fewer than 5 bytes is refused as empty.
                    if (written < 5) throw new IOException("Empty PDF");
                    output.getFD().sync();
                }
                if (!temporary.renameTo(target)) throw new IOException("Could not retain PDF");

                // New entry first, then older ones minus any with the same URI, up to LIMIT. For
                // example, with 20 already stored the oldest drops out, and its copy is deleted by
                // the prune below. entries() re-enters LOCK, which Java monitors allow.
                ArrayList<Entry> next = new ArrayList<>();
                next.add(new Entry(id, "\u0628\u0631\u06af\u0647\u0654 \u0641\u0631\u0627\u062e\u0648\u0627\u0646 \u062f\u0648\u0631\u0648 \u00b7 A5", displayUri,
                        savedAt));
                for (Entry existing : entries()) {
                    if (!existing.original.equals(displayUri) && next.size() < LIMIT) {
                        next.add(existing);
                    }
                }
                JSONArray array = new JSONArray();
                Set<String> retainedFiles = new HashSet<>();
                for (Entry entry : next) {
                    array.put(new JSONObject()
                            .put("id", entry.id)
                            .put("name", entry.name)
                            .put("uri", entry.original.toString())
                            .put("savedAt", entry.savedAt));
                    retainedFiles.add(entry.id + ".pdf");
                }
                // Snapshots both keys, so a failed or throwing commit can restore them, or remove
                // keys that did not exist before.
                boolean previousHistoryExists = preferences.contains("pdf-history");
                boolean previousLegacyExists = preferences.contains("pdf");
                String previousHistory =
                        preferences.getString("pdf-history", null);
                String previousLegacy = preferences.getString("pdf", null);
                boolean commitSucceeded = false;
                try {
                    commitSucceeded = preferences.edit()
                            .putString("pdf-history", array.toString())
                            .putString("pdf", displayUri.toString())
                            .commit();
                } finally {
                    if (!commitSucceeded) {
                        SharedPreferences.Editor rollback = preferences.edit();
                        if (previousHistoryExists) {
                            rollback.putString("pdf-history", previousHistory);
                        } else {
                            rollback.remove("pdf-history");
                        }
                        if (previousLegacyExists) {
                            rollback.putString("pdf", previousLegacy);
                        } else {
                            rollback.remove("pdf");
                        }
                        try {
                            // Errors in the rollback are swallowed, so the original failure is the
                            // one that propagates.
                            rollback.commit();
                        } catch (RuntimeException ignored) {
                        }
                    }
                }
                if (!commitSucceeded) throw new IOException("History could not be saved");
                // Set only once the preferences hold the new list; until then the finally block
                // also deletes the new .pdf.
                retained = true;
                // Drop archived PDFs that are no longer referenced by the history.
                File[] files = directory.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // Only names shaped like a UUID plus .pdf are candidates, matching files
                        // created from UUID.randomUUID ids and leaving other files in place.
                        if (file.getName().matches("[a-f0-9-]{36}\\.pdf")
                                && !retainedFiles.contains(file.getName())) {
                            file.delete();
                        }
                    }
                }
            } finally {
                // The .tmp file is removed in every outcome, whether the copy, rename or commit
                // failed or all succeeded.
                temporary.delete();
                if (!retained) target.delete();
            }
        }
    }

    Uri source(Entry entry) {
        File archived = archivedFile(entry.id);
        // Uses the archived copy's URI when its file exists, and otherwise the entry's stored URI.
        return archived != null && archived.isFile()
                ? Uri.parse("content://org.dralara.app.qr/saved-pdf/"
                + entry.id + ".pdf")
                : entry.original;
    }

    File archivedFile(String id) {
        // Only UUID-shaped ids map to a file, so "legacy" and other ids that entries() accepts
        // give null.
        return id == null || !id.matches("[a-f0-9-]{36}")
                ? null
                : new File(directory, id + ".pdf");
    }
}
