/*
 * Builds a pair of mission panels side by side, laid out right to left: a developer panel whose
 * actions run the resc runnable, and a citizen panel whose share and print buttons are gated by a
 * CitizenMissionCooldown. The shorter constructors chain down to the six-argument one and fill in
 * defaults: compact mode, a share action built from PublicRescueFiles or the flyer runnable, and a
 * fresh cooldown. Wide mode stacks headings, notes and buttons inside MissionCard panels. Compact
 * mode uses outlined panels and wraps the citizen buttons in a CitizenCycle that alternates a
 * title with the buttons. Role titles are GlowingRole views that pulse only while visible and
 * focused.
 */
package org.dralara.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

// Two side-by-side mission tiles: one for developers, one for citizens.
final class DownloadTiles extends LinearLayout {
    final LinearLayout rescue;
    final LinearLayout flyer;
    /**
     * Each citizen button asks this for its own mode, "share" or "print", both when refreshing its
     * state and when clicked; a remaining value of zero means the mission is available.
     */
    private final CitizenMissionCooldown cooldown;

    DownloadTiles(Context context, Runnable resc, Runnable flyer) {
        this(context, resc, flyer, false);
    }

    DownloadTiles(Context context, Runnable resc, Runnable flyer, boolean wide) {
        this(context, resc, flyer, wide,
            () -> {
                // Default share action: with an Activity context it calls PublicRescueFiles.open
                // for sharing. Any other context falls back to the flyer runnable, so share and
                // print then do the same thing.
                if (context instanceof Activity) {
                    PublicRescueFiles.open((Activity) context, true, "share");
                } else {
                    flyer.run();
                }
            });
    }

    DownloadTiles(Context context, Runnable resc, Runnable flyer, boolean wide, Runnable share) {
        // A cooldown is created from the context here; the six-argument form lets a caller pass
        // its own.
        this(context, resc, flyer, wide, share,
            new CitizenMissionCooldown(context));
    }

    DownloadTiles(Context context, Runnable resc, Runnable flyer, boolean wide,
        Runnable share, CitizenMissionCooldown cooldown) {
        super(context);
        this.cooldown = cooldown;
        setOrientation(HORIZONTAL);
        setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		// Developer side uses a blue accent; citizen side a lavender one.
		rescue = panel(wide, 0xFF70C8FF);
        rescue.setTag("developer-mission");
        // In compact mode the whole panel is the only way to start the developer mission; in wide
        // mode the button below also runs resc.
        rescue.setOnClickListener(v -> resc.run());
        rescue.setClickable(true);
        rescue.setFocusable(true);
		rescue.setContentDescription("مأموریت برای برنامه‌نویسان؛ راهنمای میزبانی و پشتیبانی زیرساخت");
		TextView resTitle = heading(rescue, "مأموریت برای برنامه‌نویسان", 0xFF70C8FF,
				wide);
        resTitle.setTag("mission-role");
		// Zero height with weight 1 lets the note take the vertical space left between the heading
		// and the button.
		if (wide) rescue.addView(note("با هاست یا VPS و دامنهٔ شخصی، میزبان شبکه باشید."),
				new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		if (wide) {
            GroupMissionButton b = new GroupMissionButton(context, true);
            b.setTag("developer-mission-action");
			b.setMissionAccent(0xFF70C8FF);
			b.setText("مأموریت را انجام دهید");
			b.setMaxLines(2);
			b.setPadding(dp(3), 0, dp(3), 0);
			b.setAutoSizeTextTypeUniformWithConfiguration(10, 12, 1, 2);
			b.setOnClickListener(v -> resc.run());
			// The height scales with the clamped font scale, e.g. 44dp at fontScale 1.3 becomes
			// about 57dp.
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, textDp(44));
			lp.topMargin = dp(6);
			rescue.addView(b, lp);
		}

        this.flyer = panel(wide, 0xFFD39AFF);
        this.flyer.setTag("public-mission");
		if (wide) {
            TextView t = heading(this.flyer, "مأموریت برای شهروندان", 0xFFD39AFF,
                    true);
            t.setTag("citizen-fixed-title");
			// Shrinks the 42dp height set by heading to 32dp, still font-scaled, so the
			// description gets more room.
			t.getLayoutParams().height = textDp(32);
			TextView description = note(
					"با انتشار برنامه و برگهٔ فراخوان، دیگران را همراه کنید.");
            description.setTag("citizen-fixed-description");
			this.flyer.addView(description, new LayoutParams(
					LayoutParams.MATCH_PARENT, 0, 1));
        }
        LinearLayout panelView = this.flyer;
        // Share is added before print, so in compact mode only the print button gets the 2dp gap
        // above it.
        addAction(panelView, "اپلیکیشن را نشر دهید", "citizen-share-mission",
            share, wide);
        addAction(panelView, "برگهٔ فراخوان را نشر دهید", "citizen-print-mission",
            flyer, wide);
        // Has to run after both addAction calls, because cycleCitizenCard moves the panel's
        // existing children into the cycle.
        if (!wide) {
            cycleCitizenCard(false);
        }
        // Zero width with equal weights splits the row evenly between the two panels.
        LayoutParams rescueLp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
		// These are absolute left and right margins. Under RTL the rescue panel sits on the right,
		// so its 9dp left margin plus the flyer's 9dp right margin leave an 18dp gap between them.
		rescueLp.setMargins(dp(9), 0, 0, 0);
        addView(rescue, rescueLp);
        LayoutParams flyerLp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
		flyerLp.setMargins(0, 0, dp(9), 0);
        addView(this.flyer, flyerLp);
    }

