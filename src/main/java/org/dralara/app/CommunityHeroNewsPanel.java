// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/** Lays the hero image, the urgent-news strip and the verse band together at the page top. */
final class CommunityHeroNewsPanel extends FrameLayout {
    CommunityHeroNewsPanel(Context context, CommunityHeroImage hero, View news,
            QuranVersePanel quran) {
        super(context);
    }
}
