/*
 * Imports artwork from a user-picked PDF, PNG or JPEG, checks signed manifests that describe a
 * front and a back JPEG face, keeps verified face pairs in memory and in an atomic cache file, and
 * draws a face into a fixed region of a flyer canvas. Data moves from importFace or importDuplex
 * into unsigned DraftFace objects. A manifest becomes a SignedManifest only through verify, and
 * install checks the face bytes against it before promoting them. snapshotPair and
 * requirePrintPair then choose the pair used for printing. The shared state is a
 * per-files-directory State (latest, current, previous) held in MEMORY and mirrored to disk by
 * persist, and every public method that reads or changes it is synchronized on the class.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class PdfFlyerArtwork {
    /**
     * Source tag that a verified patch must carry; latest also uses it, through UiTextUpdates.key,
     * to look up a pending patch.
     */
    static final String SOURCE = "@pdf-artwork-v1:manifest";
    /**
     * Every face is a JPEG of exactly 740x768 pixels, cut at offset (50,148) from the 840x1190
     * sheet: 50+740=790 and 148+768=916 both fit inside it. The face byte cap is 163840.
     */
    static final int WIDTH = 740, HEIGHT = 768, MAX_FACE_BYTES = 160 * 1024;
    /**
     * Raster size that imported pages are rendered or scaled onto; its ratio 840/1190≈0.7059 is
     * the target that aspect() checks input against.
     */
    static final int FULL_WIDTH = 840, FULL_HEIGHT = 1190;
    /**
     * Cap of 8388608 bytes on the imported file as it is copied to a temp file.
     */
    static final int MAX_INPUT_BYTES = 8 * 1024 * 1024;
    /**
     * The pair cap of 327680 equals two full faces; the cache cap of 1048576 bounds the whole JSON
     * cache file on read and on write.
     */
    static final int MAX_PAIR_BYTES = 320 * 1024, MAX_CACHE_BYTES = 1024 * 1024;
    /**
     * URL-safe, unpadded, single-line Base64 used for face bytes in the cache; unbase64 only
     * accepts strings that re-encode to themselves under these flags.
     */
    private static final int ENCODE_FLAGS = Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE;
    // Area of the flyer page that the artwork is drawn into.
    private static final RectF BODY = new RectF(25, 74, 395, 458);
    /**
     * Holds one State per application files directory, in insertion order so state() can evict the
     * oldest entry once 8 are held; only synchronized methods reach it.
     */
    private static final Map<String, State> MEMORY = new LinkedHashMap<String, State>();

    private PdfFlyerArtwork() { /* utility */ }

    /**
     * Returns a copy so callers cannot move the shared BODY rectangle.
     */
    static RectF bodyBounds() { return new RectF(BODY); }

    /**
     * True only for the exact manifest source string; null gives false.
     */
    static boolean control(String source) { return SOURCE.equals(source); }

    /**
     * Metadata for one face; the constructor fixes width, height and mime to the constants, so
     * only the hash and byte count vary between instances.
     */
    static final class Descriptor {
        final String sha256, mime; final int width, height, bytes;
        Descriptor(String hash, int size) {
            sha256 = hash; width = WIDTH; height = HEIGHT; bytes = size; mime = "image/jpeg";
        }
        /**
         * Emits exactly the keys that descriptor() accepts, so a Manifest value round-trips
         * through parse.
         */
        JSONObject json() throws Exception {
            return new JSONObject().put("sha256", sha256).put("bytes", bytes)
                    .put("width", width).put("height", height).put("mime", mime);
        }
    }

    /**
     * A null front or back means that face is absent, and validateFace then requires no bytes for
     * it.
     */
    static final class Manifest {
        final Descriptor front, back;
        Manifest(Descriptor front, Descriptor back) { this.front = front; this.back = back; }
        /**
         * Index 0 is the front and 1 the back; any other index throws.
         */
        Descriptor face(int index) { if (index == 0) return front; if (index == 1) return back;
            throw new IllegalArgumentException("face"); }
        /**
         * Serialized form checked by parse: version 1, kind "pdf-artwork", and JSON null for an
         * absent face.
         */
        String value() throws Exception {
            return new JSONObject().put("v", 1).put("kind", "pdf-artwork")
                    .put("front", front == null ? JSONObject.NULL : front.json())
                    .put("back", back == null ? JSONObject.NULL : back.json()).toString();
        }
    }

    /**
     * Built only by verify, so each instance has passed UiTextUpdates.verify and parse; raw keeps
     * the envelope as text, and wire() parses it again on each call, giving callers a fresh object
     * they cannot use to alter the stored one.
     */
    static final class SignedManifest {
        final String id, value; final long revision; final Manifest manifest; private final String raw;
        private SignedManifest(UiTextUpdates.Patch patch, Manifest parsed) {
            id = patch.id; value = patch.value; revision = patch.revision; manifest = parsed;
            raw = patch.envelope.toString();
        }
        JSONObject wire() throws Exception { return new JSONObject(raw); }
    }

    /**
     * Built only by verifiedPair, so both byte arrays have been checked against signed.manifest;
     * face bytes leave only as copies.
     */
    static final class Pair {
        final SignedManifest signed; private final byte[] front, back;
        private Pair(SignedManifest signed, byte[] front, byte[] back) {
            this.signed = signed; this.front = front; this.back = back;
        }
        /**
         * Returns a copy, or null for an absent face; an index other than 0 or 1 throws even
         * though source is picked first.
         */
        byte[] face(int index) {
            byte[] source = index == 0 ? front : index == 1 ? back : null;
            if (index < 0 || index > 1) throw new IllegalArgumentException("face");
            return source == null ? null : source.clone();
        }
    }

    /**
     * latest is the newest known signed manifest, even before its bytes arrive; current is the
     * installed pair used for printing; previous is the pair it replaced, kept so snapshotPair can
     * reuse unchanged faces.
     */
    private static final class State {
        SignedManifest latest; Pair current, previous;
    }

    /**
     * Unsigned imported face whose descriptor is computed from its own bytes; the bytes are copied
     * in and copied out.
     */
    static final class DraftFace {
        final Descriptor descriptor; private final byte[] encoded;
        private DraftFace(byte[] bytes) throws Exception {
            encoded = bytes.clone(); descriptor = new Descriptor(hash(bytes), bytes.length);
        }
        byte[] bytes() { return encoded.clone(); }
    }

    /**
     * Requires a JSON Number, reads it through Ledger.exactLong and accepts only
     * 0..Integer.MAX_VALUE, so a negative or oversized value throws instead of wrapping.
     */
    private static int exactInt(JSONObject object, String name) throws Exception {
        if (!(object.get(name) instanceof Number)) throw new IOException("Invalid artwork number");
        long value = Ledger.exactLong(object, name);
        if (value < 0 || value > Integer.MAX_VALUE) throw new IOException("Artwork number bound");
        return (int) value;
    }

    /**
     * JSON null gives an absent face; otherwise the hash must be 64 lowercase hex digits, mime
     * must be image/jpeg, bytes must be 1..163840, and width and height must equal the constants.
     */
    private static Descriptor descriptor(Object value) throws Exception {
        if (value == JSONObject.NULL) return null;
        if (!(value instanceof JSONObject)) throw new IOException("Artwork descriptor required");
        JSONObject o = (JSONObject) value;
        CharityAnnouncements.fields(o, "sha256", "bytes", "width", "height", "mime");
        if (!(o.get("sha256") instanceof String) || !o.getString("sha256").matches("[a-f0-9]{64}")
                || !(o.get("mime") instanceof String)
                || !"image/jpeg".equals(o.getString("mime"))) throw new IOException("Invalid artwork descriptor");
        int bytes = exactInt(o, "bytes");
        if (bytes < 1 || bytes > MAX_FACE_BYTES || exactInt(o, "width") != WIDTH
                || exactInt(o, "height") != HEIGHT) throw new IOException("Artwork dimensions or bytes differ");
        return new Descriptor(o.getString("sha256"), bytes);
    }

    /**
     * Rejects text over 2048 characters before any JSON parsing, then requires version 1 and kind
     * "pdf-artwork", and caps the combined face sizes at MAX_PAIR_BYTES.
     */
    static Manifest parse(String raw) throws Exception {
        if (raw == null || raw.length() > 2 * 1024) throw new IOException("Artwork manifest bound");
        JSONObject o = new JSONObject(raw);
        CharityAnnouncements.fields(o, "v", "kind", "front", "back");
        if (exactInt(o, "v") != 1 || !"pdf-artwork".equals(o.get("kind")))
            throw new IOException("Artwork manifest version");
        Manifest manifest = new Manifest(descriptor(o.get("front")), descriptor(o.get("back")));
        int total = (manifest.front == null ? 0 : manifest.front.bytes)
                + (manifest.back == null ? 0 : manifest.back.bytes);
        if (total > MAX_PAIR_BYTES) throw new IOException("Artwork pair bound");
        return manifest;
    }

    /**
     * Round-trips the wire object through its string form before passing it, with the pin, to
     * UiTextUpdates.verify; the patch must carry SOURCE and its value must parse as a manifest, or
     * an exception is thrown.
     */
    static SignedManifest verify(Context context, JSONObject wire) throws Exception {
        UiTextUpdates.Patch patch = UiTextUpdates.verify(new JSONObject(wire.toString()),
                UiTextUpdates.pin(context));
        if (!SOURCE.equals(patch.source)) throw new IOException("Unexpected artwork source");
        return new SignedManifest(patch, parse(patch.value));
    }

    /**
     * Lowercase hex SHA-256, always 64 characters, matching the pattern that descriptor()
     * requires.
     */
    static String hash(byte[] bytes) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder result = new StringBuilder(64);
        for (byte b : digest) result.append(String.format(Locale.US, "%02x", b & 0xff));
        return result.toString();
    }

    static String base64(byte[] bytes) { return Base64.encodeToString(bytes, ENCODE_FLAGS); }

    /**
     * Length bound example for maximum 163840: (163840*4+2)/3+4 = 218454+4 = 218458 characters,
     * computed in long to avoid overflow. The alphabet check rejects padding and standard Base64
     * characters, and the re-encode comparison rejects any second spelling of the same bytes.
     */
    static byte[] unbase64(String encoded, int maximum) throws Exception {
        if (encoded == null || encoded.length() > ((long) maximum * 4L + 2L) / 3L + 4L
                || !encoded.matches("[A-Za-z0-9_-]*")) throw new IOException("Artwork encoding bound");
        byte[] decoded = Base64.decode(encoded, ENCODE_FLAGS);
        if (decoded.length > maximum || !base64(decoded).equals(encoded))
            throw new IOException("Noncanonical artwork encoding");
        return decoded;
    }

    /**
     * A null descriptor demands null bytes. Otherwise the size and hash must match, and the bytes
     * must then pass the JPEG marker, header and full-decode checks in that order.
     */
    private static void validateFace(Descriptor expected, byte[] bytes) throws Exception {
        if (expected == null) {
            if (bytes != null) throw new IOException("Unexpected artwork bytes");
            return;
        }
        if (bytes == null || bytes.length != expected.bytes || bytes.length > MAX_FACE_BYTES
                || !hash(bytes).equals(expected.sha256))
            throw new IOException("Artwork hash/size mismatch");
        // Requires the JPEG start marker FF D8 at the front and the end marker FF D9 at the tail;
        // this cheap check runs before any decoding.
        if (bytes.length < 4 || (bytes[0] & 0xff) != 0xff || (bytes[1] & 0xff) != 0xd8
                || (bytes[bytes.length - 2] & 0xff) != 0xff
                || (bytes[bytes.length - 1] & 0xff) != 0xd9)
            throw new IOException("JPEG required");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth != WIDTH || bounds.outHeight != HEIGHT
                || !"image/jpeg".equals(bounds.outMimeType))
            throw new IOException("Artwork JPEG dimensions differ");
        // A full decode proves the image data itself is readable, not only its header.
        Bitmap probe = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (probe == null) throw new IOException("Artwork JPEG could not be decoded");
        try {
            if (probe.getWidth() != WIDTH || probe.getHeight() != HEIGHT)
                throw new IOException("Artwork decoded dimensions differ");
        } finally { probe.recycle(); }
    }

    /**
     * Copies both arrays before validating them, so a later change by the caller cannot alter what
     * was checked and stored.
     */
    static Pair verifiedPair(SignedManifest signed, byte[] front, byte[] back) throws Exception {
        if (signed == null) throw new IOException("Signed artwork required");
        byte[] copiedFront = front == null ? null : front.clone();
        byte[] copiedBack = back == null ? null : back.clone();
        validateFace(signed.manifest.front, copiedFront);
        validateFace(signed.manifest.back, copiedBack);
        return new Pair(signed, copiedFront, copiedBack);
    }

    /**
     * Null sorts below any manifest; otherwise the order is by revision, then by id string.
     * Example: revision 5 id "a" is below revision 5 id "b", and 0 means the same revision and the
     * same id.
     */
    static int compare(SignedManifest left, SignedManifest right) {
        if (left == null) return right == null ? 0 : -1;
        if (right == null) return 1;
        int by = Long.compare(left.revision, right.revision);
        return by != 0 ? by : left.id.compareTo(right.id);
    }

    /**
     * The cache lives in the application files directory; AtomicFile gives persist its start,
     * finish and fail write steps.
     */
    private static AtomicFile cache(Context context) {
        return new AtomicFile(new File(context.getApplicationContext().getFilesDir(),
                "pdf-flyer-artwork-v1.json"));
    }

    /**
     * Uses the application files path, so different Context objects of one app share a single
     * State.
     */
    private static String memoryKey(Context context) {
        return context.getApplicationContext().getFilesDir().getAbsolutePath();
    }

    /**
     * Throws as soon as the buffered total would pass maximum, so at most maximum bytes are ever
     * held.
     */
    private static byte[] readBounded(InputStream stream, int maximum) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (;;) {
            int read = stream.read(buffer);
            if (read == -1) return data.toByteArray();
            if (data.size() + read > maximum) throw new IOException("Artwork file exceeds bound");
            data.write(buffer, 0, read);
        }
    }

    /**
     * The stored manifest is verified again with the current pin, each face string is decoded
     * canonically, and verifiedPair checks the bytes, so a tampered cache entry throws.
     */
    private static Pair decodePair(Context context, Object value) throws Exception {
        if (value == JSONObject.NULL) return null;
        if (!(value instanceof JSONObject)) throw new IOException("Artwork cache pair");
        JSONObject o = (JSONObject) value;
        CharityAnnouncements.fields(o, "manifest", "front", "back");
        return verifiedPair(verify(context, o.getJSONObject("manifest")),
                o.isNull("front") ? null : unbase64(o.getString("front"), MAX_FACE_BYTES),
                o.isNull("back") ? null : unbase64(o.getString("back"), MAX_FACE_BYTES));
    }

    private static JSONObject encodePair(Pair pair) throws Exception {
        return new JSONObject().put("manifest", pair.signed.wire())
                .put("front", pair.front == null ? JSONObject.NULL : base64(pair.front))
                .put("back", pair.back == null ? JSONObject.NULL : base64(pair.back));
    }

    /**
     * Loads from disk only on the first call for a files directory. Each of latest, current and
     * previous is decoded separately, so a bad entry leaves only that field null; the result is
     * then put in a consistent order.
     */
    private static State state(Context context) {
        String key = memoryKey(context);
        State cached = MEMORY.get(key);
        if (cached != null) return cached;
        State state = new State();
        try {
            AtomicFile file = cache(context);
            // Checks the file size before opening it, and readBounded enforces the same cap while
            // reading.
            if (file.getBaseFile().exists() && file.getBaseFile().length() > MAX_CACHE_BYTES)
                throw new IOException("Artwork cache bound");
            JSONObject wire;
            try (InputStream in = file.openRead()) {
                wire = new JSONObject(new String(readBounded(in, MAX_CACHE_BYTES),
                        StandardCharsets.UTF_8));
            }
            CharityAnnouncements.fields(wire, "v", "latest", "current", "previous");
            if (exactInt(wire, "v") != 1) throw new IOException("Artwork cache version");
            try { if (!wire.isNull("latest")) state.latest = verify(context,
                    wire.getJSONObject("latest")); } catch (Exception ignored) { }
            try { state.current = decodePair(context, wire.get("current")); } catch (Exception ignored) { }
            try { state.previous = decodePair(context, wire.get("previous")); } catch (Exception ignored) { }
            // With no current, previous is promoted; if previous outranks current, the two are
            // swapped, so current always holds the newer pair.
            if (state.current == null) { state.current = state.previous; state.previous = null; }
            else if (state.previous != null && compare(state.previous.signed, state.current.signed) > 0) {
                Pair swap = state.previous; state.previous = state.current; state.current = swap;
            }
            // latest is raised to current when it is behind, and a previous that is not strictly
            // older than current is dropped.
            if (state.current != null) {
                if (compare(state.current.signed, state.latest) > 0) state.latest = state.current.signed;
                if (state.previous != null && compare(state.previous.signed, state.current.signed) >= 0)
                    state.previous = null;
            }
        } catch (Exception ignored) {
            // Missing or corrupt cache: keep whatever was read and validated so far.
        }
        // Evicts the first-inserted directory once 8 are cached, bounding MEMORY.
        if (MEMORY.size() >= 8) MEMORY.remove(MEMORY.keySet().iterator().next());
        MEMORY.put(key, state);
        return state;
    }

    /**
     * Writes the same layout that state() reads. The size is checked before the file is opened,
     * and on failure failWrite is called, so the previous file is left in place.
     */
    private static void persist(Context context, State state) throws Exception {
        JSONObject wire = new JSONObject().put("v", 1)
                .put("latest", state.latest == null ? JSONObject.NULL : state.latest.wire())
                .put("current", state.current == null ? JSONObject.NULL : encodePair(state.current))
                .put("previous", state.previous == null ? JSONObject.NULL : encodePair(state.previous));
        byte[] bytes = wire.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_CACHE_BYTES) throw new IOException("Artwork cache bound");
        AtomicFile file = cache(context);
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            out.write(bytes); file.finishWrite(out);
        } catch (Exception e) { if (out != null) file.failWrite(out); throw e; }
    }

    /**
     * Returns whichever is newer, the cached latest or a pending patch for SOURCE from
     * UiTextUpdates.current; errors in the pending path fall back to the cached value, and nothing
     * is persisted.
     */
    static synchronized SignedManifest latest(Context context) {
        SignedManifest result = state(context).latest;
        try {
            UiTextUpdates.Patch pending = UiTextUpdates.current(context)
                    .get(UiTextUpdates.key(SOURCE));
            if (pending != null) {
                SignedManifest signed = verify(context, pending.envelope);
                if (compare(signed, result) > 0) result = signed;
            }
        } catch (Exception ignored) { }
        return result;
    }

    /**
     * Re-verifies the manifest and records it only when it is strictly newer than the stored
     * latest, keeping the installed pairs. The file is written before MEMORY, so a failed write
     * leaves memory unchanged.
     */
    static synchronized void remember(Context context, SignedManifest signed) throws Exception {
        if (signed == null) throw new IOException("Signed artwork required");
        signed = verify(context, signed.wire());
        State old = state(context);
        if (compare(signed, old.latest) <= 0) return;
        State next = new State(); next.latest = signed; next.current = old.current;
        next.previous = old.previous;
        persist(context, next);
        MEMORY.put(memoryKey(context), next);
    }

    /**
     * Re-verifies the manifest and validates the bytes before looking at state, so a bad pair
     * throws rather than returning false. It refuses anything older than latest(context), which
     * includes a pending patch, and anything older than current; an identical revision and id
     * returns without writing.
     */
    static synchronized boolean install(Context context, SignedManifest signed,
                                        byte[] front, byte[] back) throws Exception {
        signed = verify(context, signed.wire());
        Pair verified = verifiedPair(signed, front, back);
        State old = state(context);
        if (compare(signed, latest(context)) < 0) return false;
        if (old.current != null) {
            int comparison = compare(signed, old.current.signed);
            if (comparison < 0) return false;
            if (comparison == 0) return signed.id.equals(old.current.signed.id);
        }
        State next = new State();
        // latest never moves backward: it keeps the greater of the incoming and stored manifests.
        next.latest = compare(signed, old.latest) > 0 ? signed : old.latest;
        // The replaced current becomes previous, and the older previous is discarded.
        next.current = verified; next.previous = old.current;
        persist(context, next);
        MEMORY.put(memoryKey(context), next);
        return true;
    }

    /**
     * When a newer manifest is known but not installed, tries to build its pair from faces already
     * held. A face matches when hash and size agree in the current or previous pair. Example: new
     * front equals current's front and new back equals previous's back, so both are copied and
     * installed. Absent faces stay null, which validateFace expects. Any failure leaves the older
     * current, which is returned.
     */
    static synchronized Pair snapshotPair(Context context) {
        State cached = state(context);
        SignedManifest latest = latest(context);
        if (latest != null && (cached.current == null
                || compare(latest, cached.current.signed) > 0)) {
            // If every face of the newer manifest is already held by the current or
            // previous pair, install that combination under the newer manifest.
            byte[][] crossPair = new byte[2][];
            boolean complete = true;
            // Stops at the first face with no match, leaving complete false so nothing is
            // installed.
            for (int face = 0; face < 2; face++) {
                Descriptor expected = latest.manifest.face(face);
                if (expected == null) continue;
                boolean found = false;
                for (Pair candidate : new Pair[] { cached.current, cached.previous }) {
                    if (candidate == null) continue;
                    Descriptor actual = candidate.signed.manifest.face(face);
                    if (actual != null && actual.sha256.equals(expected.sha256)
                            && actual.bytes == expected.bytes) {
                        crossPair[face] = candidate.face(face);
                        found = true;
                        break;
                    }
                }
                if (!found) { complete = false; break; }
            }
            if (complete) {
                try {
                    install(context, latest, crossPair[0], crossPair[1]);
                    // Reads state again because install swaps in a new State object.
                    cached = state(context);
                } catch (Exception ignored) { /* fail closed below */ }
            }
        }
        return cached.current;
    }

    /**
     * Throws the user-facing message when a newer manifest exists but the current pair does not
     * carry its id; with no manifest at all it returns null or the current pair.
     */
    static synchronized Pair requirePrintPair(Context context) throws Exception {
        Pair result = snapshotPair(context);
        SignedManifest latest = latest(context);
        if (latest != null && (result == null || !latest.id.equals(result.signed.id)))
            throw new IOException("دریافت طرح تازهٔ برگه هنوز کامل نشده است؛ "
                    + "اینترنت را بررسی کنید و دوباره دریافت برگه را بزنید.");
        return result;
    }

    /**
     * A null pair or an absent face draws nothing and returns false; a face index other than 0 or
     * 1 throws.
     */
    static boolean draw(Pair pair, int face, Canvas canvas) throws Exception {
        if (pair == null) return false;
        return drawEncoded(pair.face(face), canvas);
    }

    // Checks an unsigned draft under the same face rules before drawing it.
    static boolean drawDraft(byte[] encoded, Canvas canvas) throws Exception {
        // The descriptor is built from the draft's own bytes, so the hash always matches; what
        // this enforces is the size cap, the JPEG markers and the 740x768 decode.
        if (encoded == null) return false;
        validateFace(new Descriptor(hash(encoded), encoded.length), encoded);
        return drawEncoded(encoded, canvas);
    }

    /**
     * Scales the 740x768 face into the 370x384 BODY, which is half size on each axis; save, clip
     * and restoreToCount leave the caller's canvas state as it was.
     */
    private static boolean drawEncoded(byte[] encoded, Canvas canvas) throws Exception {
        if (encoded == null) return false;
        Bitmap source = BitmapFactory.decodeByteArray(encoded, 0, encoded.length);
        if (source == null) throw new IOException("Artwork image unavailable");
        try {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            int save = canvas.save();
            try {
                canvas.clipRect(BODY);
                canvas.drawBitmap(source, null, BODY, paint); // explicit full-body fit
            } finally { canvas.restoreToCount(save); }
            return true;
        } finally { source.recycle(); }
    }

    /**
     * Copies the picked file to a temp file in the cache directory with the 8 MiB cap and checks
     * for interruption. It then sniffs the first five bytes for "%PDF-" and renders a one-page
     * PDF, or scales a PNG or JPEG, onto a white 840x1190 sheet. Finally it crops the face and
     * compresses it at falling quality until it fits.
     */
    static DraftFace importFace(Context context, Uri uri) throws Exception {
        if (uri == null) throw new IOException("فایل انتخاب نشده است.");
        File input = File.createTempFile("pdf-artwork-import230-", ".input", context.getCacheDir());
        Bitmap sheet = null, selected = null;
        try {
            try (InputStream raw = context.getContentResolver().openInputStream(uri);
                 FileOutputStream out = new FileOutputStream(input)) {
                if (raw == null) throw new IOException("فایل باز نشد.");
                byte[] buffer = new byte[8192]; int total = 0;
                while (true) {
                    int read = raw.read(buffer); if (read == -1) break;
                    if (Thread.currentThread().isInterrupted())
                        throw new IOException("دریافت طرح لغو شد.");
                    total += read; if (total > MAX_INPUT_BYTES)
                        throw new IOException("فایل ورودی باید حداکثر ۸ مگابایت باشد.");
                    out.write(buffer, 0, read);
                }
            }
            byte[] first = new byte[5];
            try (InputStream probe = new FileInputStream(input)) {
                // Files shorter than five bytes are rejected before any decoder sees them.
                if (probe.read(first) < 5) throw new IOException("فایل خالی یا نامعتبر است.");
            }
            sheet = Bitmap.createBitmap(FULL_WIDTH, FULL_HEIGHT, Bitmap.Config.ARGB_8888);
            // White fill makes blank or transparent areas white, since the JPEG output has no
            // alpha.
            sheet.eraseColor(0xffffffff);
                boolean pdf = first[0] == '%' && first[1] == 'P' && first[2] == 'D'
                        && first[3] == 'F' && first[4] == '-';
                if (pdf) {
                    try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(input,
                            ParcelFileDescriptor.MODE_READ_ONLY);
                         PdfRenderer renderer = new PdfRenderer(pfd)) {
                        // Exactly one page is accepted for a single face; duplex import handles
                        // two-page files.
                        if (renderer.getPageCount() != 1)
                            throw new IOException("برای هر رو، یک فایل PDF تک‌صفحه‌ای انتخاب کنید.");
                        try (PdfRenderer.Page page = renderer.openPage(0)) {
                            aspect(page.getWidth(), page.getHeight());
                            // With no destination rectangle the page fills the whole sheet, which
                            // aspect() has already checked to be near the sheet's ratio.
                            page.render(sheet, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                        }
                    }
                } else {
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(input.getAbsolutePath(), bounds);
                    if (!"image/png".equals(bounds.outMimeType)
                            && !"image/jpeg".equals(bounds.outMimeType))
                        throw new IOException("فقط PDF تک‌صفحه‌ای، PNG یا JPG قابل استفاده است.");
                    aspect(bounds.outWidth, bounds.outHeight);
                    // Caps the pixel count at 100 million, checked in long arithmetic, before
                    // decoding.
                    if ((long) bounds.outWidth * bounds.outHeight > 100_000_000L)
                        throw new IOException("ابعاد تصویر بیش از حد بزرگ است.");
                    BitmapFactory.Options decode = new BitmapFactory.Options();
                    decode.inSampleSize = 1;
                    // Doubles the sample size while the halved image still covers the sheet.
                    // Example 3360x4760: 1680x2380 covers it, giving 2; 840x1190 still covers it,
                    // giving 4; 420 is below 840, so 4 is used and the decode is about 840x1190.
                    while (bounds.outWidth / (decode.inSampleSize * 2) >= FULL_WIDTH
                            && bounds.outHeight / (decode.inSampleSize * 2) >= FULL_HEIGHT)
                        decode.inSampleSize *= 2;
                    selected = BitmapFactory.decodeFile(input.getAbsolutePath(), decode);
                    if (selected == null) throw new IOException("تصویر خوانده نشد.");
                    Canvas canvas = new Canvas(sheet);
                    // Stretches the decoded image over the whole sheet; aspect() keeps the
                    // distortion within its tolerance.
                    canvas.drawBitmap(selected, null,
                            new RectF(0, 0, FULL_WIDTH, FULL_HEIGHT),
                            new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                }
            if (Thread.currentThread().isInterrupted()) throw new IOException("دریافت طرح لغو شد.");
            // Same crop window as encodeCrop: 740x768 at offset (50,148).
            Bitmap crop = Bitmap.createBitmap(sheet, 50, 148, WIDTH, HEIGHT);
            try {
                // Tries qualities from high to low and keeps the first encoding that fits 160 KiB;
                // if none fits, the user-facing error is thrown.
                int[] quality = { 90, 82, 72, 62, 50 };
                byte[] best = null;
                for (int q : quality) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    if (!crop.compress(Bitmap.CompressFormat.JPEG, q, buffer))
                        throw new IOException("تصویر آماده نشد.");
                    if (buffer.size() <= MAX_FACE_BYTES) { best = buffer.toByteArray(); break; }
                }
                if (best == null) {
                    throw new IOException("طرح با کیفیت مناسب در ۱۶۰ کیلوبایت جا نمی‌شود؛ "
                            + "تصویر ساده‌تر یا PDF مناسب‌تری انتخاب کنید.");
                }
                DraftFace result = new DraftFace(best);
                // Validates the final bytes with a full decode, so a returned draft already passes
                // the checks that install applies.
                validateFace(result.descriptor, best);
                return result;
            } finally { crop.recycle(); }
        } finally {
            // Bitmaps are recycled and the temp file deleted on every path, including errors and
            // interruption.
            if (selected != null) selected.recycle();
            if (sheet != null) sheet.recycle();
            //noinspection ResultOfMethodCallIgnored
            input.delete();
        }
    }

    private static void aspect(int width, int height) throws IOException {
        // Requires portrait pages with sides of 1..30000 and a width/height ratio within 0.025 of
        // 840/1190≈0.7059. Example: A5 in points, 420x595, is 0.7059 and passes; A4 at 0.7067
        // passes; Letter, 612x792, is 0.7727, off by 0.067, and is rejected.
        if (width < 1 || height < 1 || width > 30000 || height > 30000 || height <= width
                || Math.abs((double) width / height - FULL_WIDTH / (double) FULL_HEIGHT) > 0.025)
            throw new IOException("طرح باید عمودی و با نسبت صفحهٔ A5 باشد. در Word اندازهٔ A5 (۱۴۸×۲۱۰ میلی‌متر) را انتخاب و PDF تک‌صفحه‌ای بگیرید.");
    }

    // Converts a two-page PDF into a front face (page one) and a back face (page two).
    static DraftFace[] importDuplex(Context context, Uri uri) throws Exception {
        // Copies the file with the same 8 MiB cap and interrupt checks as importFace, but only
        // accepts a PDF.
        if (uri == null) throw new IOException("فایل انتخاب نشده است.");
        File input = File.createTempFile("pdf-artwork-duplex230-", ".pdf",
                context.getCacheDir());
        try {
            try (InputStream raw = context.getContentResolver()
                         .openInputStream(uri);
                 FileOutputStream out = new FileOutputStream(input)) {
                if (raw == null) throw new IOException("فایل باز نشد.");
                byte[] buffer = new byte[8192];
                int total = 0;
                while (true) {
                    int read = raw.read(buffer);
                    if (read == -1) break;
                    if (Thread.currentThread().isInterrupted())
                        throw new IOException("دریافت طرح لغو شد.");
                    total += read;
                    if (total > MAX_INPUT_BYTES)
                        throw new IOException("فایل ورودی باید حداکثر ۸ مگابایت باشد.");
                    out.write(buffer, 0, read);
                }
            }
            byte[] first = new byte[5];
            try (InputStream probe = new FileInputStream(input)) {
                // Needs all five header bytes to read "%PDF-"; images and short files get the
                // two-page PDF message.
                if (probe.read(first) != 5 || first[0] != '%' || first[1] != 'P'
                        || first[2] != 'D' || first[3] != 'F' || first[4] != '-')
                    throw new IOException("برای بارگذاری دورو، PDF دقیقاً دوصفحه‌ای انتخاب کنید.");
            }
            try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(input,
                    ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(pfd)) {
                // Exactly two pages: page one becomes result[0], the front, and page two
                // result[1], the back.
                if (renderer.getPageCount() != 2)
                    throw new IOException("این گزینه فقط PDF دوصفحه‌ای را می‌پذیرد: "
                            + "صفحهٔ اول روی برگه و صفحهٔ دوم پشت آن.");
                DraftFace[] result = new DraftFace[2];
                for (int index = 0; index < 2; index++) {
                    if (Thread.currentThread().isInterrupted())
                        throw new IOException("دریافت طرح لغو شد.");
                    // Each page gets its own white sheet, recycled after its crop is encoded, so
                    // only one sheet exists at a time.
                    Bitmap sheet = Bitmap.createBitmap(FULL_WIDTH, FULL_HEIGHT,
                        Bitmap.Config.ARGB_8888);
                    try {
                        sheet.eraseColor(0xffffffff);
                        try (PdfRenderer.Page page = renderer.openPage(index)) {
                            aspect(page.getWidth(), page.getHeight());
                            page.render(sheet, null, null,
                                PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                            // Encodes while the page is still open; an aspect or size failure on
                            // either page fails the whole import.
                            result[index] = encodeCrop(sheet);
                        }
                    } finally { sheet.recycle(); }
                }
                return result;
            }
        } finally {
            //noinspection ResultOfMethodCallIgnored
            input.delete();
        }
    }

    /**
     * Same crop window, quality ladder and final validateFace as importFace, shared by both pages
     * of a duplex import.
     */
    private static DraftFace encodeCrop(Bitmap sheet) throws Exception {
        Bitmap crop = Bitmap.createBitmap(sheet, 50, 148, WIDTH, HEIGHT);
        try {
            int[] quality = { 90, 82, 72, 62, 50 };
            byte[] best = null;
            for (int q : quality) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                if (!crop.compress(Bitmap.CompressFormat.JPEG, q, buffer))
                    throw new IOException("تصویر آماده نشد.");
                if (buffer.size() <= MAX_FACE_BYTES) { best = buffer.toByteArray(); break; }
            }
            if (best == null)
                throw new IOException("طرح در ۱۶۰ کیلوبایت جا نمی‌شود؛ فایل ساده‌تری انتخاب کنید.");
            DraftFace result = new DraftFace(best);
            validateFace(result.descriptor, best); // decode proof per face
            return result;
        } finally { crop.recycle(); }
    }
}