    private LinearLayout panel(boolean wide, int accent) {
		// Wide mode uses a MissionCard; compact mode a plain outlined panel.
        LinearLayout p = wide ? new MissionCard(getContext(), true) : new LinearLayout(getContext());
        p.setOrientation(VERTICAL);
        p.setGravity(Gravity.CENTER);
		p.setPadding(dp(wide ? 6 : 3), dp(wide ? 8 : 1), dp(wide ? 6 : 3),
				dp(wide ? 8 : 1));
        if (wide) {
            ((MissionCard) p).setMissionAccent(accent);
        } else {
            GradientDrawable g = new GradientDrawable();
            g.setColor(0xF2000000);
            g.setCornerRadius(dp(3));
            // Keeps the accent's RGB and swaps its alpha for 0xB0, e.g. 0xFF70C8FF becomes
            // 0xB070C8FF for the outline.
            g.setStroke(dp(1), (accent & 0x00FFFFFF) | 0xB0000000);
            p.setBackground(g);
        }
        return p;
    }

    private TextView heading(LinearLayout panel, String s, int accent,
        boolean large) {
        TextView t = new GlowingRole(getContext(), accent);
        t.setText(s);
        t.setTextColor(accent);
		// This is the static glow; while GlowingRole animates, it overwrites the shadow radius on
		// every frame.
		t.setShadowLayer(dp(4), 0, 0, accent);
        t.setTypeface(AppTypography.font(getContext(), true));
        t.setGravity(Gravity.CENTER);
        t.setIncludeFontPadding(false);
        t.setMaxLines(3);
        // Auto-size keeps the role header inside its card at larger font scales.
        t.setAutoSizeTextTypeUniformWithConfiguration(10, large ? 14 : 13, 1, 2);
		panel.addView(t, new LayoutParams(LayoutParams.MATCH_PARENT,
				large ? textDp(42) : LayoutParams.MATCH_PARENT));
        return t;
    }

    private TextView note(String s) {
        TextView t = new TextView(getContext());
        t.setText(s);
        t.setTextColor(0xFFD9D8E8);
        t.setTextSize(11.0f);
        t.setGravity(Gravity.CENTER);
        t.setTypeface(AppTypography.font(getContext(), false));
        t.setMaxLines(5);
        // Auto-size from 9 to 11 sp (unit 2 is sp) takes over from the fixed 11 sp size above.
        t.setAutoSizeTextTypeUniformWithConfiguration(9, 11, 1, 2);
        return t;
    }

