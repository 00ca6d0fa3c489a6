// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;
import android.view.View;

/** The hero picture at the top of the journey pages, with a scroll parallax. */
final class CommunityHeroImage extends View {
    CommunityHeroImage(Context context) {
        super(context);
    }

    void setScrollOffset(int offsetPx) {
    }
}
