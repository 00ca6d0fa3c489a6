/*
 * Shows a dialog for newly delivered urgent announcements while the activity is in front. show
 * picks the first unread message whose id is not in the "shown" preference set, displays it and
 * records the id; open displays a given message without recording it. What the dialog shows
 * depends on ReadinessAccess: allowed users see the title and text and can mark it read, while
 * others see a fixed prompt and, in MainActivity, a join button. Only one dialog is open at a
 * time, because a non-null dialog blocks canShow until close clears it and cancels the icon pulse
 * and the pending background restore.
 */
package org.dralara.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Shows newly delivered urgent news while the activity is already in front. */
final class ForegroundUrgentNotice {
    private final Activity owner;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A non-null value means a dialog is open; it is cleared only in close.
     */
    private AlertDialog dialog;
    private ValueAnimator pulse;
    /**
     * This is the pending task that swaps the alert background back to the plain one, kept so
     * close can cancel it.
     */
    private Runnable restore;

    ForegroundUrgentNotice(Activity owner) { this.owner = owner; }

    /**
     * An alert with 0 ms remaining gives false, so its red background is not kept.
     */
    static boolean alarmVisible(CharityAnnouncements.Message message, long remainingMs) {
        return message.alert && remainingMs > 0L;
    }

    /**
     * Returns the first message in list order that is unread and not already shown, or null if
     * there is none.
     */
    static CharityAnnouncements.Message next(List<CharityAnnouncements.Message> messages,
                                             Set<String> shown) {
        for (CharityAnnouncements.Message message : messages) {
            if (!message.read && !shown.contains(message.id)) return message;
        }
        return null;
    }

    void show(Ledger ledger) {
        if (!canShow()) return;
        SharedPreferences store = owner.getSharedPreferences(
                "urgent-foreground-popup", Context.MODE_PRIVATE);
        // The stored set is copied because the set returned by SharedPreferences must not be
        // modified.
        Set<String> shown = new HashSet<>(store.getStringSet("shown", Collections.emptySet()));
        CharityAnnouncements.Message message = next(
                CharityAnnouncements.deliverableMessages(owner, ledger), shown);
        if (message == null) return;
        // The id is recorded after display, so each message pops up by itself only once even if it
        // is left unread.
        display(ledger, message);
        shown.add(message.id);
        store.edit().putStringSet("shown", shown).apply();
    }

    void open(Ledger ledger, CharityAnnouncements.Message message) {
        if (canShow() && message != null) display(ledger, message);
    }

    private boolean canShow() {
        // Window focus limits popups to when the activity is in front, and dialog == null stops a
        // second dialog from stacking.
        return !owner.isFinishing() && !owner.isDestroyed() && owner.hasWindowFocus()
                && dialog == null;
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(owner); view.setText(value); view.setTextSize(sp);
        view.setTextColor(color); view.setTypeface(AppTypography.font(owner, bold));
        view.setTextDirection(View.TEXT_DIRECTION_RTL); view.setGravity(Gravity.CENTER);
        // Unlimited lines and no ellipsis let long text wrap fully inside the scroll view.
        view.setMaxLines(Integer.MAX_VALUE); view.setEllipsize(null);
        CommunityTheme.preserveColors(view); return view;
    }

