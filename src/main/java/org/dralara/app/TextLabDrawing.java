/*
 * Keeps, for each view, the screen rectangles of text drawn on its canvas so a later touch can be
 * mapped to the label under it. A view calls clear at the start of each draw, then draw or
 * template for each string, and hit searches the latest frame's list. The map holds views weakly,
 * so a view that is no longer referenced loses its entry.
 */
package org.dralara.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Records the bounds of labels drawn on a view's canvas so they can be hit-tested. */
final class TextLabDrawing {
    /**
     * original is the unresolved text, path the label's index within the frame such as canvas/3,
     * and fontSp the size in sp before any override; template fills values.
     */
    static final class Label {
        final String original;
        final String path;
        final RectF bounds;
        final float fontSp;
        Map<String, String> values = Collections.emptyMap();

        Label(String original, String path, RectF bounds, float fontSp) {
            this.original = original;
            this.path = path;
            this.bounds = bounds;
            this.fontSp = fontSp;
        }
    }

    private static final WeakHashMap<View, List<Label>> labels = new WeakHashMap<>();

    static void clear(View view) {
        labels.put(view, new ArrayList<>());
    }

    static String text(View view, String original) {
        return UiTextUpdates.resolve(view.getContext(), original);
    }

    static void draw(View view, Canvas canvas, String original, String rendered,
                     float x, float y, Paint paint) {
        float previousPx = paint.getTextSize();
        // The size passes through sp via scaledDensity so the override works in font-scale units,
        // and the paint's size is restored at the end so callers see no change.
        float currentSp = previousPx / view.getResources().getDisplayMetrics().scaledDensity;
        float updatedSp = UiFontUpdates.effective(view.getContext(), original, currentSp);
        paint.setTextSize(updatedSp * view.getResources().getDisplayMetrics().scaledDensity);
        List<Label> recorded = labels.get(view);
        if (recorded == null) {
            recorded = new ArrayList<>();
            labels.put(view, recorded);
        }
        float width = paint.measureText(rendered);
        // Bounds follow the paint's alignment and are padded 5px on each side, with a 12px minimum
        // width: centred at x 100 with width 40, the box runs from 75 to 125.
        float left = paint.getTextAlign() == Paint.Align.CENTER ? x - width / 2f :
                paint.getTextAlign() == Paint.Align.RIGHT ? x - width : x;
        Paint.FontMetrics metrics = paint.getFontMetrics();
        recorded.add(new Label(original, "canvas/" + recorded.size(), new RectF(left - 5,
                y + metrics.ascent - 5, left + Math.max(width, 12) + 5, y + metrics.descent + 5), currentSp));
        canvas.drawText(rendered, x, y, paint);
        paint.setTextSize(previousPx);
    }

    static void template(View view, Canvas canvas, String template, float x, float y,
                         Paint paint, String... pairs) {
        Map<String, String> values = UiTextTemplates.values(pairs);
        draw(view, canvas, template, UiTextTemplates.format(text(view, template), values), x, y, paint);
        List<Label> recorded = labels.get(view);
        // Relies on draw having just appended this call's label.
        recorded.get(recorded.size() - 1).values = values;
    }

    static Label hit(View view, float x, float y) {
        List<Label> recorded = labels.get(view);
        if (recorded == null) return null;
        // Searched newest first so the label drawn on top wins where boxes overlap.
        for (int index = recorded.size() - 1; index >= 0; index--) {
            if (recorded.get(index).bounds.contains(x, y)) return recorded.get(index);
        }
        return null;
    }
}
