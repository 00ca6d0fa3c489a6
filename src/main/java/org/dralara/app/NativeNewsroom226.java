// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.widget.LinearLayout;

/** Wraps the final-stage news feed in the newsroom page layout. */
final class NativeNewsroom226 {
    private NativeNewsroom226() {
    }

    static LinearLayout wrap(IndividualJourneyScreen screen, LinearLayout feed) {
        return null;
    }
}
