/*
 * Builds the Android screen for one page of a group's four-page community journey, showing
 * campaign figures, a Quran verse strip, urgent news, supporting missions, a Bluetooth row and a
 * stage timeline. The constructor calls build, which adds each section as a direct child with a
 * string tag. reorderPage then finds those tags, pulls the pieces out and regroups them into one
 * scrolling column, with a scroll hint, an optional action dock and the timeline fixed below it.
 * Pages 1 to 3 carry task content and actions, and page 4 carries closing guidance and a larger
 * news card. The invite and pledge actions read the group again from the owner's ledger, and a
 * snapshot that no longer matches sends the user back to the current step or fails with a message.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Every value is read once at construction and nothing here refreshes it, so ledger or summary
 * changes appear only when a new instance is built.
 */
final class CommunityJourneyScreen extends LinearLayout {
    /**
     * Page n shows stage STEPS[n - 1], so page 4 stands for stage 5, and selected must stay within
     * 1..4 for every array lookup in the class.
     */
    static final int[] STEPS = {1, 2, 3, 5};
    /**
     * Closing guidance shown only on page 4, inside the scrolling box that finalPage builds and
     * reorderPage later lifts into the top explanation.
     */
    static final String FINAL_GUIDE =
            "تا رسیدن خبر نهایی برای حرکت، کنار هم بمانیم. تا جایی که می‌توانید برنامه را برای دیگران بفرستید و برگهٔ فراخوان را منتشر کنید.\n"
            + "برنامه‌نویسان هم با راه‌اندازی میزبان‌های بیشتر، به روشن‌ماندن شبکه و بالا ماندن پرچم کمک کنند.";
    /**
     * owner also serves as the Context, and group is the snapshot passed in, used for counts and
     * lock messages, while invite and pledge actions fetch the live group by id.
     */
    final MainActivity owner; final Context context; final Ledger.Group group;
    /**
     * actual is the group's stage at construction and selected is the 1-based page number, while
     * members and capacity drive the remaining-count texts.
     */
    final int actual; final int selected; final int members; final int capacity;
    /**
     * total and cents come from the stored global summary when there is one, and otherwise from
     * this group alone, and density converts dp to pixels.
     */
    final long total; final long cents; final float density;
    final int ink = 0xFF183044; final int green = 0xFF087E68; final int muted = 0xFF586A74;
    /**
     * Set by primaryAction on pages 1 and 2 only, and left null on pages 3 and 4.
     */
    TextView primary;

