/*
 * Defines three sharing purposes, each with a fixed title and explanation, and builds the message
 * that goes with a shared link as either HTML-styled text or plain text. shareStyled turns
 * shareHtml's markup into styled text. GROUP and PERSONAL each get their own wording in both share
 * methods, and PAPER falls through to the default branch.
 */
package org.dralara.app;

import android.text.Html;

enum QrPurpose {
    PAPER(
            "QR ورود از برگه خیریه",
            "پس از نصب برنامه، این کد را برای انتخاب ظرفیت و ساخت گروه خودتان اسکن کنید. "
                    + "این کد ثابت و قابل استفاده برای افراد متعدد است؛ کد فعلی لینک دانلود برنامه نیست."
    ),
    GROUP(
            "QR تکمیل گروه",
            "این کد را آزادانه ارسال و بازفرستاده کنید. افراد تازه وارد همین گروه می‌شوند تا ظرفیت تکمیل شود؛ "
                    + "ارسال یا اسکن، کد را مصرف نمی‌کند."
    ),
    PERSONAL(
            "دعوت یک نفر",
            "این لینک را برای یک نفر تازه بفرستید تا برنامه را نصب کند و به جمع همراهان بپیوندد."
    );

    final String title;
    final String explanation;

    QrPurpose(String title, String explanation) {
        this.title = title;
        this.explanation = explanation;
    }

    /**
     * Android's legacy HTML parser turns the anchor into a tappable link span for share targets
     * that accept rich text.
     */
    CharSequence shareStyled(String link) {
        return Html.fromHtml(shareHtml(link), Html.FROM_HTML_MODE_LEGACY);
    }

    String shareHtml(String link) {
        String heading;
        String instruction;
        if (this == GROUP) {
            heading = "شما برای عضویت در گروه زنجیرهٔ اتحاد دعوت شده‌اید.";
            instruction = "برای نصب و عضویت در همین گروه این لینک را لمس کنید";
        } else if (this == PERSONAL) {
            heading = "شما به جمع همراهان خیریه نمونه دعوت شده‌اید.";
            instruction = "برای نصب برنامه و ورود با همین دعوت، این لینک را لمس کنید";
        } else {
            heading = "دعوت به زنجیرهٔ اتحاد";
            instruction = "دریافت برنامه و ادامهٔ دعوت";
        }
        // Only the link is HTML-escaped, so quotes or ampersands in it cannot break the href
        // attribute; heading and instruction are fixed constants inserted as they are. The rtl div
        // keeps the text laid out right to left.
        return "<div dir=\"rtl\"><p>" + heading + "</p><p><a href=\""
                + Html.escapeHtml(link) + "\">" + instruction + "</a></p></div>";
    }

    String shareText(String link) {
        if (this == GROUP) {
            return "شما برای عضویت در گروه زنجیرهٔ اتحاد دعوت شده‌اید.\n"
                    + "برای نصب برنامه و پیوستن به همین گروه، لینک زیر را لمس کنید:\n"
                    + link;
        }
        if (this == PERSONAL) {
            return "شما به جمع همراهان خیریه نمونه دعوت شده‌اید.\n"
                    + "برای نصب برنامه و ورود با همین دعوت، لینک زیر را لمس کنید:\n"
                    + link;
        }
        // Only this plain-text fallback uses the enum's title; the HTML form uses its own fixed
        // heading instead.
        return title + "\nبرنامه را از لینک زیر دریافت کنید و ادامهٔ دعوت را بزنید:\n" + link;
    }
}
