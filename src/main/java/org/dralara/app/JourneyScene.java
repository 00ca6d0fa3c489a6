/*
 * Stacks the hero image and a padded right-to-left column of statistics and content in one
 * FrameLayout. The image is added first, so it is drawn behind the column.
 */
package org.dralara.app;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * The individual home hero: the hero image behind the statistics and the readiness content. The
 * image fills the scene; the statistics and content stack over it with an inset.
 */
final class JourneyScene extends FrameLayout {
    JourneyScene(Context context, CommunityHeroImage image, LinearLayout statistics,
            LinearLayout content) {
        super(context);
        // Converts 12dp to pixels: at density 2.75 this is 33.
        int pad = Math.round(12 * getResources().getDisplayMetrics().density);
        // -1 is match-parent in both directions, so the image stretches to the scene's full size.
        addView(image, new LayoutParams(-1, -1));
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        column.setPadding(pad, pad, pad, pad);
        column.addView(statistics, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams below = new LinearLayout.LayoutParams(-1, -2);
        // Puts one pad of space between statistics and content, the same as the outer inset.
        below.topMargin = pad;
        column.addView(content, below);
        addView(column, new LayoutParams(-1, -2));
    }
}
