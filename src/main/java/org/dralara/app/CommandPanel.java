// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

/** The rounded background plate of a notice card. */
final class CommandPanel extends GradientDrawable {
    CommandPanel(Context context, int fillColor) {
    }
}
