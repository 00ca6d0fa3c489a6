/*
 * Renders a sync freshness state onto a TextView the caller supplies. It writes a dot and the
 * short label as plain text and puts the full label in the content description. For any state
 * other than FRESH it also starts an endless alpha blink.
 */
package org.dralara.app;

import android.animation.ValueAnimator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

/**
 * Shows a sync freshness state on a text chip: its label, and a slow blink while stale. The chip
 * keeps the colour its caller gave it.
 */
final class NetworkSyncIndicator {
    private NetworkSyncIndicator() {
    }

    static void apply(TextView view, SyncFreshness.State state) {
        UiTextWindows.plain(view, "● " + SyncFreshness.shortLabel(state));
        view.setContentDescription(SyncFreshness.label(state));
        // A view animation, so the caller can stop it with clearAnimation.
        view.clearAnimation();
        // clearAnimation runs first, so a return to FRESH stops an earlier blink. The blink is
        // skipped when the system has animators turned off, for example at animator duration scale
        // zero.
        if (state != SyncFreshness.State.FRESH && ValueAnimator.areAnimatorsEnabled()) {
            AlphaAnimation blink = new AlphaAnimation(1f, .4f);
            blink.setDuration(900);
            blink.setRepeatMode(Animation.REVERSE);
            blink.setRepeatCount(Animation.INFINITE);
            view.startAnimation(blink);
        }
    }
}
