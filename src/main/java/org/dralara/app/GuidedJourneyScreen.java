/*
 * Builds the guided four-step screen for one group into the activity's shared page container,
 * comparing the stage the user asked to view with the group's actual stage. The constructor
 * settles both stages once, and show() then appends every section in display order. Whether the
 * viewed stage is ahead of, behind or equal to the actual stage decides the lock band, the notice
 * and which buttons appear. Clicks never change state here: they call back into MainActivity,
 * which re-renders by building a new instance with the stage to view.
 */
package org.dralara.app;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

final class GuidedJourneyScreen {
    /**
     * Stage values in display order; stage 4 is absent, so a chip's position and its stage number
     * differ only at the last step.
     */
    static final int[] STAGES = {1, 2, 3, 5};
    static final int INK = 0xFFF0F8F4;
    static final int MUTED = 0xFFB1C9C4;
    static final int GREEN = 0xFF91E4C4;
    static final int BLUE = 0xFF94CCFA;
    /**
     * Short step names, kept in parallel with STAGES by index.
     */
    static final String[] SHORT = {"گروه شما", "سرگروه تازه", "نیت پشتیبانی", "آمادهٔ حرکت"};

    final MainActivity owner;
    final Ledger.Group group;
    /**
     * Stage the group has reached, read once, so the whole page renders against one snapshot.
     */
    final int actual;
    /**
     * Stage being displayed; it may be behind or ahead of actual.
     */
    final int viewed;
    /**
     * Position of viewed within STAGES, used for the visible "step n of 4" counter.
     */
    final int index;
    /**
     * The owner's page container, shared with MainActivity; show() only appends to it and does not
     * clear it.
     */
    final LinearLayout page;
    GuidedJourneyScreen(MainActivity owner, Ledger.Group group, int requested) {
        this.owner = owner;
        this.group = group;
        actual = group.stage();
        // Any value not in STAGES falls back to the actual stage, so browseGuidedStage(0) means
        // return to the current step.
        viewed = valid(requested) ? requested : actual;
        index = index(viewed);
        page = owner.page;
    }

    static boolean valid(int stage) {
        for (int item : STAGES) if (item == stage) return true;
        return false;
    }

    /**
     * Returns the first position whose stage is at least the given one, so index(4) is 3 (stage 5)
     * and index(0) is 0. Anything past the last stage clamps to 3.
     */
    static int index(int stage) {
        for (int i = 0; i < STAGES.length; i++) if (STAGES[i] >= stage) return i;
        return STAGES.length - 1;
    }

    /**
     * Viewing a stage the group has not reached yet; the page stays readable but its primary
     * action is disabled.
     */
    boolean locked() { return viewed > actual; }
    int dp(float value) {
        // Converts dp to pixels and rounds, so at density 2.75 a value of 9 becomes 25 px.
        return Math.round(value * owner.getResources().getDisplayMetrics().density);
    }

    /**
     * Shared rounded card background: fill colour, 1 dp border of the stroke colour, and a radius
     * given in dp.
     */
    GradientDrawable plate(int fill, int stroke, int radius) {
        GradientDrawable plate = new GradientDrawable();
        plate.setColor(fill);
        plate.setCornerRadius(dp(radius));
        plate.setStroke(dp(1), stroke);
        return plate;
    }

    LinearLayout column() {
        LinearLayout container = new LinearLayout(owner);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return container;
    }

    TextView text(LinearLayout parent, String value, int sp, int color, boolean bold) {
        TextView view = new TextView(owner);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(sp);
        view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        view.setIncludeFontPadding(false);
        view.setTypeface(AppTypography.font(owner, bold));
        view.setLineSpacing(dp(2), 1.12f);
        // Every text view is appended to its parent immediately at full width and wrap-content
        // height; callers only tweak the returned view.
        parent.addView(view, new LinearLayout.LayoutParams(-1, -2));
        return view;
    }

