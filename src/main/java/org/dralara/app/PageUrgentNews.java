/*
 * Picks and styles the urgent-news text for one of four pages, or for all pages when the number is
 * 0. Each page number maps to a fixed title and a source key. latest finds the newest charity
 * announcement carrying that page's title or the all-pages title. When no announcement matches,
 * text falls back to the UiTextUpdates entry for the source key, and display swaps blank text for
 * a fixed placeholder.
 */
package org.dralara.app;

import android.content.Context;
import android.widget.TextView;

import java.util.List;

final class PageUrgentNews {
    static final int ALL_PAGES = 0;
    static final int BLUE = 0xff429dff;
    static final String ALL_TITLE = "\u0627\u062e\u0628\u0627\u0631 \u0641\u0648\u0631\u06cc \u2014 \u0647\u0645\u0647\u0654 \u0635\u0641\u062d\u0647\u200c\u0647\u0627";

    static int page(int pageNumber) {
        // Clamps into 1..4 after folding 5 onto 4: 0 gives 1, 3 gives 3, 9 gives 4.
        return pageNumber == 5 ? 4 : Math.max(1, Math.min(4, pageNumber));
    }

    static String source(int pageNumber) {
        if (pageNumber == ALL_PAGES) return "\u0645\u062a\u0646 \u0627\u062e\u0628\u0627\u0631 \u0641\u0648\u0631\u06cc \u0647\u0645\u0647\u0654 \u0635\u0641\u062d\u0647\u200c\u0647\u0627";
        if (pageNumber < 1 || pageNumber > 4) throw new IllegalArgumentException("page");
        return "\u0645\u062a\u0646 \u0627\u062e\u0628\u0627\u0631 \u0641\u0648\u0631\u06cc \u0635\u0641\u062d\u0647\u0654 " + pageNumber;
    }

    static String title(int pageNumber) {
        // Called only as a check, so any number outside 0..4 throws IllegalArgumentException
        // before a title is built.
        source(pageNumber);
        return pageNumber == ALL_PAGES ? ALL_TITLE : "\u0627\u062e\u0628\u0627\u0631 \u0641\u0648\u0631\u06cc \u2014 \u0635\u0641\u062d\u0647\u0654 " + pageNumber;
    }

    static CharityAnnouncements.Message latest(
            List<CharityAnnouncements.Message> messages, int pageNumber
    ) {
        String exactTitle = title(pageNumber);
        CharityAnnouncements.Message latest = null;
        for (CharityAnnouncements.Message message : messages) {
            boolean current = exactTitle.equals(message.title);
            boolean legacyGlobal = ALL_TITLE.equals(message.title);
            if (current || legacyGlobal) {
                // The newest time wins, and on equal times the lexicographically larger id wins,
                // so list order does not matter; for page 0 both flags test the same title, and no
                // match returns null.
                if (latest == null || message.time > latest.time
                        || message.time == latest.time && message.id.compareTo(latest.id) > 0) {
                    latest = message;
                }
            }
        }
        return latest;
    }

    static CharityAnnouncements.Message latest(Context context, int pageNumber) {
        try {
            return latest(CharityAnnouncements.messages(context,
                    Ledger.active(context)), pageNumber);
        } catch (Exception ignored) {
            return null;
        }
    }

    static String text(Context context, int pageNumber) {
        CharityAnnouncements.Message message = latest(context, pageNumber);
        if (message != null) return message.text;
        // This call is outside any catch, so an invalid page number throws here.
        String source = source(pageNumber);
        // A revision of 0 gives an empty string rather than the resolved text.
        return UiTextUpdates.revision(context, source) == 0
                ? ""
                : UiTextUpdates.resolve(context, source);
    }

    static String display(Context context, int pageNumber) {
        String text = text(context, pageNumber);
        return text.trim().isEmpty() ? "\u0647\u0646\u0648\u0632 \u0645\u062a\u0646\u06cc \u0628\u0631\u0627\u06cc \u0627\u06cc\u0646 \u0635\u0641\u062d\u0647 \u062b\u0628\u062a \u0646\u0634\u062f\u0647 \u0627\u0633\u062a." : text;
    }

    static void style(TextView target) {
        target.setTextColor(BLUE);
        // The shadow radius is 3 dp in pixels (6 px at density 2), with zero offset on both axes.
        target.setShadowLayer(3f * target.getResources().getDisplayMetrics().density,
                0f, 0f, 0xb03385ff);
        target.setTypeface(AppTypography.font(target.getContext(), true));
    }
}
