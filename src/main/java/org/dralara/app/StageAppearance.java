/*
 * Owns the look of the main shell: a GlobeFlagBackground drawable tinted per stage, matching
 * status and navigation bar colors, and a one-shot banner announcing progress. apply binds
 * everything to a shell layout for a stage. A single 32-second ValueAnimator then feeds the
 * backdrop's phase and any 1.2-second palette crossfade, and it runs only while canAnimate holds.
 * Reading, editorial and siren palettes temporarily override the stage colors, and
 * restoreStagePalette brings back whichever override or stage palette is current. Seen round and
 * stage per group are stored in the activity's private preferences so that a banner appears only
 * on real advancement. Once close has run, the guarded entry points do nothing.
 */
package org.dralara.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Stage palette, global low-contrast field, and the new-stage notice. */
final class StageAppearance {
    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout host;
    private TextView banner;
    private GlobalHumanBackground backdrop;
    private ValueAnimator clock;
    /**
     * A value of -1 means no stage has been applied yet; only a positive previous stage triggers a
     * crossfade or a siren restore.
     */
    private int displayed = -1;
    /**
     * Set once in the constructor, so the motion phase continues across apply calls instead of
     * restarting.
     */
    private long motionOrigin;
    /**
     * Holds the "group:round:stage" key of the last banner built, so repeated apply calls for the
     * same progress do not rebuild the notice.
     */
    private String noticeKey = "";
    private String notice = "";
    private String pendingGroup;
    private int pendingRound;
    private int pendingStage;
    /**
     * Zero means the banner countdown has not started; otherwise it is the uptime at which hide
     * runs.
     */
    private long noticeDeadline;
    private boolean motionEnabled = true;
    private long paletteStarted;
    private boolean paletteTransitioning;
    private boolean lifecyclePaused;
    private boolean closed;
    /**
     * Null means the stage palette is in use; otherwise it is the reading or editorial override
     * that restoreStagePalette reapplies.
     */
    private int[] readingPalette;
    private boolean editorialPalette;
    private int readingAccent;
    private final View.OnAttachStateChangeListener attachment =
            new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    updateMotion();
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    stopClock();
                }
            };
    /**
     * The displayed > 0 guard skips restoring when no stage palette exists yet.
     */
    private final Runnable restoreSiren = () -> {
        if (!closed && displayed > 0) restoreStagePalette();
    };

    /**
     * Clears the notice text as well as the view, so a later addBanner does not recreate it.
     */
    private final Runnable hide = () -> {
        notice = "";
        noticeDeadline = 0;
        removeBanner();
    };

    StageAppearance(Activity activity) {
        motionOrigin = SystemClock.uptimeMillis();
        this.activity = activity;
    }

    int dp(int value) {
        // Truncates the result; for example, 9 dp at density 2.625 gives 23 px.
        return (int) (value * activity.getResources().getDisplayMetrics().density);
    }

    /** Linearly blends the base color toward the accent by the given weight. */
    static int blend(int base, int accent, float weight) {
        return Color.rgb(
                (int) (Color.red(base) + (Color.red(accent) - Color.red(base)) * weight),
                (int) (Color.green(base) + (Color.green(accent) - Color.green(base)) * weight),
                (int) (Color.blue(base) + (Color.blue(accent) - Color.blue(base)) * weight));
    }

    static int[] colors(int stage) {
        // Index 0 is the status bar color and index 1 the navigation bar color: near-blacks tinted
        // 1.5% and 4.5% toward the stage accent. For example, with an accent red of 202, the first
        // color's red becomes 2 + 200 × 0.015 = 5.
        int accent = StageMap.accentForStage(stage);
        return new int[]{blend(0xFF020805, accent, 0.015f), blend(0xFF07150F, accent, 0.045f)};
    }

    void apply(LinearLayout shell, int stage, Ledger.Group group) {
        if (closed) return;
        // Tears down the previous binding first. Without this, the old host's attach listener and
        // pending hide or restore callbacks would keep acting on the new state.
        stopClock();
        if (host != null) host.removeOnAttachStateChangeListener(attachment);
        handler.removeCallbacks(hide);
        handler.removeCallbacks(restoreSiren);
        removeBanner();

        host = shell;
        shell.addOnAttachStateChangeListener(attachment);
        motionEnabled = true;
        lifecyclePaused = false;
        readingPalette = null;
        editorialPalette = false;
        int previousStage = displayed;
        displayed = stage;
        int[] palette = colors(stage);
        // A fresh drawable is created for every apply. Because its phase comes from the shared
        // origin, the motion does not jump.
        backdrop = new GlobeFlagBackground(activity, palette, StageMap.accentForStage(stage));
        backdrop.setPhase(currentPhase());
        shell.setBackground(backdrop);
        activity.getWindow().setStatusBarColor(palette[0]);
        activity.getWindow().setNavigationBarColor(palette[1]);
        // A crossfade happens only when moving from a real earlier stage to a different one while
        // focused and with animators enabled; otherwise the new palette appears at once. The
        // clock's update listener advances the crossfade.
        if (previousStage > 0 && previousStage != stage && activity.hasWindowFocus()
                && ValueAnimator.areAnimatorsEnabled()) {
            backdrop.beginPalette(colors(previousStage), palette,
                    StageMap.accentForStage(previousStage), StageMap.accentForStage(stage));
            paletteTransitioning = true;
            paletteStarted = SystemClock.uptimeMillis();
        }

        observe(group, stage);
        updateMotion();
        // Re-checks after layout, because the shell may not yet be attached or shown while apply
        // runs.
        shell.post(this::updateMotion);    }

    void setMotionEnabled(boolean enabled) {
        motionEnabled = enabled;
        if (!enabled) {
            stopClock();
            // Phase 0 leaves the backdrop on a fixed frame; stopClock also completes any
            // crossfade.
            if (backdrop != null) backdrop.setPhase(0);
        } else {
            updateMotion();
        }
    }

    /** Applies a two-color palette with an accent derived from the second color. */
    void setPalette(int[] palette) {
        if (palette == null || palette.length < 2) {
            throw new IllegalArgumentException("Stage palette needs two colors");
        }
        paletteTransitioning = false;
        if (backdrop != null) backdrop.setPalette(palette, paletteAccent(palette[1]));
        activity.getWindow().setStatusBarColor(palette[0]);
        activity.getWindow().setNavigationBarColor(palette[1]);
    }

    /** Applies a palette with an explicit accent color. */
    void setPaletteWithAccent(int[] palette, int accent) {
        // Expects at least two colors, unlike setPalette, which checks for them.
        paletteTransitioning = false;
        if (backdrop != null) {
            backdrop.setPalette(palette, accent);
        }
        activity.getWindow().setStatusBarColor(palette[0]);
        activity.getWindow().setNavigationBarColor(palette[1]);
    }

    /** Returns the normal globe without the photographic hero. */
    void useJourneyHero() {
        // The backdrop is null after close, and the instanceof check then turns this into a no-op.
        if (backdrop instanceof GlobeFlagBackground) {
            ((GlobeFlagBackground) backdrop).clearJourneyHalo();
            ((GlobeFlagBackground) backdrop).setPhotoVisible(false);
        }
    }

    void useJourneyHalo(int stage) {
        if (backdrop instanceof GlobeFlagBackground) {
            ((GlobeFlagBackground) backdrop).useJourneyHalo(stage);
        }
    }

    /** Switches to the light reading palette. */
    void useReadingPalette() {
        editorialPalette = false;
        readingPalette = new int[]{0xFFF7F9F4, 0xFFEBF3ED};
        readingAccent = 0xFF187D67;
        // If a siren pulse is still active, the siren colors stay for its remainder; the stored
        // reading palette returns afterwards.
        long remaining = SirenVisualPulse.remaining();
        if (remaining > 0) showSirenFor(remaining);
        else restoreStagePalette();
    }

    void useEditorialPalette() {
        editorialPalette = true;
        readingPalette = new int[]{0xFF0B1424, 0xFF172A3E};
        readingAccent = 0xFFC6F5DE;
        long remaining = SirenVisualPulse.remaining();
        if (remaining > 0) showSirenFor(remaining);
        else restoreStagePalette();
    }

    private void restoreStagePalette() {
        int[] palette = readingPalette != null ? readingPalette : colors(displayed);
        int accent = readingPalette != null ? readingAccent : StageMap.accentForStage(displayed);
        // Any crossfade still in progress is dropped so the clock does not overwrite this palette.
        paletteTransitioning = false;
        if (backdrop != null) backdrop.setPalette(palette, accent);
        activity.getWindow().setStatusBarColor(palette[0]);
        activity.getWindow().setNavigationBarColor(palette[1]);
    }

    void showSirenFor(long remainingMs) {
        // Cancelled before the closed check so that no restore is left pending. Each call waits at
        // most 8 seconds: with 20,000 ms remaining, the palette is restored after 8,000 ms.
        handler.removeCallbacks(restoreSiren);
        if (closed) return;
        if (remainingMs <= 0) {
            restoreStagePalette();
            return;
        }
        // The light siren tint is used only over the reading palette; the editorial and stage
        // palettes get the dark tint.
        int[] palette = readingPalette != null && !editorialPalette
                ? new int[]{0xFFFFE1DF, 0xFFF7CECB}
                : new int[]{0xFF3D202A, 0xFF44301D};
        setPalette(palette);
        handler.postDelayed(restoreSiren, Math.min(8_000, remainingMs));
    }

    private static int paletteAccent(int color) {
        // Each channel is mapped linearly and clamped to 0..255. For example, a channel of 245
        // gives round(35.9 / 0.18) = 199, and any channel of 209 or less gives 0.
        return Color.rgb(
                Math.max(0, Math.min(255, Math.round((Color.red(color) - 209.09999f) / 0.18f))),
                Math.max(0, Math.min(255, Math.round((Color.green(color) - 209.09999f) / 0.18f))),
                Math.max(0, Math.min(255, Math.round((Color.blue(color) - 209.09999f) / 0.18f))));
    }

    /** Position within the repeating 32-second motion cycle, from 0 to 1. */
    private float currentPhase() {
        // For example, 70,000 ms after the origin gives 6,000 / 32,000 = 0.1875.
        return ((SystemClock.uptimeMillis() - motionOrigin) % 32_000L) / 32_000f;
    }

    private boolean canAnimate() {
        return !closed && motionEnabled && !lifecyclePaused && host != null && host.isAttachedToWindow()
                && host.isShown() && host.getWindowVisibility() == View.VISIBLE
                && activity.hasWindowFocus() && ValueAnimator.areAnimatorsEnabled();
    }

    /** Runs the backdrop clock only while the host is visible and focused. */
    private void updateMotion() {
        if (!canAnimate()) {
            // The crossfade is completed only when motion is turned off on purpose. If the view is
            // merely hidden, unfocused or detached, the pending crossfade is left for the next
            // clock.
            haltClock(!motionEnabled || lifecyclePaused || !ValueAnimator.areAnimatorsEnabled());
            return;
        }
        // A clock already running is kept, so only one animator ever ticks.
        if (clock != null) return;

        // The animated value is unused; the animator only provides frame ticks, and the phase is
        // read from uptime.
        clock = ValueAnimator.ofFloat(0, 1);
        clock.setDuration(32_000);
        clock.setRepeatCount(ValueAnimator.INFINITE);
        clock.setRepeatMode(ValueAnimator.RESTART);
        clock.setInterpolator(new LinearInterpolator());
        clock.addUpdateListener(a -> {
            // Re-evaluated on every frame, because visibility and focus can change without any
            // call into this class.
            if (!canAnimate()) {
                stopClock();
                return;
            }
            if (backdrop == null) return;
            backdrop.setPhase(currentPhase());
            if (paletteTransitioning) {
                // For example, 600 ms after the start gives a progress of 0.5.
                float progress = Math.min(1, (SystemClock.uptimeMillis() - paletteStarted) / 1200f);
                backdrop.setPaletteProgress(progress);
                if (progress >= 1) paletteTransitioning = false;
            }
        });
        clock.start();
    }

    private void observe(Ledger.Group group, int stage) {
        // With no group, the pending seen-state and any notice are cleared.
        if (group == null) {
            pendingGroup = null;
            notice = "";
            noticeDeadline = 0;
            return;
        }
        pendingGroup = group.id;
        pendingRound = group.round;
        pendingStage = stage;
        SharedPreferences preferences = activity.getPreferences(Activity.MODE_PRIVATE);
        int lastStage = preferences.getInt("seenStage:" + group.id, -1);
        int lastRound = preferences.getInt("seenRound:" + group.id, -1);
        String key = group.id + ":" + group.round + ":" + stage;
        boolean advanced = group.round > lastRound
                || (group.round == lastRound && stage > lastStage);
        // No notice appears on a group's first visit, when the stored stage is -1. For example,
        // stored round 2 stage 3 against round 2 stage 4 counts as advanced with stage ≤ 5, so the
        // message names the opened stage.
        if (!key.equals(noticeKey) && lastStage >= 1 && advanced) {
            noticeKey = key;
            notice = group.round > lastRound ? "✦ دور تازهٔ همراهی آغاز شد"
                    : stage > 5 ? "✓ وظیفهٔ این دور انجام شد"
                    : "✦ مرحلهٔ " + Integer.toString(StageLabels.number(stage)) + " باز شد؛ وارد مرحلهٔ جدید شدید";
            // Reset so that the 6.5-second countdown starts only once the banner is shown while
            // focused.
            noticeDeadline = 0;
        }
        // Progress counts as seen only while the window has focus; otherwise focus(true) records
        // it later.
        if (activity.hasWindowFocus()) {
            markSeen();
        }
    }

    private void markSeen() {
        if (pendingGroup == null) return;
        SharedPreferences preferences = activity.getPreferences(Activity.MODE_PRIVATE);
        int lastStage = preferences.getInt("seenStage:" + pendingGroup, -1);
        int lastRound = preferences.getInt("seenRound:" + pendingGroup, -1);
        // Writes when the round differs in either direction, or when the stage rose within the
        // same round.
        if (lastRound != pendingRound || pendingStage > lastStage) {
            preferences.edit().putInt("seenStage:" + pendingGroup, pendingStage)
                    .putInt("seenRound:" + pendingGroup, pendingRound).apply();
        }
    }

    void addBanner(LinearLayout parent) {
        if (closed || notice.isEmpty()) {
            return;
        }
        // If the countdown has expired, for example when the layout is rebuilt, the notice is
        // dropped instead of shown again.
        if (noticeDeadline > 0 && SystemClock.uptimeMillis() >= noticeDeadline) {
            notice = "";
            return;
        }
        banner = new TextView(activity);
        banner.setText(notice);
        banner.setTypeface(AppTypography.font(activity, true));
        banner.setTextSize(12);
        banner.setTextColor(StageMap.accentForStage(displayed));
        banner.setGravity(Gravity.CENTER);
        banner.setPadding(dp(9), dp(7), dp(9), dp(7));
        banner.setMaxLines(2);
        // The polite live region makes accessibility services announce the notice.
        banner.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        GradientDrawable back = new GradientDrawable();
        back.setColor(0xDD172C37);
        back.setCornerRadius(dp(16));
        back.setStroke(dp(1), blend(0xFFFFFFFF, StageMap.accentForStage(displayed), 0.35f));
        banner.setBackground(back);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        layout.setMargins(0, dp(4), 0, dp(3));
        parent.addView(banner, layout);
        if (activity.hasWindowFocus()) {
            startNotice();
        }
    }

    private void startNotice() {
        if (banner == null || notice.isEmpty()) {
            return;
        }
        // Only the first start sets the deadline; later starts reuse the remaining time. For
        // example, refocusing 2 s after the start hides the banner 4.5 s later, and Math.max keeps
        // the delay positive once the deadline has passed.
        boolean first = noticeDeadline == 0;
        if (first) {
            noticeDeadline = SystemClock.uptimeMillis() + 6_500;
        }
        if (first && motionEnabled && ValueAnimator.areAnimatorsEnabled()) {
            banner.setAlpha(0f);
            banner.setScaleX(0.92f);
            banner.setScaleY(0.92f);
            banner.animate().alpha(1).scaleX(1).scaleY(1).setDuration(450).start();
        }
        handler.removeCallbacks(hide);
        handler.postDelayed(hide, Math.max(1, noticeDeadline - SystemClock.uptimeMillis()));
    }

    void focus(boolean focused) {
        if (closed) return;
        // Losing focus pauses motion just as pause does; regaining focus records seen progress,
        // resumes the banner countdown and restarts the clock.
        lifecyclePaused = !focused;
        if (focused) {
            markSeen();
            startNotice();
            updateMotion();
        } else {
            stopClock();
        }
    }

    /** Pauses motion and cancels the banner animation. */
    void pause() {
        // The hide callback is left scheduled, so the banner's countdown keeps running while
        // paused.
        lifecyclePaused = true;
        stopClock();
        if (banner != null) {
            banner.animate().cancel();
        }
    }

    /** Stops all motion and callbacks and detaches from the host view. */
    void close() {
        // Terminal: nothing clears this flag.
        closed = true;
        handler.removeCallbacks(hide);
        handler.removeCallbacks(restoreSiren);
        stopClock();
        removeBanner();
        if (host != null) host.removeOnAttachStateChangeListener(attachment);
        host = null;
        backdrop = null;
    }

    private void stopClock() {
        haltClock(true);
    }

    private void haltClock(boolean finishPalette) {
        if (clock != null) {
            ValueAnimator running = clock;
            clock = null;
            running.cancel();
        }
        if (finishPalette) {
            paletteTransitioning = false;
            if (backdrop != null) backdrop.finishPalette();
        }
    }

    private void removeBanner() {
        if (banner != null) {
            banner.animate().cancel();
            // Removes the banner from whichever parent holds it at that moment, which may differ
            // from the one passed to addBanner.
            if (banner.getParent() instanceof ViewGroup) {
                ((ViewGroup) banner.getParent()).removeView(banner);
            }
            banner = null;
        }
    }
}
