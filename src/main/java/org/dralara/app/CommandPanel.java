/*
 * Builds a rounded rectangle drawable in the given fill, whose corner radius and edge width scale
 * with screen density.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

/** The rounded background plate of a notice card, edged with a faint teal line. */
final class CommandPanel extends GradientDrawable {
    CommandPanel(Context context, int fillColor) {
        float density = context.getResources().getDisplayMetrics().density;
        setShape(RECTANGLE);
        setColor(fillColor);
        setCornerRadius(18 * density);
        // At least one pixel, so the edge stays visible at low density.
        setStroke(Math.max(1, Math.round(density)), 0x6650C8A8);
    }
}
