/*
 * Verifies signed interface-text patches carried as announcement events, keeps the winning patch
 * for each source text in private preferences, and resolves displayed strings from them. process
 * copies the ledger's events, verifies each one that carries uiText, merges the results with the
 * stored winners through choose, and commits their envelopes as one JSON array. current and
 * resolve re-read that array, re-verify every envelope and memoize the result in static fields
 * keyed by the raw string and the pin. Both paths hold the class lock, so the cache and the stored
 * array change together.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class UiTextUpdates {
    static final String PREFS = "official-ui-text-v1";
    static final int MAX_TEXT = 6000;
    /**
     * Trusted key per application context; weak keys let a discarded context drop its entry.
     */
    private static final WeakHashMap<Context, String> pins = new WeakHashMap<>();
    private static final Object PIN_LOCK = new Object();
    /**
     * The cached map is reused only while both the stored raw text and the pin equal these two
     * values.
     */
    private static String cachedRaw = "";
    private static String cachedPin = "";
    private static Map<String, Patch> cached = Collections.emptyMap();

    /**
     * Returns the remembered key, or asks EnrollmentLink for it; an empty key is not remembered,
     * so a later call retries, and an exception yields an empty pin, which makes verify reject
     * every patch.
     */
    static String pin(Context context) {
        synchronized (PIN_LOCK) {
            Context application = context.getApplicationContext();
            String stored = pins.get(application);
            if (stored != null) return stored;
            try {
                String pin = EnrollmentLink.trustedKey(context);
                if (!pin.isEmpty()) pins.put(application, pin);
                return pin;
            } catch (Exception rejected) {
                return "";
            }
        }
    }

    /**
     * The source is hashed with a fixed prefix, so one source always maps to one key, and verify
     * compares the patch's stored key against this value.
     */
    static String key(String source) {
        return Ledger.hash("ui-text-v1\n" + source);
    }

    /**
     * Source must be 1 to MAX_TEXT characters and value 0 to MAX_TEXT, so an empty replacement is
     * allowed; marker sources accept only "1" or "".
     */
    static void validate(String source, String value) throws Exception {
        if (source == null || source.isEmpty() || source.length() > MAX_TEXT
                || value == null || value.length() > MAX_TEXT)
            throw new IOException("متن باید بین ۱ و ۶۰۰۰ نویسه و جایگزین حداکثر ۶۰۰۰ نویسه باشد.");
        if (UiTextOriginal.isMarker(source) && !value.equals("1")
                && !value.equals(""))
            throw new IOException("حالت متن اورجینال معتبر نیست.");
        UiTextTemplates.validate(source, value);
        // Both strings reject control characters below 0x20 other than newline, carriage return
        // and tab, and also DEL.
        for (String text : new String[]{source, value}) {
            for (int index = 0; index < text.length(); index++) {
                char character = text.charAt(index);
                if ((character < 0x20 && character != '\n' && character != '\r'
                        && character != '\t') || character == 0x7f)
                    throw new IOException("نویسه\u0654 کنترلی مجاز نیست.");
            }
        }
    }

    /**
     * Checks run in order: envelope key equals the pin, Ledger.verifiedBody returns the body, then
     * exact field sets, fixed route values and a nonce of 16 to 128 URL-safe characters.
     */
    static Patch verify(JSONObject envelope, String pin) throws Exception {
        if (pin == null || pin.isEmpty() || !pin.equals(envelope.optString("key")))
            throw new GeneralSecurityException("Untrusted interface update");
        String raw = Ledger.verifiedBody(envelope);
        JSONObject body = new JSONObject(raw);
        CharityAnnouncements.fields(body, "type", "group", "round", "who", "name", "time", "nonce", "data");
        if (!"announcement".equals(body.getString("type"))
                || !"charity-announcements".equals(body.getString("group"))
                || Ledger.exactLong(body, "round") != 0L
                || !Ledger.hash(pin).equals(body.getString("who"))
                || !"خیریه".equals(body.getString("name"))
                || !body.getString("nonce").matches("[A-Za-z0-9_-]{16,128}"))
            throw new IOException("Invalid interface route");
        JSONObject data = body.getJSONObject("data");
        CharityAnnouncements.fields(data, "title", "text", "uiText");
        if (!"متن برنامه".equals(data.getString("title"))
                || !"به\u200cروزرسانی متن رابط".equals(data.getString("text")))
            throw new IOException("Invalid interface control");
        JSONObject patch = data.getJSONObject("uiText");
        CharityAnnouncements.fields(patch, "v", "key", "source", "value", "revision");
        // The instanceof test rejects numbers or null, which getString would otherwise turn into
        // text.
        if (!(patch.opt("source") instanceof String)
                || !(patch.opt("value") instanceof String))
            throw new IOException("Invalid interface copy");
        String source = patch.getString("source");
        String value = patch.getString("value");
        validate(source, value);
        long revision = Ledger.exactLong(patch, "revision");
        // Recomputing key(source) stops a patch from being filed under another source's key.
        if (Ledger.exactLong(patch, "v") != 1L || revision < 1L
                || !key(source).equals(patch.getString("key")))
            throw new IOException("Invalid interface revision");
        // The id is a hash of the raw body, used only to break revision ties in choose.
        return new Patch(Ledger.hash(raw), key(source), source, value, revision, envelope);
    }

    /**
     * A higher revision wins; on equal revisions the larger id wins, so stored 3 beside incoming 3
     * with a greater id is replaced, while incoming 2 is dropped. The winner does not depend on
     * event order. && binds tighter than ||.
     */
    static void choose(Map<String, Patch> map, Patch next) {
        Patch previous = map.get(next.key);
        if (previous == null || next.revision > previous.revision
                || next.revision == previous.revision
                && next.id.compareTo(previous.id) > 0) map.put(next.key, next);
    }

    static Map<String, Patch> current(Context context) {
        String pin = pin(context);
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Same lock as process, so a read never sees the cache half updated.
        synchronized (UiTextUpdates.class) {
            return currentLocked(preferences, pin);
        }
    }

    private static Map<String, Patch> currentLocked(SharedPreferences preferences,
                                                    String pin) {
        String raw = preferences.getString("events", "[]");
        // A hit returns the same unmodifiable map without re-verifying anything.
        if (raw.equals(cachedRaw) && pin.equals(cachedPin)) return cached;
        Map<String, Patch> selected = new TreeMap<>();
        // Oversized storage or too many entries yields an empty map rather than a partial one.
        if (raw.getBytes(StandardCharsets.UTF_8).length
                <= UiTextResetInventory.MAX_BYTES) {
            try {
                JSONArray array = new JSONArray(raw);
                if (array.length() <= UiTextResetInventory.MAX_KEYS) {
                    for (int index = 0; index < array.length(); index++) {
                        try {
                            Patch patch = verify(array.getJSONObject(index), pin);
                            // Sources in ArControl's namespace are never taken as text patches.
                            if (ArControl.namespace(patch.source)) continue;
                            choose(selected, patch);
                        } catch (Exception rejected) {
                            // Invalid stored events are skipped.
                        }
                    }
                }
            } catch (Exception rejected) {
                // Unreadable storage yields no patches.
            }
        }
        // Empty or failed results are cached too, so the same bad storage is not parsed again.
        cachedRaw = raw; cachedPin = pin; return cached = Collections.unmodifiableMap(selected);
    }

    /**
     * UiTextOriginal gets the first say; when it returns null the patch value, or the source if no
     * patch exists, is shown, and AppBrand.display is applied last.
     */
    static String resolve(Context context, String source) {
        Patch patch = current(context).get(key(source));
        String display = UiTextOriginal.replacement(
                context,
                false,
                source,
                patch == null ? null : patch.value);
        if (display == null) display = patch == null ? source : patch.value;
        return AppBrand.display(display);
    }

    static long revision(Context context, String source) {
        Patch patch = current(context).get(key(source));
        // 0 means no patch, because verified revisions start at 1.
        return patch == null ? 0L : patch.revision;
    }

    /**
     * Returns true only when a changed array was committed and listeners notified.
     */
    static boolean process(Context context, Ledger ledger) {
        if (context == null || ledger == null) return false;
        String pin = pin(context);
        if (pin.isEmpty()) return false;
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        List<JSONObject> snapshot;
        // The ledger is locked only for the copy, so verification runs without holding it.
        synchronized (ledger) { snapshot = new ArrayList<>(ledger.events.values()); }
        synchronized (UiTextUpdates.class) {
            // Starting from the stored winners keeps earlier patches even if the ledger no longer
            // holds their events.
            Map<String, Patch> selected = new TreeMap<>(currentLocked(preferences, pin));
            for (JSONObject event : snapshot) {
                try {
                    // Events without data.uiText are skipped before the costlier signature check.
                    JSONObject body = new JSONObject(event.optString("body"));
                    if (body.optJSONObject("data") == null
                            || !body.getJSONObject("data").has("uiText")) continue;
                    Patch patch = verify(event, pin);
                    if (ArControl.namespace(patch.source)) continue;
                    choose(selected, patch);
                } catch (Exception rejected) {
                    // One invalid event does not stop the others from being scanned.
                }
            }
            JSONArray next = new JSONArray();
            for (Patch patch : selected.values()) next.put(patch.envelope);
            String encoded = next.toString();
            // An unchanged result writes nothing and notifies no one.
            if (encoded.equals(preferences.getString("events", "[]"))) return false;
            // Limits are applied before writing; commit is synchronous, and the cache is updated
            // only after it succeeds.
            if (selected.size() > UiTextResetInventory.MAX_KEYS
                    || encoded.getBytes(StandardCharsets.UTF_8).length
                    > UiTextResetInventory.MAX_BYTES
                    || !preferences.edit().putString("events", encoded).commit())
                return false;
            cachedRaw = encoded; cachedPin = pin; cached = Collections.unmodifiableMap(selected);
        }
        // Notification happens outside the class lock.
        CharityAnnouncements.changed(context);
        return true;
    }

    /**
     * Immutable; the envelope is kept so it can be stored again and re-verified on the next read.
     */
    static final class Patch {
        final String id, key, source, value;
        final long revision;
        final JSONObject envelope;
        Patch(String id, String key, String source, String value, long revision,
              JSONObject envelope) {
            this.id = id; this.key = key; this.source = source; this.value = value;
            this.revision = revision; this.envelope = envelope;
        }
    }
}