    /**
     * The requested stage is used only when GuidedJourneyScreen.valid accepts it, otherwise the
     * group's own stage is used, and StageLabels.number turns that stage into the page number.
     * build runs after every field is set because the builders read them, and UiTextWindows.apply
     * then walks the finished tree.
     */
    CommunityJourneyScreen(MainActivity owner, Ledger.Group group, int requested) {
        super(owner); this.owner = owner; context = owner; this.group = group;
        actual = group.stage(); selected = StageLabels.number(GuidedJourneyScreen.valid(requested) ? requested : actual);
        members = group.members.size(); capacity = group.capacity;
        GlobalCampaignSummary summary = GlobalCampaignSummary.load(owner);
        total = summary == null ? members : summary.memberCount;
        cents = summary == null ? group.intentionTotal() : summary.pendingCents;
        density = owner.getResources().getDisplayMetrics().density;
        setOrientation(VERTICAL); setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setPadding(dp(18), dp(10), dp(18), dp(8));
        setTag("community-journey"); setBackgroundColor(Color.TRANSPARENT);
        build(); UiTextWindows.apply(this);
        if (owner.appearance != null) owner.appearance.useJourneyHero();
    }
    /**
     * Shifts each ASCII digit by its offset from the Extended Arabic-Indic zero and leaves other
     * characters alone, so 42 becomes "۴۲" and -5 keeps its minus sign before "۵".
     */
    static String persian(int value) { StringBuilder out = new StringBuilder();
        for (char digit : Integer.toString(value).toCharArray()) out.append(digit >= '0' && digit <= '9' ? (char) ('۰' + digit - '0') : digit); return out.toString(); }
    /**
     * The page is locked while its stage lies ahead of the group's stage: with actual 2, page 3
     * (stage 3) is locked and page 2 is not.
     */
    boolean locked() { return STEPS[selected - 1] > actual; }
    /**
     * Rounds to the nearest pixel, so with a density of 2.75 a value of 18 gives 49.5, which
     * becomes 50.
     */
    int dp(float value) { return Math.round(value * density); }
    /**
     * Stage 0 is what returnToCurrent and runPrimary pass to bring the user back to the current
     * step.
     */
    void go(int stage) { owner.browseGuidedStage(stage); }
    /**
     * A stroke colour of 0 means no border at all, and when there is a border it is 1dp wide. The
     * radius is in dp.
     */
    GradientDrawable shape(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(fill); drawable.setCornerRadius(dp(radius));
        if (stroke != 0) drawable.setStroke(dp(1), stroke); return drawable;
    }
    /**
     * Every text on this screen starts from this centred right-to-left label in the app font,
     * without font padding and with a 2dp, 1.1x line spacing.
     */
    TextView label(String value, int size, int color, boolean bold) {
        TextView view = new TextView(context); view.setText(value); view.setTextSize(size); view.setTextColor(color);
        view.setTypeface(AppTypography.font(context, bold)); view.setTextDirection(View.TEXT_DIRECTION_RTL);
        view.setGravity(Gravity.CENTER); view.setIncludeFontPadding(false); view.setLineSpacing(dp(2), 1.1f); return view;
    }
    LinearLayout column() { LinearLayout out = new LinearLayout(context); out.setOrientation(VERTICAL); out.setLayoutDirection(LAYOUT_DIRECTION_RTL); return out; }
    /**
     * Adds the label at full width and wrapped height under a top margin, and returns it so
     * callers can tag it or fill a template.
     */
    TextView text(LinearLayout layout, String value, int size, int color, boolean bold, int top) {
        TextView view = label(value, size, color, bold);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(top); layout.addView(view, params); return view; }
    /**
     * Full-width params with a fixed height in dp, used for the rows that build adds before
     * reorderPage replaces their params.
     */
    LinearLayout.LayoutParams frame(int height, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(height));
        params.topMargin = dp(top); return params; }

    /**
     * The order of additions here becomes the order of the "details" that reorderPage keeps, and
     * each builder must set the tags that reorderPage looks up, so reorderPage has to run last.
     */
    void build() {
        header(); stats();
        QuranVersePanel quran = new QuranVersePanel(context, STEPS[selected - 1]);
        quran.setCompactReadingStyle();
        quran.setBackground(shape(0xFF143F34, 0, 12));
        addView(quran, frame(36, 6));
        if (selected == 4) finalPage(); else taskPage();
        supportingMissions();
        // The final page carries its own news card inside the central block.
        if (selected != 4) addView(news(false), frame(78, 6));
        bluetooth();
        // The timeline marks the group's stage and the shown stage, and it calls go when a stage
        // is picked.
        CommunityTimeline timeline = new CommunityTimeline(context, actual, STEPS[selected - 1], this::go);
        addView(timeline, frame(60, 6));
        reorderPage(quran);
    }

    /**
     * Walks up the parent chain and counts the view itself as inside. A null view, or one whose
     * chain ends without reaching the container, gives false.
     */
    static boolean inside(View view, View container) {
        while (view != null) {
            if (view == container) return true;
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return false;
    }

    /**
     * Removes the view from whatever group holds it, so it can be added elsewhere. Null or
     * unattached views are ignored.
     */
    static void detach(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    // Rearranges the built stage content into one scrolling page: the hero
    // with the urgent news first, then the overview, the remaining details,
    // the supporting missions and the Bluetooth row.
    void reorderPage(QuranVersePanel quran) {
	        // Each lookup searches the whole tree, nested pages included, so these tags must be
	        // unique. The missions and Bluetooth rows are later added without a null check, so
	        // supportingMissions and bluetooth must already have run.
	        View headline = findViewWithTag("community-brand-header");
	        View numbers = findViewWithTag("community-statistics");
	        View missions = findViewWithTag("community-supporting-missions");
	        View news = findViewWithTag(selected == 4 ? "community-final-news" : "community-news");
	        View bluetooth = findViewWithTag("community-bluetooth-row");
	        // The guide box differs by page: the final explanation on page 4, the pledge guide on
	        // page 3 (expected from the pledge input), and the step guide on pages 1 and 2.
	        LinearLayout guide = (LinearLayout) findViewWithTag(selected == 4
	                ? "community-final-explanation" : selected == 3
	                ? "community-pledge-guide" : "community-step-guide");
	        // On pages 1 to 3 the guide's first child is taken as its text: for the step guide
	        // this is the TextView that text() added first.
	        TextView explanation = selected == 4 ? (TextView) findViewWithTag("community-final-guidance")
	                : guide == null ? null : (TextView) guide.getChildAt(0);
	        // Page 3 gets a built-in explanation when the pledge guide provides none.
	        if (explanation == null && selected == 3) explanation = label(
	                "مبلغ را انتخاب کنید یا خودتان بنویسید.\n"
	                + "اینجا فقط همراهی‌تان را اعلام می‌کنید؛ پولی پرداخت نمی‌شود.", 12,
	                ink, false);
	        // This local shadows the primary field. On page 1 the button already sits inside the
	        // group panel, but findViewWithTag still finds it there.
	        View primary = selected < 3
	                ? findViewWithTag("community-primary-action")
	                : selected == 3
	                ? findViewWithTag("community-pledge-submit")
	                : null;
	        // Every direct child not claimed above is kept in order as a detail, for example the
	        // reading area and the return link. On page 4 the central column is skipped because
	        // its explanation and news are taken out separately, and the rest of it is discarded.
	        ArrayList<View> details = new ArrayList<>(); View timeline = null;
	        for (int i = 0; i < getChildCount(); i++) { View child = getChildAt(i);
	            if (child instanceof CommunityTimeline) timeline = child;
	            else if (child != quran && child != headline && child != numbers
	                    && child != missions && child != news && child != bluetooth
                    && child != primary && !(selected == 4 && "community-final-central".equals(child.getTag())))
                details.add(child); }
        // The network status row moves from the header into the Bluetooth copy column at index 0,
        // 14dp tall. If that column is missing, the row is only detached and dropped.
        View connectionIndicator = findViewWithTag("community-network-status");
        LinearLayout connectionTarget = (LinearLayout) findViewWithTag("community-bluetooth-copy");
	        detach(connectionIndicator);
	        if (connectionIndicator != null && connectionTarget != null) {
	            connectionTarget.addView(connectionIndicator, 0,
	                    new LinearLayout.LayoutParams(-1, dp(14)));
	            }
	        // These views are nested inside children that removeAllViews discards. They still have
	        // a parent, though, and adding a view that has a parent throws, so each is freed
	        // first.
	        detach(explanation); detach(guide); detach(news); detach(primary); detach(timeline);
	        // From here the kept views are held only by these locals until they are added back
	        // below.
	        removeAllViews();

	        // The explanation is wrapped in a tagged column so showStageExplanation can find its
	        // text later, with no line limit so nothing is cut off.
	        LinearLayout stageHeader = column(); stageHeader.setTag("community-top-explanation");
	        if (explanation != null) {
	            explanation.setTag("community-top-explanation-text");
	            explanation.setMaxLines(Integer.MAX_VALUE); explanation.setEllipsize(null);
	            stageHeader.addView(explanation, new LinearLayout.LayoutParams(-1, -2)); }
	        // On page 4 the news card is not offered to the overview because it goes only to the
	        // hero panel.
	        CommunityOverviewPanel overview = new CommunityOverviewPanel(this,
	                headline, numbers, stageHeader, missions, selected == 4 ? null : news);
	        // Whatever the overview panel did with missions and news, both are freed again here.
	        // Missions are re-added near the bottom of the content, and news goes to the hero panel.
	        detach(missions); detach(news);

	        // Every content unit shares one scroll owner.
	        LinearLayout content = column();
	        // A tag that lets the content column be found by other code.
	        content.setTag("community-content");
	        content.setClipChildren(false);
	        content.setFocusableInTouchMode(true);
	        // The column takes focus ahead of its descendants and requests it at once, so focus
	        // starts on the container rather than a child such as an input.
	        content.setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
	        content.requestFocus();
	        CommunityHeroImage hero = new CommunityHeroImage(context);
	        // Both news variants are LinearLayouts, so the cast holds, and the card is restyled
	        // before the hero panel takes it.
	        if (news != null) priorityNews((LinearLayout) news);
	        content.addView(new CommunityHeroNewsPanel(context, hero, news, quran),
	                new LinearLayout.LayoutParams(-1, -2));
	        LinearLayout.LayoutParams overviewParams =
	                new LinearLayout.LayoutParams(-1, -2);
	        overviewParams.topMargin = dp(6);
	        content.addView(overview, overviewParams);
	        // After removeAllViews each detail has no parent, so detach does nothing unless the
	        // overview panel reparented it in the meantime.
	        for (View detail : details) {
	            detach(detail);
	            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
	            params.topMargin = dp(10);
	            content.addView(detail, params);
	        }
	        LinearLayout.LayoutParams supportParams = new LinearLayout.LayoutParams(-1, -2);
	        supportParams.topMargin = dp(10); content.addView(missions, supportParams);
	        // The Bluetooth row keeps at least 44dp in the scrolling flow.
	        bluetooth.setMinimumHeight(dp(44));
	        LinearLayout.LayoutParams bluetoothParams = new LinearLayout.LayoutParams(-1, -2);
	        bluetoothParams.topMargin = dp(10); content.addView(bluetooth, bluetoothParams);

	        // A touch on the viewport cancels any pending automatic scroll.
	        ScrollView viewport = new ScrollView(context) {
	            @Override public boolean dispatchTouchEvent(MotionEvent event) {
	                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
	                    CommunityScrollState.cancel(CommunityJourneyScreen.this);
	                }
	                return super.dispatchTouchEvent(event);
	            }
	        };
	        viewport.setTag("community-content-viewport");
	        // fillViewport stretches short content to the viewport height, and the scrollbar stays
	        // visible instead of fading.
	        viewport.setFillViewport(true); viewport.setVerticalScrollBarEnabled(true);
	        viewport.setScrollbarFadingEnabled(false); viewport.setClipToPadding(false);
	        // The content wraps its height so it can grow past the viewport. The listener below
	        // turns scrollY into the hero's offset: with the hero's top at 0 and scrollY 120 the
	        // offset is 120, and with the top at 300 and scrollY 120 it is clamped to 0.
	        viewport.addView(content, new FrameLayout.LayoutParams(-1, -2));
	        // The hero image follows the scroll position relative to its own top.
	        viewport.setOnScrollChangeListener((view, scrollX, scrollY, oldX, oldY) ->
	                hero.setScrollOffset(Math.max(0, scrollY - hero.getTop())));
	        // Height 0 with weight 1 gives the viewport all the height left after the hint, the
	        // action dock and the timeline.
	        addView(viewport, new LinearLayout.LayoutParams(-1, 0, 1));

	        // A tap on the hint stops any automatic scroll and moves down by 70% of the viewport,
	        // but never less than 160dp: with a 600px viewport at density 2, 420px beats 320px.
	        CommunityScrollHint hint = new CommunityScrollHint(context, () -> {
	            CommunityScrollState.cancel(CommunityJourneyScreen.this);
	            viewport.scrollBy(0, Math.max(dp(160), Math.round(viewport.getHeight() * 0.70f)));
	        });
	        hint.label.setTextColor(0xFF275A7A);
	        CommunityTheme.preserveDesign(hint);
	        addView(hint, frameNatural(2));
	        // Only pages 1 to 3 have a primary control, which moves into a dock fixed below the
	        // scrolling area so it stays reachable.
	        if (primary != null) {
	            LinearLayout actionDock = column();
	            actionDock.setTag("community-action-dock");
	            actionDock.setPadding(dp(8), dp(6), dp(8), dp(6));
	            actionDock.setBackground(shape(0xF5F8FAFC, 0xFFCAD7DF, 14));
	            if (primary instanceof TextView) {
	                TextView action = (TextView) primary;
	                action.setMinimumHeight(dp(48));
	                action.setMaxLines(Integer.MAX_VALUE); action.setEllipsize(null);
	                action.setPadding(dp(8), dp(10), dp(8), dp(10));
	            }
	            actionDock.addView(primary, new LinearLayout.LayoutParams(-1, -2));
	            LinearLayout.LayoutParams actionParams =
	                    new LinearLayout.LayoutParams(-1, -2); actionParams.topMargin = dp(6);
	            addView(actionDock, actionParams);
	            }
	        // The timeline is added last and stays at its natural height, so it remains below
	        // everything.
	        addView(timeline, frameNatural(4));
	    }

	    /**
	     * Like frame, but the height wraps the content.
	     */
	    LinearLayout.LayoutParams frameNatural(int top) {
	        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
	        params.topMargin = dp(top); return params; }

    /**
     * Restyles a news card of either variant as the dark, prominent strip inside the hero panel,
     * with more height on page 4.
     */
    void priorityNews(LinearLayout card) {
        CommunityTheme.preserveDesign(card);
        card.setPadding(dp(12), dp(10), dp(12), dp(10));
        card.setBackground(shape(0xD9183044, 0xFF86BBDD, 14));
        card.setMinimumHeight(dp(selected == 4 ? 148 : 88)); card.setElevation(dp(3));
        // The prominent strip is itself the preview, so tapping it opens nothing.
        card.setOnClickListener(null); card.setClickable(false);
        // The header row is expected as the card's first child, as news() builds it.
        if (card.getChildCount() > 0 && card.getChildAt(0) instanceof LinearLayout) {
            LinearLayout header = (LinearLayout) card.getChildAt(0);
            header.setPadding(0, 0, 0, dp(5)); header.setBackground(null);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            // The beacon is added only when it is missing, which is the case for the page 4 card
            // because news(true) creates none.
            View mark = header.findViewWithTag("community-news-beacon");
            if (mark == null) {
                mark = new NewsBeacon(context); mark.setTag("community-news-beacon");
                header.addView(mark, 0, new LinearLayout.LayoutParams(dp(18), dp(18)));
            }
            mark.setVisibility(View.VISIBLE); CommunityMotion.pulse(mark);
            for (int i = 0; i < header.getChildCount(); i++) {
                if (header.getChildAt(i) instanceof TextView) {
                    TextView text = (TextView) header.getChildAt(i);
                    // The title is recognised by its positive weight: news() adds it with weight
                    // 1, while the history link gets the default params with weight 0.
                    boolean title = text.getLayoutParams() instanceof LinearLayout.LayoutParams
                            && ((LinearLayout.LayoutParams) text.getLayoutParams()).weight > 0f;
                    text.setSingleLine(false); text.setMaxLines(Integer.MAX_VALUE);
                    text.setEllipsize(null); text.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE); text.setTextColor(title
                            ? 0xFFF1F8FF : 0xFFADD9FF); text.setTextSize(title ? 14 : 11);
                    text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    // The title takes the remaining width, and the history link wraps up to 116dp.
                    text.setLayoutParams(new LinearLayout.LayoutParams(title ? 0 : -2,
                            -2, title ? 1 : 0));
                    if (!title) text.setMaxWidth(dp(116));
                }
            }
        }
        // The full text is shown without a line limit, overriding the two-line cut-off that
        // news(false) sets.
        TextView body = (TextView) card.findViewWithTag("community-news-text");
        if (body != null) {
            body.setSingleLine(false); body.setMaxLines(Integer.MAX_VALUE); body.setEllipsize(null);
            body.setTextSize(selected == 4 ? 16 : 14); body.setTextColor(0xFFD4ECFF);
            body.setGravity(Gravity.RIGHT | Gravity.TOP); body.setPadding(0, dp(3), 0, dp(3));
            body.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            // On page 4 the body sits inside its own ScrollView. That wrapper is replaced by the
            // body at the same index so the body grows within the outer viewport. If the wrapper
            // is not a direct child, indexOfChild gives -1, which becomes index 0.
            if (body.getParent() instanceof ScrollView) {
                ScrollView scroll = (ScrollView) body.getParent();
                int position = card.indexOfChild(scroll);
                detach(body); card.removeView(scroll); card.addView(body, Math.max(0, position),
                        new LinearLayout.LayoutParams(-1, -2)); }
        }
        // The page 4 motto gets light text and a natural height in place of its fixed 28dp.
        TextView together = (TextView) card.findViewWithTag("community-together");
        if (together != null) {
            together.setTextColor(0xFFEAF5FF);
            together.setLayoutParams(frameNatural(8)); }
    }

    /**
     * Shows the text that reorderPage moved into the top explanation in a dialog, and does nothing
     * if that text was never placed.
     */
    void showStageExplanation() {
        TextView explanation = (TextView) findViewWithTag("community-top-explanation-text");
        if (explanation == null) return;
        UiTextWindows.apply(explanation);
        new UiTextDialogBuilder(owner).setTitle("راهنمای این مرحله")
                .setMessage(explanation.getText()).setPositiveButton("متوجه شدم", null).show(); }

    /**
     * On a short screen the overview is made compact, for example 650dp available out of a 700dp
     * threshold. The height is read without checking the spec mode, so a size of 0 also counts as
     * short.
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        CommunityOverviewPanel overview = (CommunityOverviewPanel)
                findViewWithTag("community-overview");
        if (overview != null) {
            int available = MeasureSpec.getSize(heightSpec);
            overview.applyCompact(available < dp(700));
        }
        super.onMeasure(widthSpec, heightSpec);
    }
    /**
     * The brand title shrinks from 18 down to 10 to fit two lines in 26dp. Below it, a status row
     * shows sync freshness and the Bluetooth radio state, and reorderPage later moves that row
     * into the Bluetooth copy column.
     */
    void header() {
        LinearLayout block = column();
        block.setTag("community-brand-header");
        TextView title = label("زنجیرهٔ اتحاد", 18, ink, true);
        title.setMaxLines(2);
        title.setAutoSizeTextTypeUniformWithConfiguration(10, 18, 1, 2);
        block.addView(title, new LinearLayout.LayoutParams(-1, dp(26)));
        LinearLayout statusRow = new LinearLayout(context); statusRow.setTag("community-network-status");
        SyncFreshness.State freshness = GlobalCampaignSummary.freshness(context, owner.knownSummaryMembers());
        boolean live = freshness == SyncFreshness.State.FRESH;
        // The sync chip is red unless the summary is fresh, and NetworkSyncIndicator sets its text
        // and look for that state.
        TextView sync = label("", 10, live ? green : 0xFFB32632, true); NetworkSyncIndicator.apply(sync, freshness);
        boolean bluetoothLive = BluetoothDashboard.radioEnabled(context);
        TextView bluetoothPower = label("● بلوتوث: " + (bluetoothLive ? "روشن" : "خاموش"),
                10, bluetoothLive ? 0xFF2478AE : 0xFFB32632, true);
        // Both chips open the Bluetooth dashboard. UiTextWindows.SKIP marks them and
        // preserveColors keeps their state colours.
        for (TextView item : new TextView[] {sync, bluetoothPower}) {
            item.setSingleLine(true); item.setAutoSizeTextTypeUniformWithConfiguration(7, 10, 1, 2);
            item.setTag(UiTextWindows.SKIP); CommunityTheme.preserveColors(item);
            item.setOnClickListener(view -> BluetoothDashboard.open(owner));
            // The sync chip gets twice the width of the Bluetooth chip.
            statusRow.addView(item, new LinearLayout.LayoutParams(0, -1, item == sync ? 2f : 1f)); }
	        if (owner.demoMode) {
            // The preview has no live freshness to show, so the sync chip
            // becomes the way back out of the preview.
            sync.clearAnimation(); sync.setAlpha(1f); sync.setText("نمایش آزمایشی · بازگشت");
            // In preview the chip's click runs owner.exitPreview through owner.perform, replacing
            // the dashboard click set above.
            sync.setTextColor(0xFF2478AE); sync.setOnClickListener(view -> owner.perform(owner::exitPreview));
	        }
	        block.addView(statusRow, new LinearLayout.LayoutParams(-1, dp(14)));
	        addView(block, frame(40, 0)); }


    /**
     * Builds the two-cell figure card: people first, then money. Captions depend on whether a
     * global summary exists.
     */
    void stats() {
        // One statistics card with two equal cells separated by a thin divider.
        LinearLayout row = new LinearLayout(context); row.setTag("community-statistics");
        row.setGravity(Gravity.CENTER_VERTICAL); row.setBackground(shape(0x90FFFFFF, 0xA8BDCDC4, 14));
        GlobalCampaignSummary summary = GlobalCampaignSummary.load(context);
        SyncFreshness.State state = GlobalCampaignSummary.freshness(context, owner.knownSummaryMembers());
        boolean fresh = state == SyncFreshness.State.FRESH;
        String syncLabel = SyncFreshness.shortLabel(state);
        int syncColor = fresh ? green : 0xFF8A5100;
        // Without a summary the captions describe only what this phone knows, and with one they
        // describe every group.
        String[] titles = summary == null
                ? new String[] {"همراهان شناخته‌شدهٔ این گوشی", "نیت‌های شناخته‌شدهٔ این گوشی"}
                : new String[] {"همراهان همهٔ گروه‌ها", "مجموع مبالغ همراهی مردمی"};
        String[] numbers = {Long.toString(total), CampaignStats.groupedMoney(cents)};
        for (int i = 0; i < 2; i++) {
            boolean money = i == 1;
            LinearLayout cell = column();
            cell.setGravity(Gravity.CENTER); cell.setPadding(dp(8), dp(3), dp(8), dp(3));
            TextView caption = label(titles[i], 11, muted, true);
            caption.setSingleLine(true); caption.setEllipsize(TextUtils.TruncateAt.END); caption.setAutoSizeTextTypeUniformWithConfiguration(9, 11, 1, 2);
            cell.addView(caption, new LinearLayout.LayoutParams(-1, 0, 1));
            // fresh already makes syncColor green, so in practice the figures take the freshness
            // colour: green when fresh and amber otherwise.
            TextView number = label(numbers[i], 24, fresh ? green : syncColor, true);
            UiTextWindows.template(number, money ? "{مبلغ همراهی}" : "{کل همراهان}",
                    money ? "مبلغ همراهی" : "کل همراهان", numbers[i]);
            // Figures always read left to right.
            number.setTextDirection(View.TEXT_DIRECTION_LTR);
            number.setSingleLine(true); number.setAutoSizeTextTypeUniformWithConfiguration(14, 24, 1, 2);
            // At a font scale of 1.2 or more the figure gets 36dp instead of 28dp.
            cell.addView(number, new LinearLayout.LayoutParams(-1, dp(getResources().getConfiguration().fontScale >= 1.2f ? 36 : 28)));
            TextView status = label(syncLabel, 9, syncColor, true); status.setTag("community-statistics-freshness");
            status.setSingleLine(true); status.setAutoSizeTextTypeUniformWithConfiguration(7, 9, 1, 2);
            NetworkSyncIndicator.apply(status, state); status.setContentDescription(SyncFreshness.label(state));
            // The full stats dialog gets the summary's group count, or the count of groups in the
            // local ledger when there is no summary.
            status.setTooltipText(SyncFreshness.label(state)); status.setOnClickListener(view -> owner.showFullStats(0, cents, total, summary == null ? owner.ledger.groups().size() : summary.groupCount));
            cell.addView(status, new LinearLayout.LayoutParams(-1, -2));
            // Tapping the money cell opens the dollar guide, and tapping the people cell opens the
            // full stats.
            cell.setOnClickListener(view -> { if (money) DollarGuide.open(owner); else owner.showFullStats(0, cents, total,
                    summary == null ? owner.ledger.groups().size() : summary.groupCount); });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1);
            // The divider is added just before the second cell, so it sits between the two.
            if (i == 1) {
                View divider = new View(context); divider.setTag("community-statistics-divider");
                divider.setBackgroundColor(0x70A9BFB4);
                row.addView(divider, new LinearLayout.LayoutParams(dp(1), dp(30))); }
            row.addView(cell, params); }
        addView(row, frame(70, 6)); }

    /**
     * Adds an explanatory band to the given card only while this page is locked. Page 3 gets a
     * shorter single-line version.
     */
    void lock(LinearLayout card) {
        if (!locked()) return;
        LinearLayout locked = column(); locked.setTag("community-lock-band");
        locked.setPadding(dp(10), dp(selected == 3 ? 5 : 8), dp(10), dp(selected == 3 ? 5 : 8));
        locked.setBackground(shape(0xFFFFF0CF, 0xFFF0DCAD, 12));
        TextView reason = text(locked, selected == 3
                ? "پس از تکمیل دعوت‌ها، این قدم باز می‌شود. ⓘ"
                : "این قدم هنوز فعال نشده است.\n" + new GuidedJourneyScreen(owner, group,
                        STEPS[selected - 1]).lockReason(),
                selected == 3 ? 11 : 12, 0xFF8B6327, false, 0);
        // On pages other than 3 the generic reason is replaced by a concrete count: members still
        // missing first, otherwise invitations. With capacity 10 and 7 members, it asks for 3
        // more.
        if (selected != 3) {
            if (members < capacity) UiTextWindows.template(reason,
                    "این قدم هنوز فعال نشده است.\nاول گروه خودتان را کامل کنید؛ هنوز {باقیمانده} همراه دیگر لازم است.",
                    "باقیمانده", Integer.toString(capacity - members));
            else if (group.invites.size() < capacity) UiTextWindows.template(reason,
                    "این قدم هنوز فعال نشده است.\nاول دعوت سرگروه همهٔ اعضا باید موفق شود؛ {دعوت} از {ظرفیت} دعوت ثبت شده است.",
                    "دعوت", Integer.toString(group.invites.size()),
                    "ظرفیت", Integer.toString(capacity));
        }
        if (selected == 3) { reason.setSingleLine(true); reason.setAutoSizeTextTypeUniformWithConfiguration(9, 11, 1, 2); }
        // Tapping the band opens a dialog listing what the stage needs.
        locked.setOnClickListener(view -> new UiTextDialogBuilder(owner).setTitle("چطور این قدم باز می‌شود؟")
                .setMessage(StagePrerequisites.explanation(group, STEPS[selected - 1]))
                .setPositiveButton("متوجه شدم", null).show());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(8);
        card.addView(locked, params); }

    /**
     * Builds the task content for pages 1 to 3 as a reading area, then adds the primary action and
     * the return link where they apply.
     */
    void taskPage() {
        LinearLayout page = column();
	        if (selected == 1) page.addView(new CommunityGroupPanel(this), new LinearLayout.LayoutParams(-1, -2));
	        else {
	            if (selected == 2) {
                TextView progress = text(page, "", 12, green, true, 6);
	                // Shows the page number in Persian digits, marked as done when its stage is
	                // behind the group's stage.
	                UiTextWindows.template(progress, STEPS[selected - 1] < actual
	                        ? "قدم {قدم} از ۴ · انجام شده" : "قدم {قدم} از ۴ · الان اینجایید",
	                        "قدم", persian(selected));
	            }
	            // This branch only runs for pages 2 and 3, which take the second and third titles.
	            text(page, new String[] {"بیایید گروهتان را کامل کنیم", "یک دوست، یک گروه تازه",
	                    "دوست دارید چقدر همراهی کنید؟"}[selected - 1], 18, ink, true, 4);
        if (selected == 2) {
            page.addView(new CommunityInvitationPath(this), new LinearLayout.LayoutParams(-1, -2));
            text(page, "مسیر دعوت: از شما به گروه تازهٔ دوستتان", 12, 0xFF000000, true, 2).setTag("community-invitation-path");
        } else {
            // The current user's existing pledge, or null if they have none, comes from the group
            // snapshot.
            Long pledge = group.pledges.get(owner.ledger.me);
	            CommunityPledgeInput input = new CommunityPledgeInput(context, pledge,
	                    !locked() && actual == 3, this::submitPledge);
            LinearLayout.LayoutParams inputParams =
                    new LinearLayout.LayoutParams(-1, -2); inputParams.topMargin = dp(6);
            page.addView(input, inputParams);
            if (locked() && input.save != null) lockedDocument(input.save);
        }
        }
        // Pages 1 and 2 explain who the invitation brings: friends into this group on page 1, and
        // a new person starting their own group on page 2.
        if (selected < 3) { LinearLayout guide = column(); guide.setTag("community-step-guide");
            guide.setPadding(dp(12), dp(8), dp(12), dp(8)); guide.setBackground(shape(0xB8E7F2EC, 0, 14));
            text(guide, selected == 1
                            ? "دعوتنامه را برای دوستانتان بفرستید؛\nآن‌ها با همان دعوت وارد همین گروه می‌شوند."
                            : "یک شخص تازه را دعوت کنید تا گروه خودش را بسازد؛\nاو به گروه فعلی شما اضافه نمی‌شود.",
                13, ink, false, 0); LinearLayout.LayoutParams guideParams =
                    new LinearLayout.LayoutParams(-1, -2); guideParams.topMargin = dp(8); page.addView(guide, guideParams); }
        // Page 1 compacts the group panel to fit, page 3 stretches its guide, and page 2 uses a
        // plain scroll view.
        ScrollView reading = selected == 1 ? new FirstPageReading(page)
                : selected == 3 ? new PledgeReading(page) : new ScrollView(context);
        reading.setTag("community-reading");
        reading.setFillViewport(false); reading.setVerticalScrollBarEnabled(false); reading.addView(page, new FrameLayout.LayoutParams(-1, -2));
        addView(reading, new LinearLayout.LayoutParams(-1, 0, 1));
        if (selected < 3) {
            primaryAction();
        }
        // On page 1 the button primaryAction just added moves from this screen into the group
        // panel, with a green background replacing the earlier one. The panel must carry the
        // "community-group-panel" tag or the cast and call fail.
        if (selected == 1) { detach(primary); primary.setMinimumHeight(dp(48)); primary.setMaxLines(Integer.MAX_VALUE); primary.setEllipsize(null); primary.setPadding(dp(8),dp(10),dp(8),dp(10)); primary.setBackground(shape(green,0,12));
	            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(8);
	            ((CommunityGroupPanel) page.findViewWithTag("community-group-panel")).addView(primary, params); }
	        // A page whose stage is already behind the group's stage offers a link back to the
	        // current step.
	        if (STEPS[selected - 1] < actual) returnToCurrent(); }

    /**
     * The value is in cents and must be whole dollars between 0 and 1,000,000,000: 2500 is
     * accepted as 25 dollars, while 2550 or a negative amount throws.
     */
    void submitPledge(long value) throws Exception {
        if (value < 0 || value > 1_000_000_000L || value % 100 != 0) throw new Exception("مبلغ را به دلار کامل وارد کنید.");
        Ledger.Group live = owner.ledger.groups().get(group.id);
	        // The pledge is refused unless the page is open, the group is still in the same round
	        // at stage 3, the user is a member and has not pledged yet, all checked on the live
	        // group.
	        if (locked() || actual != 3 || live == null || live.stage() != 3
	                || live.round != group.round || !live.members.containsKey(owner.ledger.me)
	                || live.pledges.containsKey(owner.ledger.me))
            throw new Exception("وضعیت گروه تغییر کرده است؛ صفحه را دوباره باز کنید.");
        // The pledge is recorded as a ledger event on the live group before the screen renders
        // again and thanks the user.
        owner.emit("pledge", live, Ledger.obj("cents", value)); owner.render();
        owner.showPledgeThanks(value); }


    /**
     * The main action button for pages 1 and 2: invite friends into the group, or invite someone
     * to lead a new group.
     */
    void primaryAction() {
        String action = selected == 1 ? "دعوت دوستان به گروه  ←" : "دعوت یک دوست برای سرگروهی";
        // A stage behind the group's stage counts as done, and its button is disabled with a done
        // label.
        boolean done = STEPS[selected - 1] < actual;
        primary = label(done ? "این قدم انجام شده است" : action, 15, 0xFFFFFFFF, true);
        primary.setTag("community-primary-action"); primary.setMinimumHeight(dp(48));
        primary.setMaxLines(Integer.MAX_VALUE); primary.setEllipsize(null);
        primary.setPadding(dp(8), dp(10), dp(8), dp(10)); primary.setBackground(shape(0xD0087E68, 0, 15));
        primary.setEnabled(!done);
        primary.setClickable(!done); primary.setFocusable(!done); primary.setOnClickListener(view -> runPrimary());
        // A locked page turns the button into a prerequisite notice. Only an enabled, unlocked
        // button pulses.
        addView(primary, frame(50, 8)); if (locked()) lockedDocument(primary);
        else if (primary.isEnabled()) {
            CommunityMotion.pulse(primary);
        }
    }

    /**
     * Turns a button into a red notice of what is still missing, checked in order: members, then
     * invitations, then pledges. With capacity 10, 10 members and 6 invitations, it shows 4
     * invitations left.
     */
    void lockedDocument(TextView button) {
        String base; int count;
        if (members < capacity) { count = capacity - members; base = "اول گروهتان را کامل کنید؛ هنوز {باقیمانده} نفر مانده"; }
        else if (group.invites.size() < capacity) { count = capacity - group.invites.size(); base = "دعوت سرگروه را کامل کنید؛ {باقیمانده} دعوت مانده"; }
        else { count = capacity - group.pledges.size(); base = "اول مبلغ همراهی را اعلام کنید؛ {باقیمانده} پاسخ مانده"; }
	        // The count is clamped at 0, so more pledges than capacity cannot show a negative
	        // number.
	        UiTextWindows.template(button, base, "باقیمانده", persian(Math.max(0, count)));
        button.setTextColor(0xFFFFFFFF); button.setBackground(shape(0xD0B54545, 0, 15)); button.setGravity(Gravity.CENTER);
	        button.setMaxLines(Integer.MAX_VALUE); button.setEllipsize(null);
	        button.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE); button.setMinimumHeight(dp(48));
	        button.setPadding(dp(8), dp(10), dp(8), dp(10));
	        // The notice stays enabled so a tap can explain the prerequisites in a dialog.
	        button.setEnabled(true); button.setClickable(true);
	        button.setFocusable(true);
	        button.setContentDescription("این مرحله هنوز فعال نیست؛ " + button.getText());
	        button.setOnClickListener(view -> new UiTextDialogBuilder(owner)
	                .setTitle("برای فعال‌شدن این مرحله")
	                .setMessage(StagePrerequisites.explanation(group, STEPS[selected - 1]))
	                .setPositiveButton("متوجه شدم", null).show());
        CommunityMotion.pulse(button); }

    void runPrimary() { owner.perform(() -> {
        // Re-read the group from the ledger; if the stage has moved on,
        // return to the current step instead of acting on a stale snapshot.
        Ledger.Group live = owner.ledger.groups().get(group.id);
        // Only the page of the group's current stage acts, so a done or future page, or a stage
        // that moved, sends the user back.
        if (live == null || live.stage() != actual
                || STEPS[selected - 1] != actual) { go(0); return; }
        if (actual == 1) {
            // The invitation is issued for the group that liveGroup returns for the live
            // group.
            Ledger.Group mission = owner.liveGroup(live);
            owner.qr(owner.ledger.invite(mission, owner.ledger.me),
                    QrPurpose.GROUP, mission);
        } else if (actual == 2) {
	            // At stage 2 the user either starts a new invitation or, if one already exists,
	            // sees its status.
	            if (!live.invites.containsKey(owner.ledger.me)) owner.openFreshInvitation(live); else owner.openInvitationStatus(live); } }); }

    /**
     * A link that sends the user back to the current step through go(0).
     */
    void returnToCurrent() { TextView back = label("برگشت به قدم فعلی  ←", 12, green, true); back.setTag("community-return-current");
        back.setOnClickListener(view -> go(0)); addView(back, frame(28, 2)); }

    /**
     * Page 4's central column: a 104dp scrolling box with the closing guidance, and the small news
     * card taking the remaining height.
     */
    void finalPage() { LinearLayout page = column(); page.setTag("community-final-central");
        LinearLayout explanation = column(); explanation.setTag("community-final-explanation");
        explanation.setPadding(dp(10), dp(7), dp(10), dp(7)); explanation.setBackground(shape(0xA8FFFFFF, 0xFFBDD5E5, 14));
        ScrollView scroll = new ScrollView(context);
	        scroll.setVerticalScrollBarEnabled(false); TextView guidance = label(
	                FINAL_GUIDE, 12, ink, false); guidance.setTag("community-final-guidance"); guidance.setGravity(Gravity.CENTER);
        scroll.addView(guidance, new FrameLayout.LayoutParams(-1, -2)); explanation.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
        page.addView(explanation, frame(104, 6));
        LinearLayout newsCard = news(true); LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(-1, 0, 1);
        weight.topMargin = dp(8); page.addView(newsCard, weight); addView(page, new LinearLayout.LayoutParams(-1, 0, 1)); }


    /**
     * small selects the page 4 variant: a light card with a scrolling, selectable body and a
     * motto. The other variant is a raised card with a pulsing beacon, a two-line body and a tap
     * that opens the page news.
     */
    LinearLayout news(boolean small) { LinearLayout card = column(); card.setTag(small ? "community-final-news" : "community-news");
        card.setPadding(dp(12), dp(7), dp(12), dp(7));
        card.setBackground(shape(small ? 0x40FFFFFF : 0x78F0F7FF, small ? 0xFFBDD5E5 : 0xFF6398BE, 12));
        if (!small) {
            card.setElevation(dp(2));
        }
        LinearLayout row = new LinearLayout(context); row.setGravity(Gravity.CENTER_VERTICAL);
        if (!small) {
            row.setPadding(dp(6), 0, dp(5), 0);
            row.setBackground(shape(0xB0246A9D, 0, 7));
            View mark = new NewsBeacon(context); mark.setTag("community-news-beacon");
            row.addView(mark, new LinearLayout.LayoutParams(dp(16), dp(16)));
            CommunityMotion.pulse(mark);
        }
        TextView title = label("اطلاعات فوری", 13, small ? 0xFF256AA2 : 0xFFFFFFFF, true);
	        if (!small) { title.setSingleLine(true); title.setAutoSizeTextTypeUniformWithConfiguration(9, 13, 1, 2); }
        title.setGravity(Gravity.RIGHT);
	        row.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
	        TextView history = label("سابقهٔ اخبار ←", 10, small ? 0xFF256AA2 : 0xFFFFFFFF, true);
        // The history link opens the news history with an empty argument.
        history.setOnClickListener(view -> owner.openNewsHistory(""));
	        row.addView(history); card.addView(row, frame(20, 0));
	        // The text comes from PageUrgentNews for the page number, not the stage number.
	        TextView body = label(PageUrgentNews.display(owner, selected), small ? 15 : 12, 0xFF235C8A, false);
	        body.setTag("community-news-text");
	        body.setGravity((small ? Gravity.TOP : Gravity.CENTER_VERTICAL) | Gravity.RIGHT);
	        if (small) { body.setTextIsSelectable(true); body.setPadding(0, dp(8), 0, dp(8));
	            ScrollView scroll = new ScrollView(context);
	            scroll.setFillViewport(false); scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
            card.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
	            TextView motto = label("کنار هم می‌مانیم", 16, ink, true);
	            motto.setTag("community-together");
	            card.addView(motto, frame(28, 4)); }
	        else {
            // The two-line cut-off and the card click set here are both later overridden by
            // priorityNews.
            body.setMaxLines(2); body.setEllipsize(TextUtils.TruncateAt.END); card.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
            card.setOnClickListener(view -> owner.openPageUrgentNews(selected)); }
        return card; }

    /**
     * Two equal buttons open PublicRescueFiles: the first with false for developers, the second
     * with true for publishing the app and flyer.
     */
    void supportingMissions() { LinearLayout row = new LinearLayout(context);
        row.setTag("community-supporting-missions");
        row.setGravity(Gravity.CENTER); String[] titles = {"مشارکت برنامه‌نویسان", "انتشار برنامه و برگهٔ فراخوان"};
        String[] hints = {"کمک به روشن‌ماندن شبکه", "برنامه را بفرستید یا برگه را چاپ کنید"};
        for (int i = 0; i < 2; i++) { LinearLayout button = column(); button.setGravity(Gravity.CENTER); button.setPadding(dp(7),dp(3),dp(7),dp(3));
	            button.setBackground(shape(i == 1 ? 0x90F2EBF8 : 0x90E7F1F9, i == 1 ? 0xFFDCCDEA : 0xFFC4DCEB, 12));
            TextView label = label(titles[i], 12, i == 1 ? 0xFF6A428F : 0xFF246892, true);
            label.setMaxLines(2); label.setAutoSizeTextTypeUniformWithConfiguration(9,12,1,2); button.addView(label, new LinearLayout.LayoutParams(-1,-2));
            button.setContentDescription(titles[i] + "؛ " + hints[i]);
	            button.setTooltipText(hints[i]);
            button.setTag(i == 1 ? "community-publication" : "community-developers");
            button.setClickable(true); button.setFocusable(true);
            boolean publication = i == 1; button.setOnClickListener(view -> PublicRescueFiles.open(owner, publication));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1);
            // The margin on the second button keeps a 7dp gap on its right edge.
            if (i == 1) params.rightMargin = dp(7); row.addView(button, params); }
        addView(row, frame(44, 6)); }

    /**
     * An icon-only Bluetooth link button beside a text column. reorderPage later puts the network
     * status row at the top of that column.
     */
    void bluetooth() { LinearLayout row = new LinearLayout(context); row.setTag("community-bluetooth-row");
        row.setGravity(Gravity.CENTER); row.setPadding(dp(7),dp(3),dp(7),dp(3)); row.setBackground(shape(0xB8ECF5FC, 0x8094B8D6, 12));
        BluetoothLinkButton linkButton = owner.connectionButton(true); linkButton.setIconOnlyMode();
        linkButton.setMotionEnabled(true);
	        linkButton.setTag("community-bluetooth-motion");
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(36), dp(34)); iconParams.leftMargin = dp(4);
        row.addView(linkButton, iconParams);
        LinearLayout copy = column(); copy.setTag("community-bluetooth-copy"); copy.setGravity(Gravity.CENTER);
        TextView text = label("بدون اینترنت هستید؟\nارتباطتان را با کل همراهان با بلوتوث حفظ کنید.", 10, 0xFF1F5B87, true);
        // Tapping the text acts as a tap on the icon button.
        text.setLineSpacing(0, 1); text.setMaxLines(Integer.MAX_VALUE); text.setEllipsize(null); text.setOnClickListener(view -> linkButton.performClick());
        copy.addView(text, new LinearLayout.LayoutParams(-1, -2));
        row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1)); addView(row, frame(44, 4)); }

    /**
     * Scroll area for page 1 that shrinks the group panel just enough for the page to fit without
     * scrolling.
     */
    final class FirstPageReading extends ScrollView {
        final LinearLayout body; final CommunityGroupPanel panel;
        FirstPageReading(LinearLayout body) { super(context); this.body = body; panel = (CommunityGroupPanel) body.findViewWithTag("community-group-panel"); }
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            // Tries compact levels 0 to 3 and stops at the first one whose body fits inside the
            // padded height. If none fits, level 3 stays.
            for (int attempt = 0; attempt <= 3; attempt++) {
                // Compact the group panel step by step until the body fits.
                panel.compact(attempt); panel.forceLayout(); body.forceLayout();
                super.onMeasure(widthSpec, heightSpec);
		                if (body.getMeasuredHeight() <= getMeasuredHeight()
		                        - getPaddingTop() - getPaddingBottom()) break;
            }
        }
    }

    /**
     * Scroll area for page 3 that grows the pledge guide to fill any spare height. Once
     * reorderPage has moved the guide out of the body, it measures normally.
     */
    final class PledgeReading extends ScrollView {
        final LinearLayout body; final View guide;
        PledgeReading(LinearLayout body) { super(context); this.body = body;
            guide = body.findViewWithTag("community-pledge-guide"); }
        /**
         * Forces a new layout on the guide and each ancestor up to the body, so their cached
         * measurements are discarded.
         */
        void remeasureGuide() { for (View view = guide; view != null;
                view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            view.forceLayout(); if (view == body) break;
        } }
        /**
         * The guide is reset to wrap before measuring, so extra height from an earlier pass does
         * not build up.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            if (inside(guide, body)) { guide.getLayoutParams().height = LayoutParams.WRAP_CONTENT; remeasureGuide(); }
            super.onMeasure(widthSpec, heightSpec); if (!inside(guide, body)) return;
            // Spare height is the padded height minus the body's height: with 500px available and
            // a 420px body, an 80px guide becomes 160px.
            int extra = getMeasuredHeight() - getPaddingTop() - getPaddingBottom()
                    - body.getMeasuredHeight();
            if (extra <= 0) return; guide.getLayoutParams().height = guide.getMeasuredHeight() + extra;
            remeasureGuide(); super.onMeasure(widthSpec, heightSpec); } }

    /**
     * Draws a light disc with a short blue bar and a dot below it, scaled in dp around the view's
     * centre.
     */
    final class NewsBeacon extends View {
        final Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
	        NewsBeacon(Context context) { super(context); setContentDescription("بخش اطلاعات فوری"); }
        @Override protected void onDraw(Canvas canvas) {
            float cx = getWidth() * 0.5f, cy = getHeight() * 0.5f; mark.setStyle(Paint.Style.FILL);
            mark.setColor(0xFFEAF5FF); canvas.drawCircle(cx, cy, dp(6), mark);
            mark.setColor(0xFF246A9D); mark.setStrokeWidth(dp(1.5f)); mark.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(cx, cy - dp(3), cx, cy + dp(.5f), mark);
            canvas.drawCircle(cx, cy + dp(3), dp(.8f), mark); } }

    /**
     * Animated drawing for the first two steps: ten member seats on step 1, and on other steps an
     * invitation path from you on the right to a friend on the left.
     */
    final class People extends View {
        final int count; final int step; float phase; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final CommunityMotion motion;
        People(Context context, int count,int step) { super(context); this.count = count; this.step = step;
            setTag("community-people");
	            setContentDescription(step == 1
	                    ? count + " عضو ثبت‌شده؛ نور نشان‌دهندهٔ عضویت است، نه وضعیت آنلاین"
	                    : "نمای مسیر دعوت، از شما در سمت راست به دوستتان در سمت چپ");
            // Each animation tick stores its value in phase and redraws. A cycle takes 5.2 seconds
            // on step 1 and 3.8 seconds otherwise.
            motion = new CommunityMotion(this, step == 1 ? 5_200L : 3_800L, value -> { phase = value; invalidate(); }); }
        /**
         * Draws one avatar. Active avatars are filled green with a halo, inactive ones are pale
         * with a dashed outline. The user's avatar shows a text label and the others a small head
         * and shoulders shape.
         */
        void person(Canvas canvas, float x, float y, float radius, boolean active, boolean you, int index) {
            // pulse stays within 0..1, and index shifts each avatar's phase so the halos do not
            // beat in step.
            float pulse = 0.5f + 0.5f * (float) Math.sin(phase * Math.PI * 2.0 + index * 0.55f);
            // Active members get a softly pulsing halo.
            if (active) {
                paint.setStyle(Paint.Style.FILL);
                // The halo's fill alpha runs from 18 to 42 and its ring from 70 to 140, while its
                // radius grows 3 to 5dp beyond the avatar.
                paint.setColor(Color.argb((int) (18 + 24 * pulse), 0x12, 0x9C, 0x70));
                canvas.drawCircle(x, y, radius + dp(3 + pulse * 2), paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(1));
                paint.setColor(Color.argb((int) (70 + 70 * pulse), 0x12, 0x9C, 0x70));
                canvas.drawCircle(x, y, radius + dp(3 + pulse * 2), paint);
            }
            paint.setStyle(Paint.Style.FILL); paint.setColor(active ? green : 0xFFF8FCF9); canvas.drawCircle(x,y,radius,paint);
            // Pending members have a dashed edge so state does not rely on
            // colour alone, while active people stay solid.
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1.5f));
            paint.setColor(active ? 0xFF045D4B : 0xFF638A7B);
            if (!active) paint.setPathEffect(new DashPathEffect(new float[] {dp(3), dp(3)}, 0));
            canvas.drawCircle(x, y, radius, paint); paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(active ? 0xFFFFFFFF : 0xFF547C69); if (you) {
                paint.setTypeface(AppTypography.font(context, true)); paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(dp(8)); paint.setColor(0xFFFFFFFF); Paint.FontMetrics metrics = paint.getFontMetrics();
                // The label is centred vertically by shifting the baseline half the sum of ascent
                // and descent.
                TextLabDrawing.draw(this, canvas, "شما", TextLabDrawing.text(this, "شما"), x, y - (metrics.ascent + metrics.descent) / 2,
                        paint);
            }
            else { float head = radius * .25f; canvas.drawCircle(x,y-head,radius*.22f,paint);
            // The shoulder rectangle spans 0.42 of the radius on each side, with corners equal to
            // the head offset.
            canvas.drawRoundRect(x-radius*.42f,y+radius*.08f,x+radius*.42f,y+radius*.5f,head,head,paint); } }
        /**
         * The radius is capped at 18dp and at 16% of the view's height, so short views get smaller
         * avatars.
         */
        float avatarRadius() { return Math.min(dp(18), getHeight() * 0.16f); }
        /**
         * The two seat rows are centred at 24% and 77% of the height.
         */
        float rowCenter(boolean first) { return getHeight() * (first ? .24f : .77f); }
        @Override protected void onDraw(Canvas canvas) { TextLabDrawing.clear(this); float width=getWidth(), height=getHeight();
            if (step == 1) { float spacing=width/5f, radius=avatarRadius(), first=rowCenter(true), second=rowCenter(false);
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1)); paint.setColor(0xFF91B3A2);
                canvas.drawLine(spacing*.5f,first,width-spacing*.5f,first,paint);
                canvas.drawLine(spacing*.5f,second,width-spacing*.5f,second,paint);
                // Seats fill right to left, five to a row: at width 500 the spacing is 100, so
                // seat 0 is at x 450, seat 4 at 50, and seat 5 starts the second row at 450. Seats
                // below count are active, and seat 0 is the user.
                for (int index=0;index<10;index++) { float x=width-(index%5+.5f)*spacing, y=index<5?first:second;
                    person(canvas,x,y,radius,index<count,index==0,index); } return; }
            // The path runs between avatars at 76% and 24% of the width, 38% down, each 24dp in
            // radius, from just left of the right avatar to just right of the left one.
            float y = height *.38f, leftX = width *.24f, rightX = width *.76f, radius=dp(24);
            float start = rightX-radius-dp(5), end = leftX+radius+dp(5); paint.setStyle(Paint.Style.STROKE);
            // The dash offset moves with phase, so the dashes travel along the line.
            paint.setColor(0xFF79AF98); paint.setStrokeWidth(dp(2)); paint.setPathEffect(new DashPathEffect(new float[] {dp(5), dp(5)}, -phase * dp(20)));
            canvas.drawLine(start,y,end,y,paint); paint.setPathEffect(null); paint.setStyle(Paint.Style.FILL);
            // Three left-pointing arrows are spaced a third of a cycle apart. Since end lies left
            // of start, each one moves leftward and wraps back.
            for (int marker=0; marker<3; marker++) { float x=start+(end-start)*((phase+marker/3f)%1f); paint.setColor(green);
                Path arrow=new Path(); arrow.moveTo(x-dp(3),y); arrow.lineTo(x+dp(3),y-dp(3)); arrow.lineTo(x+dp(3),y+dp(3)); arrow.close(); canvas.drawPath(arrow,paint); }
            // You are drawn active on the right, and the friend inactive on the left.
            person(canvas,rightX,y,radius,true,true,0); person(canvas,leftX,y,radius,false,false,1);
            groupCaption(canvas, "گروه شما", rightX, y+radius+dp(30));
            groupCaption(canvas, "گروه دوستتان", leftX, y+radius+dp(30)); }
	        /**
	         * Draws a caption centred at x on a white pill. The pill's width is capped at 22% of
	         * the view's width.
	         */
	        void groupCaption(Canvas canvas, String source,
	                float x, float y) {
	            String value = TextLabDrawing.text(this, source); paint.setTypeface(AppTypography.font(context, true));
            paint.setTextSize(dp(11)); paint.setTextAlign(Paint.Align.CENTER);
            // The 11dp size is converted to sp for UiFontUpdates.effective, and the result is
            // converted back to pixels.
            paint.setTextSize(UiFontUpdates.effective(context, source,
                    paint.getTextSize() / getResources().getDisplayMetrics().scaledDensity)
                    * getResources().getDisplayMetrics().scaledDensity);
	            Paint.FontMetrics metrics = paint.getFontMetrics();
	            // The pill's half-width is half the measured text plus 9dp, at the effective size.
	            float half = Math.min(getWidth() * .22f,
	                    paint.measureText(value) * .5f + dp(9));
            paint.setStyle(Paint.Style.FILL); paint.setColor(0xEEFFFFFF);
            canvas.drawRoundRect(new RectF(x - half, y + metrics.ascent - dp(5),
                    x + half, y + metrics.descent + dp(5)), dp(9), dp(9), paint);
	            // The paint goes back to 11dp before TextLabDrawing draws the text.
	            paint.setTextSize(dp(11)); paint.setColor(0xFF15211D);
	            TextLabDrawing.draw(this, canvas, source, value, x, y, paint); } }
}
