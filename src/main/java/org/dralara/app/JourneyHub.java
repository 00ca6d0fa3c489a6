/*
 * Builds the home hub's readiness block and mission cards from an IndividualParticipation.State.
 * It uses IndividualJourneyScreen's helpers for every view and routes taps to screen.actions.
 * eligible() and ready() decide which controls appear. cards() marks the flyer mission done by the
 * same test eligible() uses, so the two must change together.
 */
package org.dralara.app;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The individual journey hub: readiness state, the readiness block and the home mission cards.
 * The two missions are printing the call flyer (stage 2) and announcing a pledge (stage 3). Once
 * both are done the user may choose «می‌پیوندم» and join those ready to move, whose news opens.
 */
final class JourneyHub {
    private JourneyHub() {
    }

    /** Joined and chose «می‌پیوندم»; the choice counts only once both missions are done. */
    static boolean ready(IndividualParticipation.State state) {
        // A stored ready flag is ignored while eligible() is false, so such a user shows as not
        // joined.
        return eligible(state) && state.ready;
    }

    /** Joined with both missions done, so the choice to join those ready to move is open. */
    static boolean eligible(IndividualParticipation.State state) {
        // The flyer mission counts as done by a completed invitation or by choosing the print
        // method; a joined user with a pledge and outreachMethod "print" is eligible with no
        // invitation at all.
        return state.joined && state.pledged
                && (state.invitationCompleted || "print".equals(state.outreachMethod));
    }

    /**
     * The block inside the home hero: whether the user has joined those ready to move, and the
     * one next step (join, or open the news), or what is missing.
     */
    static View readiness(IndividualJourneyScreen screen) {
        IndividualParticipation.State state = screen.state;
        boolean ready = ready(state);
        LinearLayout block = screen.column();
        block.setTag("journey221-readiness");
        block.setPadding(screen.dp(14), screen.dp(12), screen.dp(14), screen.dp(12));
        block.setBackground(screen.shape(0xF7F6FAFC, 0xA0C7D7E4, 23));
        TextView status = screen.label(ready ? "شما به جمع پیوسته‌اید" : "شما هنوز نپیوسته‌اید",
                13, ready ? 0xFF1F6A44 : 0xFFAD3548, true);
        status.setTag("journey221-readiness-status");
        block.addView(status, screen.natural(0));
        // A ready user sees the way into the news and a way to withdraw, never the join control.
        if (ready) {
            TextView news = screen.action("ورود به اخبار آمادهٔ حرکت  ←",
                    () -> screen.actions.browse(5));
            news.setTag("journey221-readiness-news");
            block.addView(news, screen.natural(10));
            TextView withdraw = screen.label("انصراف از پیوستن", 11, 0xFF52677B, false);
            withdraw.setTag("journey221-readiness-withdraw");
            // Keeps the plain label's tap target at least 48dp tall.
            withdraw.setMinimumHeight(screen.dp(48));
            withdraw.setOnClickListener(view -> screen.actions.withdrawReadiness());
            block.addView(withdraw, screen.natural(2));
            return block;
        }
        // The user is not ready here, so the hint names either the single missing tap or the two
        // missions as well.
        boolean eligible = eligible(state);
        TextView hint = screen.label(eligible ? "برای مشاهدهٔ اخبار، «می‌پیوندم» را بزنید."
                : "برای مشاهدهٔ اخبار، دو مأموریت را انجام دهید و «می‌پیوندم» را بزنید.",
                13, screen.ink, false);
        hint.setTag("journey221-readiness-hint");
        block.addView(hint, screen.natural(6));
        if (eligible) {
            TextView join = screen.action("می‌پیوندم", () -> screen.actions.readinessChoice());
            join.setTag("journey221-readiness-join");
            block.addView(join, screen.natural(10));
        }
        return block;
    }

    /** The two home missions, each marked once done, each opening its stage. */
    static View cards(IndividualJourneyScreen screen) {
        IndividualParticipation.State state = screen.state;
        // Same mission test as in eligible(), so the card's done mark and the join control agree.
        boolean printed = state.invitationCompleted || "print".equals(state.outreachMethod);
        LinearLayout cards = screen.column();
        cards.setTag("journey221-cards");
        // Each card's title gains the done mark from state alone, while its action opens its stage
        // whatever the state.
        View print = screen.missionCard(printed ? "مأموریت اول · انجام شد ✓" : "مأموریت اول",
                "چاپ و پخش برگهٔ فراخوان",
                "برگهٔ دو رو را دریافت کنید و با هزینهٔ خودتان چاپ و میان مردم و دوستانتان پخش کنید.",
                "رفتن به قدم دوم  ←", () -> screen.actions.browse(2));
        print.setTag("journey221-mission-print");
        cards.addView(print, screen.natural(0));
        View pledge = screen.missionCard(state.pledged ? "مأموریت دوم · انجام شد ✓" : "مأموریت دوم",
                "اعلام مبلغ همراهی",
                "مبلغ همراهی‌تان را اعلام کنید؛ اینجا فقط نیت شما ثبت می‌شود و پولی پرداخت نمی‌شود.",
                "رفتن به قدم سوم  ←", () -> screen.actions.browse(3));
        pledge.setTag("journey221-mission-pledge");
        cards.addView(pledge, screen.natural(10));
        return cards;
    }

    /** A breath for looping emphasis: 0 at progress 0 and 1, 1 halfway, with no jump on wrap. */
    static float pulseStrength(float progress) {
        // A raised cosine over one full turn: progress 0.25 gives 0.5 and 0.5 gives 1. Value and
        // slope are equal at 0 and 1, so looping progress has no jump.
        return (float) (0.5 - 0.5 * Math.cos(progress * Math.PI * 2));
    }
}
