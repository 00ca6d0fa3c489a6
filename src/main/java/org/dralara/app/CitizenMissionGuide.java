/*
 * Builds two stacked cards, one to share the app and one to get a printable PDF, each with an
 * action button and a status line that read a CitizenMissionCooldown under the keys "share" and
 * "print". Tapping a ready action starts its cooldown, refreshes, shows a toast and runs the share
 * or print callback. While print is cooling down, its button stays enabled and opens history; the
 * share button is disabled. refresh rebuilds labels, enabled state and countdown text from the
 * remaining time. A ticker repeats refresh each second while the view is attached, shown and
 * focused.
 */
package org.dralara.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class CitizenMissionGuide extends LinearLayout {
    static final int PURPLE = 0xffcabdfb;
    /**
     * Index 0 is share and 1 is print in every array, matching keys. The click handler and refresh
     * depend on this shared order.
     */
    private final MissionCard[] cards = new MissionCard[2];
    private final GroupMissionButton[] actions = new GroupMissionButton[2];
    private final TextView[] statuses = new TextView[2];
    private final String[] keys = { "share", "print" };
    private final CitizenMissionCooldown cooldown;
    /**
     * The ticker reposts itself through schedule, which may decline, and that stops the loop.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            refresh();
            schedule();
        }
    };

    CitizenMissionGuide(Context context) {
        this(context, new CitizenMissionCooldown(context));
    }

    CitizenMissionGuide(Context context, CitizenMissionCooldown missionCooldown) {
        // The default share and print callbacks do nothing unless the context is an Activity, and
        // the same holds for the default history callback below.
        this(context, missionCooldown, () -> {
            if (context instanceof Activity) {
                PublicInstaller.share((Activity) context);
            }
        }, () -> {
            if (context instanceof Activity) {
                PublicRescueFiles.choose((Activity) context, true);
            }
        });
    }

    CitizenMissionGuide(Context context, CitizenMissionCooldown missionCooldown,
                        Runnable shareAction, Runnable printAction) {
        this(context, missionCooldown, shareAction, printAction, () -> {
            if (context instanceof Activity) {
                SavedExportActions.history((Activity) context);
            }
        });
    }

    CitizenMissionGuide(Context context, CitizenMissionCooldown missionCooldown,
                        Runnable shareAction, Runnable printAction,
                        Runnable historyAction) {
        super(context);
        cooldown = missionCooldown;
        setOrientation(VERTICAL);
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setTag("citizen-mission-guide");
        CommunityTheme.preserveDesign(this);
        LinearLayout actionPair = new LinearLayout(context);
        actionPair.setOrientation(VERTICAL);
        actionPair.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        actionPair.setTag("citizen-publication-pair");
        addView(actionPair, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        for (int index = 0; index < 2; index++) {
            final int itemIndex = index;
            int glow = index == 0 ? PURPLE : 0xff98cdff;
            MissionCard card = MissionGuideChrome.panel(actionPair, index == 0
                    ? "برنامه را برای دیگران بفرستید" : "برگهٔ فراخوان را چاپ کنید", glow);
            cards[index] = card;
            card.setTag(keys[index] + "-mission-card");
            GradientDrawable cardPlate = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    index == 0
                            ? new int[]{ 0xf23a3156, 0xf221263f }
                            : new int[]{ 0xf221455e, 0xf211263c });
            cardPlate.setCornerRadius(dp(25));
            cardPlate.setStroke(dp(1), index == 0 ? 0x808a78bb : 0x807aabcb);
            card.setBackground(cardPlate);
            ((TextView) card.getChildAt(0)).setTextColor(0xfff1f7fa);
            if (index == 0) {
                CommunityOverviewPanel.ActionMark shareMark =
                        new CommunityOverviewPanel.ActionMark(context, true, glow);
                LayoutParams markParams = new LayoutParams(dp(35), dp(35));
                markParams.bottomMargin = dp(9);
                // Inserting at index 0 puts the mark above the title.
                card.addView(shareMark, 0, markParams);
                MissionGuideChrome.text(card,
                        "فایل برنامه را برای دوستانتان بفرستید و از آن‌ها بخواهید پس از نصب، در این همراهی شرکت کنند.",
                        14, false, 0xffdce5f1).setTag("citizen-share-guide");
            } else {
                FlyerPreview flyerPreview = new FlyerPreview(context, true);
                card.addView(flyerPreview, new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            GroupMissionButton action = MissionGuideChrome.action(card, index == 0
                    ? "اشتراک برنامه" : "دریافت فایل PDF", glow, () -> {
                        // Share always goes through the start path; print does so only when no
                        // time remains, and otherwise opens history. If start returns false, only
                        // the refresh happens: no toast and no callback. The toast is shown before
                        // the callback runs.
                        if (itemIndex != 1 || cooldown.remaining(keys[itemIndex]) <= 0) {
                            boolean started = cooldown.start(keys[itemIndex]);
                            refresh();
                            if (!started) {
                                return;
                            }
                            Toast.makeText(context, "این کار تا 2 ساعت دیگر دوباره در دسترس قرار می‌گیرد.",
                                    Toast.LENGTH_LONG).show();
                            if (itemIndex == 0) {
                                shareAction.run();
                            } else {
                                printAction.run();
                            }
                        } else {
                            historyAction.run();
                        }
                    });
            actions[index] = action;
            action.setTag(index == 0 ? "citizen-share-action" : "citizen-print-action");
            action.setContentDescription(index == 0
                    ? "اشتراک فایل ZIP اپلیکیشن برای دیگران"
                    : "دریافت PDF برگهٔ فراخوان برای چاپ");
            action.setTextColor(0xff0b1424);
            action.setBackground(MissionGuideChrome.plate(context, glow, 19));
            // The status line sits under the button, hidden until a cooldown is running.
            TextView status = MissionGuideChrome.text(card, "", 12, true, glow);
            statuses[index] = status;
            status.setTag(index == 0 ? "citizen-share-status" : "citizen-print-status");
            status.setGravity(Gravity.CENTER);
            status.setPadding(0, dp(7), 0, 0);
        }
        // Sets the first labels and statuses from the cooldown before UiTextWindows.apply
        // processes the tree.
        refresh();
        UiTextWindows.apply(this);
    }

    /**
     * Ready means exactly zero time remaining. Share while waiting is disabled at 0.55 alpha with
     * a done label. Print while waiting stays enabled at full alpha with a history label. Button
     * motion runs only when ready, and card motion is always off.
     */
    void refresh() {
        for (int index = 0; index < 2; index++) {
            long remaining = cooldown.remaining(keys[index]);
            boolean ready = remaining == 0;
            boolean enabled = ready || index == 1;
            actions[index].setText(ready
                    ? (index == 0 ? "اشتراک برنامه" : "دریافت فایل PDF")
                    : (index == 1 ? "سابقهٔ دانلود PDF" : "مأموریت انجام شد"));
            actions[index].setContentDescription(index == 1 && !ready
                    ? "مأموریت انجام شد؛ سابقهٔ دانلود، مشاهده، اشتراک و چاپ برگه‌های قبلی"
                    : actions[index].getText());
            actions[index].setEnabled(enabled);
            actions[index].setMotionEnabled(ready);
            actions[index].setAlpha(enabled ? 1f : 0.55f);
            cards[index].setMotionEnabled(false);
            if (ready) {
                // Clears the status through UiTextWindows before hiding it, so a stale countdown
                // is not kept.
                UiTextWindows.plain(statuses[index], "");
                statuses[index].setVisibility(GONE);
            } else {
                statuses[index].setVisibility(VISIBLE);
                // Fills the template's named placeholder with the remaining time formatted by
                // CitizenMissionCooldown.time. The print text adds a line about earlier files.
                UiTextWindows.template(statuses[index], index == 1
                        ? "مأموریت انجام شد.\nزمان دریافت دوباره: {زمان}\nمشاهده، اشتراک و چاپ فایل قبلی همیشه باز است."
                        : "مأموریت انجام شد.\nزمان دریافت دوباره: {زمان}",
                        "زمان", CitizenMissionCooldown.time(remaining));
            }
        }
    }

    /**
     * Removing first keeps at most one tick queued. Because each tick checks attachment,
     * visibility and focus again, losing any of them stops the loop.
     */
    private void schedule() {
        removeCallbacks(ticker);
        if (isAttachedToWindow() && isShown() && hasWindowFocus()) {
            postDelayed(ticker, 1_000L);
        }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refresh();
        schedule();
    }

    @Override protected void onDetachedFromWindow() {
        // Pending ticks are dropped before detaching, so none run on a detached view.
        removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }

    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        refresh();
        schedule();
    }

    /**
     * A visibility change only restarts or stops the ticker; the next tick does the refresh.
     */
    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        schedule();
    }

    /**
     * dp conversion goes through MissionGuideChrome, so it matches the helper-built panels.
     */
    private int dp(int value) {
        return MissionGuideChrome.dp(getContext(), value);
    }
}
