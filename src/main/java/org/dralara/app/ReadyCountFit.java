/*
 * Takes over font sizing for the three readiness metric views. The first time such a view is seen
 * with uniform auto-size, its built-in maximum is stored in a weak map. Later calls move only the
 * auto-size maximum, either to the override or back to that stored base.
 */
package org.dralara.app;

import android.util.TypedValue;
import android.widget.TextView;

import java.util.WeakHashMap;

/**
 * Keeps the one-line readiness metrics (money, companions, ready count) on one line. A metric
 * shrinks with auto-size instead of wrapping; a font override moves only the largest size, so a
 * long count such as 100,000,000 still fits.
 */
final class ReadyCountFit {
    private static final String[] METRICS = {"{مبلغ همراهی}", "{کل همراهان}", "{آماده‌های حرکت}"};
    /** The auto-size maximum, in px, each managed metric was built with. */
    private static final WeakHashMap<TextView, Integer> bases = new WeakHashMap<>();

    private ReadyCountFit() {
    }

    /**
     * Manages a metric source on a view built as a one-line auto-sized metric, the first time it
     * is seen; sizeSp 0 restores the size it was built with. Returns false for everything else,
     * which UiFontUpdates then sizes itself.
     */
    static boolean apply(TextView view, String source, int sizeSp) {
        Integer base = bases.get(view);
        if (base == null) {
            // An unseen view is managed only if its source is one of METRICS and it already uses
            // uniform auto-size.
            if (!metric(source) || view.getAutoSizeTextType() != TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM)
                return false;
            base = view.getAutoSizeMaxTextSize();
            bases.put(view, base);
        }
        // sizeSp is converted to px with scaledDensity, so 20 sp at scaledDensity 2.0 gives a 40
        // px maximum.
        int maximum = sizeSp == 0 ? base : Math.round(sizeSp
                * view.getResources().getDisplayMetrics().scaledDensity);
        if (view.getAutoSizeMaxTextSize() != maximum) {
            int step = Math.max(1, view.getAutoSizeStepGranularity());
            // The minimum is pushed at least one step below the new maximum, since auto-size needs
            // min below max. For example, max 40, step 1 and min 48 give min 39.
            view.setAutoSizeTextTypeUniformWithConfiguration(
                    Math.min(view.getAutoSizeMinTextSize(), maximum - step), maximum, step,
                    TypedValue.COMPLEX_UNIT_PX);
        }
        return true;
    }

    private static boolean metric(String source) {
        for (String metric : METRICS) if (metric.equals(source)) return true;
        return false;
    }
}
