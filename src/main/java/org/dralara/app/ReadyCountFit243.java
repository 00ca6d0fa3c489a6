// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.widget.TextView;

/** Fits the readiness metric texts on one line; true when it manages the view's size. */
final class ReadyCountFit243 {
    private ReadyCountFit243() {
    }

    static boolean apply(TextView view, String source, int sizeSp) {
        return false;
    }
}
