/*
 * Builds the fixed blocks of the individual detail pages as styled LinearLayouts. Each block is
 * tagged for lookup and uses IndividualJourneyScreen for spacing, shapes, text styles and colours.
 * The introduction's status colour reads the screen's selected and actual stage, and the pledge
 * facts read the campaign total from the screen's state.
 */
package org.dralara.app;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Blocks of the individual detail pages: introduction, process, info card and pledge facts. */
final class JourneyPage {
    private JourneyPage() {
    }

    /**
     * The page's opening card: the step status (green when done, the locked colour when the step
     * is ahead of the user's stage, otherwise neutral), the title and the explanation.
     */
    static View introduction(IndividualJourneyScreen screen, String title, String status,
            String body) {
        LinearLayout box = screen.column();
        box.setTag("journey221-introduction");
        box.setPadding(screen.dp(17), screen.dp(17), screen.dp(17), screen.dp(17));
        box.setBackground(screen.shape(screen.white, 0, 25));
        // Completion wins over the locked test. Otherwise a selected stage beyond
        // state.actualStage gets the locked colour: selecting 3 at actual stage 2 gives the locked
        // colour, while selecting 2 at actual stage 3, not complete, gives the neutral one.
        TextView step = screen.reading(status, 12, screen.stepComplete() ? screen.green
                : screen.selectedStage > screen.state.actualStage ? 0xFF854451 : 0xFF52677B, true);
        step.setTag("journey221-introduction-status");
        box.addView(step, screen.natural(0));
        TextView heading = screen.reading(title, 20, screen.ink, true);
        heading.setTag("journey221-introduction-title");
        box.addView(heading, screen.natural(8));
        TextView copy = screen.reading(body, 14, 0xFF40566A, false);
        copy.setTag("journey221-introduction-body");
        // 1.30 multiplies the line height for the longer explanation text.
        copy.setLineSpacing(0, 1.30f);
        box.addView(copy, screen.natural(8));
        return box;
    }

    /** The three steps of the flyer mission, numbered. */
    static View process(IndividualJourneyScreen screen) {
        String[] steps = {"نیت چاپ را ثبت و فایل برگه را دریافت کنید.",
                "برگه را دو رو، در اندازهٔ A5 و با هزینهٔ خودتان چاپ کنید.",
                "برگه‌ها را میان مردم و دوستانتان پخش کنید."};
        LinearLayout box = screen.column();
        box.setTag("journey221-process");
        box.setPadding(screen.dp(16), screen.dp(14), screen.dp(16), screen.dp(14));
        box.setBackground(screen.shape(0xE61B3455, 0, 24));
        box.addView(screen.reading("مراحل کار", 15, screen.white, true), screen.natural(0));
        for (int i = 0; i < steps.length; i++) {
            // Each step becomes a row holding its Persian-digit number badge and the step text.
            LinearLayout row = new LinearLayout(screen.context);
            // Under RTL the first child, the number badge, sits at the right edge.
            row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView number = screen.label(IndividualJourneyScreen.persian(i + 1), 13,
                    screen.ink, true);
            number.setBackground(screen.shape(screen.mint, 0, 14));
            row.addView(number, new LinearLayout.LayoutParams(screen.dp(28), screen.dp(28)));
            // Zero width with weight 1 lets the text take the width left after the fixed 28dp
            // badge; -2 is wrap-content height.
            LinearLayout.LayoutParams text = new LinearLayout.LayoutParams(0, -2, 1);
            // Under RTL this right margin is the gap between the text and the badge to its right.
            text.rightMargin = screen.dp(10);
            row.addView(screen.reading(steps[i], 13, 0xFFD7E8F5, false), text);
            box.addView(row, screen.natural(10));
        }
        return box;
    }

    /** A plain information card. */
    static View card(IndividualJourneyScreen screen, String title, String body) {
        // Keeps the explanation's own layout and only retags it.
        LinearLayout card = screen.explanation(title, body);
        card.setTag("journey221-card");
        return card;
    }

    /** What announcing a pledge means, with the campaign's pledged total. */
    static View pledgeFacts(IndividualJourneyScreen screen) {
        LinearLayout box = screen.column();
        box.setTag("journey221-pledge-facts");
        box.setPadding(screen.dp(16), screen.dp(14), screen.dp(16), screen.dp(14));
        box.setBackground(screen.shape(0xE61B3455, 0, 24));
        box.addView(screen.reading("دربارهٔ اعلام مبلغ", 15, screen.white, true), screen.natural(0));
        for (String fact : new String[]{
                "اینجا فقط نیت همراهی‌تان را اعلام می‌کنید؛ هیچ پولی به برنامه یا شخص دیگری نمی‌پردازید.",
                "مبلغ را به دلار کامل بنویسید؛ اگر نمی‌خواهید همراهی مالی کنید، «تمایلی ندارم» را بزنید."}) {
            // Each fact becomes one bulleted paragraph, so adding a fact needs only a new array
            // entry.
            box.addView(screen.reading("• " + fact, 13, 0xFFD7E8F5, false), screen.natural(8));
        }
        // Created empty because UiTextWindows.template below supplies the text.
        TextView total = screen.reading("", 13, screen.mint, true);
        total.setTag("journey221-pledge-total");
        // The placeholder in braces and the key passed with it are the same name; the value is
        // state.totalCents shown as whole dollars.
        UiTextWindows.template(total, "مجموع مبالغ همراهی مردمی: {مبلغ همراهی}", "مبلغ همراهی",
                IndividualJourneyScreen.displayWholeDollars(screen.state.totalCents));
        box.addView(total, screen.natural(10));
        return box;
    }
}
