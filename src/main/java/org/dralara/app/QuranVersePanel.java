package org.dralara.app;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

// Single-line marquee that rotates the stage's Quran verse and its Persian meaning; tap opens the full reading.
final class QuranVersePanel extends FrameLayout {
    static final int DEFAULT_HEIGHT_DP = 56;
    private static final int TEXT = 0xFFA6FFC0;
    private final TextView text;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::advance;
    private final int stage;
    private String passageLabel = "";
    private String translationName = "معنی روان فارسی";
    private String lastValue = "";
    private int displayed = -1;
    private boolean attached, compactReading, topBandReading;
    private float preferredTextPixels;
    private long due;
    private List<QuranVerses.Slide> slides = Collections.emptyList();

    QuranVersePanel(Context context) { this(context, 1); }

    QuranVersePanel(Context context, int stage) {
        super(context);
        this.stage = stage;
        setTag(UiTextWindows.SKIP);
        setBackground(OrganizationChrome.plate(context, Color.BLACK, 3));
        text = new TextView(context);
        text.setTextColor(TEXT);
        text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        text.setTextDirection(View.TEXT_DIRECTION_RTL);
        text.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        text.setIncludeFontPadding(false);
        text.setSingleLine(true);
        text.setMarqueeRepeatLimit(1);
        text.setHorizontalFadingEdgeEnabled(true);
        text.setFadingEdgeLength(dp(8));
        text.setShadowLayer(dp(3), 0, 0, 0xE032FF70);
        text.setPadding(dp(14), 0, dp(14), 0);
        text.setTranslationY(dp(2));
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        text.setOnClickListener(view -> {
            if (getContext() instanceof MainActivity) {
                MainActivity activity = (MainActivity) getContext();
                if (activity.textLab != null && activity.textLab.active()) {
                    activity.textLab.openQuranCatalog(stage);
                    return;
                }
            }
            showFullReading();
        });
        refresh();
    }

    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    void setCompactReadingStyle() {
        compactReading = true;
        text.setTranslationY(0f);
        text.setGravity(Gravity.CENTER);
        text.setIncludeFontPadding(true);
        text.setPadding(dp(12), 0, dp(12), 0);
        present(Math.max(0, displayed));
        schedule();
    }

    void setTopBandReadingStyle() {
        setCompactReadingStyle();
        topBandReading = true;
        preferredTextPixels = text.getTextSize();
        fitTopBandText();
    }

