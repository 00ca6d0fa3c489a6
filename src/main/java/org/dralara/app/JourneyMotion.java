/*
 * Gives a view press feedback by installing a StateListAnimator. It scales the view down while
 * pressed and back to full size otherwise, using two short ObjectAnimators on scaleX and scaleY.
 */
package org.dralara.app;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.StateListAnimator;
import android.view.View;

/**
 * Press feedback for journey cards and buttons. It works through the view's state animator, so
 * the view's own click and touch listeners stay as they are.
 */
final class JourneyMotion {
    private JourneyMotion() {
    }

    /** Shrinks the view to 96% while pressed and springs it back on release. */
    static void press(View view) {
        StateListAnimator states = new StateListAnimator();
        states.addState(new int[]{android.R.attr.state_pressed}, scale(view, 0.96f, 90L));
        // The empty state set matches every state, so it must come after the pressed entry or
        // pressing would never be chosen. The release animation runs longer than the press.
        states.addState(new int[0], scale(view, 1f, 160L));
        // Replaces any state animator the view already had.
        view.setStateListAnimator(states);
    }

    private static ObjectAnimator scale(View view, float to, long durationMs) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, to),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, to));
        animator.setDuration(durationMs);
        return animator;
    }
}
