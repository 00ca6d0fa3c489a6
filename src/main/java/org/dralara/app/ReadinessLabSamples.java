/*
 * Holds fixed copies of readiness sentences for the text laboratory's readiness-texts dialog.
 */
package org.dralara.app;

/**
 * Sample readiness sentences shown in the text laboratory's readiness-texts dialog. Each is an
 * exact copy of a sentence on the journey screens or the urgent popup, so editing it there changes
 * the same live text everywhere it appears.
 */
final class ReadinessLabSamples {
    static final String[] COPIES = {
            "این دو مأموریت را انجام دهید؛ سپس انتخاب کنید که به افراد آمادهٔ حرکت می‌پیوندید یا فقط همراهی مالی می‌کنید. اخبار این بخش فقط با انتخاب «می‌پیوندم» باز می‌شود. مبلغ نیت نزد خودتان می‌ماند.",
            "این شمارش فقط افرادی را شامل می‌شود که پس از انجام دو مأموریت، «می‌پیوندم» را انتخاب کرده‌اند. همراهی مالی به\u200cتنهایی به این شمارش اضافه نمی‌شود.",
            "این مبلغ فقط مجموع نیت‌های ثبت‌شده است؛ پرداخت یا دریافت پول در برنامه انجام نمی‌شود.",
            "پیوستن شما ثبت شده است؛ می‌توانید اخبار آمادهٔ حرکت را دنبال کنید.",
            "نیت همراهی شما ثبت شده است. برای بازشدن اخبار آمادهٔ حرکت، انتخاب کنید که می‌پیوندید یا فقط همراهی مالی می‌کنید.",
            "شما به افراد آمادهٔ حرکت نپیوسته‌اید و هنوز نمی‌توانید اخبار این بخش را ببینید. "
                    + "برای مشاهدهٔ خبر، پس از انجام دو مأموریت، «می‌پیوندم» را بزنید."
    };

    private ReadinessLabSamples() {
    }
}
