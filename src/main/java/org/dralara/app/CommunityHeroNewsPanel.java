/*
 * Stacks the hero behind a right-to-left column made of the verse band and an optional news card,
 * inside one frame.
 */
package org.dralara.app;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Lays the hero image, the urgent-news strip and the verse band together at the page top: the
 * hero fills the panel behind a column of the verse band over the news strip.
 */
final class CommunityHeroNewsPanel extends FrameLayout {
    CommunityHeroNewsPanel(Context context, CommunityHeroImage hero, View news,
            QuranVersePanel quran) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        int pad = Math.round(10 * density);
        // The hero matches the frame, and the frame's height comes from the column, because the
        // hero asks for none.
        addView(hero, new LayoutParams(-1, -1));
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        column.setPadding(pad, pad, pad, pad);
        // The verse band has a fixed 36 dp height; the news card below wraps its content.
        column.addView(quran, new LinearLayout.LayoutParams(-1, Math.round(36 * density)));
        // The caller passes no news card when it found none.
        if (news != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = pad;
            column.addView(news, params);
        }
        // This wrap-content column is what sets the panel's height.
        addView(column, new LayoutParams(-1, -2));
    }
}
