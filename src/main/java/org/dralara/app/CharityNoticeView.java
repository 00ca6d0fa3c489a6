/*
 * Shows a right-to-left notice card with a drawn speech-bubble emblem, a title, a body preview, an
 * optional badge, an optional hint line and, if added, a history button in the header. setNotice
 * stores the full title and body, then derives the preview, badge, hint, clickability and spoken
 * description from them. A tap runs the details callback only while the stored body has non-blank
 * text. setCompact and setExpanded resize the same child views, and reach the emblem as header
 * child 0. In expanded mode the body fills the remaining height, and onMeasure cuts its line limit
 * to the lines that fit.
 */
package org.dralara.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class CharityNoticeView extends LinearLayout {
    /**
     * Colors for main text, placeholder text, and the badge and hint accent.
     */
    private static final int INK = 0xffe4f0ed;
    private static final int MUTED = 0xffacc4c6;
    private static final int ACCENT = 0xff8ad7c8;
    private final TextView heading;
    private final TextView body;
    private final TextView openHint;
    private final TextView unreadBadge;
    private final GradientDrawable plate;
    private final LinearLayout header;
    /**
     * fullTitle is the trimmed title or the fallback. fullBody keeps the whole message even when
     * only a preview is shown, and setUnread and the getters read it back.
     */
    private String fullTitle = "اطلاعات فوری";
    private String fullBody = "";
    private boolean compact;
    private boolean expanded;
    private boolean unread;

    CharityNoticeView(Context context, Runnable openDetails) {
        super(context);
        setOrientation(VERTICAL);
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setGravity(Gravity.TOP);
        setFocusable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        // plate is the content layer of the ripple, and setExpanded later changes its colors, so
        // it must stay a GradientDrawable.
        plate = new CommandPanel(context, 0xb80f241b);
        ColorStateList motion =
                ColorStateList.valueOf(0x240b9992);
        // With a null mask the ripple is clipped by the plate content.
        setBackground(new RippleDrawable(motion, plate, null));
        header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        NoticeEmblem emblem = new NoticeEmblem(context);
        LinearLayout.LayoutParams emblemParams = new LayoutParams(dp(34), dp(34));
        emblemParams.setMarginEnd(dp(9));
        header.addView(emblem, emblemParams);
        heading = label(16, INK, true);
        heading.setMaxLines(2);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 makes the heading take the header width left beside the emblem,
        // the badge and any history button.
        header.addView(heading, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        unreadBadge = label(10, ACCENT, true);
        unreadBadge.setText("جدید");
        unreadBadge.setGravity(Gravity.CENTER);
        unreadBadge.setPadding(dp(8), dp(3), dp(8), dp(3));
        GradientDrawable badge = new GradientDrawable();
        badge.setColor(0xff28534f);
        badge.setCornerRadius(dp(12));
        unreadBadge.setBackground(badge);
        LayoutParams badgeParams =
                new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        badgeParams.setMarginStart(dp(7));
        header.addView(unreadBadge, badgeParams);
        body = label(15, INK, false);
        body.setLineSpacing(dp(3), 1f);
        body.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams bodyParams =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bodyParams.topMargin = dp(10);
        addView(body, bodyParams);
        openHint = label(11, ACCENT, true);
        openHint.setText("مشاهدهٔ متن کامل  ←");
        openHint.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        LayoutParams hintParams =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        hintParams.topMargin = dp(8);
        addView(openHint, hintParams);
        // The guard reads fullBody when the tap happens, so a notice set later enables opening. A
        // null openDetails makes taps do nothing.
        setOnClickListener(ignored -> {
            if (!fullBody.trim().isEmpty() && openDetails != null) openDetails.run();
        });
        // setCompact must run after the emblem is added, because it reads header child 0.
        // setNotice then shows the fallback title with the placeholder body.
        setCompact(false);
        setNotice(fullTitle, "", false);
    }

    private TextView label(int sp, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setTypeface(AppTypography.font(getContext(), bold));
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        view.setGravity(Gravity.RIGHT | Gravity.TOP);
        view.setIncludeFontPadding(false);
        // Each label is hidden from accessibility, so the container's description from setNotice
        // is what gets spoken.
        view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    /**
     * A null or blank title falls back to the default, and a null message becomes empty. A
     * whitespace-only message counts as no message: muted placeholder text, no badge, no hint and
     * a card that can't be clicked.
     */
    void setNotice(String title, String message, boolean isNewUpdate) {
        fullTitle = title == null || title.trim().isEmpty()
                ? "اطلاعات فوری" : title.trim();
        fullBody = message == null ? "" : message;
        unread = isNewUpdate;
        boolean hasMessage = !fullBody.trim().isEmpty();
        heading.setText(fullTitle);
        // The cap counts code points, not chars, so a surrogate pair is never cut in half. For
        // example, a 1,200-code-point body shows its first 1,000 code points plus an ellipsis,
        // while a body of exactly 1,000 is shown whole.
        int codePoints = fullBody.codePointCount(0, fullBody.length());
        String preview = codePoints > 1_000
                ? fullBody.substring(0, fullBody.offsetByCodePoints(0, 1_000)) + "…"
                : fullBody;
        body.setText(hasMessage
                ? preview
                : "پیام خیریه در این بخش نمایش داده می‌شود.");
        body.setTextColor(hasMessage ? INK : MUTED);
        unreadBadge.setVisibility(hasMessage && unread ? VISIBLE : GONE);
        openHint.setVisibility(hasMessage ? VISIBLE : GONE);
        setClickable(hasMessage);
        // The description uses fullBody rather than the preview, so a screen reader gets the
        // complete message even past the cap.
        setContentDescription(fullTitle + "؛ " + (hasMessage
                ? (unread ? "پیام تازه؛ " : "") + fullBody
                + "؛ برای خواندن متن کامل بزنید"
                : "هنوز اطلاعیه‌ای دریافت نشده است"));
    }

    /**
     * Each call adds one more button at the end of the header, after the badge, and nothing
     * removes earlier ones.
     */
    void setHistoryAction(Runnable openHistory) {
        NewsHistoryButton history = new NewsHistoryButton(getContext(), openHistory);
        header.addView(history, new LayoutParams(LayoutParams.WRAP_CONTENT, dp(36)));
    }

    /**
     * Tags the body with UiTextWindows.SKIP before PageUrgentNews restyles it.
     */
    void setPageNewsStyle() {
        body.setTag(UiTextWindows.SKIP);
        PageUrgentNews.style(body);
    }

    /**
     * Re-runs setNotice with the stored values. The stored title is already trimmed or the
     * fallback, so it comes back unchanged.
     */
    void setUnread(boolean isUnread) {
        setNotice(fullTitle, fullBody, isUnread);
    }

    /**
     * Switches between compact and normal metrics, for example 10 dp against 16 dp padding and a
     * 100 dp against 154 dp minimum height. Body height and weight are left alone, so expanded
     * sizing is undone only through setExpanded(false).
     */
    void setCompact(boolean value) {
        compact = value;
        int pad = value ? 10 : 16;
        setPadding(dp(pad), dp(pad), dp(pad), dp(pad));
        heading.setTextSize(value ? 15 : 16);
        body.setTextSize(value ? 13 : 15);
        body.setLineSpacing(dp(value ? 1 : 3), 1f);
        body.setMaxLines(value ? 2 : 4);
        openHint.setTextSize(value ? 10 : 11);
        LayoutParams emblem = (LayoutParams) header.getChildAt(0).getLayoutParams();
        emblem.width = emblem.height = dp(value ? 28 : 34);
        header.getChildAt(0).setLayoutParams(emblem);
        LayoutParams bodyParams = (LayoutParams) body.getLayoutParams();
        bodyParams.topMargin = dp(value ? 5 : 10);
        body.setLayoutParams(bodyParams);
        LayoutParams hintParams = (LayoutParams) openHint.getLayoutParams();
        hintParams.topMargin = dp(value ? 4 : 8);
        openHint.setLayoutParams(hintParams);
        setMinimumHeight(dp(value ? 100 : 154));
    }

    /**
     * Collapsing first returns the body to wrap-content height with no weight, then reapplies
     * normal metrics. Expanding applies normal metrics first, because setCompact resets padding,
     * sizes, margins and minimum height, and then overrides them with larger ones.
     */
    void setExpanded(boolean value) {
        expanded = value;
        // Both gradient stops are the same color, so the plate is painted flat.
        plate.setColors(new int[]{0xb80f241b, 0xb80f241b});
        if (!value) {
            LayoutParams bodyParams = (LayoutParams) body.getLayoutParams();
            bodyParams.height = LayoutParams.WRAP_CONTENT;
            bodyParams.weight = 0f;
            body.setLayoutParams(bodyParams);
            setCompact(false);
            return;
        }
        setCompact(false);
        setGravity(Gravity.TOP);
        setPadding(dp(22), dp(24), dp(22), dp(20));
        heading.setTextSize(22);
        body.setTextSize(18);
        body.setGravity(Gravity.RIGHT | Gravity.TOP);
        body.setLineSpacing(dp(6), 1f);
        // 100 is only a starting ceiling. onMeasure lowers it to the lines that fit.
        body.setMaxLines(100);
        LayoutParams bodyParams = (LayoutParams) body.getLayoutParams();
        // Zero height with weight 1 lets the body take the vertical space left after the header
        // and hint.
        bodyParams.height = 0;
        bodyParams.weight = 1;
        bodyParams.topMargin = dp(24);
        body.setLayoutParams(bodyParams);
        openHint.setTextSize(13);
        LayoutParams emblem = (LayoutParams) header.getChildAt(0).getLayoutParams();
        emblem.width = emblem.height = dp(42);
        header.getChildAt(0).setLayoutParams(emblem);
        setMinimumHeight(0);
    }

    /**
     * In expanded mode the limit goes back to 100 before measuring, so more lines can appear after
     * the card grows. After the first pass, it counts lines whose bottom lies within the body
     * height minus its compound padding. For example, an inner height of 300 px with line bottoms
     * at 90, 180, 270 and 360 gives 3 lines. At least one line is kept, and the card is measured
     * again only when the limit changes, so the last visible line ends with an ellipsis.
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        if (expanded) body.setMaxLines(100);
        super.onMeasure(widthSpec, heightSpec);
        if (!expanded || body.getLayout() == null) return;
        int height = Math.max(0, body.getMeasuredHeight()
                - body.getCompoundPaddingTop() - body.getCompoundPaddingBottom());
        Layout layout = body.getLayout();
        int lines = 0;
        while (lines < layout.getLineCount() && layout.getLineBottom(lines) <= height) lines++;
        lines = Math.max(1, lines);
        if (body.getMaxLines() != lines) {
            body.setMaxLines(lines);
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    String noticeTitle() { return fullTitle; }
    String noticeBody() { return fullBody; }
    /**
     * Reports false when there is no message even if the flag is set, which matches when the badge
     * is shown.
     */
    boolean isUnread() { return unread && !fullBody.trim().isEmpty(); }

    /**
     * Converts dp to pixels with rounding, for example 34 dp at density 2.75 gives 93.5, which
     * rounds to 94 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static final class NoticeEmblem extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        NoticeEmblem(Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * Draws in a 34-unit design box, scaled to the view's shorter side and centered: a filled
         * circle, then a stroked speech bubble with a tail and two text lines.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float size = Math.min(getWidth(), getHeight());
            float left = (getWidth() - size) / 2f;
            float top = (getHeight() - size) / 2f;
            canvas.save();
            canvas.translate(left, top);
            float scale = size / 34f;
            canvas.scale(scale, scale);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff27675e);
            canvas.drawCircle(17, 17, 17, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.65f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(0xfff1ffff);
            path.reset();
            path.moveTo(9, 9);
            path.lineTo(25, 9);
            path.lineTo(25, 23);
            path.lineTo(18, 23);
            path.lineTo(13, 27);
            path.lineTo(13, 23);
            path.lineTo(9, 23);
            path.close();
            canvas.drawPath(path, paint);
            canvas.drawLine(12, 14, 22, 14, paint);
            canvas.drawLine(12, 18, 20, 18, paint);
            canvas.restore();
        }
    }
}
