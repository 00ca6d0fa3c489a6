/*
 * Keeps process-wide, static state: the UI-text sources seen so far with their first on-screen
 * size, and the latest published Persian values. initialize walks the activity's window through
 * UiTextWindows' bindings and then rebuilds the published map from UiTextUpdates. Published
 * sources never seen on screen are added with no size. All access is synchronized on the class,
 * because both maps are shared.
 */
package org.dralara.app;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The catalogue of translatable UI-text sources with their original Arabic defaults. It is
 * gathered on the device: each initialize records the texts of the activity's window, with the
 * size they were first shown at, and the Persian texts published so far. A published Persian
 * value is the Arabic default of its source until an Arabic text is published.
 */
final class ArabicCatalog {
    /** Source to its original size in sp, in order of first sight. */
    private static final Map<String, Float> seen = new LinkedHashMap<>();
    /**
     * Replaced as a whole by initialize, never edited in place.
     */
    private static Map<String, String> published = new HashMap<>();

    private ArabicCatalog() {
    }

    static synchronized void initialize(Context context) {
        // Only an Activity with a window is walked; other contexts only refresh the published
        // values.
        if (context instanceof Activity && ((Activity) context).getWindow() != null)
            collect(((Activity) context).getWindow().getDecorView());
        Map<String, String> values = new HashMap<>();
        for (UiTextUpdates.Patch patch : UiTextUpdates.current(context).values()) {
            values.put(patch.source, patch.value);
            // A published source not seen on screen gets a null size. It keeps its place in the
            // order, and a later sight fills in the size.
            if (!seen.containsKey(patch.source)) seen.put(patch.source, null);
        }
        // The new map replaces the old one, so values no longer published are dropped.
        published = values;
    }

    /** Walks the texts that UiTextWindows binds, so skipped areas such as the lab bar stay out. */
    private static void collect(View view) {
        // Ignored views are skipped together with their whole subtree.
        if (UiTextWindows.ignored(view)) return;
        if (view instanceof TextView) {
            UiTextWindows.Binding binding = UiTextWindows.bind((TextView) view);
            // Only a missing or null size is filled, so the first on-screen size wins and later
            // resizes do not change it.
            if (binding != null && seen.get(binding.source) == null)
                seen.put(binding.source, binding.baseSp);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index));
        }
    }

    static synchronized List<String> sources() {
        // A copy, so callers can iterate it while initialize adds sources.
        return new ArrayList<>(seen.keySet());
    }

    /** The original Arabic default of source, or source itself when there is none. */
    static synchronized String originalDefault(String source) {
        String value = published.get(source);
        // Without a published value the source string itself serves as the default.
        return value == null ? source : value;
    }

    /** The size source was first seen at on screen, or fallback when it was not seen. */
    static synchronized float originalSize(String source, float fallback) {
        Float size = seen.get(source);
        // Null covers both sources never recorded and sources recorded only from published
        // patches.
        return size == null ? fallback : size;
    }
}