    private void display(Ledger ledger, CharityAnnouncements.Message message) {
        // Access is checked once here and decides which content and buttons the dialog gets.
        boolean members = ReadinessAccess.allowed(owner, ledger);
        LinearLayout box = new LinearLayout(owner); box.setTag("urgent-foreground-popup");
        box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(18), dp(14), dp(18), dp(14));
        box.setBackground(OrganizationChrome.plate(owner, message.alert ? 0xFF45151C : 0xFF071922, 3));
        CommunityTheme.preserveDesign(box);
        ImageView icon = new ImageView(owner);
        icon.setImageResource(R.drawable.urgent_red_bright);
        box.addView(icon, new LinearLayout.LayoutParams(-1, dp(48)));
        TextView title = text(members ? "" : "خبر جدیدی وجود دارد", 19, 0xFFFFB8C1, true);
        if (members) {
            title.setText(AppBrand.display(message.title));
            UiTextWindows.liveFont(title, "عنوان خبر در اعلان فوری");
        }
        title.setTag("readiness241-alert-title");
        box.addView(title);
        TextView body = text(members ? "" :
                "شما به افراد آمادهٔ حرکت نپیوسته‌اید و هنوز نمی‌توانید اخبار این بخش را ببینید. "
                        + "برای مشاهدهٔ خبر، پس از انجام دو مأموریت، «می‌پیوندم» را بزنید.",
                16, 0xFFEAF5F8, false);
        if (members) {
            body.setText(AppBrand.display(message.text));
            UiTextWindows.liveFont(body, "متن خبر در اعلان فوری");
        }
        body.setTag("readiness241-alert-body");
        body.setPadding(0, dp(12), 0, dp(12));
        ScrollView scroll = new ScrollView(owner); scroll.addView(body);
        // The scroll height is the smaller of 280dp and a third of the screen height: at density 3
        // on a 2400px screen that is min(840, 800) = 800px.
        box.addView(scroll, new LinearLayout.LayoutParams(-1,
                Math.min(dp(280), owner.getResources().getDisplayMetrics().heightPixels / 3)));
        // The join button is added only in MainActivity because its handler casts the owner to
        // that class.
        if (!members && owner instanceof MainActivity) {
            TextView join = text("می‌پیوندم", 19, 0xFF102F29, true);
            join.setTag("readiness241-alert-join"); join.setMinimumHeight(dp(54));
            join.setPadding(dp(12), dp(14), dp(12), dp(14));
            join.setBackground(CommunityWorkflowChrome.plate(owner, 0xFFC6F5DE, 0xFF8BC9B0, 18));
            join.setClickable(true); join.setFocusable(true);
            join.setOnClickListener(ignored -> {
                MainActivity activity = (MainActivity) owner;
                // The target id is stored before the dialog closes and the readiness choice is
                // requested.
                activity.readinessNewsTarget = message.id;
                close(); activity.requestReadinessChoice();
            });
            box.addView(join, new LinearLayout.LayoutParams(-1, -2));
            new CommunityMotion(join, 1500L,
                    progress -> join.setAlpha(0.72f + JourneyHub.pulseStrength(progress) * 0.28f));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(owner)
                .setTitle("اطلاعات فوری").setView(box)
                .setNegativeButton("بعداً", null);
        if (members) builder.setPositiveButton("خواندم", (dialog, which) -> {
            // Access is checked again when the button is pressed, so a message is marked read only
            // if the user is still allowed.
            if (ReadinessAccess.allowed(owner, ledger)) CharityAnnouncements.markRead(owner, message.id);
        });
        else builder.setPositiveButton("بستن", null);
        // Any dismissal goes through close, which removes this listener before dismissing so close
        // does not run twice.
        dialog = builder.create(); dialog.setOnDismissListener(ignored -> close()); dialog.show();
        UiTextWindows.attach(owner, dialog.getWindow());
        // The icon pulses only when system animations are enabled.
        if (ValueAnimator.areAnimatorsEnabled()) {
            pulse = ValueAnimator.ofFloat(0.60f, 1f); pulse.setDuration(800L);
            pulse.setRepeatCount(ValueAnimator.INFINITE); pulse.setRepeatMode(ValueAnimator.REVERSE);
            pulse.addUpdateListener(animation -> icon.setAlpha((float) animation.getAnimatedValue()));
            pulse.start();
        }
        // Alert messages keep the red background for the siren's remaining time, then restore
        // switches it back. Other messages switch to the plain background at once.
        long remaining = SirenVisualPulse.remaining();
        if (alarmVisible(message, remaining)) {
            restore = () -> box.setBackground(OrganizationChrome.plate(owner, 0xFF071922, 3));
            handler.postDelayed(restore, remaining);
        } else box.setBackground(OrganizationChrome.plate(owner, 0xFF071922, 3));
    }

    boolean isShowing() { return dialog != null && dialog.isShowing(); }

    void close() {
        if (restore != null) {
            handler.removeCallbacks(restore); restore = null;
        }
        if (pulse != null) {
            pulse.cancel(); pulse = null;
        }
        // The field is cleared before dismissing so canShow can pass again right away.
        AlertDialog current = dialog; dialog = null;
        if (current != null) {
            current.setOnDismissListener(null); current.dismiss();
        }
    }

    private int dp(int value) {
        return Math.round(value * owner.getResources().getDisplayMetrics().density);
    }
}
