/*
 * Builds the explanation panel about using the dollar and the two button forms that open it. panel
 * assembles a MissionCard with a title and BODY. open shows that card through MissionFlowUi only
 * when given an Activity. button returns a styled TextView whose click calls open with the same
 * context.
 */
package org.dralara.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

final class DollarGuide {
    /** Explanation shown in the `چرا دلار؟` panel. */
    static final String BODY = "دلار در مبادلات بین‌المللی کاربرد گسترده‌ای دارد. در این برنامه از آن به‌عنوان یک واحد مشترک استفاده می‌کنیم تا نیت‌های پشتیبانی با هم جمع و برای مخاطبان مختلف قابل فهم شوند.\n\n"
            + "عدد ثبت‌شده فقط نیت همراهی شماست؛ پول دریافت نمی‌شود و خرید اسکناس، شرط عضویت یا ثبت نیت نیست.\n\n"
            + "اگر با تصمیم خودتان برای پشتیبانی اسکناس دلار تهیه کردید، آن را نزد خودتان نگه دارید. در این مرحله قرار نیست پولی به برنامه یا فرد دیگری تحویل بدهید؛ استفادهٔ احتمالیِ بعدی از آن در اختیار خودتان است.\n\n"
            + "کاربرد بین‌المللی دلار به معنی پذیرفته‌شدن آن در همهٔ کشورها و فروشگاه‌ها نیست؛ امکان تبدیل یا خرج‌کردن آن به محل و شرایط بستگی دارد.";
    static final String SOURCE = "https://www.federalreserve.gov/econres/notes/feds-notes/the-international-role-of-the-u-s-dollar-2025-edition-20250718.html";

    static MissionCard panel(Context context) {
        // The tag lets the panel be located by tag lookup.
        MissionCard card = new MissionCard(context, true); card.setTag("why-dollar-panel");
        MissionFlowUi.setup(card, 0xFF79C8FF);
        MissionFlowUi.text(card, "چرا دلار؟", 20, true, 0xFF79C8FF);
        MissionFlowUi.text(card, BODY, 14, false, 0xFFDDEFF0);
        return card;
    }

    static void open(Context context) {
        // For any non-Activity context nothing is shown and no error is raised.
        if (context instanceof Activity) MissionFlowUi.show((Activity) context, panel(context));
    }

    /**
     * total chooses a compact single-line "!" badge. Otherwise it builds a labeled hint button.
     * Both forms share the description and click behavior.
     */
    static TextView button(Context context, boolean total) {
        TextView view = new TextView(context);
        view.setText(total ? "!" : "چرا دلار؟  ⓘ"); view.setTextColor(0xFF79C8FF);
        view.setTextSize(total ? 17 : 13);
        if (total) {
            view.setIncludeFontPadding(false); view.setPadding(0, 0, 0, 0); view.setSingleLine(true);
            // Lets the badge shrink from 17 down to 8sp in 1sp steps to fit a tight slot, with
            // padding and font padding removed to save room.
            view.setAutoSizeTextTypeUniformWithConfiguration(8, 17, 1, 2);
        }
        view.setGravity(Gravity.CENTER); view.setTypeface(AppTypography.font(context, true));
        view.setContentDescription("چرا مبلغ‌ها به دلار هستند؟ توضیح بیشتر");
        // The distinct tags tell the total badge and the input hint apart.
        view.setTag(total ? "why-dollar-total" : "why-dollar-input"); view.setOnClickListener(clicked -> open(context));
        view.setFocusable(true); view.setClickable(true);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xFF10222B); shape.setStroke(MissionGuideChrome.dp(context, 1), 0xFF5386A0);
        // The 16dp radius rounds the small badge almost fully, while the text button keeps slight
        // 5dp corners.
        shape.setCornerRadius(MissionGuideChrome.dp(context, total ? 16 : 5)); view.setBackground(shape);
        return view;
    }
}
