// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.view.View;

/** Press feedback for journey cards and buttons that keeps the view's own click listener. */
final class JourneyMotion203 {
    private JourneyMotion203() {
    }

    static void press(View view) {
    }
}
