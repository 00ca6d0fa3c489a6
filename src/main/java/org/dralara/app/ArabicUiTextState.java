/*
 * Keeps verified Arabic UI-text patches in their own preferences file. `process` pulls newer ones
 * from the ledger and stores them; `current` decodes the stored events into a map. That map is
 * cached against the exact stored JSON and the pin, and the cache is guarded by the class lock.
 * `resolve` turns a Persian source into its shown Arabic string. It prefers the original-mode
 * phrase, then the stored patch, then the laboratory default, and passes the result through
 * AppBrand.display.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The verified Arabic UI-text patches found in the ledger, and the current Arabic value of a text.
 * They are the UI-text events whose source lies in the Arabic namespace, which UiTextUpdates
 * leaves out; they are verified, chosen and stored the same way, under their own preferences.
 */
final class ArabicUiTextState {
    static final String PREFS = "official-ui-text-ar-v1";
    /**
     * The cache trio (raw JSON, pin and decoded map) is only read or written under the class lock,
     * and always changes together.
     */
    private static String cachedRaw = "";
    private static String cachedPin = "";
    private static Map<String, UiTextUpdates.Patch> cached = Collections.emptyMap();

    private ArabicUiTextState() {
    }

    /** Keyed by UiTextUpdates.key of the namespaced source. */
    static Map<String, UiTextUpdates.Patch> current(Context context) {
        // The pin and the preferences are fetched outside the lock, so only the decode and cache
        // check are serialised.
        String pin = UiTextUpdates.pin(context);
        SharedPreferences preferences = preferences(context);
        synchronized (ArabicUiTextState.class) {
            return currentLocked(preferences, pin);
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static Map<String, UiTextUpdates.Patch> currentLocked(SharedPreferences preferences,
                                                                  String pin) {
        String raw = preferences.getString("events", "[]");
        // A cache hit needs both the same stored text and the same pin. A new pin re-verifies
        // every stored event, even if the storage is unchanged.
        if (raw.equals(cachedRaw) && pin.equals(cachedPin)) return cached;
        Map<String, UiTextUpdates.Patch> selected = new TreeMap<>();
        try {
            JSONArray array = new JSONArray(raw);
            for (int index = 0; index < array.length(); index++) {
                try {
                    // Each event is verified alone, so one bad entry drops only itself.
                    UiTextUpdates.Patch patch = UiTextUpdates.verify(array.getJSONObject(index), pin);
                    // Only sources in the Arabic namespace are kept. UiTextUpdates.choose settles
                    // which patch holds a key when several target it.
                    if (ArControl.namespace(patch.source)) UiTextUpdates.choose(selected, patch);
                } catch (Exception rejected) {
                    // Invalid stored events are skipped.
                }
            }
        } catch (Exception rejected) {
            // Unreadable storage yields no patches.
        }
        // The cached map is wrapped unmodifiable because the same instance is returned to every
        // caller.
        cachedRaw = raw; cachedPin = pin; return cached = Collections.unmodifiableMap(selected);
    }

    /**
     * The Arabic value of a Persian source: the original-mode phrase where it applies, else the
     * published Arabic text, else the Arabic default.
     */
    static String resolve(Context context, String source) {
        String canonical = ArControl.canonical(source);
        // The lookup key comes from the namespaced form of the canonical source, matching how
        // `currentLocked` keys the map.
        UiTextUpdates.Patch patch = current(context).get(UiTextUpdates.key(ArControl.source(canonical)));
        String display = UiTextOriginal.replacement(context, true, canonical,
                patch == null ? null : patch.value);
        // The patch value is offered to UiTextOriginal first. It becomes the display value only
        // when no original-mode phrase replaces it.
        if (display == null) display = patch == null ? ArabicTextLaboratory.defaultValue(canonical) : patch.value;
        return AppBrand.display(display);
    }

    /**
     * Adds the ledger's newer Arabic patches to the stored ones, with the same bounds as the
     * Persian store; listeners hear of it only after a successful commit.
     */
    static boolean process(Context context, Ledger ledger) {
        String pin = UiTextUpdates.pin(context);
        // Without a pin nothing can be verified, so storage is left untouched and false is
        // returned.
        if (pin.isEmpty()) return false;
        SharedPreferences preferences = preferences(context);
        List<JSONObject> snapshot;
        // The ledger events are copied under the ledger's own lock. Verification then runs without
        // holding it, and the two locks are never held together.
        synchronized (ledger) { snapshot = new ArrayList<>(ledger.events.values()); }
        synchronized (ArabicUiTextState.class) {
            // The merge starts from the currently stored selection, so earlier patches survive
            // unless choose replaces them.
            Map<String, UiTextUpdates.Patch> selected = new TreeMap<>(currentLocked(preferences, pin));
            for (JSONObject event : snapshot) {
                try {
                    // Events whose body has no data.uiText are skipped before the heavier verify
                    // step. A body that is not JSON lands in the catch.
                    JSONObject data = new JSONObject(event.optString("body")).optJSONObject("data");
                    if (data == null || !data.has("uiText")) continue;
                    UiTextUpdates.Patch patch = UiTextUpdates.verify(event, pin);
                    if (ArControl.namespace(patch.source)) UiTextUpdates.choose(selected, patch);
                } catch (Exception rejected) {
                    // One invalid event does not stop the others.
                }
            }
            JSONArray next = new JSONArray();
            for (UiTextUpdates.Patch patch : selected.values()) next.put(patch.envelope);
            String encoded = next.toString();
            // Storage is left unchanged, and false returned, when the encoding is identical, the
            // key count or UTF-8 size exceeds the Persian store's bounds, or the commit fails. The
            // cache is only updated past this check, so it never runs ahead of disk.
            if (encoded.equals(preferences.getString("events", "[]"))
                    || selected.size() > UiTextResetInventory.MAX_KEYS
                    || encoded.getBytes(StandardCharsets.UTF_8).length > UiTextResetInventory.MAX_BYTES
                    || !preferences.edit().putString("events", encoded).commit()) return false;
            // Seeding the cache with the just-written text means the next `current` call hits the
            // cache instead of re-verifying.
            cachedRaw = encoded; cachedPin = pin; cached = Collections.unmodifiableMap(selected);
        }
        // Listeners are told after the lock is released, and only on a committed change.
        CharityAnnouncements.changed(context);
        return true;
    }
}
