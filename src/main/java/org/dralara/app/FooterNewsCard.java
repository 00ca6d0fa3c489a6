/*
 * A clickable right-to-left news card with a heading that shows the unread count and an excerpt
 * that fills the remaining height. onMeasure turns the space left under the header into a whole
 * number of excerpt lines, so the last visible line ends with an ellipsis instead of being cut
 * off. When no excerpt line fits, the excerpt is hidden. setHistoryAction can add a history button
 * beside the heading.
 */
package org.dralara.app;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Footer headline: adapts excerpt lines instead of clipping the final line. */
final class FooterNewsCard extends LinearLayout {
    private final LinearLayout header;
    final TextView heading;
    final TextView excerpt;

    FooterNewsCard(Context context, String author, String preview, int unreadCount, Runnable open) {
        super(context);
        setOrientation(VERTICAL);
        setLayoutDirection(LAYOUT_DIRECTION_RTL); setGravity(Gravity.TOP);
        setPadding(dp(12), dp(5), dp(12), dp(5));
        setBackground(OrganizationChrome.plate(context, 0xFF000000, 3));
        header = new LinearLayout(context); header.setGravity(Gravity.CENTER_VERTICAL);
        header.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        addView(header, new LayoutParams(-1, -2));
        heading = new TextView(context);
        // The count is added to the heading only when it is positive.
        heading.setText(unreadCount > 0 ? "اخبار فوری  •  " + unreadCount + " تازه" : "اخبار فوری");
        heading.setTextSize(12); heading.setTextColor(0xFF9EF2BA);
        heading.setTypeface(AppTypography.font(context, true)); heading.setIncludeFontPadding(false);
        heading.setSingleLine(true);
        header.addView(heading, new LayoutParams(0, -2, 1f));
        excerpt = new TextView(context);
        // A null or blank preview is replaced by a placeholder. The author prefix is added only
        // when both preview and author are non-blank, so the placeholder never gets an author.
        String summary = preview == null || preview.trim().isEmpty()
                ? "هنوز خبر تازه‌ای دریافت نشده است" : preview;
        if (preview != null && !preview.trim().isEmpty()
                && author != null && !author.trim().isEmpty()) summary = author + " — " + summary;
        excerpt.setText(summary);
        excerpt.setTextSize(11); PageUrgentNews.style(excerpt); excerpt.setIncludeFontPadding(false);
        // 100 lines is only a starting limit; onMeasure replaces it with the number of lines that
        // fit.
        excerpt.setMaxLines(100); excerpt.setGravity(Gravity.TOP | Gravity.RIGHT);
        excerpt.setEllipsize(TextUtils.TruncateAt.END);
        // A height of zero with weight 1 gives the excerpt all the height left after the header.
        LayoutParams params = new LayoutParams(-1, 0, 1f);
        params.topMargin = dp(3); addView(excerpt, params);
        setClickable(true); setFocusable(true);
        // The description is built once from the constructor texts and is not updated when lines
        // are trimmed.
        setContentDescription(heading.getText() + "؛ " + excerpt.getText() + "؛ برای خواندن متن کامل لمس کنید");
        setOnClickListener(ignored -> open.run());
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Available height is the measured height minus the padding, the header and the excerpt's
        // 3dp top margin.
        int available = getMeasuredHeight() - getPaddingTop() - getPaddingBottom()
                - header.getMeasuredHeight() - dp(3);
        // The floor of 1 keeps the division below from failing when the line height is 0.
        int lineHeight = Math.max(1, excerpt.getLineHeight());
        int visibility = available >= lineHeight ? VISIBLE : GONE;
        // Example: 50px available with 16px lines gives 3 lines; 10px available hides the excerpt,
        // and lines stays 1.
        int lines = Math.max(1, available / lineHeight);
        // A second measure pass runs only when visibility or the line limit actually changed, so a
        // settled layout is measured once.
        if (excerpt.getVisibility() != visibility || excerpt.getMaxLines() != lines) {
            excerpt.setVisibility(visibility); excerpt.setMaxLines(lines);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Each call adds another button after the weighted heading; nothing removes an earlier one.
     */
    void setHistoryAction(Runnable open) {
        header.addView(new NewsHistoryButton(getContext(), open),
                new LayoutParams(-2, dp(32)));
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