    private void addAction(LinearLayout panel, String t, String tag,
        Runnable action, boolean wide) {
        Context context = getContext();
        GroupMissionButton b = new GroupMissionButton(context, true);
		b.setMissionAccent(0xFFD39AFF);
		b.setText(t);
		b.setTag(tag);
		b.setContentDescription(t);
		b.setMaxLines(2);
		b.setIncludeFontPadding(false);
		b.setPadding(dp(2), 0, dp(2), 0);
		b.setAutoSizeTextTypeUniformWithConfiguration(8, wide ? 12 : 10, 1, 2);
        // The tag picks the mode: only "citizen-print-mission" counts as print, and every other
        // tag uses the share cooldown.
        boolean pdf = tag.equals("citizen-print-mission");
        String mode = pdf ? "print" : "share";
        // While on cooldown the share action is disabled; the print action stays enabled to open the saved history.
        BooleanSupplier availability = () -> {
            boolean available = cooldown.remaining(mode) == 0;
            b.setText(available
                ? t
                : pdf ? "انجام شد · سابقهٔ PDF" : "انجام شد");
			b.setContentDescription(available ? t :
				pdf ? "مأموریت انجام شد؛ برای مشاهده، اشتراک و چاپ برگه‌های ذخیره‌شده بزنید" :
				"مأموریت انجام شد");
			b.setMotionEnabled(available);
            return available || pdf;
        };
        // Evaluating the check once here makes the initial label, description and enabled state
        // match the cooldown; the same check is then handed to the button.
        b.setEnabled(availability.getAsBoolean());
        b.setAvailability(availability);
        // The cooldown is checked again at click time. Print on cooldown with an Activity opens
        // the saved history; print in any other case runs the action; share runs only when nothing
        // remains.
        b.setOnClickListener(v -> {
            if (pdf && cooldown.remaining(mode) > 0
                    && getContext() instanceof Activity) {
                SavedExportActions.history((Activity) getContext());
            } else if (pdf || cooldown.remaining(mode) == 0) {
                action.run();
            }
        });
		// Wide buttons get a fixed, font-scaled 40dp height. Compact buttons get zero height with
		// weight 1, so they share the panel's height equally.
		LayoutParams lp =
				new LayoutParams(LayoutParams.MATCH_PARENT, wide ? textDp(40) : 0,
						wide ? 0 : 1);
        if (wide) {
            lp.topMargin = dp(5);
        } else if (panel.getChildCount() > 0) {
            lp.topMargin = dp(2);
        }
        panel.addView(b, lp);
    }

