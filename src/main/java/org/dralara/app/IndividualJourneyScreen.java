/*
 * Builds one stage of the individual journey screen as a right-to-left view tree: the home hero
 * (stage 1), the print-and-share step (2), the pledge step (3) or the news view (5), inside a
 * scroll viewport with an optional bottom action dock. The constructor settles the stage, and then
 * build() calls the section builders in order. task() leaves the stage's main button in the
 * primary field, and build() may later move that button into the dock. Two static WeakHashMaps
 * keyed by the activity carry state across renders: the saved scroll offset for each stage, and a
 * PledgeEntry whose object identity marks which screen is current. openPledgeAmount() sets a
 * reveal request and re-renders, and the next build scrolls to the pledge amount once layout
 * settles.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * Each instance shows one fixed state and stage, because both are final fields that build() reads
 * throughout, and all content is created in the constructor.
 */
final class IndividualJourneyScreen extends LinearLayout {
    /**
     * Closing text for stage 5, shared by focusedSheet() and guide() as that stage's explanation.
     */
    static final String FINAL_GUIDE = "تا رسیدن خبر نهایی برای حرکت، کنار هم بمانیم. تا جایی که می‌توانید برنامه را برای دیگران بفرستید و برگهٔ فراخوان را منتشر کنید.\nبرنامه‌نویسان هم با راه‌اندازی میزبان‌های بیشتر، به روشن‌ماندن شبکه و بالا ماندن پرچم کمک کنند.";
    /**
     * The stage numbers a screen can show; there is no stage 4, and valid() accepts exactly these
     * four values. Stage 5 is displayed as step 4 of 4 through the selected field.
     */
    static final int[] STEPS = {1, 2, 3, 5};
    /**
     * Saved vertical scroll offset for each activity and each stage number. Weak keys let an entry
     * drop once its activity is no longer strongly referenced, so this map does not by itself keep
     * an activity alive. rememberReading() and startAtTop() write it, and readingPosition() reads
     * it.
     */
    private static final WeakHashMap<MainActivity, HashMap<Integer, Integer>> READING =
            new WeakHashMap<>();
    /**
     * The PledgeEntry of the latest build for each activity. enterPledge() stores a new object on
     * every build. The listeners made in build() compare this entry by identity with the one they
     * captured, so an older screen's listeners stop acting once a newer screen has been built.
     */
    private static final WeakHashMap<MainActivity, PledgeEntry> PLEDGE_ENTRIES =
            new WeakHashMap<>();

    /**
     * Callbacks into the host for the user's choices. The four abstract methods must be
     * implemented; the others default to doing nothing, so an implementer overrides only the ones
     * it handles.
     */
    interface Actions {
        void join();
        void browse(int stage);
        void chooseOutreach(String method);
        /**
         * Receives whole dollars: task() checks the pledge input's cents and divides them by 100
         * before calling this.
         */
        void pledge(long dollars);
        default void editPledge() {}
        default void cancelPledgeEdit() {}
        default void readinessChoice() {}
        default void withdrawReadiness() {}
    }

    /**
     * Pledge bookkeeping that outlives a single render. stage is the stage the entry was built
     * for, and ready records whether pledging was open at that time. requested is a pending
     * request to scroll to the amount field. enterPledge() sets editing to false on every build.
     */
    private static final class PledgeEntry {
        int stage;
        boolean editing;
        boolean ready;
        boolean requested;
    }

    /**
     * The hosting activity, which is also the key into both static maps; context holds the same
     * object.
     */
    final MainActivity owner;
    final Context context;
    final IndividualParticipation.State state;
    final Actions actions;
    /**
     * The stage actually shown, after the constructor's normalization. When owner.textLab is set
     * it is always one of the valid values; otherwise it is whatever JourneyHubState.destination
     * returns.
     */
    final int selectedStage;
    /**
     * Display step number: stage 5 maps to 4 and every other stage keeps its number, so stages 1,
     * 2, 3 and 5 read as steps 1 to 4.
     */
    final int selected;
    /**
     * Shared ARGB palette that the section builders use for text, backgrounds and accents.
     */
    final int ink = 0xFF0B1424;
    final int paper = 0xFFF1F7FA;
    final int white = 0xFFF1F7FA;
    final int green = 0xFF14745F;
    final int mint = 0xFFC6F5DE;
    final int blue = 0xFF98CDFF;
    final int purple = 0xFFCABDFB;
    final int muted = 0xFFA9BBD2;
    /**
     * Main action button of the current stage. task() sets it, and build() later reads it to
     * decide whether to move it into the bottom dock. It stays null when task() is not called or
     * sets no button.
     */
    TextView primary;
    /**
     * Set only by task() on stage 3. The pre-draw listener in build() uses this input's first
     * child as its scroll target.
     */
    CommunityPledgeInput pledgeInput;

    IndividualJourneyScreen(MainActivity owner, IndividualParticipation.State state,
            int selectedStage, Actions actions) {
        // Passing the activity to super makes it this view's context, so getResources() in dp()
        // reads its display metrics.
        super(owner);
        this.owner = owner;
        context = owner;
        this.state = state;
        this.actions = actions;
        // Without `textLab`, the stage is always passed through `JourneyHubState.destination`,
        // even when it is valid. With `textLab` set, only invalid stages are redirected.
        if (owner.textLab == null || !valid(selectedStage)) {
            selectedStage = JourneyHubState.destination(
                    selectedStage, JourneyHub.ready(state));
        }
        this.selectedStage = selectedStage;
        selected = selectedStage == 5 ? 4 : selectedStage;
        setTag("individual-journey");
        setOrientation(VERTICAL); setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        setPadding(dp(14), dp(4), dp(14), dp(4)); setBackgroundColor(Color.TRANSPARENT);
        CommunityTheme.preserveDesign(this);
        // build() reads every field assigned above, including the normalized selectedStage, so it
        // has to run after them. UiTextWindows.apply then receives the finished tree.
        build();
        UiTextWindows.apply(this);
        // Tells the activity's appearance which backdrop to use: the hero for the home stage, or a
        // halo keyed by the stage number otherwise. This is skipped when the activity has no
        // appearance object.
        if (owner.appearance != null) {
            if (selectedStage == 1) owner.appearance.useJourneyHero();
            else owner.appearance.useJourneyHalo(selectedStage);
        }
    }

    /**
     * True only for 1, 2, 3 and 5. For example, 4 or 0 returns false, which makes the constructor
     * send the stage through JourneyHubState.destination even when textLab is set.
     */
    static boolean valid(int value) {
        return value == 1 || value == 2 || value == 3 || value == 5;
    }

    /**
     * Records a request to scroll to the pledge amount, to be consumed by the next build's
     * enterPledge(). It creates the entry when none exists. The request only takes effect if that
     * build is stage 3, pledging is open and no pledge exists yet; otherwise enterPledge() drops
     * it.
     */
    static void revealPledgeOnNextRender(MainActivity owner) {
        PledgeEntry entry = PLEDGE_ENTRIES.get(owner);
        if (entry == null) { entry = new PledgeEntry(); PLEDGE_ENTRIES.put(owner, entry); }
        entry.requested = true;
    }

    /**
     * Makes the next screen for this stage open at offset 0 and cancels any pending pledge reveal.
     * With both cleared, build() sees no saved offset and no automatic focus, so it installs no
     * pre-draw scroll at all.
     */
    static void startAtTop(MainActivity owner, int stage) {
        HashMap<Integer, Integer> map = READING.get(owner);
        if (map == null) { map = new HashMap<>(); READING.put(owner, map); }
        map.put(stage, 0);
        PledgeEntry entry = PLEDGE_ENTRIES.get(owner);
        if (entry != null) entry.requested = false;
    }

    /**
     * Runs once, at the start of build(). It reads the previous entry's request and resets this
     * stage's saved offset to 0 when the previous entry is missing or belongs to another stage. It
     * then stores a fresh entry and returns whether to scroll to the amount field. Example: on
     * stage 3, joined, invitation done, not pledged, with a previous request, it returns true. The
     * same case with an existing pledge returns false and drops the request.
     */
    private boolean enterPledge() {
        PledgeEntry entry = PLEDGE_ENTRIES.get(owner);
        // Pledging is open once the user has joined and either the invitation step is done or a
        // pledge already exists. task() uses the same condition to unlock the pledge button.
        boolean ready = state.joined
                && (state.invitationCompleted || state.pledged);
        boolean manualRequest = entry != null && entry.requested;
        // Switching to another stage starts the new stage at the top; rebuilding the same stage
        // keeps its saved offset.
        if (entry == null || entry.stage != selectedStage) {
            rememberReading(0);
        }
        // A new object rather than an update to the old one, so listeners holding the previous
        // entry see a mismatch and stop acting.
        entry = new PledgeEntry();
        entry.stage = selectedStage;
        entry.editing = false;
        entry.ready = ready;
        // A request survives only on a stage-3 screen where pledging is open and no pledge exists.
        // Since ready and not pledged together imply that the invitation is done, that is the only
        // path that keeps it.
        entry.requested = selectedStage == 3 && ready
                && !state.pledged && manualRequest;
        PLEDGE_ENTRIES.put(owner, entry);
        return entry.requested;
    }

