/*
 * Shows a tappable right-to-left Persian notice card with a heading and a short detail line.
 * Tapping it opens a dimmed dialog that holds the full explanation in a scrolling panel with a
 * close button. While the card is attached, shown, focused, visible and animators are enabled, the
 * heading's opacity pulses. The attach, focus and visibility callbacks all route through update(),
 * which starts or stops that pulse. rtl() isolates the Latin tokens so they sit correctly inside
 * Persian text.
 */
package org.dralara.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.BidiFormatter;
import android.text.TextDirectionHeuristics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class QrFreshnessNotice extends LinearLayout {
    /**
     * Shared accent colour for the heading, the panel accent, the card frame, the panel title and
     * the close button.
     */
    static final int BLUE = 0xFF246892;

    /**
     * Full dialog text; paragraphs are split by blank lines, and it is passed through rtl() before
     * display.
     */
    static final String EXPLANATION =
            "QR روی برگهٔ چاپ‌شده، بعد از چاپ عوض نمی‌شود. این کد به نشانیِ همان نسخهٔ برگه اشاره می‌کند. ممکن است آن نشانی بعدها از دسترس خارج شود؛ مثلاً دامنه یا میزبان دیگر فعال نباشد یا دسترسی به آن محدود شود.\n\n" +
            "تاریخ بالای برگه نشان می‌دهد PDF چه روزی تهیه شده است؛ قدیمی‌شدن تاریخ به‌تنهایی برگه را باطل نمی‌کند. " +
            "مهم این است که QR هنوز صفحهٔ دریافت را باز کند.\n\n" +
            "برای پویا ماندن این مسیر، قبل از چاپ تعداد زیاد یک نمونه را اسکن کنید. " +
            "اگر لینک قدیمی باز نشد، در نسخهٔ فعال برنامه از «دریافت فایل PDF» برگهٔ تازه بگیرید و دوباره چاپ کنید. " +
            "برنامه هنگام ساخت PDF، نشانی شناخته‌شدهٔ دریافت را بررسی می‌کند؛ اگر میزبان معتبر عوض شده باشد، برگهٔ تازه می‌تواند QR تازه داشته باشد.\n\n" +
            "ممکن است لازم باشد در نوبت‌های بعدی دوباره برگهٔ تازه بگیرید و چاپ را تکرار کنید. قرار است نسخه‌های تازه در دسترس بمانند؛ QR کاغذِ قدیمی خودش به نشانی جدید تبدیل نمی‌شود.";

    final TextView heading;
    final TextView detail;
    /**
     * Non-null only while the heading animation is running; update() creates it, and update() and
     * onDetachedFromWindow() clear it.
     */
    private ValueAnimator pulse;

    QrFreshnessNotice(Context context) {
        super(context);
        setTag("qr-freshness-notice");
        setOrientation(VERTICAL);
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setPadding(dp(12), dp(10), dp(12), dp(11));
        setBackground(CommunityWorkflowChrome.plate(context, 0xFFF1F6F8, 0xFFB7C9CF, 14));
        CommunityTheme.preserveDesign(this);
        setMinimumHeight(dp(48));

        heading = new TextView(context);
        heading.setText("برگه‌های چاپی را به‌روز نگه دارید");
        heading.setTextDirection(View.TEXT_DIRECTION_RTL);
        heading.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        heading.setTag("qr-freshness-heading");
        heading.setTextColor(BLUE);
        heading.setTextSize(14);
        heading.setTypeface(AppTypography.font(context, true));
        heading.setGravity(Gravity.CENTER);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height.
        addView(heading, new LayoutParams(-1, -2));

        detail = new TextView(context);
        detail.setText(rtl("QR روی کاغذ ثابت است؛ اگر باز نشد، برگهٔ تازه بگیرید و دوباره چاپ کنید.\n" +
                "برای توضیح بیشتر این کادر را لمس کنید."));
        detail.setTextDirection(View.TEXT_DIRECTION_RTL);
        detail.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        detail.setTextColor(0xFF183044);
        detail.setTextSize(11);
        detail.setTypeface(AppTypography.font(context, true));
        detail.setGravity(Gravity.CENTER);
        detail.setLineSpacing(dp(2), 1.05f);
        detail.setPadding(0, dp(4), 0, 0);
        addView(detail, new LayoutParams(-1, -2));
        setContentDescription("راهنمای به‌روز نگه‌داشتن برگه و QR؛ برای توضیح کامل بزنید");
        setClickable(true);
        setFocusable(true);
        // The card is clickable and focusable, so a tap or keyboard activation opens the
        // explanation dialog.
        setOnClickListener(ignored -> showExplanation());
    }

    /** Keeps contextual English tokens from reordering Persian explanatory text. */
    static String rtl(String value) {
        // The formatter assumes an RTL context, and unicodeWrap with the LTR heuristic isolates
        // each token. replace() wraps every occurrence, including one inside a longer Latin word.
        BidiFormatter formatter = BidiFormatter.getInstance(true);
        return value
                .replace("QR", formatter.unicodeWrap("QR", TextDirectionHeuristics.LTR))
                .replace("PDF", formatter.unicodeWrap("PDF", TextDirectionHeuristics.LTR));
    }

    /**
     * Static so the panel can be built without a notice instance; onClose runs when the close
     * button is pressed.
     */
    static MissionCard explanationPanel(Context context, Runnable onClose) {
        MissionCard panel = new MissionCard(context, true);
        panel.setTag("qr-explanation-panel");
        panel.setMissionAccent(BLUE);
        panel.setOrientation(VERTICAL);
        panel.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        CommunityWorkflowChrome.card(panel, BLUE);
        int padding = MissionGuideChrome.dp(context, 14);
        // Top and bottom padding depend on whether CommunityTheme is enabled: 10 and 12 dp when it
        // is, -33 and 3 dp otherwise.
        panel.setPadding(padding, MissionGuideChrome.dp(context, CommunityTheme.enabled(context) ? 10 : -33),
                padding, MissionGuideChrome.dp(context, CommunityTheme.enabled(context) ? 12 : 3));

        // Added before the scroll view, so the title sits above the body text.
        MissionGuideChrome.text(panel, "برگهٔ تازه؛ مسیر تازه", 18, true, BLUE).setGravity(Gravity.CENTER);

        ScrollView scroll = new ScrollView(context);
        TextView body = new TextView(context);
        body.setTag("qr-explanation-text");
        body.setText(rtl(EXPLANATION));
        body.setTextDirection(View.TEXT_DIRECTION_RTL);
        body.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        body.setGravity(Gravity.CENTER);
        body.setTextColor(0xFF183044);
        body.setTextSize(14);
        body.setTypeface(AppTypography.font(context, false));
        body.setLineSpacing(MissionGuideChrome.dp(context, 3), 1f);
        body.setPadding(0, MissionGuideChrome.dp(context, 8), 0, MissionGuideChrome.dp(context, 12));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        // The scroll height is fixed at 46% of screen height, so a 2000 px screen gives 920 px.
        // Long text scrolls while the close button stays visible below it.
        panel.addView(scroll, new LayoutParams(-1,
                (int) (context.getResources().getDisplayMetrics().heightPixels * 0.46f)));
        GroupMissionButton close = MissionGuideChrome.action(panel, "متوجه شدم", BLUE, onClose);
        close.setTag("qr-explanation-close");
        close.setMotionEnabled(false);
        return panel;
    }

    private void showExplanation() {
        Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Passing dialog::dismiss as onClose lets the panel's button close this dialog.
        MissionCard panel = explanationPanel(getContext(), dialog::dismiss);
        CommunityTheme.follow(panel);
        dialog.setContentView(panel);
        Window window = dialog.getWindow();
        // A transparent window background lets the panel's own card shape show, over a 72% dim of
        // the screen behind.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.72f);
        dialog.show();
        // The window is attached only when an Activity can be resolved from the context.
        Activity activity = UiTextWindows.activity(getContext());
        if (activity != null) UiTextWindows.attach(activity, window);
        // Width is set after show() to 94% of screen width, so 1080 px gives 1015 px; height wraps
        // the panel.
        window.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.94f),
                LayoutParams.WRAP_CONTENT);
    }

    private int dp(int value) {
        return MissionGuideChrome.dp(getContext(), value);
    }

    /**
     * Returns early if heading is still unset, which can happen if a callback fires during the
     * superclass constructor.
     */
    private void update() {
        if (heading == null) return;
        // If any condition fails, the pulse stops and the heading returns to full opacity, so it
        // is never left half-faded.
        if (!isAttachedToWindow() || !isShown() || !hasWindowFocus()
                || getWindowVisibility() != VISIBLE || !ValueAnimator.areAnimatorsEnabled()) {
            if (pulse != null) { pulse.cancel(); pulse = null; }
            heading.setAlpha(1f);
            return;
        }
        // An animation is already running, so none is started twice.
        if (pulse != null) return;
        pulse = ValueAnimator.ofFloat(0f, 1f);
        pulse.setDuration(1200L);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.addUpdateListener(animation -> {
            float phase = (Float) animation.getAnimatedValue();
            // Alpha moves between 0.72 and 1.0; for example, phase 0.5 gives 0.86. REVERSE mode
            // fades over 1.2 s each way.
            heading.setAlpha(0.72f + 0.28f * phase);
        });
        pulse.start();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        update();
    }

    @Override protected void onDetachedFromWindow() {
        // Cancels directly rather than calling update(), so no animator outlives the window.
        if (pulse != null) { pulse.cancel(); pulse = null; }
        super.onDetachedFromWindow();
    }

    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // A focus change can make the pulse start or stop, so the conditions are checked again.
        update();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // A window visibility change can make the pulse start or stop, so the conditions are
        // checked again.
        update();
    }
}
