// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.view.View;

import java.util.function.Consumer;

/** A repeating 0-to-1 progress clock bound to a view's lifetime, plus a one-off emphasis pulse. */
final class CommunityMotion {
    CommunityMotion(View target, long periodMs, Consumer<Float> onProgress) {
    }

    static void pulse(View view) {
    }
}