    // Shrinks the text so one line fits the band height, never above the preferred size.
    private void fitTopBandText() {
        if (!topBandReading || preferredTextPixels <= 0f) return;
        int height = text.getHeight() > 0 ? text.getHeight() : text.getMeasuredHeight();
        float available = height - text.getCompoundPaddingTop() - text.getCompoundPaddingBottom() - dp(2);
        if (available <= 0f) return;
        Paint measure = new Paint(text.getPaint());
        measure.setTextSize(preferredTextPixels);
        Paint.FontMetrics metrics = measure.getFontMetrics();
        float natural = Math.max(metrics.bottom - metrics.top, metrics.descent - metrics.ascent);
        if (natural <= 0f) return;
        float fitted = preferredTextPixels * Math.min(1f, available / natural);
        if (Math.abs(text.getTextSize() - fitted) > 0.1f) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fitted);
        }
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        fitTopBandText();
    }

    private boolean active() {
        return attached && getWindowVisibility() == VISIBLE && hasWindowFocus() && isShown();
    }

    private String value(String key, String fallback) {
        UiTextUpdates.Patch patch =
                UiTextUpdates.current(getContext()).get(UiTextUpdates.key(key));
        String immediate = UiTextOriginal.replacement(
                getContext(), false, key, patch == null ? null : patch.value);
        return immediate == null ? (patch == null ? fallback : patch.value) : immediate;
    }

    private void refresh() {
        String defaultArabic = value(QuranVerses.sourceForStage(stage), QuranVerses.initial(stage));
        String defaultMeaning = defaultArabic.equals(QuranVerses.initial(stage))
                ? QuranVerses.meaning(stage) : "";
        String arabic = defaultArabic;
        String meaning = value(QuranVerses.meaningSourceForStage(stage), defaultMeaning);
        passageLabel = QuranVerses.label(stage);
        translationName = "معنی روان فارسی";
        String selection = QuranCatalog.selectionSource(stage);
        UiTextUpdates.Patch selected =
                UiTextUpdates.current(getContext()).get(UiTextUpdates.key(selection));
        if (selected != null) {
            try {
                QuranCatalog catalog = QuranCatalog.get(getContext());
                QuranCatalog.Verse verse = catalog.find(selected.value);
                if (verse != null) {
                    arabic = catalog.displayArabic(verse);
                    meaning = verse.meaning;
                    passageLabel = catalog.label(verse);
                    translationName = "ترجمه\u0654 " + catalog.translation;
                }
            } catch (Exception failed) {
                Log.w("QuranCatalog", "Selected Quran reference could not be loaded; "
                        + "previous defaults retained.");
            }
        }
        String signature = arabic + "\u0000" + meaning + "\u0000" + passageLabel;
        if (!lastValue.equals(signature)) {
            lastValue = signature;
            slides = QuranVerses.bilingual(arabic, meaning);
            displayed = -1;
            due = 0L;
        }
        if (displayed < 0) present(0);
        schedule();
    }

    private void present(int index) {
        text.setSelected(false);
        due = 0L;
        displayed = slides.isEmpty() ? -1 : index;
        boolean persian = displayed >= 0 && slides.get(displayed).persian;
        text.setTag(persian ? "quran-meaning" : "quran-verse");
        boolean fallbackPhraseVisible = displayed >= 0
                && UiTextOriginal.enabled(getContext(), false)
                && UiTextOriginal.phrase(false).equals(slides.get(displayed).text);
        text.setTypeface(persian || fallbackPhraseVisible
                ? AppTypography.font(getContext(), false) : AppTypography.quran(getContext()));
        text.setTextSize(UiFontUpdates.effective(getContext(),
                persian ? QuranVerses.meaningSourceForStage(stage)
                        : QuranVerses.sourceForStage(stage),
                persian ? (compactReading ? 16 : 18) : (compactReading ? 21 : 25)));
        preferredTextPixels = text.getTextSize();
        text.setText(displayed < 0 ? "" : slides.get(displayed).text);
        text.setContentDescription(passageLabel + "؛ "
                + (persian ? translationName + "؛ " : "متن عربی؛ ")
                + text.getText() + "؛ لمس برای خواندن کامل");
        fitTopBandText();
    }

    private void advance() {
        if (!active() || slides.size() < 2) return;
        present((displayed + 1) % slides.size());
        schedule();
    }

    private void schedule() {
        handler.removeCallbacks(tick);
        boolean animate = active() && ValueAnimator.areAnimatorsEnabled();
        text.setEllipsize(animate ? TextUtils.TruncateAt.MARQUEE : TextUtils.TruncateAt.END);
        text.setSelected(animate);
        if (active() && slides.size() > 1) {
            long now = SystemClock.elapsedRealtime();
            if (due == 0L) {
                float width = text.getWidth() - text.getCompoundPaddingLeft() - text.getCompoundPaddingRight();
                if (width <= 0f) width = dp(280);
                long duration = QuranVerses.readingDuration(text.getPaint().measureText(
                        text.getText().toString()), width, getResources().getDisplayMetrics().density);
                due = now + duration;
            }
            handler.postDelayed(tick, Math.max(100L, due - now));
        }
    }

    private void stop() {
        handler.removeCallbacks(tick);
        text.setSelected(false);
        due = 0L;
    }

    private void showFullReading() {
        if (slides.isEmpty()) return;
        ScrollView scroll = new ScrollView(getContext());
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(18), dp(12), dp(18), dp(12));
        scroll.addView(column);
        for (QuranVerses.Slide slide : slides) {
            TextView view = new TextView(getContext());
            view.setTag(UiTextWindows.SKIP);
            view.setText(slide.persian ? translationName + "\n" + slide.text : slide.text);
            view.setTextSize(UiFontUpdates.effective(getContext(),
                    slide.persian ? QuranVerses.meaningSourceForStage(stage)
                            : QuranVerses.sourceForStage(stage),
                    slide.persian ? 18f : 27f));
            view.setTextColor(TEXT);
            view.setTypeface(slide.persian ? AppTypography.font(getContext(), false)
                    : AppTypography.quran(getContext()));
            view.setTextDirection(View.TEXT_DIRECTION_RTL);
            view.setGravity(Gravity.RIGHT);
            view.setLineSpacing(dp(5), 1.1f);
            view.setPadding(0, dp(8), 0, dp(12));
            column.addView(view, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        TextView source = new TextView(getContext());
        source.setText("متن عربی: پروژه\u0654 تنزیل\nhttps://tanzil.net");
        source.setTextColor(0xFF91B69E);
        source.setTextSize(11f);
        Linkify.addLinks(source, Linkify.WEB_URLS);
        source.setMovementMethod(LinkMovementMethod.getInstance());
        column.addView(source);
        AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle(passageLabel)
                .setView(scroll).setPositiveButton("بستن", null).create();
        dialog.show();
        OrganizationChrome.dialog(dialog);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        refresh();
    }

    @Override protected void onDetachedFromWindow() {
        attached = false;
        stop();
        super.onDetachedFromWindow();
    }

    // The super constructor may call this before the fields are assigned.
    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (handler == null || text == null) return;
        if (visibility == VISIBLE) refresh(); else stop();
    }

    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) refresh(); else stop();
    }
}