    /**
     * Negative heights are layout constants (-1 match parent, -2 wrap content) and are passed
     * through unscaled; only non-negative heights and the top margin are converted from dp.
     */
    LinearLayout.LayoutParams spaced(int height, int margin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                -1, height >= 0 ? dp(height) : height);
        params.topMargin = dp(margin);
        return params;
    }

    void gap(LinearLayout parent, int height) {
        // A 1 px wide blank view used purely as vertical spacing.
        parent.addView(new View(owner), new LinearLayout.LayoutParams(1, dp(height)));
    }

    void show() {
        page.setTag("guided-journey");

        LinearLayout hero = column();
        text(hero, "زنجیرهٔ اتحاد", 20, INK, true);
        text(hero, "با هم، قدم‌به‌قدم؛ هر بار یک کار مشخص", 11, MUTED, false);
        page.addView(hero, spaced(-2, 4));
        // The summary section is added by the owner into the same page; it is then looked up by
        // tag and switched to network labels only if it really is a CampaignStats.
        owner.summaryTop(false);
        View summary = page.findViewWithTag("campaign-statistics");
        if (summary instanceof CampaignStats) {
            ((CampaignStats) summary).useNetworkLabels();
        }

        LinearLayout stageMap = new LinearLayout(owner);
        stageMap.setOrientation(LinearLayout.HORIZONTAL);
        stageMap.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        stageMap.setTag("guided-stage-navigation");
        // One chip per entry of STAGES. Its status line compares the chip's stage with the actual
        // stage: below is done, equal is current, above is only viewable.
        for (int value = 0; value < 4; value++) {
            int target = STAGES[value]; boolean current = target == viewed;
            LinearLayout chip = column();
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(dp(2), dp(6), dp(2), dp(6));
            chip.setBackground(plate(current ? 0xF0244942 : 0xE80B1D20,
                    current ? GREEN : 0xFF334C4C, 10));
            TextView name = text(chip, (value + 1) + " · " + SHORT[value], 11,
                    current ? INK : MUTED, true);
            name.setGravity(Gravity.CENTER);
            name.setMaxLines(2);
            TextView status = text(chip, target < actual ? "انجام شد"
                    : target == actual ? "قدم فعلی" : "قابل مشاهده", 9,
                    target == actual ? GREEN : MUTED, false);
            status.setGravity(Gravity.CENTER);
            chip.setTag("guided-stage-" + target);
            chip.setSelected(current);
            chip.setContentDescription("قدم " + (value + 1) + "، "
                    + SHORT[value] + "، " + status.getText());
            chip.setClickable(true);
            chip.setFocusable(true);
            // target is the chip's own stage, so each chip re-renders the screen on that stage,
            // including locked ones.
            chip.setOnClickListener(pressed -> owner.browseGuidedStage(target));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, dp(56), 1);
            // In this right-to-left row every chip after the first gets a 5 dp gap on its right
            // side.
            if (value > 0) params.rightMargin = dp(5);
            stageMap.addView(chip, params);
        }
        page.addView(stageMap, spaced(56, 7));

        QuranVersePanel verse = new QuranVersePanel(owner, viewed);
        page.addView(verse, spaced(56, 6));

        // Exactly one of lock band, completed-step notice or nothing is shown, depending on
        // whether viewed is ahead of, behind or equal to actual.
        if (locked()) {
            lockBand();
        } else if (viewed < actual) {
            LinearLayout notice = column();
            notice.setPadding(dp(12), dp(8), dp(12), dp(8));
            notice.setBackground(plate(0xEF163D34, 0xFF42675B, 12));
            text(notice, "این قدم انجام شده است؛ می‌توانید جزئیات آن را ببینید.",
                    12, GREEN, true);
            page.addView(notice, spaced(-2, 6));
        }

        LinearLayout stage = column();
        stage.setPadding(dp(16), dp(13), dp(16), dp(13));
        stage.setTag("guided-task-card");
        stage.setBackground(plate(0xF20A191D, 0xFF4A7168, 18));
        // Zero height with weight 1 lets the task card take the vertical space left after the
        // fixed sections.
        LinearLayout.LayoutParams stageCardParams = new LinearLayout.LayoutParams(
                -1, 0, 1);
        stageCardParams.topMargin = dp(7);
        page.addView(stage, stageCardParams);

        // Only the details inside the card scroll; the actions below stay fixed.
        ScrollView stageScroller = new ScrollView(owner);
        stageScroller.setFillViewport(false);
        stageScroller.setVerticalScrollBarEnabled(false);
        LinearLayout stageContent = column();
        stageScroller.addView(stageContent);
        // The scroller also uses weight 1, so it shrinks to leave room for the action buttons
        // added to the card later.
        stage.addView(stageScroller, new LinearLayout.LayoutParams(-1, 0, 1));

        // Counts by position, not stage number, so stage 5 reads as step 4 of 4.
        text(stageContent, "قدم " + (index + 1) + " از 4"
                + (viewed == actual ? " · نوبت این کار است" : ""), 11, GREEN, true);
        TextView title = text(stageContent, title(), 19, INK, true);
        title.setTag("guided-task-title");
        gap(stageContent, 7);

        // Stage 1 gets the member summary block instead of a progress bar.
        if (viewed == 1) groupProgress(stageContent);

        TextView description = text(stageContent, description(), 13, INK, false);
        description.setTag("guided-task-description");
        gap(stageContent, 10);

        // Valid stages make this branch cover only viewed 2 or 3 on an unlocked page, so progress
        // is the invite count at stage 2 and the pledge count at stage 3.
        if (viewed > 1 && viewed < 5
                && !locked()) {
            int progress = viewed == 1 ? group.members.size()
                    : (viewed == 2
                        ? group.invites.size() : group.pledges.size());
            String label = viewed == 1 ? "عضو گروه"
                    : viewed == 2 ? "دعوت موفق اعضا"
                    : "پاسخ ثبت‌شده";
            if (viewed != 1) {
                text(stageContent, progress + " از " + group.capacity
                        + " · " + label, 13, GREEN, true);
            }
            ProgressBar progressBar = new ProgressBar(owner, null,
                    android.R.attr.progressBarStyleHorizontal);
            // The bar is scaled to the group capacity; with capacity 10 and 4 invites it shows 4
            // of 10.
            progressBar.setMax(group.capacity);
            progressBar.setProgress(progress);
            progressBar.setProgressTintList(android.content.res.ColorStateList.valueOf(GREEN));
            progressBar.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFF29423E));
            stageContent.addView(progressBar, spaced(6, 8));
            gap(stageContent, 8);
            text(stageContent, viewed == 1
                    ? "هر دعوتِ پذیرفته‌شده، یک همراه به همین گروه اضافه می‌کند."
                    : viewed == 2
                    ? "بعد از دعوت موفق همهٔ اعضا، نوبت ثبت نیت پشتیبانی می‌رسد."
                    : "وقتی همه پاسخ دادند، صفحهٔ آمادهٔ حرکت باز می‌شود.",
                    12, MUTED, false);
        } else if (viewed == 5) {
            gap(stageContent, 6);
            text(stageContent, "اطلاعات فوری", 15, BLUE, true);
            TextView urgent = text(stageContent,
                    PageUrgentNews.display(owner, 4), 14, BLUE, false);
            // The SKIP tag is set on the news text views here and at the footer excerpt, leaving
            // their styling to PageUrgentNews.
            urgent.setTag(UiTextWindows.SKIP);
            PageUrgentNews.style(urgent);
            urgent.setOnClickListener(pressed -> owner.openPageUrgentNews(4));
        }

        // The actions are direct children of the card, not of the scrolling content.
        if (locked()) {
            Button ahead = action(stage, buttonTitle(), () -> {}, true);
            ahead.setTag("guided-primary-action");
            ahead.setEnabled(false); ahead.setAlpha(0.45f);
            Button back = action(stage, "بازگشت به قدم فعلی: " + SHORT[index(actual)],
                    () -> owner.browseGuidedStage(0), false);
            back.setTag("guided-return-current");
        } else if (viewed < actual) {
            Button back = action(stage, "بازگشت به قدم فعلی", () -> owner.browseGuidedStage(0), true);
            back.setTag("guided-return-current");
        } else {
            if (actual == 1) {
                TextView hint = text(stage, "برای دعوت دوست‌هایتان، این دکمه را بزنید ↓", 11, GREEN, true);
                hint.setGravity(Gravity.CENTER); hint.setTag("guided-action-cue");
            }
            // The click body runs through owner.perform and reloads the group by id from the
            // ledger at click time rather than trusting the rendered copy.
            Button primary = action(stage, buttonTitle(), () -> owner.perform(() -> {
                Ledger.Group current = owner.ledger.groups().get(group.id);
                // If the group is gone or its stage changed since this page was built, the action
                // is dropped and the screen re-renders on the current stage instead.
                if (current == null || current.stage() != actual) {
                    owner.guidedStage = 0; owner.render(); return;
                }
                if (actual == 1) {
                    // Invites at stage 1 go to the group returned by liveGroup, not
                    // necessarily the group shown.
                    Ledger.Group entryGroup = owner.liveGroup(current);
                    // Creates an invitation for the current user and shows it as a group QR code
                    // for that group.
                    owner.qr(owner.ledger.invite(entryGroup, owner.ledger.me), QrPurpose.GROUP, entryGroup);
                }
                else if (actual == 2) {
                    // Without an own invitation yet, start a fresh one; otherwise show its status.
                    if (!current.invites.containsKey(owner.ledger.me)) owner.openFreshInvitation(current);
                    else owner.openInvitationStatus(current);
                } else if (actual == 5) {
                    // Stage 3, and any stage other than 1, 2 or 5, falls through to the group
                    // details screen.
                    owner.openNewsHistory("");
                } else owner.openGroupDetails(current);
            }), true);
            primary.setTag("guided-primary-action");
        }

        // The help cards, connection row and footer news are added to the page after the task
        // card, so they stay below it.
        optionalHelp();
        LinearLayout connectionRow = new LinearLayout(owner);
        connectionRow.setGravity(Gravity.CENTER_VERTICAL);
        BluetoothLinkButton connection = owner.connectionButton(true);
        // The connection button switches to its small mode only while a transport exists and
        // reports running.
        connection.setSmallMode(owner.transport != null && owner.transport.running);
        connectionRow.addView(connection, new LinearLayout.LayoutParams(dp(148), dp(36)));
        TextView offline = new TextView(owner);
        offline.setText("بدون اینترنت؟\nبا گوشی‌های نزدیک در ارتباط بمانید.");
        offline.setTextColor(BLUE); offline.setTextSize(10);
        offline.setGravity(Gravity.CENTER); offline.setTextDirection(View.TEXT_DIRECTION_RTL);
        connectionRow.addView(offline, new LinearLayout.LayoutParams(0, -2, 1));
        page.addView(connectionRow, spaced(38, 6));

        // The last stage already shows the urgent news inside its card.
        if (viewed != 5) {
            FooterNewsCard news = new FooterNewsCard(owner, "اطلاعات فوری",
                    PageUrgentNews.display(owner, PageUrgentNews.page(viewed)), 0,
                    () -> owner.openPageUrgentNews(PageUrgentNews.page(viewed)));
            news.setHistoryAction(() -> owner.openNewsHistory(""));
            news.excerpt.setTag(UiTextWindows.SKIP);
            news.setTag("guided-news");
            page.addView(news, spaced(62, 5));
        }
        // Apply the shared typeface once the whole page is built.
        AppTypography.apply(page);
    }

    /** Compact accessible mission target for the first launch stage. */
    void groupProgress(LinearLayout stage) {
        // Remaining slots never go negative: capacity 10 with 7 members leaves 3, while 12 members
        // leaves 0 and switches the labels to the completed wording.
        int joined = group.members.size(), remaining = Math.max(0, group.capacity - joined);
        LinearLayout radar = column();
        radar.setPadding(dp(12), dp(7), dp(12), dp(7));
        GradientDrawable orbit = new GradientDrawable(GradientDrawable.Orientation.TR_BL,
                new int[] {0xFF225246, 0xFF112B2E});
        orbit.setCornerRadius(dp(14)); orbit.setStroke(dp(1), 0xFF498B76);
        radar.setBackground(orbit);
        LinearLayout summary = new LinearLayout(owner);
        summary.setGravity(Gravity.CENTER_VERTICAL);
        summary.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        TextView count = new TextView(owner);
        count.setText(String.valueOf(remaining)); count.setTag("guided-remaining-count");
        count.setTextSize(36); count.setTextColor(0xFFBAF7DA);
        count.setTypeface(AppTypography.font(owner, true));
        count.setGravity(Gravity.CENTER); count.setIncludeFontPadding(false);
        summary.addView(count, new LinearLayout.LayoutParams(
                dp(76), ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout labels = column();
        text(labels, remaining == 0 ? "گروهتان کامل شده است" : "همراه دیگر",
                16, INK, true);
        text(labels, remaining == 0 ? "آمادهٔ قدم بعدی هستید" : "تا کامل‌شدن گروه شما",
                11, MUTED, false);
        summary.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        radar.addView(summary);
        text(radar, joined + " نفر از " + group.capacity + " نفر همراه شده‌اند؛ شامل خودتان.",
                11, INK, false).setTag("guided-group-member-count");
        // The dot row is drawn only for a capacity of exactly 10; each dot is filled when its slot
        // index is below the member count and carries its own content description.
        if (group.capacity == 10) {
            LinearLayout dots = new LinearLayout(owner);
            dots.setGravity(Gravity.CENTER); dots.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            for (int slot = 0; slot < 10; slot++) {
                View dot = new View(owner);
                dot.setBackground(plate(slot < joined ? GREEN : 0xFF173332,
                        slot < joined ? GREEN : 0xFF6A8982, 20));
                dot.setContentDescription("همراه " + (slot + 1)
                        + (slot < joined ? "، عضو شده" : "، هنوز جای خالی"));
                LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(
                        dp(9), dp(9)); dotParams.setMargins(dp(3), dp(5), dp(3), 0);
                dots.addView(dot, dotParams);
            }
            radar.addView(dots);
        }
        // Added to the scrolling content passed in, followed by a 10 dp spacer before the
        // description.
        stage.addView(radar, spaced(-2, 0)); gap(stage, 10);
    }

    void lockBand() {
        LinearLayout lock = column();
        lock.setTag("guided-lock-band");
        lock.setBackground(plate(0xF42D2A1B, 0xFF998250, 12));
        lock.setPadding(dp(12), dp(10), dp(12), dp(10));
        text(lock, "این قدم هنوز فعال نشده است", 14, 0xFFFFDE9E, true);
        text(lock, lockReason(), 12, INK, false);
        text(lock, "می‌توانید صفحه را ببینید · توضیح بیشتر", 10, 0xFFFFDE9E, false);
        // Tapping the band opens a dialog whose text comes from StagePrerequisites for this group
        // and the viewed stage.
        lock.setOnClickListener(pressed -> new UiTextDialogBuilder(owner)
                .setTitle("چطور این قدم باز می‌شود؟")
                .setMessage(StagePrerequisites.explanation(group, viewed))
                .setPositiveButton("متوجه شدم", null).show());
        page.addView(lock, spaced(-2, 6));
    }

    /**
     * Checks the group's state in a fixed order and reports the first unmet requirement, whatever
     * stage is viewed: with capacity 10 and 6 members it reports 4 more needed.
     */
    String lockReason() {
        if (group.members.size() < group.capacity) {
            return "اول گروه خودتان را کامل کنید؛ هنوز "
                    + (group.capacity - group.members.size()) + " همراه دیگر لازم است.";
        }
        if (group.invites.size() < group.capacity) {
            return "اول دعوت سرگروه همهٔ اعضا باید موفق شود؛ "
                    + group.invites.size() + " از " + group.capacity + " دعوت ثبت شده است.";
        }
        // Reached only when members and invites both fill the capacity, so the remaining
        // requirement is the pledges.
        return "اول همهٔ اعضا باید نیت پشتیبانی یا پاسخِ بدون کمک مالی را ثبت کنند.";
    }

    /**
     * Any stage other than 1, 2 or 3 gets the final-stage text; the same fallback applies to
     * description() and buttonTitle().
     */
    String title() {
        return viewed == 1 ? "بیایید گروهتان را کامل کنیم"
                : viewed == 2 ? "یک دوست، یک گروه تازه"
                : viewed == 3 ? "دوست دارید چقدر همراهی کنید؟"
                : "کنار هم می‌مانیم";
    }

    String description() {
        return viewed == 1
                ? "دعوتنامه را برای دوستانتان بفرستید. هر کس با این دعوت وارد شود، عضو همین گروه می‌شود."
                : viewed == 2
                ? "یک دوست را دعوت کنید تا گروه خودش را بسازد؛ او به گروه شما اضافه نمی‌شود."
                : viewed == 3
                ? "فقط مبلغ نیت خود را ثبت کنید؛ پرداختی در کار نیست. اگر قصد کمک مالی ندارید، همان گزینه را بزنید."
                : "قدم‌های گروه انجام شده است. خبرهای تازه را همین‌جا ببینید. اگر دوست داشتید، برنامه و برگهٔ فراخوان را هم برای دیگران بفرستید.";
    }

    String buttonTitle() {
        return viewed == 1 ? "فرستادن دعوتنامه به دوستان"
                : viewed == 2 ? "دعوت یک دوست برای سرگروهی"
                : viewed == 3
                    ? (group.pledges.containsKey(owner.ledger.me) ? "دیدن پاسخ ثبت‌شدهٔ شما" : "انتخاب و ثبت پاسخ شما")
                : "دیدن خبرهای قبلی و تازه";
    }

    void optionalHelp() {
        LinearLayout row = new LinearLayout(owner);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        row.setTag("guided-optional-help");
        String[] titles = {"کمک به میزبانی", "همراه‌کردن دیگران"};
        String[] notes = {"برای برنامه‌نویسان", "ارسال برنامه و چاپ برگه"};
        int[] colors = {BLUE, 0xFFDFC2FF};
        for (int i = 0; i < 2; i++) {
            // Copied into an effectively final local so the click listener can capture the loop
            // position.
            int position = i;
            LinearLayout card = column();
            card.setPadding(dp(10), dp(8), dp(10), dp(8));
            card.setGravity(Gravity.CENTER);
            card.setBackground(plate(0xF00B1B22, i == 0 ? 0xFF385B71 : 0xFF655077, 12));
            text(card, titles[i], 13, colors[i], true).setGravity(Gravity.CENTER);
            text(card, notes[i], 10, MUTED, false).setGravity(Gravity.CENTER);
            card.setClickable(true);
            card.setFocusable(true);
            card.setContentDescription(titles[i] + "، " + notes[i]);
            // The first card opens the public files with false and the second with true.
            card.setOnClickListener(pressed -> PublicRescueFiles.open(owner, position == 1));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1);
            // Only the second card gets a right margin, giving a 7 dp gap between the two cards in
            // the right-to-left row.
            if (i == 1) params.rightMargin = dp(7);
            row.addView(card, params);
        }
        page.addView(row, spaced(58, 7));
    }

    Button action(LinearLayout parent, String label, Runnable onClick, boolean primary) {
        Button button = new Button(owner);
        button.setText(label);
        button.setTextColor(primary ? 0xFF071E19 : INK);
        button.setTextSize(14);
        button.setTypeface(AppTypography.font(owner, true));
        button.setAllCaps(false);
        // Both minimum heights are cleared so the fixed 48 dp height from spaced() decides the
        // button size.
        button.setMinHeight(0); button.setMinimumHeight(0);
        button.setPadding(dp(10), dp(5), dp(10), dp(5));
        button.setMaxLines(2);
        // A ripple with no mask drawn over the same rounded plate used elsewhere, green for the
        // primary style and dark for the secondary one.
        button.setBackground(new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x3058CBA8),
                plate(primary ? GREEN : 0xF0142929, primary ? GREEN : 0xFF45625D, 12), null));
        button.setOnClickListener(pressed -> onClick.run());
        // Buttons are appended to the given parent at once, so call order is display order.
        parent.addView(button, spaced(48, 8));
        return button;
    }
}
