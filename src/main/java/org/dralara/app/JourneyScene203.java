// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/** The individual home hero: the hero image behind the statistics and the readiness content. */
final class JourneyScene203 extends FrameLayout {
    JourneyScene203(Context context, CommunityHeroImage image, LinearLayout statistics,
            LinearLayout content) {
        super(context);
    }
}