    /**
     * Formats a cents amount with a narrow no-break space after the dollar sign. Examples: 250000
     * shows the grouped form of 2500. 12345 becomes 123.45 and rounds half up to 123, and 12350
     * rounds to 124. 99 rounds to 1, and -150 rounds away from zero to -2. Any long divided by 100
     * fits in a long, so longValueExact cannot throw here.
     */
    static String displayWholeDollars(long cents) {
        // Whole dollars are shown as-is; other amounts are rounded and marked with ≈.
        if (cents % 100L == 0L) {
            return "$\u202f" + CampaignStats.groupedCount(cents / 100L);
        }
        long dollars = BigDecimal.valueOf(cents, 2)
                .setScale(0, RoundingMode.HALF_UP)
                .longValueExact();
        return "≈$\u202f" + CampaignStats.groupedCount(dollars);
    }

    /**
     * Rewrites each ASCII digit of the decimal text as the matching Extended Arabic-Indic digit by
     * its offset from U+06F0, and keeps other characters such as a minus sign. Example: 4 becomes
     * ۴ and -12 keeps its leading minus.
     */
    static String persian(int value) {
        StringBuilder out = new StringBuilder();
        for (char c : Integer.toString(value).toCharArray()) {
            out.append(c >= '0' && c <= '9' ? (char) ('۰' + c - '0') : c);
        }
        return out.toString();
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest integer. At density
     * 2.75, dp(14) is 38.5, which rounds to 39.
     */
    int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Rounded-rectangle background with its radius in dp. A stroke color of 0 means no border; any
     * other value draws a 1dp border in that color, so fully transparent black can never be a
     * border color.
     */
    GradientDrawable shape(int color, int stroke, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radius));
        if (stroke != 0) shape.setStroke(dp(1), stroke);
        return shape;
    }

    /**
     * Vertical right-to-left LinearLayout that serves as the basic container for nearly every
     * section.
     */
    LinearLayout column() {
        LinearLayout value = new LinearLayout(context);
        value.setOrientation(VERTICAL);
        value.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return value;
    }

    /**
     * Text is never truncated: unlimited lines and no ellipsis. Callers that need a single line
     * override this, as `metric` does.
     */
    TextView label(String text, int size, int color, boolean bold) {
        TextView value = new TextView(context);
        value.setText(text); value.setTextSize(size); value.setTextColor(color);
        value.setTypeface(AppTypography.font(context, bold));
        // Text direction is forced right to left and the text is centered; reading() and metric()
        // change the gravity or direction afterward.
        value.setTextDirection(View.TEXT_DIRECTION_RTL);
        value.setGravity(Gravity.CENTER); value.setIncludeFontPadding(false);
        value.setMaxLines(Integer.MAX_VALUE); value.setEllipsize(null);
        // Line height gets 2dp of extra spacing plus a 1.12 multiplier; several callers replace
        // this with their own multiplier.
        value.setLineSpacing(dp(2), 1.12f);
        return value;
    }

    /**
     * Same as label() but aligned to the right edge, which is the start side for right-to-left
     * text; used for headings and paragraphs.
     */
    TextView reading(String text, int size, int color, boolean bold) {
        TextView value = label(text, size, color, bold);
        value.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        return value;
    }

    /**
     * Full-width, content-height layout params with a top margin in dp, used as the usual gap
     * between stacked sections.
     */
    LinearLayout.LayoutParams natural(int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp); return params;
    }

    void addText(LinearLayout parent, String text, int size, int color,
            boolean bold, int top) {
        parent.addView(label(text, size, color, bold), natural(top));
    }

    /**
     * A 1dp full-width line that accessibility services ignore, since it is decoration only.
     */
    void divider(LinearLayout parent, int color, int top) {
        View separator = new View(context);
        separator.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); separator.setBackgroundColor(color);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        params.topMargin = dp(top); parent.addView(separator, params);
    }

    /**
     * Removes a view from its ViewGroup parent so it can be added elsewhere. Android throws
     * IllegalStateException when a child that already has a parent is added again. Null and
     * parentless views are left alone.
     */
    static void detach(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Assembles the screen: a content column inside a ScrollView, scroll restoration, an optional
     * jump to the pledge field, and then the bottom dock. Order matters here. enterPledge() runs
     * first because it may reset the saved offset that readingPosition() reads later, and task()
     * runs inside the content step, before the dock step that reads primary.
     */
    void build() {
        // True only for a stage-3 reveal request that survived enterPledge().
        boolean automaticFocus = enterPledge();
        // Captured so the listeners below can check by identity whether this screen is still the
        // current one.
        PledgeEntry activePledge = PLEDGE_ENTRIES.get(owner);
        LinearLayout scroll = column();
        scroll.setTag("individual-content");
        scroll.setClipChildren(false);
        scroll.setPadding(0, 0, 0, dp(18));
        CommunityHeroImage image = null;
        JourneyScene hero = null;
        // The column takes focus before its descendants, so initial focus goes to the column
        // itself rather than to an editable child such as the pledge amount.
        scroll.setFocusableInTouchMode(true);
        scroll.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        scroll.requestFocus();
        // The verse band is 44dp tall and appears on every stage except the news stage.
        if (selectedStage != 5) scroll.addView(quran(), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
        if (selectedStage == 1) {
            // coreJourney holds when the state is eligible and there is no textLab. In that case
            // the introduction and the journey cards are left out, and the hero carries only the
            // readiness view.
            boolean coreJourney = JourneyHub.eligible(state)
                    && owner.textLab == null;
            image = new CommunityHeroImage(context);
            LinearLayout content = column();
            content.addView(JourneyHub.readiness(this),
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            if (!coreJourney) {
                content.addView(homeIntroduction(), natural(12));
            }
            // The hero scene receives the image, the statistics row and the content column. The
            // image reference is also kept for the parallax offset further down.
            hero = new JourneyScene(context, image, statistics(), content);
            scroll.addView(hero, natural(4));
            // The automatic-joining notice is shown only while state.joined is false.
            if (!state.joined) scroll.addView(homeJoining(), natural(12));
            if (!coreJourney) scroll.addView(JourneyHub.cards(this), natural(14));
        } else {
            // Every stage except the home stage shares a header whose back link returns to stage
            // 1.
            scroll.addView(detailHeader(), natural(3));
            if (selectedStage == 5) {
                scroll.addView(newsSection(), natural(12));
            } else {
                scroll.addView(task(), natural(12));
                // Stages 2 and 3 get their own heading and description, and stepStatus() supplies
                // the status line for both.
                scroll.addView(JourneyPage.introduction(this, selectedStage == 2
                                ? "برگهٔ فراخوان را منتشر کنید"
                                : "مبلغ همراهی‌تان را اعلام کنید",
                        stepStatus(), selectedStage == 2
                                ? "برگهٔ دو رو را دریافت کنید؛ هر تعداد که می‌توانید با هزینهٔ شخصی چاپ کنید و میان مردم و دوستانتان پخش کنید. فایل ذخیره‌شده را می‌توانید ببینید یا برای چاپ بفرستید."
                                : "مبلغ را انتخاب کنید یا خودتان بنویسید.\nاینجا فقط همراهی‌تان را اعلام می‌کنید؛ پولی پرداخت نمی‌شود."), natural(18));
                if (selectedStage == 2) {
                    scroll.addView(JourneyPage.process(this), natural(16));
                    scroll.addView(JourneyPage.card(this,
                            "برگهٔ تازه، نشانی تازه",
                            "کد نصب و تاریخ هر بار هنگام دریافت فایل دوباره بررسی می‌شوند. اگر نشانی روی برگهٔ قدیمی در دسترس نبود، همین‌جا برگهٔ تازه بگیرید و آن را چاپ کنید."),
                            natural(12));
                } else {
                    scroll.addView(JourneyPage.pledgeFacts(this),
                            natural(16));
                }
            }
        }
        // The side missions and the Bluetooth card appear on every stage except the news stage.
        if (selectedStage != 5) {
            scroll.addView(supportingMissions(), natural(14));
            scroll.addView(bluetooth(), natural(14));
        }
        // fillViewport stretches short content to the viewport's height, and the scroll bar is
        // thin and fades out.
        ScrollView viewport = new ScrollView(context);
        viewport.setTag("individual-content-viewport"); viewport.setFillViewport(true);
        viewport.setVerticalScrollBarEnabled(true); viewport.setScrollbarFadingEnabled(true);
        viewport.setScrollBarSize(dp(2)); viewport.setClipToPadding(false);
        viewport.addView(scroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Read after enterPledge(), so a stage switch has already reset this value to 0.
        int restoredReading = readingPosition();
        // Effectively final copies for the lambda. Both stay null outside stage 1, which turns the
        // parallax step off.
        JourneyScene coveredHero = hero;
        CommunityHeroImage parallaxImage = image;
        // A screen that is no longer current ignores scrolling. Otherwise the hero image moves by
        // how far the scroll has passed the hero's top: with the hero top at 48px, y = 30 gives an
        // offset of 0 and y = 200 gives 152. The offset y is then saved for this stage.
        viewport.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            if (PLEDGE_ENTRIES.get(owner) != activePledge) return;
            if (parallaxImage != null && coveredHero != null) {
                parallaxImage.setScrollOffset(Math.max(0, y - coveredHero.getTop()));
            }
            rememberReading(y);
        });
        // Installed only when there is somewhere to go: the pledge field, or a saved offset above
        // 0. Scrolling has to wait until layout has sized the content, so it runs from a pre-draw
        // callback.
        if (automaticFocus || restoredReading > 0) {
            viewport.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                // Counts the frames skipped while layout is still pending.
                private int attempts;

                @Override
                public boolean onPreDraw() {
                    // A newer build has replaced this screen: remove the listener and let the
                    // frame draw unchanged.
                    if (PLEDGE_ENTRIES.get(owner) != activePledge) {
                        if (viewport.getViewTreeObserver().isAlive()) {
                            viewport.getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                        return true;
                    }
                    // Returning false cancels the frame. While layout is pending, this waits
                    // through up to four frames (attempts 0 to 3) and then continues with whatever
                    // sizes exist.
                    if ((viewport.isLayoutRequested() || scroll.isLayoutRequested())
                            && attempts++ < 4) return false;
                    // isAlive is checked because calling a dead ViewTreeObserver throws
                    // IllegalStateException.
                    if (viewport.getViewTreeObserver().isAlive()) {
                        viewport.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    // With no reveal request, or a pledge input with no children, it only restores
                    // the saved offset.
                    if (!automaticFocus || pledgeInput == null
                            || pledgeInput.getChildCount() == 0) {
                        viewport.scrollTo(0, restoredReading);
                        return true;
                    }
                    // The input's first child is the amount heading that task() tagged.
                    View amount = pledgeInput.getChildAt(0);
                    // The child's bounds are mapped into the column's coordinates. The column is
                    // the viewport's only child and has no top padding, so that top value is the
                    // scroll offset that puts the child at the top edge. The scroll lands 8dp
                    // above it and never goes below 0.
                    Rect target = new Rect(0, 0, amount.getWidth(), amount.getHeight());
                    scroll.offsetDescendantRectToMyCoords(amount, target);
                    viewport.scrollTo(0, Math.max(0, target.top - dp(8)));
                    // Saved so that a later rebuild of this stage keeps the same position.
                    rememberReading(viewport.getScrollY());
                    // The request is cleared only after a real measured layout. With zero sizes it
                    // stays set, so a later render of this stage tries again.
                    if (viewport.getWidth() > 0 && viewport.getHeight() > 0
                            && amount.getWidth() > 0 && amount.getHeight() > 0
                            && PLEDGE_ENTRIES.get(owner) == activePledge) {
                        activePledge.requested = false;
                    }
                    return true;
                }
            });
        }
        // Height 0 with weight 1 makes the viewport take whatever space the dock leaves.
        addView(viewport, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout actions = column();
        actions.setTag("individual-action-dock");
        actions.setPadding(0, dp(5), 0, dp(5));
        actions.setBackgroundColor(Color.TRANSPARENT);
        // Stages 1 and 2 keep their primary action inline. On other stages, a primary button set
        // by task() (the pledge save button on stage 3) moves into the dock, which sits outside
        // the ScrollView and so stays visible while content scrolls.
        if (primary != null && selectedStage != 1 && selectedStage != 2) {
            detach(primary); // Move the primary action into the bottom dock.
            // A taller minimum height, unlimited lines and no ellipsis let long labels wrap inside
            // the dock.
            primary.setMinimumHeight(dp(50));
            primary.setMaxLines(Integer.MAX_VALUE); primary.setEllipsize(null);
            primary.setPadding(dp(14), dp(12), dp(14), dp(12));
            actions.addView(primary, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The dock is added only when it actually holds a button.
        if (actions.getChildCount() > 0) addView(actions,
                natural(3));
    }


    /**
     * Card with the brand name, a mission heading and an explanation of how the news section
     * unlocks. It is shown on the home stage only when coreJourney is false.
     */
    LinearLayout homeIntroduction() {
        LinearLayout intro = column();
        intro.setTag("journey221-home-introduction");
        intro.setPadding(dp(17), dp(17), dp(17), dp(17));
        intro.setBackground(shape(white, 0, 25));
        intro.addView(reading("میرزای حرم", 22, ink, true),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        intro.addView(reading("این دو مأموریت را انجام دهید", 18,
                0xFF245C66, true), natural(9));
        TextView copy = reading("این دو مأموریت را انجام دهید؛ سپس انتخاب کنید که به افراد آمادهٔ حرکت می‌پیوندید یا فقط همراهی مالی می‌کنید. اخبار این بخش فقط با انتخاب «می‌پیوندم» باز می‌شود. مبلغ نیت نزد خودتان می‌ماند.",
                14, 0xFF40566A, false);
        copy.setTag("journey221-home-unlock-explanation");
        copy.setLineSpacing(0, 1.30f); intro.addView(copy, natural(8));
        return intro;
    }

    /**
     * Notice shown on the home stage before the user has joined. owner.automaticJoinError must not
     * be null because isEmpty() is called on it; an empty string means there is no error.
     */
    LinearLayout homeJoining() {
        LinearLayout entry = column(); entry.setTag("journey222-automatic-entry");
        entry.setPadding(dp(14), dp(12), dp(14), dp(12));
        entry.setBackground(shape(0xFF173751, 0xFF397CA5, 21));
        String error = owner.automaticJoinError;
        // Message choice: the error text when one exists. Otherwise it shows a pending-invitation
        // message or an automatic-joining message, depending on owner.pendingIndividualEntry().
        entry.addView(reading(error.isEmpty()
                        ? (owner.pendingIndividualEntry()
                        ? "دعوت شما در حال بررسی است؛ همراهی پس از بررسی دعوت ثبت می‌شود."
                        : "همراهی شما به صورت خودکار ثبت می‌شود…") : error, 13, white, false),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        if (!error.isEmpty()) {
            // The retry button exists only when there is an error. It sets
            // automaticJoinLastAttempt to 0 and then calls autoJoinIndividual(), in that order.
            TextView retry = action("تلاش دوباره برای ثبت خودکار", () -> {
                owner.automaticJoinLastAttempt = 0;
                owner.autoJoinIndividual();
            });
            // action() sets the text size to 16; the retry button reduces it to 13.
            retry.setTextSize(13); entry.addView(retry, natural(8));
        }
        return entry;
    }

    /**
     * Row with the brand name taking the spare width and a back button capped at 190dp wide, with
     * a 48dp minimum height as its touch target.
     */
    LinearLayout detailHeader() {
        LinearLayout bar = new LinearLayout(context);
        bar.setTag("journey221-detail-header"); bar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        bar.setGravity(Gravity.CENTER_VERTICAL); bar.setBaselineAligned(false);
        bar.addView(reading("میرزای حرم", 18, white, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView back = label("بازگشت به صفحهٔ اصلی ←", 12, blue, true);
        back.setTag("journey221-back-home"); back.setMaxWidth(dp(190));
        back.setMinimumHeight(dp(48)); back.setPadding(dp(10), dp(8), dp(10), dp(8));
        back.setBackground(shape(0xFF1B354C, 0xFF3C5C70, 17));
        back.setClickable(true); back.setFocusable(true);
        // The back button always browses to stage 1, whatever stage is shown.
        back.setOnClickListener(view -> actions.browse(1));
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        backParams.rightMargin = dp(10); bar.addView(back, backParams);
        return bar;
    }

    /**
     * Saved offset for this stage, or 0 when the activity has no map or the stage has no entry.
     */
    private int readingPosition() {
        HashMap<Integer, Integer> map = READING.get(owner);
        return map == null ? 0 : map.getOrDefault(selectedStage, 0);
    }

    /**
     * Stores the offset for this stage, clamping negative values to 0, and creates the activity's
     * map on first use.
     */
    private void rememberReading(int value) {
        HashMap<Integer, Integer> map = READING.get(owner);
        if (map == null) { map = new HashMap<>(); READING.put(owner, map); }
        map.put(selectedStage, Math.max(0, value));
    }

    /**
     * Brand row with a "step N of 4" badge, where N is selected written in Extended Arabic-Indic
     * digits, so stage 5 shows 4.
     */
    LinearLayout masthead() {
        LinearLayout value = column(); value.setTag("individual-masthead");
        LinearLayout bar = new LinearLayout(context);
        bar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setMinimumHeight(dp(44));
        TextView name = reading("میرزای حرم", 20, ink, true); name.setTag("individual-brand");
        bar.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView step = label("قدم " + persian(selected) + " از ۴", 11, green, true);
        step.setPadding(dp(11), dp(7), dp(11), dp(7)); step.setBackground(shape(0xFFDCEDE6, 0, 20));
        bar.addView(step, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        value.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return value;
    }

    /**
     * Same structure as masthead(), using light text on a dark color set and a translucent badge.
     */
    LinearLayout focusedHeader() {
        LinearLayout value = column(); value.setTag("individual-focused-header220");
        LinearLayout bar = new LinearLayout(context);
        bar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setMinimumHeight(dp(40));
        TextView name = reading("میرزای حرم", 19, white, true);
        bar.addView(name, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView step = label("قدم " + persian(selected) + " از ۴", 12, mint, true);
        step.setPadding(dp(10), dp(7), dp(10), dp(7));
        step.setBackground(shape(0x802C4B55, 0x805D9386, 18));
        bar.addView(step, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        value.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return value;
    }

    /**
     * Light sheet with a status line, a title and an explanation. The title and explanation texts
     * cover stages 2 and 3 and fall back to the stage-5 text for any other stage, stage 1
     * included. task() is appended for every stage except 5.
     */
    LinearLayout focusedSheet() {
        LinearLayout sheet = column(); sheet.setTag("individual-step-sheet");
        sheet.setPadding(dp(18), dp(16), dp(18), dp(18));
        sheet.setBackground(shape(paper, 0, 26));
        // Status color: green when the step is complete, red-brown when this stage is ahead of
        // state.actualStage, and slate otherwise.
        TextView stage = reading(stepStatus(), 12,
                stepComplete() ? green : (selectedStage > state.actualStage ? 0xFF854451 : 0xFF52677B), true);
        stage.setTag("individual-focused-status220");
        sheet.addView(stage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = reading(selectedStage == 2 ? "برگه را چاپ کنید و به دست دیگران برسانید"
                : (selectedStage == 3 ? "مبلغ همراهی‌تان را انتخاب کنید" : "کنار هم می‌مانیم"), 21, ink, true);
        title.setTag("individual-current-step-title");
        sheet.addView(title, natural(9));
        TextView detail = reading(selectedStage == 2
                        ? "با هزینهٔ خودتان، هر تعداد که می‌توانید برگه چاپ و پخش کنید. دکمهٔ زیر نیت شما را ثبت می‌کند و فایل آمادهٔ چاپ را می‌گیرد."
                        : (selectedStage == 3 ? "اینجا فقط نیت همراهی‌تان را اعلام می‌کنید؛ هیچ پولی به برنامه یا شخص دیگری نمی‌پردازید."
                        : FINAL_GUIDE),
                14, 0xFF40566A, false);
        detail.setTag("individual-step-explanation"); detail.setLineSpacing(0, 1.30f);
        sheet.addView(detail, natural(7));
        if (selectedStage != 5) sheet.addView(task(), natural(12));
        return sheet;
    }

    /**
     * Stage 5 and any other value share the last title.
     */
    String stageTitle() {
        if (selectedStage == 1) return "از خودتان شروع کنید";
        if (selectedStage == 2) return "نیت چاپ و پخش برگهٔ فراخوان";
        if (selectedStage == 3) return "مبلغ همراهی‌تان را اعلام کنید";
        return "کنار هم می‌مانیم";
    }

    /**
     * Two-card row: the money total with the member count (weight 0.58), and the movement-ready
     * count (weight 0.42). Tapping either card opens showStatistics(). The money value is itself
     * clickable and opens DollarGuide instead, because a clickable child handles its own taps.
     */
    LinearLayout statistics() {
        LinearLayout row = new LinearLayout(context);
        row.setTag("individual-statistics"); row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        row.setGravity(Gravity.CENTER_VERTICAL); row.setBaselineAligned(false);
        LinearLayout total = column();
        total.setTag("individual-total-money");
        total.setGravity(Gravity.CENTER); total.setPadding(dp(10), dp(9), dp(10), dp(9));
        total.setMinimumHeight(dp(104)); total.setBackground(shape(0xF7DDF3E8, 0xA099C5AE, 23));
        total.setElevation(dp(3));
        TextView totalLabel = label("مجموع مبالغ همراهی مردمی",
                11, 0xFF315444, true); totalLabel.setTag("statistics242-money-label");
        total.addView(totalLabel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The first two arguments are a template key and its label, and the formatted dollar
        // amount is the value.
        TextView totalValue = metric("{مبلغ همراهی}", "مبلغ همراهی",
                displayWholeDollars(state.totalCents), 21);
        totalValue.setTag("individual-total-money-value241");
        totalValue.setMinimumHeight(dp(29)); totalValue.setClickable(true);
        totalValue.setFocusable(true); totalValue.setOnClickListener(view ->
                DollarGuide.open(owner));
        total.addView(totalValue, natural(2));
        divider(total, 0x40618C79, 4);
        LinearLayout people = new LinearLayout(context);
        people.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); people.setGravity(Gravity.CENTER_VERTICAL);
        people.setBaselineAligned(false); people.setMinimumHeight(dp(23));
        TextView peopleLabel = reading("همراهان ثبت‌شده",
                11, 0xFF315444, true);
        people.addView(peopleLabel,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The member count is shown with Long.toString, not grouped like the ready count.
        TextView peopleValue = metric("{کل همراهان}", "کل همراهان",
                Long.toString(state.memberCount), 16);
        peopleValue.setTag("individual-total-people");
        LinearLayout.LayoutParams peopleValueParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        peopleValueParams.rightMargin = dp(4);
        people.addView(peopleValue, peopleValueParams);
        total.addView(people, natural(3));
        total.setClickable(true); total.setFocusable(true);
        total.setOnClickListener(view -> showStatistics());
        row.addView(total, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 0.58f));

        LinearLayout ready = column(); ready.setTag("individual-total-ready241");
        ready.setGravity(Gravity.CENTER); ready.setPadding(dp(6), dp(9), dp(6), dp(9));
        ready.setMinimumHeight(dp(104)); ready.setBackground(shape(0xF8F6FAFC, 0xA0C7D7E4, 23));
        ready.setElevation(dp(3));
        TextView readyLabel = label("افراد آمادهٔ حرکت", 11, 0xFF405B73, true);
        ready.addView(readyLabel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // When the ready count is not yet known, a dash is shown and a sync note is added below
        // it.
        TextView readyValue = metric("{آماده‌های حرکت}", "آماده‌های حرکت",
                state.readyCountKnown ? CampaignStats.groupedCount(
                        state.readyCount) : "—", 20);
        readyValue.setTag("individual-total-ready-value241");
        ready.addView(readyValue, natural(2));
        // The user's own line reflects JourneyHub.ready(state), in green when true and red when
        // false.
        boolean movementReady = JourneyHub.ready(state);
        TextView readyAction = label(movementReady ? "شما به جمع پیوسته‌اید" : "شما هنوز نپیوسته‌اید",
                11, movementReady ? 0xFF1F6A44 : 0xFFAD3548, true);
        readyAction.setTag("statistics242-personal-readiness");
        ready.addView(readyAction, natural(3));
        // Shown while the ready count is not yet known.
        if (!state.readyCountKnown) {
            TextView syncNote = label("در انتظار همگام‌سازی",
                    9, 0xFF62768A, false);
            syncNote.setTag("statistics242-ready-sync");
            ready.addView(syncNote, natural(2));
        }
        ready.setClickable(true); ready.setFocusable(true);
        ready.setOnClickListener(view -> showStatistics());
        LinearLayout.LayoutParams readyParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 0.42f);
        readyParams.rightMargin = dp(6); row.addView(ready, readyParams);
        return row;
    }

    /**
     * One-line view for a figure. The text runs left to right so that the currency sign and digits
     * keep their order inside the right-to-left layout. Auto-size shrinks the text from size down
     * to 10sp in 1sp steps, overriding label()'s unlimited lines. The minimum height is size + 7
     * dp, for example 28dp at size 21.
     */
    TextView metric(String source, String sourceSurface, String value, int size) {
        TextView metric = label("", size, ink, true);
        metric.setTextDirection(View.TEXT_DIRECTION_LTR);
        metric.setSingleLine(true);
        metric.setHorizontallyScrolling(false);
        metric.setMaxLines(1);
        metric.setAutoSizeTextTypeUniformWithConfiguration(
                10, size, 1, TypedValue.COMPLEX_UNIT_SP);
        // label() starts with empty text. ReadyCountFit.apply receives the source key first, and
        // the text itself comes only from UiTextWindows.template with the given value.
        ReadyCountFit.apply(metric, source, 0);
        metric.setMinimumHeight(dp(size + 7));
        UiTextWindows.template(metric, source, sourceSurface, value);
        return metric;
    }

    /**
     * Dialog that repeats the three figures, each in its own view built here, with two notes
     * explaining what the ready count and the money total include. The builder's show() returns
     * the dialog, which is then passed to CommunityWorkflowChrome.dialog along with the accent
     * color.
     */
    void showStatistics() {
        LinearLayout box = column();
        box.setPadding(dp(14), dp(10), dp(14), dp(10));
        addText(box, "همراهان ثبت‌شده", 13, 0xFF586A62, true, 0);
        TextView all = label("",
                24, green, true);
        UiTextWindows.template(all, "{کل همراهان}", "کل همراهان",
                Long.toString(state.memberCount));
        box.addView(all, natural(4));
        addText(box, "مجموع مبالغ همراهی مردمی",
                13, 0xFF586A62, true, 10);
        TextView total = label("",
                22, 0xFF246892, true);
        UiTextWindows.template(total, "{مبلغ همراهی}",
                "مبلغ همراهی", displayWholeDollars(state.totalCents));
        // Set to left-to-right so the currency sign stays in front of the digits.
        total.setTextDirection(View.TEXT_DIRECTION_LTR);
        box.addView(total, natural(4));
        addText(box, "افراد آمادهٔ حرکت", 13, 0xFF586A62, true, 10);
        TextView ready = metric("{آماده‌های حرکت}",
                "آماده‌های حرکت", state.readyCountKnown
                ? CampaignStats.groupedCount(state.readyCount) : "—", 20);
        box.addView(ready, natural(4));
        addText(box,
                "این شمارش فقط افرادی را شامل می‌شود که پس از انجام دو مأموریت، «می‌پیوندم» را انتخاب کرده‌اند. همراهی مالی به\u200cتنهایی به این شمارش اضافه نمی‌شود.",
                12, ink, false, 10);
        addText(box,
                "این مبلغ فقط مجموع نیت‌های ثبت‌شده است؛ پرداخت یا دریافت پول در برنامه انجام نمی‌شود.",
                12, ink, false, 10);
        CommunityWorkflowChrome.dialog(new UiTextDialogBuilder(
                owner).setTitle("آمار همراهی مردمی").setView(box)
                .setPositiveButton("متوجه شدم", null).show(), 0xFF246892);
    }

    /**
     * Sheet that stacks masthead(), guide() and task() for the current stage.
     */
    LinearLayout stageSheet() {
        LinearLayout sheet = column(); sheet.setTag("individual-step-sheet");
        sheet.setPadding(dp(18), dp(17), dp(18), dp(17)); sheet.setBackground(shape(white, 0, 28));
        sheet.addView(masthead(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        sheet.addView(guide(), natural(8)); sheet.addView(task(), natural(12)); return sheet;
    }

    /**
     * Stage 1 is complete once joined. Stage 2 is complete when the invitation is done or the
     * outreach method is exactly "print"; calling "print".equals also copes with a null method.
     * Stage 3, stage 5 and any other value are complete once pledged.
     */
    boolean stepComplete() {
        if (selectedStage == 1) return state.joined;
        if (selectedStage == 2) return state.invitationCompleted || "print".equals(
                state.outreachMethod);
        return state.pledged;
    }

    /**
     * Returns one status line per stage, chosen by priority. On stage 2, a recorded print intent
     * wins over a finished invitation, which wins over having joined. On stage 3 the order is
     * pledged, then joined with the invitation done, then joined only, then not joined. Example:
     * joined, no invitation and no pledge on stage 3 returns the line asking for the print intent
     * first.
     */
    String stepStatus() {
        if (selectedStage == 1) return state.joined ? "✓ ورود شما ثبت شده است" : "شروع مسیر، با ثبت ورود شما";
        if (selectedStage == 2) return "print".equals(state.outreachMethod) ? "✓ نیت چاپ و پخش برگه ثبت شده است"
                : (state.invitationCompleted ? "✓ این قدم را پیش‌تر انجام داده‌اید"
                : (state.joined ? "آمادهٔ ثبت نیت چاپ برگه" : "ابتدا ورود به همراهی را ثبت کنید"));
        if (selectedStage == 3) return state.pledged ? "پاسخ شما ثبت شده است"
                : (state.joined && state.invitationCompleted ? "آمادهٔ ثبت مبلغ همراهی"
                : (state.joined ? "ابتدا نیت چاپ برگه را ثبت کنید" : "ابتدا ورود به همراهی را ثبت کنید"));
        return state.pledged ? "✓ مسیر شخصی شما کامل شده است" : "قدم‌های قبلی را کامل کنید";
    }

    /**
     * Header row with a kicker on one side and a status badge on the other, followed by the stage
     * title and a description. futureLocked is true when this stage is ahead of state.actualStage.
     */
    LinearLayout guide() {
        LinearLayout guide = column(); guide.setTag("individual-step-guide");
        boolean done = stepComplete();
        boolean futureLocked = selectedStage > state.actualStage;
        // Kicker priority: stage 5 with a pledge, then a locked future stage, then a stage already
        // passed, then the current-step text.
        TextView kicker = reading(selectedStage == 5 && state.pledged
                        ? "قدم‌های قبلی را انجام داده‌اید"
                        : (futureLocked ? "پس از انجام قدم قبلی فعال می‌شود"
                        : (selectedStage < state.actualStage
                        ? "این قدم را انجام داده‌اید"
                        : "همین یک کار، قدم بعدی شماست")), 11,
                green, true);
        kicker.setTag("individual-step-kicker");
        LinearLayout stageLine = new LinearLayout(context);
        stageLine.setTag("individual-step-header"); stageLine.setOrientation(HORIZONTAL);
        stageLine.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); stageLine.setGravity(Gravity.CENTER_VERTICAL);
        stageLine.setBaselineAligned(false);
        stageLine.addView(kicker, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView status = label(stepStatus(), 12,
                done ? green : (futureLocked ? 0xFF854451 : ink), true);
        // Each stage's badge gets its own tag; stage 5 and any other value share the final tag.
        status.setTag(selectedStage == 1 ? "individual-entry-status" :
                (selectedStage == 2 ? "individual-outreach-status" :
                        (selectedStage == 3 ? "individual-pledge-status" :
                                "individual-final-status")));
        status.setPadding(dp(9), dp(9), dp(9), dp(9));
        // The badge background follows the same three-way choice as the badge's text color.
        status.setBackground(shape(done ? 0xFFDCEFE6 : (futureLocked ?
                0xFFF4E4E8 : 0xFFE0EAF6), 0, 14));
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.25f);
        statusParams.rightMargin = dp(10);
        stageLine.addView(status, statusParams);
        guide.addView(stageLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = reading(stageTitle(), 20, ink, true); title.setTag("individual-current-step-title"); guide.addView(title, natural(10));
        TextView description = reading(selectedStage == 1 ? "به جمع همراهان بپیوندید؛ مسیر شما به‌صورت شخصی آغاز می‌شود و برای ادامه منتظر تکمیل هیچ جمعی نمی‌مانید."
                : (selectedStage == 2 ? "نیت کنید برگهٔ فراخوان را با هزینهٔ خودتان چاپ و پخش کنید. دکمهٔ پایین، نیت شما را ثبت می‌کند و برگهٔ آمادهٔ چاپ را دریافت می‌کند؛ هم‌زمان مرحلهٔ اعلام مبلغ باز می‌شود."
                : (selectedStage == 3 ? "مبلغ همراهی خودتان را اعلام کنید. این فقط ثبت نیت شماست؛ قرار نیست در برنامه پولی پرداخت کنید." : FINAL_GUIDE)), 14,
                0xFF40566A, false);
        description.setTag("individual-step-explanation"); description.setLineSpacing(0, 1.35f); guide.addView(description, natural(8));
        return guide;
    }

    /**
     * Card shown on stage 1 after joining; its action browses to stage 2.
     */
    LinearLayout nextMission() {
        return missionCard("مأموریت بعدی",
                "چاپ و پخش برگهٔ فراخوان",
                "اکنون از نوار پایین به قدم دوم بروید و نیت چاپ برگهٔ فراخوان را ثبت کنید.",
                "رفتن به قدم دوم  ←", () -> actions.browse(2));
    }

    /**
     * Passing a null `onAction` gives a static card with no action row and no click handling.
     * `buttonText` is then unused.
     */
    LinearLayout missionCard(String label, String title, String copy,
            String buttonText, Runnable onAction) {
        LinearLayout card = column(); card.setTag("individual-next-mission");
        card.setPadding(dp(14), dp(13), dp(14), dp(13));
        card.setBackground(shape(0xFF173751, 0xFF397CA5, 20));
        TextView small = reading(label, 11, blue, true);
        small.setTag("individual-next-mission-label");
        card.addView(small,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView heading = reading(title, 16, white, true);
        heading.setTag("individual-next-mission-title");
        card.addView(heading, natural(5));
        TextView detail = reading(copy, 13, 0xFFD7E8F5, false);
        detail.setTag("individual-next-mission-copy");
        detail.setLineSpacing(0, 1.30f);
        card.addView(detail, natural(7));
        // With an action, both the button row and the whole card run onAction, and the card also
        // gets the press effect.
        if (onAction != null) {
            TextView action = reading(buttonText, 13, blue, true);
            action.setTag("individual-next-mission-action");
            action.setMinimumHeight(dp(48));
            action.setClickable(true); action.setFocusable(true);
            action.setOnClickListener(view -> onAction.run());
            card.addView(action, natural(3));
            card.setClickable(true); card.setFocusable(true);
            card.setOnClickListener(view -> onAction.run());
            JourneyMotion.press(card);
        }
        return card;
    }

    /**
     * Builds the stage-specific body. As a side effect it sets primary (on stages 1 and 2, and on
     * stage 3 when the input has a save button) and pledgeInput (on stage 3). build() calls it
     * only for stages 2 and 3; focusedSheet() and stageSheet() also call it.
     */
    LinearLayout task() {
        LinearLayout task = column(); task.setTag("individual-stage-content");
        if (selectedStage == 1) {
            if (state.joined) task.addView(nextMission(),
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            else addText(task, "دکمهٔ پایین صفحه را بزنید. پس از ثبت ورود، قدم چاپ و پخش برگهٔ فراخوان باز می‌شود.", 13, 0xFF52677B, false, 0);
            // Once the user has joined, the button has no handler and is disabled, and passing
            // null to action() also gives it the muted look.
            primary = action(state.joined ? "ورود به همراهی انجام شد"
                    : "به جمع همراهان بپیوندید", state.joined ? null : actions::join);
            primary.setEnabled(!state.joined);
        } else if (selectedStage == 2) {
            // complete switches the print button's label and adds the card that leads on to stage
            // 3.
            boolean complete = stepComplete();
            LinearLayout outreach = column(); outreach.setTag("individual-print-action221");
            outreach.setPadding(dp(16), dp(16), dp(16), dp(16));
            outreach.setBackground(shape(white, 0xFFBFD5E4, 24));
            outreach.addView(reading("برگهٔ آمادهٔ چاپ",
                    17, ink, true),
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            outreach.addView(reading("دو رو · اندازهٔ A5 · فایل PDF",
                    12, 0xFF52677B, false), natural(5));
            // Print outreach is this stage's primary action. It stays inside the outreach card
            // because build() docks only stages other than 1 and 2.
            primary = outreachChoice(complete ? "دریافت دوبارهٔ برگهٔ تازه"
                    : "ثبت نیت و دریافت فایل چاپ", "print", 0xFFBCE1FF);
            primary.setTextSize(16); primary.setPadding(dp(14), dp(15), dp(14), dp(15));
            outreach.addView(primary, natural(14));
            TextView after = reading("با این دکمه، نیت چاپ با هزینهٔ خودتان ثبت می‌شود. پس از ذخیره، فایل را «مشاهده» کنید یا برای چاپ «ارسال» کنید.",
                    13, 0xFF40566A, false);
            after.setTag("individual-print-after221");
            after.setLineSpacing(0, 1.30f); outreach.addView(after, natural(12));
            task.addView(outreach, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // The other way through stage 2: a personal invitation link for one person.
            task.addView(invitationPath(), natural(12));
            // The invite choice uses the same outreach handler as print, with the mint color.
            task.addView(outreachChoice("دعوت یک نفر", "invite", mint), natural(8));
            task.addView(new FlyerPreview(owner), natural(12));
            if (complete) task.addView(missionCard("کار بعدی",
                    "مبلغ همراهی‌تان را اعلام کنید",
                    "نیت چاپ شما ثبت شده است. پس از تمام‌کردن کار برگه، می‌توانید مبلغ همراهی‌تان را ثبت کنید.",
                    "ثبت نیت همراهی  ←", () -> actions.browse(3)), natural(12));
        } else if (selectedStage == 3) {
            // The input receives the existing pledge in cents, or null when there is none. The
            // enabling expression joined && (invitationCompleted || pledged) && !pledged reduces
            // to joined, invitation done and not pledged.
            CommunityPledgeInput input = new CommunityPledgeInput(context,
                    state.pledged ? Long.valueOf(state.ownCents) : null, state.joined && (state.invitationCompleted || state.pledged) && !state.pledged,
                    cents -> {
                        // Accepts 0 to 1,000,000,000 cents (10,000,000 dollars), in whole dollars
                        // only. Example: 2500 passes and pledges 25 dollars, while 2550 or -100
                        // throws IllegalArgumentException carrying the message.
                        if (cents < 0 || cents > 1_000_000_000L
                                || cents % 100L != 0L) {
                            throw new IllegalArgumentException(
                                    "مبلغ را به دلار کامل وارد کنید.");
                        }
                        actions.pledge(cents / 100L);
                    });
            // Kept so that the pre-draw listener in build() can find the amount heading.
            pledgeInput = input;
            // Tags the input's first child so `stylePledge` and the scroll-to-amount logic can
            // find it.
            if (input.getChildCount() > 0) {
                View title = input.getChildAt(0);
                title.setTag("individual-pledge-amount-heading");
                if (state.pledged && title instanceof TextView) {
                    ((TextView) title).setText("مبلغ همراهی شما");
                }
            }
            input.setPadding(dp(14), dp(17), dp(14), dp(17));
            input.setBackground(shape(0xFFF1F8F5, 0xFFB9D9CB, 26));
            task.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Touch targets are enlarged before styling. The heading tag set above has to exist
            // before stylePledge() runs, so that the heading gets restyled.
            improvePledgeTargets(input);
            stylePledge(input);
            // When the input offers a save button, that button becomes primary, and build() later
            // moves it into the dock.
            if (input.save != null) {
                primary = input.save; primary.setTag("individual-pledge-submit");
                primary.setTextSize(15); primary.setTextColor(ink);
                primary.setBackground(shape(mint, 0, 28));
                if (state.joined && (state.invitationCompleted || state.pledged)) {
                    // A tap checks the amount field first. If getGlobalVisibleRect reports no
                    // visible part, or the visible part is shorter than the field, it calls
                    // openPledgeAmount() to re-render scrolled to the field. Only a fully visible
                    // field leads to commit(false).
                    primary.setOnClickListener(view -> {
                        Rect area = new Rect();
                        if (input.amount != null && (!input.amount
                                .getGlobalVisibleRect(area)
                                || area.height() < input.amount.getHeight())) {
                            openPledgeAmount();
                            return;
                        }
                        input.commit(false);
                    });
                } else lockedAction(primary); JourneyMotion.press(primary);
                // With textLab set, the field starts empty and edits are not saved. Otherwise
                // owner.individualPledgeDraft is restored and kept current on each change. The
                // text is set before the watcher is added, so restoring the draft does not trigger
                // a write.
                boolean labDraft = owner.textLab != null;
                input.amount.setText(labDraft ? "" : owner.individualPledgeDraft);
                input.amount.addTextChangedListener(new TextWatcher() {
                    @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
                    @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                        if (!labDraft) owner.individualPledgeDraft = text.toString();
                    }
                    @Override public void afterTextChanged(Editable text) {}
                });
            } else if (state.pledged) {
                // With no save button and an existing pledge, a card leads to news when
                // JourneyHub.ready holds and to the readiness choice otherwise. The tap handler
                // calls JourneyHub.ready again when it runs.
                task.addView(missionCard("ادامهٔ همراهی",
                        JourneyHub.ready(state)
                                ? "آمادهٔ حرکت" : "انتخاب با شماست",
                        JourneyHub.ready(state)
                                ? "پیوستن شما ثبت شده است؛ می‌توانید اخبار آمادهٔ حرکت را دنبال کنید."
                                : "نیت همراهی شما ثبت شده است. برای بازشدن اخبار آمادهٔ حرکت، انتخاب کنید که می‌پیوندید یا فقط همراهی مالی می‌کنید.",
                        JourneyHub.ready(state)
                                ? "ورود به اخبار آمادهٔ حرکت  ←"
                                : "انتخاب پیوستن  ←", () -> {
                    if (JourneyHub.ready(state)) actions.browse(5);
                    else actions.readinessChoice();
                }), natural(12));
            }
        } else {
            // Stages other than 1 to 3 get a static card with no action, and its texts depend only
            // on state.pledged.
            task.addView(missionCard(state.pledged ? "ادامهٔ همراهی"
                            : "ادامهٔ مسیر",
                    state.pledged ? "در جریان خبرها بمانید"
                            : "قدم‌های قبلی را کامل کنید",
                    state.pledged
                            ? "ورود، انتخاب روش همراهی و نیت شما ثبت شده است. اطلاعات فوری را دنبال کنید و در انتشار برنامه و حفظ زیرساخت مشارکت کنید."
                            : "اطلاعات فوری برای مشاهده باز است. برای کامل‌کردن مسیر شخصی، قدم‌های قبلی را انجام دهید.",
                    null, null), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return task;
    }

    /**
     * Shaded box with a bold title above a paragraph with looser line spacing.
     */
    LinearLayout explanation(String title, String copy) {
        LinearLayout box = column(); box.setTag("individual-explanation220");
        box.setPadding(dp(13), dp(12), dp(13), dp(12));
        box.setBackground(shape(0xFFE2EBF2, 0, 18));
        box.addView(reading(title, 14, 0xFF1C4B57, true),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView detail = reading(copy, 13, 0xFF40566A, false);
        detail.setLineSpacing(0, 1.30f); box.addView(detail, natural(6));
        return box;
    }

    /**
     * Uses the same guard as the unlocked pledge button: stage 3, joined, invitation done and not
     * pledged; any other case returns without effect.
     */
    void openPledgeAmount() {
        if (selectedStage != 3 || !state.joined
                || !(state.invitationCompleted || state.pledged)
                || state.pledged) return;
        // Sets the reveal flag and resetJourneyScrollOnRender, then asks the activity to render.
        // The next build's enterPledge() turns the flag into automaticFocus.
        revealPledgeOnNextRender(owner); owner.resetJourneyScrollOnRender = true;
        owner.render();
    }

    /**
     * Gives clickable pledge controls a 48dp minimum touch target.
     */
    void improvePledgeTargets(View view) {
        // Applied to every view in the subtree, the input itself included, wherever the view is
        // clickable.
        if (view.isClickable()) view.setMinimumHeight(dp(48));
        Object tag = view.getTag();
        // The minus and plus steppers also get a fixed 48dp width, but only when they already have
        // layout params.
        if ("community-amount-minus".equals(tag) || "community-amount-plus".equals(tag)) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null) { params.width = dp(48); view.setLayoutParams(params); }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recurses depth-first into each child.
            for (int i = 0; i < group.getChildCount(); i++) improvePledgeTargets(group.getChildAt(i));
        }
    }

    /**
     * Applies this screen's colors and spacing to the tagged pledge input controls.
     */
    void stylePledge(View view) {
        // Walks the whole subtree and restyles views by tag; a view whose tag matches none of them
        // keeps its look. The heading tag is the one task() puts on the input's first child.
        Object tag = view.getTag();
        if ("individual-pledge-amount-heading".equals(tag)
                && view instanceof TextView) {
            ((TextView) view).setTextColor(0xFF315D50);
            ((TextView) view).setTextSize(16);
        }
        // The dollar selector gets a white bordered background, and each of its options switches
        // to content height with a 56dp minimum.
        if ("community-dollar-selector".equals(tag)) {
            view.setBackground(shape(0xFFFFFFFF, 0xFFB9D9CB, 19));
            view.setPadding(dp(6), dp(8), dp(6), dp(8));
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int index = 0; index < group.getChildCount(); index++) {
                    View option = group.getChildAt(index);
                    ViewGroup.LayoutParams params = option.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    option.setLayoutParams(params); option.setMinimumHeight(dp(56));
                }
            }
        }
        // The amount field is drawn large, at 32sp, with tight padding.
        if ("community-amount-input".equals(tag) && view instanceof TextView) {
            TextView input = (TextView) view;
            input.setTextSize(32); input.setTextColor(0xFF123E34);
            input.setPadding(dp(2), dp(4), dp(2), dp(4));
        }
        if ("community-amount-minus".equals(tag) || "community-amount-plus".equals(tag)) {
            view.setBackground(shape(0xFFE5F2EA, 0, 15));
        }
        if ("community-pledge-guide".equals(tag)) {
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setPadding(dp(4), dp(7), dp(4), dp(7));
        }
        if ("community-pledge-decline".equals(tag)
                || "community-why-dollar".equals(tag)) {
            view.setBackground(shape(0xFFE2EEE8, 0, 16));
            view.setPadding(dp(7), dp(9), dp(7), dp(9));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                stylePledge(group.getChildAt(index));
            }
        }
    }

    /**
     * The shared big button. A null run gives a muted button that is neither clickable nor
     * focusable; otherwise the button is mint, clickable and focusable.
     */
    TextView action(String value, Runnable run) {
        TextView button = label(value, 16, run == null ? paper : ink, true);
        button.setTag("individual-primary-action"); button.setBackground(
                shape(run == null ? 0xFF2B465B : mint, 0, 28));
        button.setMinimumHeight(dp(52));
        button.setPadding(dp(14), dp(13), dp(14), dp(13));
        button.setClickable(run != null); button.setFocusable(run != null);
        // An active button gets a click handler and an alpha pulse over a 2600ms period. For
        // progress p, alpha is 0.91 + 0.09·(0.5 − 0.5·cos 2πp): 0.91 at p = 0, 1.0 at p = 0.5, and
        // back to 0.91 at p = 1.
        if (run != null) {
            button.setOnClickListener(view -> run.run());
            // Slow breathing emphasis on the alpha.
            new CommunityMotion(button, 2600L, progress -> button.setAlpha(
                    0.91f + 0.09f * (float) (
                            0.5 - 0.5 * Math.cos(progress * Math.PI * 2.0))));
        }
        // The press effect is added whether or not the button is active.
        JourneyMotion.press(button); return button;
    }

    /**
     * Turns a button into an explanation: dark red, with text naming the missing step (joining
     * first, otherwise the print intent). It stays enabled so that a tap opens a dialog with the
     * matching message.
     */
    void lockedAction(TextView button) {
        button.setTextColor(paper); button.setBackground(shape(0xFF693B4B, 0, 28));
        button.setText(!state.joined
                        ? "ابتدا ورود به همراهی را ثبت کنید"
                        : "ابتدا نیت چاپ برگه را ثبت کنید");
        button.setEnabled(true); button.setClickable(true); button.setFocusable(true);
        button.setOnClickListener(view -> new UiTextDialogBuilder(
                owner)
                .setTitle("برای فعال‌شدن این مرحله").setMessage(!state.joined
                        ? "ابتدا در قدم اول، ورود به همراهی را ثبت کنید."
                        : "در قدم دوم، نیت چاپ و پخش برگهٔ فراخوان با هزینهٔ شخصی را ثبت کنید و فایل برگه را بگیرید؛ قدم اعلام مبلغ هم‌زمان باز می‌شود.")
                .setPositiveButton("متوجه شدم", null).show());
    }

    /**
     * Outreach button for a method string passed to actions.chooseOutreach. The joined check runs
     * at tap time, and a user who has not joined sees showJoinFirst() instead. The tag replaces
     * the generic tag from action(), and the color shows the locked state before joining.
     */
    TextView outreachChoice(String value, String method, int color) {
        TextView button = action(value, () -> {
            if (state.joined) actions.chooseOutreach(method);
            else showJoinFirst();
        });
        button.setTag("individual-outreach-" + method);
        button.setTextSize(14);
        button.setBackground(shape(state.joined ? color : 0xFF693B4B, 0, 26));
        button.setTextColor(state.joined ? ink : paper);
        return button;
    }

    void showJoinFirst() {
        new UiTextDialogBuilder(owner)
                .setTitle("ابتدا وارد همراهی شوید")
                .setMessage("در قدم اول، ورود به همراهی را ثبت کنید؛ سپس می‌توانید نیت چاپ برگهٔ فراخوان را ثبت و فایل آن را دریافت کنید.")
                .setPositiveButton("متوجه شدم", null).show();
    }

    /**
     * Three-cell row: the user, an arrow fixed at 40dp, and the new companion. The two outer cells
     * split the remaining width equally and are the only cells with backgrounds.
     */
    LinearLayout invitationPath() {
        LinearLayout row = new LinearLayout(context);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setTag("individual-invitation-path");
        for (int index = 0; index < 3; index++) {
            TextView cell = label(index == 0 ? "شما" : (index == 1 ? "←" : "همراه تازه"),
                    index == 1 ? 24 : 15, index == 1 ? green : ink, true);
            LinearLayout.LayoutParams params = index == 1 ? new LinearLayout.LayoutParams(
                    dp(40), ViewGroup.LayoutParams.WRAP_CONTENT)
                    : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (index != 1) {
                cell.setPadding(dp(6), dp(14), dp(6), dp(14));
                cell.setBackground(shape(index == 0 ? mint : 0xFFE0EAF6, 0, 18));
            }
            row.addView(cell, params);
        }
        return row;
    }

    /**
     * Delegates to newsSection().
     */
    LinearLayout news()             { return newsSection(); }

    /**
     * Small decorative badge: a mint disc of 6dp radius with an ink mark drawn over it, ignored by
     * accessibility services.
     */
    final class NewsBeacon extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        NewsBeacon() { super(context); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(Canvas canvas) {
            // Centered at half the width and half the height, so the badge stays centered whatever
            // size the view is given.
            float centerX = getWidth() * 0.5f, centerY = getHeight() * 0.5f;
            paint.setColor(mint); paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerX, centerY, dp(6), paint);
            paint.setColor(ink); paint.setStrokeWidth(dp(1.5f)); paint.setStrokeCap(Paint.Cap.ROUND);
            // Exclamation mark: a short stroke above a dot.
            canvas.drawLine(
                    centerX, centerY - dp(3),
                    centerX, centerY + dp(0.5f), paint);
            canvas.drawCircle(centerX, centerY + dp(3), dp(0.8f), paint);
        }
    }

    /**
     * Section built around a NewsFeed. Its tag depends on whether this is the stage-5 screen.
     */
    LinearLayout newsSection() {
        LinearLayout layout = column();
        layout.setTag(selectedStage == 5 ? "individual-final-news"
                : "individual-news");
        // Each lambda checks access when it is invoked: textLab set, or ReadinessAccess.allowed
        // for the inbox ledger. Without access the feed gets an empty message list and an empty
        // pin target, and items are not marked read.
        layout.addView(new NewsFeed(owner, () -> owner.textLab != null
                        || ReadinessAccess.allowed(owner, owner.inboxLedger())
                ? CharityAnnouncements.messages(owner, owner.inboxLedger())
                : Collections.emptyList(),
                () -> owner.textLab != null
                        || ReadinessAccess.allowed(owner,
                        owner.inboxLedger())
                ? NewsPin.state(owner, owner.inboxLedger(),
                ArabicLocale.enabled()).target : "",
                item -> {
                    if (owner.textLab != null
                            || ReadinessAccess.allowed(owner,
                            owner.inboxLedger())) {
                        CharityAnnouncements.markRead(owner, item.id);
                    }
                }, ""), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Stage 5 hands the section to NativeNewsroom.wrap. Other stages insert a heading at index
        // 0, above the feed.
        if (selectedStage == 5) return NativeNewsroom.wrap(this, layout);
        layout.addView(reading("اخبار آمادهٔ حرکت", 20, 0xFFFFE5B6, true),
                0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    /**
     * Shell around a QuranVersePanel for this stage. The panel fills the shell, and build() gives
     * the shell a height of 44dp.
     */
    LinearLayout quran() {
        LinearLayout shell = column();
        shell.setTag("individual-quran-section");
        shell.setGravity(Gravity.CENTER);
        shell.setPadding(dp(3), dp(3), dp(3), dp(3));
        shell.setBackgroundColor(Color.TRANSPARENT);
        QuranVersePanel panel = new QuranVersePanel(context, selectedStage);
        panel.setTopBandReadingStyle(); panel.setBackgroundColor(Color.TRANSPARENT);
        shell.addView(panel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return shell;
    }

    /**
     * Two equal-width cards: index 0 for developers in blue and index 1 for publication in purple.
     * Each opens PublicRescueFiles with publication as its flag, and the second card gets an 8dp
     * margin to separate the two.
     */
    LinearLayout supportingMissions() {
        LinearLayout section = column(); section.setTag("individual-supporting-missions");
        LinearLayout row = new LinearLayout(context);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        row.setBaselineAligned(false);
        for (int index = 0; index < 2; index++) {
            boolean publication = index == 1;
            int accent = publication ? purple : blue;
            LinearLayout card = column();
            card.setTag(publication ? "individual-publication" : "individual-developers");
            card.setPadding(dp(12), dp(13), dp(12), dp(13));
            card.setMinimumHeight(dp(112));
            card.setBackground(shape(publication ? 0xE62D274A
                    : 0xE61B3455, 0, 24));
            card.addView(new CommunityOverviewPanel.ActionMark(
                    context, publication, accent), new LinearLayout.LayoutParams(
                    dp(27), dp(27)));
            card.addView(reading(publication ? "انتشار برنامه و فراخوان"
                            : "مشارکت برنامه‌نویسان", 13, accent, true),
                    natural(8));
            card.addView(reading(publication ? "برنامه را بفرستید یا برگه چاپ کنید ←"
                            : "به روشن‌ماندن شبکه کمک کنید ←",
                    11, paper, false), natural(4));
            card.setClickable(true); card.setFocusable(true);
            card.setOnClickListener(view -> PublicRescueFiles.open(
                    owner, publication));
            JourneyMotion.press(card);
            LinearLayout.LayoutParams cardParams =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (index > 0) cardParams.rightMargin = dp(8);
            row.addView(card, cardParams);
        }
        section.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return section;
    }

    /**
     * Card with the activity's connection button as a 48dp icon, the network status, the Bluetooth
     * radio state and a caption.
     */
    LinearLayout bluetooth() {
        LinearLayout card = column(); card.setTag("individual-bluetooth-row");
        card.setPadding(dp(12), dp(12), dp(12), dp(12));
        card.setBackground(shape(0xE6172B45, 0xFF3E5A75, 24));
        LinearLayout line = new LinearLayout(context);
        line.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        BluetoothLinkButton button = owner.connectionButton(true);
        button.setIconOnlyMode();
        button.setMotionEnabled(true);
        button.setTag("individual-bluetooth-motion");
        LinearLayout.LayoutParams icon = new LinearLayout.LayoutParams(dp(48), dp(48));
        icon.leftMargin = dp(10); line.addView(button, icon);
        LinearLayout labels = column();
        // A null or blank status is replaced by a fixed line saying the network sync state is
        // unknown.
        TextView status = reading(state.status == null || state.status.trim().isEmpty()
                        ? "وضعیت همگام‌سازی با شبکه مشخص نشده است."
                        : state.status, 11, 0xFFE5EFF9, true);
        status.setTag("individual-network-status");
        labels.addView(status, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The radio state is read once, when the card is built, and picks the label text and its
        // color.
        boolean enabled = BluetoothDashboard.radioEnabled(context);
        labels.addView(reading("بلوتوث: " + (enabled ? "روشن" : "خاموش"), 11, enabled
                ? blue : 0xFFE5B7A7, true), natural(3));
        labels.setMinimumHeight(dp(48)); labels.setClickable(true);
        // Tapping the labels is forwarded to the connection button through performClick(), so the
        // whole row acts as one 48dp-high target.
        labels.setFocusable(true); labels.setOnClickListener(view -> button.performClick());
        line.addView(labels, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView hint = reading("بدون اینترنت هستید؟ ارتباطتان را با کل همراهان با بلوتوث حفظ کنید.", 12, blue,
                false);
        hint.setTag("individual-bluetooth-caption"); card.addView(hint, natural(7));
        return card;
    }
}
