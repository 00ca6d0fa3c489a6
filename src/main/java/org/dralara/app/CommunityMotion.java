/*
 * Builds an infinite linear ValueAnimator from 0 to 1 and passes each value to a callback. An
 * attach listener starts the animator on attach and cancels it on detach. pulse uses such a clock
 * to scale a view and records the view in a weak set, so it never gets a second pulse.
 */
package org.dralara.app;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

/**
 * A repeating 0-to-1 progress clock bound to a view's lifetime, plus a gentle emphasis pulse.
 * Callers keep no handle on the clock: the attach listener it leaves on its view holds it, so it
 * lives as long as the view, runs while the view is attached and stops when it is detached.
 */
final class CommunityMotion {
    /** Views already pulsing, so repeated calls never stack pulses. Weak, like the views. */
    private static final Set<View> pulsing = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Referenced only from the attach listener and the constructor; nothing outside holds it.
     */
    private final ValueAnimator clock;

    /**
     * Progress rises linearly from 0 to 1 over each period and starts again at 0, never
     * reversing. A view that is already attached starts at once.
     */
    CommunityMotion(View target, long periodMs, Consumer<Float> onProgress) {
        clock = ValueAnimator.ofFloat(0f, 1f);
        clock.setDuration(periodMs);
        clock.setInterpolator(new LinearInterpolator());
        clock.setRepeatCount(ValueAnimator.INFINITE);
        clock.setRepeatMode(ValueAnimator.RESTART);
        // ofFloat animators yield boxed Float values.
        clock.addUpdateListener(animation -> onProgress.accept((Float) animation.getAnimatedValue()));
        target.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                // The guard stops a second attach event from restarting a clock that is already
                // running.
                if (!clock.isStarted()) clock.start();
            }

            @Override public void onViewDetachedFromWindow(View view) {
                // Cancel on detach, so a view that is off screen drives no frames.
                clock.cancel();
            }
        });
        // The attach listener fires only on later attaches, so a view that is already attached is
        // started here.
        if (target.isAttachedToWindow()) clock.start();
    }

    /**
     * A slow breathing scale of up to 4% around the view's centre, for a call to action or a
     * beacon. It runs with the view's attachment like the clock, and a second call on the same
     * view does nothing.
     */
    static void pulse(View view) {
        // add returns false when the view is already in the set, which ends a repeated call.
        if (!pulsing.add(view)) return;
        new CommunityMotion(view, 1_800L, progress -> {
            // (1 - cos) keeps the breath smooth where the progress wraps from 1 to 0.
            float scale = 1f + 0.02f * (1f - (float) Math.cos(progress * 2 * Math.PI));
            view.setScaleX(scale);
            view.setScaleY(scale);
        });
    }
}