    private void cycleCitizenCard(boolean wide) {
		// Moves the existing citizen actions into a container that alternates with a title.
        LinearLayout actions = new LinearLayout(getContext());
        actions.setOrientation(LinearLayout.VERTICAL);
        // Always taking index 0 drains the panel in order. Each child is removed before it is
        // re-added, since a view can have only one parent.
        while (flyer.getChildCount() > 0) {
            View child = flyer.getChildAt(0);
            flyer.removeViewAt(0);
            actions.addView(child);
        }
        TextView title = new GlowingRole(getContext(), 0xFFD39AFF);
        title.setText("مأموریت برای شهروندان");
		title.setTag("citizen-cycle-title");
		title.setTextColor(0xFFD39AFF);
		title.setShadowLayer(dp(4), 0, 0, 0xFFD39AFF);
        title.setTypeface(AppTypography.font(getContext(), true));
        title.setGravity(Gravity.CENTER);
        title.setIncludeFontPadding(false);
        title.setMaxLines(3);
        // With wide false, as here, the title auto-sizes up to 13 sp, matching the compact
        // heading.
        title.setAutoSizeTextTypeUniformWithConfiguration(10, wide ? 14 : 13, 1, 2);
        CitizenCycle cycle = new CitizenCycle(getContext(), title, actions);
        cycle.setTag("citizen-mission-cycle");
        // The cycle becomes the citizen panel's only child, filling it.
        flyer.addView(cycle, new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Converts dp to pixels, scaled by the font scale clamped to the range 1 to 1.5. */
    private int textDp(int baseDp) {
        float configured = getResources().getConfiguration().fontScale;
        // Example: at density 2 with baseDp 40 and fontScale 2.0, the scale clamps to 1.5, giving
        // 80 × 1.5 = 120 px. A fontScale of 0.85 clamps up to 1, giving 80 px.
        return Math.round(dp(baseDp) * Math.max(1f, Math.min(1.5f, configured)));
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /** Role label whose glow pulses only while shown, focused and with animations enabled. */
    private static final class GlowingRole extends TextView {
        private final int accent;
        private ValueAnimator light;

        GlowingRole(Context context, int tint) {
            super(context);
            accent = tint;
        }

        private void update() {
            // Any failed condition stops the pulse and restores full alpha, so a hidden, unfocused
            // or animation-disabled title stays static and fully opaque.
            if (!isAttachedToWindow() || !isShown() || !hasWindowFocus()
                || getWindowVisibility() != View.VISIBLE
                || !ValueAnimator.areAnimatorsEnabled()) {
                if (light != null) {
                    light.cancel();
                    light = null;
                }
                setAlpha(1f);
                return;
            }
            // An animator is already running; returning here avoids stacking a second one.
            if (light != null) {
                return;
            }
            light = ValueAnimator.ofFloat(0f, 1f);
            light.setDuration(900);
            light.setRepeatCount(ValueAnimator.INFINITE);
            light.setRepeatMode(ValueAnimator.REVERSE);
            light.addUpdateListener(animation -> {
                float phase = (Float) animation.getAnimatedValue();
                // Alpha rises from 0.58 to 1.0 and the glow radius from 3 to 9 dp. With REVERSE
                // mode one full bright-and-dim cycle takes 1.8 s.
                setAlpha(0.58f + phase * 0.42f);
                setShadowLayer((3f + phase * 6f) * getResources().getDisplayMetrics().density,
                    0f, 0f, accent);
            });
            light.start();
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            update();
        }

        @Override
        protected void onDetachedFromWindow() {
            // Cancelling on detach stops frame updates to a view that is off screen; the next
            // attach starts a fresh animator through update.
            if (light != null) {
                light.cancel();
                light = null;
            }
            super.onDetachedFromWindow();
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            update();
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            update();
        }
    }

	/** Alternates the title (2s) and the actions (4s); tapping the title jumps to the actions. */
    static final class CitizenCycle extends FrameLayout {
        static final long TITLE_MS = 2_000L;
        static final long ACTIONS_MS = 4_000L;
        /**
         * One full cycle lasts 6000 ms: the title shows from 0 to 1999 ms, and the actions from
         * 2000 to 5999 ms.
         */
        static final long PERIOD_MS = TITLE_MS + ACTIONS_MS;

        final TextView title;
        final LinearLayout actions;
        private long started;
        /**
         * Bound once so that removeCallbacks matches the exact Runnable that postDelayed
         * scheduled.
         */
        private final Runnable tick = this::update;

        CitizenCycle(Context context, TextView title, LinearLayout actions) {
            super(context);
            this.title = title;
            this.actions = actions;
            addView(title, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
            addView(actions, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
            // Before attachment the title is shown and the actions are hidden.
            applyPhase(0L);
            this.title.setOnClickListener(v -> {
                // Moving the start back by TITLE_MS puts elapsed at the beginning of the actions
                // phase, so a tap shows the buttons for their full 4 s.
                started = SystemClock.uptimeMillis() - TITLE_MS;
                update();
            });
        }

        void applyPhase(long elapsed) {
            // floorMod keeps the phase non-negative even if elapsed were negative.
            long phase = Math.floorMod(elapsed, PERIOD_MS);
            boolean titleVisible = phase < TITLE_MS;
            title.setVisibility(titleVisible ? VISIBLE : INVISIBLE);
            actions.setVisibility(titleVisible ? INVISIBLE : VISIBLE);
        }

        private void update() {
            Runnable local = tick;
            if (local == null) {
                return;
            }
            // Clearing any pending tick first means repeated calls from focus, visibility or taps
            // leave at most one scheduled.
            removeCallbacks(local);
            long elapsed = Math.max(0, SystemClock.uptimeMillis() - started);
            applyPhase(elapsed);
            // The phase is still applied while hidden, but nothing is scheduled; the next attach,
            // focus or visibility callback resumes ticking.
            if (!isAttachedToWindow() || !isShown() || !hasWindowFocus()) {
                return;
            }
            long phase = elapsed % PERIOD_MS;
            // Waits until the next switch. For example, elapsed 7500 gives phase 1500 and a 500 ms
            // delay before the actions show; elapsed 9000 gives phase 3000 and a 3000 ms delay
            // before the title returns. The 16 ms floor stops very short re-posts.
            long delay = phase < TITLE_MS ? TITLE_MS - phase : PERIOD_MS - phase;
            postDelayed(local, Math.max(16, delay));
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Each attach restarts the cycle from the title.
            started = SystemClock.uptimeMillis();
            update();
        }

        @Override
        protected void onDetachedFromWindow() {
            removeCallbacks(tick);
            super.onDetachedFromWindow();
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            update();
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            update();
        }
    }

}
