/*
 * Runs a time-limited admin session over the main activity, in which short taps on on-screen texts
 * open editors that publish new wording and font sizes to a server for every group. The
 * constructor registers the instance as the foreground laboratory and schedules the owner to close
 * it when the session expires. attach adds a scrolling control bar and two page arrows to the
 * owner's frame. Most entry points first check active(), busy and the open editor, so a publish or
 * text reset blocks further editing until it ends. The owner reads the chosen preview page and the
 * pledge and print samples while rendering, through personalPage, personalState and page. close
 * dismisses every dialog and helper, cancels the expiry callback and closes the session.
 */
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Short-lived text workshop whose session expires automatically. */
final class TextLaboratory {
    /**
     * Points at the most recently constructed laboratory. The reference is weak, so this static
     * field does not keep a laboratory alive after the owner lets go of it.
     */
    private static WeakReference<TextLaboratory> foreground = new WeakReference<>(null);
    /**
     * Hands out the foreground laboratory only while it is still active and is still the owner's
     * textLab. A closed, expired or replaced instance still held by the weak reference yields null
     * instead.
     */
    static TextLaboratory current() {
        TextLaboratory laboratory = foreground.get();
        return laboratory != null && laboratory.active() && laboratory.owner.textLab == laboratory ? laboratory : null;
    }
    // Personal board pages the laboratory can step through.
    private static final int[] PAGES = {1, 2, 3, 5};
    /**
     * The main-looper handler is used only to post the expiry runnable. Because it runs on the UI
     * thread, the scheduled close runs there as well.
     */
    final MainActivity owner; final AdminClient.Session session; private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * expiry is kept as a field so that close can remove the same Runnable instance from the
     * handler.
     */
    private final Runnable expiry; private AlertDialog editor, participationDialog;
    // Pledge and print examples are temporary overlays cleared on close.
    private AlertDialog pledgePreviewDialog;
    private TextView pledgePreviewLabel;
    /**
     * 0 shows the real pledge state. Other values are menu indexes accepted by
     * PledgeLabPreview.valid and only take effect while chosenPage is 3.
     */
    private int pledgePreview = 0;
    private AlertDialog printPreviewDialog;
    private TextView printPreviewLabel;
    /**
     * Same scheme as pledgePreview, but for the print sample. It only takes effect while
     * chosenPage is 2.
     */
    private int printPreview = 0;
    /**
     * These helpers are created on demand. beginTextReset closes the Quran picker and the artwork
     * editor, and close releases all four.
     */
    UiTextResetController resetController;
    ArabicTextLaboratory arabicEditor;
    QuranCatalogPicker quranPicker;
    PdfFlyerArtworkEditor artworkEditor;
    /**
     * Raw screen position and event time of the last ACTION_DOWN. touch compares the later move
     * and up events against them.
     */
    private float downX, downY;
    private long downTime;
    /**
     * The view that the current gesture would edit. It is cleared by movement beyond the slop, by
     * a second pointer, by cancel and by close.
     */
    private Target candidate;
    /**
     * busy is true during a server publish or a text reset. closed is set once by close.
     * workflowHandoff is a one-shot permission consumed by pauseIntoWorkflow. workflowActive marks
     * a paused session until workflowBack.
     */
    private boolean busy, closed, workflowHandoff, workflowActive;
    /**
     * previousNavigation is the navigation mode saved by allowWorkflow, which workflowBack
     * restores after the workflow ends.
     */
    private boolean navigating, previousNavigation;
    private TextView modeLabel;
    private ConsentPrompt consentPreview;
    private AlertDialog readinessTextsDialog;
    // Zero means the actual page; otherwise the stage being previewed.
    private int chosenPage;
    /**
     * Passed to UiTextPageGroup. Every assignment in this class sets it to false.
     */
    private boolean collectionPage;
    /**
     * These fields remember the last publish attempt, so that retrying an identical edit reuses
     * the same command ids. pendingFonts starts as "" so that an edit with no font changes matches
     * the empty font string on retry.
     */
    private String pendingCommand, pendingSource, pendingValue, pendingFonts = "";
    private long pendingBase;
    private String[] pendingFontCommands;

    /**
     * Taking the max with 0 handles a session that has already expired. For example, if expiresAt
     * is 2,000 ms in the past, the delay is 0 and the owner closes the laboratory on the next loop
     * pass.
     */
    TextLaboratory(MainActivity owner, AdminClient.Session session) {
        this.owner = owner; this.session = session;
        foreground = new WeakReference<>(this);
        expiry = () -> owner.closeTextLaboratory();
        handler.postDelayed(expiry, Math.max(0, session.expiresAt - System.currentTimeMillis()));
    }
    /**
     * Arms one handoff into a workflow and snapshots the current navigation mode so it can be
     * restored later.
     */
    void allowWorkflow() {
        workflowHandoff = true;
        previousNavigation = navigating;
    }
    void cancelWorkflow() { workflowHandoff = false; }
    /**
     * Succeeds only once per allowWorkflow and only while active. Navigation is switched off for
     * the duration of the workflow.
     */
    boolean pauseIntoWorkflow() {
        if (!workflowHandoff || !active()) return false;
        workflowHandoff = false;
        workflowActive = true;
        navigating = false;
        return true;
    }
    boolean inWorkflow() { return workflowActive && active(); }
    /**
     * Leaves the workflow and puts back the navigation mode saved by allowWorkflow.
     */
    void workflowBack() {
        workflowActive = false;
        navigating = previousNavigation;
    }
    boolean navigation() { return navigating; }
    /**
     * Ignored while busy. Unlike the mode button's lambda in attach, this method does not refresh
     * modeLabel.
     */
    void toggleNavigation() { if (!busy) navigating = !navigating; }
    boolean active() { return !closed && session.valid(); }

    /**
     * Refuses to start while inactive, busy or with an editor open. It closes the Quran picker and
     * artwork editor, then marks the laboratory busy. Callers that get true must later call
     * endTextReset.
     */
    boolean beginTextReset() {
        if (!active() || busy || editor != null) return false;
        if (quranPicker != null) { quranPicker.close(); quranPicker = null; }
        if (artworkEditor != null) { artworkEditor.close(); artworkEditor = null; }
        busy = true; return true;
    }
    /**
     * Leaves busy set after close, so a closed laboratory stays blocked.
     */
    void endTextReset() { if (!closed) busy = false; }
    boolean textResetBusy() { return busy; }

    /**
     * The reset controller is built on first use and reused until close releases it.
     */
    private void resetTexts() {
        if (!active() || busy || editor != null) return;
        if (resetController == null) resetController = new UiTextResetController(this);
        resetController.open();
    }

    /**
     * Turns a single-finger gesture into an edit target. The target comes from ACTION_DOWN, and it
     * is returned on ACTION_UP only if the finger never moved beyond the touch slop and was
     * released within 650 ms. For example, with a slop of 24 px, a move from x=100 to x=130 drops
     * the candidate. Every other event returns null.
     */
    Target touch(MotionEvent event, View root) {
        if (!active() || busy || navigating || editor != null) return null;
        int action = event.getActionMasked();
        // A second finger means a pinch or multi-touch gesture, so any pending tap is abandoned.
        if (event.getPointerCount() > 1) { candidate = null; return null; }
        if (action == MotionEvent.ACTION_DOWN) {
            // Do not disturb buttons in the owner chrome/laboratory controls.
            candidate = UiTextWindows.controlAreaAt(root, event.getRawX(), event.getRawY()) ? null : UiTextWindows.target(root, event.getRawX(), event.getRawY());
            downX = event.getRawX(); downY = event.getRawY(); downTime = event.getEventTime();
        } else if (action == MotionEvent.ACTION_MOVE) {
            // The slop comes from the platform's scaled touch slop, so the threshold follows the
            // screen density.
            int slop = ViewConfiguration.get(owner).getScaledTouchSlop();
            if (Math.abs(event.getRawX() - downX) > slop || Math.abs(event.getRawY() - downY) > slop) candidate = null;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            candidate = null;
        } else if (action == MotionEvent.ACTION_UP) {
            Target found = candidate; candidate = null;
            // A deliberate tap opens an editor; a drag/long hold keeps normal scrolling unaffected.
            return event.getEventTime() - downTime < 650 ? found : null;
        }
        return null;
    }

    void attach(FrameLayout parent) {
        // Lifts the page by 52 dp, making room for the 40 dp control bar and its 8 dp bottom
        // margin.
        FrameLayout.LayoutParams page = (FrameLayout.LayoutParams) owner.page.getLayoutParams();
        page.bottomMargin = dp(52); owner.page.setLayoutParams(page);

        // The bar and the other laboratory surfaces carry the UiTextWindows.SKIP tag.
        LinearLayout controls = new LinearLayout(owner); controls.setTag(UiTextWindows.SKIP);
        controls.setOrientation(LinearLayout.HORIZONTAL); controls.setGravity(Gravity.CENTER);
        controls.setPadding(dp(7), 0, dp(7), 0);
        GradientDrawable pill = new GradientDrawable(); pill.setColor(0xF21C3540);
        pill.setCornerRadius(dp(22)); controls.setBackground(pill); controls.setElevation(dp(10));
        button(controls, "صفحه‌های مشارکت", this::participationPages);
        // Consent previews sit next to the participation pages.
        button(controls, "انتخاب آمادگی", this::consentPreview);
        button(controls, "خبر قفل‌شده", this::lockedNewsPreview);
        button(controls, "پیش‌نمایش انصراف", this::withdrawalPreview);
        button(controls, "متن‌های آمادگی", this::readinessTexts);
        button(controls, "اخبار عربی", () -> ArabicNewsPanel.show(this));
        // These two labels are kept so the preview methods can rewrite their captions when a
        // sample is chosen or cleared.
        pledgePreviewLabel = button(controls, "پیش‌نمایش نیت", this::pledgePreviewMenu);
        OwnerUi.setText(pledgePreviewLabel, pledgePreviewCaption());
        printPreviewLabel = button(controls, "پیش‌نمایش چاپ", this::printPreviewMenu);
        OwnerUi.setText(printPreviewLabel, printPreviewCaption());
        button(controls, "قرآن", this::versePages);
        button(controls, "برگهٔ فراخوان", this::flyerTexts);
        // Same toggle as toggleNavigation, but it also updates the button text to show the new
        // mode.
        modeLabel = button(controls, navigating ? "پیمایش" : "ویرایش متن", () -> {
            if (busy) return;
            navigating = !navigating;
            OwnerUi.setText(modeLabel, navigating ? "پیمایش" : "ویرایش متن");
        });
        button(controls, "آزمایشگاه", () -> new AlertDialog.Builder(owner).setTitle("آزمایشگاه زنجیرهٔ اتحاد").setMessage("لمس کوتاه هر متن: ویرایش زنده برای همهٔ گروه‌ها.\nنگه‌داشتن دکمه یا حالت پیمایش: اجرای کار اصلی آن.\nبا فلش چپ به صفحهٔ بعد و فلش راست به صفحهٔ قبل بروید؛ مرحلهٔ گروه واقعی تغییر نمی‌کند.\nمتن‌های یکسان در همهٔ صفحه‌ها با هم تغییر می‌کنند.\nثبت ویرایش مستقیماً روی سرور انجام می‌شود.\nپایان نشست: پنج دقیقه پس از ورود؛ ورود دوباره از دایرهٔ چپ.").setPositiveButton("باشه", null).show());
        button(controls, "متن‌ها", this::publishedTexts);
        button(controls, "بازیابی متن‌ها", this::resetTexts);
        button(controls, "یادآور بلوتوث", () -> {
            if (owner.bluetoothReminder == null)
                owner.bluetoothReminder = new BluetoothReminder(owner);
            owner.bluetoothReminder.show();
        });
        button(controls, "خروج", owner::closeTextLaboratory);

        // The wrap-content width given to the constructor is overridden on the next line to
        // MATCH_PARENT with 10 dp side margins.
        FrameLayout.LayoutParams bar = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        bar.width = ViewGroup.LayoutParams.MATCH_PARENT; bar.leftMargin = dp(10); bar.rightMargin = dp(10); bar.bottomMargin = dp(8);
        HorizontalScrollView scroll = new HorizontalScrollView(owner); scroll.setTag(UiTextWindows.SKIP); scroll.setHorizontalScrollBarEnabled(false); scroll.addView(controls); parent.addView(scroll, bar);
        // Keeps the bar above the system navigation area. API 30 and later read the system-bar
        // insets, and older releases use the system window bottom inset. The insets are returned
        // unconsumed for other listeners.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) view.getLayoutParams();
            int navigationIsland = Build.VERSION.SDK_INT >= 30 ? insets.getInsets(WindowInsets.Type.systemBars()).bottom : insets.getSystemWindowInsetBottom();
            place.bottomMargin = navigationIsland + dp(8); view.setLayoutParams(place); return insets;
        }); scroll.requestApplyInsets();
        // Adds two arrows, one for each edge.
        arrow(parent, true); arrow(parent, false);
    }

    /**
     * Replaces any open consent preview with a fresh one that has no callbacks.
     */
    private void consentPreview() {
        if (!active() || owner.textLab != this || busy || editor != null) return;
        if (consentPreview != null) consentPreview.close();
        consentPreview = new ConsentPrompt(owner, null, null); consentPreview.showPreview();
    }

    /**
     * Shows sample readiness copy and metrics in one dialog. It does nothing while the owner
     * already shows a details dialog, and registers itself as that dialog, so the two never stack.
     */
    private void readinessTexts() {
        if (!active() || owner.textLab != this || busy || editor != null) return;
        if (owner.detailsDialog != null && owner.detailsDialog.isShowing()) return;
        LinearLayout copy = new LinearLayout(owner);
        copy.setOrientation(LinearLayout.VERTICAL);
        copy.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        copy.setPadding(dp(18), dp(10), dp(18), dp(14));
        String[] states = {
                "شما به جمع پیوسته‌اید",
                "شما هنوز نپیوسته‌اید",
                "برای مشاهدهٔ اخبار، «می‌پیوندم» را بزنید.",
                "برای مشاهدهٔ اخبار، دو مأموریت را انجام دهید و «می‌پیوندم» را بزنید.",
                "مجموع مبالغ همراهی مردمی",
                "همراهان ثبت‌شده",
                "افراد آمادهٔ حرکت",
                "در انتظار همگام‌سازی"
        };
        // Parallel to states: both arrays hold eight entries, and the loop indexes both with the
        // same i.
        int[] sizes = {11, 11, 13, 13, 11, 11, 11, 9};
        for (int i = 0; i < states.length; i++) {
            TextView view = new TextView(owner); view.setText(states[i]); view.setTextSize(sizes[i]);
            // The first two entries get their own colours and the bold typeface. All the others
            // share the dark text colour and the regular face.
            view.setTextColor(i == 0 ? 0xFF1F6A44 : i == 1 ? 0xFFAD3548 : 0xFF183044);
            view.setTypeface(AppTypography.font(owner, i < 2)); view.setGravity(Gravity.CENTER);
            view.setPadding(dp(10), dp(14), dp(10), dp(14));
            view.setBackground(CommunityWorkflowChrome.plate(owner, 0xFFF3F8FB,
                    0xFFD0DFE8, 16));
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(-1, -2);
            param.topMargin = dp(9); copy.addView(view, param);
        }
        for (String sentence : ReadinessLabSamples.COPIES) {
            TextView view = new TextView(owner);
            view.setText(sentence);
            view.setTextSize(13);
            view.setTextColor(0xFF183044);
            view.setTypeface(AppTypography.font(owner, false));
            view.setGravity(Gravity.CENTER);
            view.setPadding(dp(10), dp(12), dp(10), dp(12));
            view.setBackground(CommunityWorkflowChrome.plate(owner, 0xFFF3F8FB,
                    0xFFD0DFE8, 16));
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(-1, -2);
            param.topMargin = dp(7); copy.addView(view, param);
        }
        // Sample values let the auto-size behaviour be checked. The same source appears twice with
        // a short and a long count, so the one-line fit can be seen at both extremes.
        readinessMetric(copy, "{مبلغ همراهی}", "مبلغ همراهی", "$\u202f6,500", 21);
        readinessMetric(copy, "{کل همراهان}", "کل همراهان", "15", 16);
        readinessMetric(copy, "{آماده‌های حرکت}", "آماده‌های حرکت", "1,000,000", 20);
        readinessMetric(copy, "{آماده‌های حرکت}", "آماده‌های حرکت", "100,000,000", 20);
        ScrollView scroll = new ScrollView(owner); scroll.addView(copy);
        AlertDialog dialog = new UiTextDialogBuilder(owner).setTitle("متن‌های آمادگی").setView(scroll)
                .setNegativeButton("بستن", null).create();
        // The dismiss listener clears each field only if it still holds this dialog, so a newer
        // dialog is not unset by an older one's dismissal.
        readinessTextsDialog = dialog; owner.detailsDialog = dialog;
        dialog.setOnDismissListener(d -> { if (readinessTextsDialog == dialog) readinessTextsDialog = null; if (owner.detailsDialog == dialog) owner.detailsDialog = null; });
        // FLAG_SECURE keeps the dialog out of screenshots and non-secure displays.
        if (dialog.getWindow() != null) dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dialog.show(); CommunityWorkflowChrome.dialog(dialog, 0xFF246892);
        // Runs after show, once the sample views are attached to a window.
        UiTextWindows.apply(copy);
    }

    /**
     * Builds one single-line metric bound to a template source. Auto-size shrinks it in 1 sp steps
     * from defaultSize down to 10 sp. Every call here passes 16 to 21, which is above that floor.
     */
    private void readinessMetric(LinearLayout parent, String source, String fallback,
                                    String defaultValue, int defaultSize) {
        TextView metric = new TextView(owner);
        metric.setTextSize(defaultSize); metric.setTextColor(0xFF183044);
        metric.setTypeface(AppTypography.font(owner, true));
        metric.setGravity(Gravity.CENTER); metric.setTextDirection(View.TEXT_DIRECTION_LTR);
        metric.setPadding(dp(10), dp(9), dp(10), dp(9));
        metric.setBackground(CommunityWorkflowChrome.plate(owner, 0xFFF3F8FB,
                0xFFD0DFE8, 16));
        metric.setSingleLine(true);
        metric.setMaxLines(1);
        metric.setHorizontallyScrolling(false);
        // Shrinks the metric so it stays on one line.
        metric.setAutoSizeTextTypeUniformWithConfiguration(10, defaultSize, 1,
                TypedValue.COMPLEX_UNIT_SP);
        ReadyCountFit.apply(metric, source, 0);
        UiTextWindows.template(metric, source, fallback, defaultValue);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(-1, -2);
        param.topMargin = dp(7); parent.addView(metric, param);
    }

    /**
     * The withdrawal preview is delegated to the owner, behind the same guards as the other
     * previews.
     */
    private void withdrawalPreview() {
        if (!active() || owner.textLab != this || busy || editor != null) return;
        owner.requestReadinessWithdrawal();
    }

    private void lockedNewsPreview() {
        if (!active() || owner.textLab != this || busy || editor != null) return;
        if (consentPreview != null) consentPreview.close();
        consentPreview = new ConsentPrompt(owner, null, null); consentPreview.showLockedPreview();
    }

    /**
     * Opens a picker for the two participation pages. Either choice opens the page through
     * PublicRescueFiles and shows a long toast on editing versus navigating.
     */
    private void participationPages() {
        if (!active() || owner.textLab != this || busy || editor != null) return;
        if (participationDialog != null) participationDialog.dismiss();
        participationDialog = new OwnerUi.Builder(owner).setTitle("ویرایش صفحه‌های مشارکت")
                .setItems(OwnerUi.items(new String[]{"مشارکت شهروندان", "مشارکت برنامه‌نویسان"}), (d, which) -> {
                    if (!active() || owner.textLab != this || busy || editor != null || which < 0) return;
                    // The list has two items, so this branch covers both. which == 0 selects the
                    // first page.
                    if (which <= 1) {
                        participationDialog = null;
                        OwnerUi.toast(owner, "برای ویرایش متن، آن را لمس کنید؛ برای بازکردن بخش‌های راهنما، حالت «پیمایش» را بزنید.", Toast.LENGTH_LONG).show();
                        PublicRescueFiles.open(owner, which == 0);
                    }
                }).setNegativeButton("بستن", null).create();
        // The dialog is cleared only if the field still refers to this instance.
        participationDialog.setOnDismissListener(d -> { if (participationDialog == d) participationDialog = null; });
        // getWindow is used after show, when the decor view exists, so it can be tagged SKIP.
        participationDialog.show(); participationDialog.getWindow().getDecorView().setTag(UiTextWindows.SKIP);
    }

    /**
     * For example, with no chosen page and a real stage of 4 this returns 4, while a chosen page
     * of 3 returns 3 whatever the stage.
     */
    int personalPage(int selectedStage) { return chosenPage != 0 ? chosenPage : selectedStage; }

    /**
     * A pledge sample applies only on page 3 with a non-zero selection.
     */
    boolean previewingPledge() {
        return active() && owner.textLab == this && chosenPage == 3 && pledgePreview != 0;
    }

    /**
     * A print sample applies only on page 2 with a non-zero selection.
     */
    boolean previewingPrint() {
        return active() && owner.textLab == this && chosenPage == 2 && printPreview != 0;
    }

    /**
     * Chooses the participation state to draw and clears whichever sample no longer matches the
     * page. For example, with chosenPage 2 and printPreview 1 it clears the pledge sample and
     * returns PrintLabPreview.copy(real, 1). On page 5 it clears both samples and returns real.
     */
    IndividualParticipation.State personalState(IndividualParticipation.State real) {
        if (!active() || owner.textLab != this) {
            clearPledgePreview();
            clearPrintPreview();
            return real;
        }
        if (chosenPage == 2) {
            clearPledgePreview();
            return previewingPrint() ? PrintLabPreview.copy(real, printPreview) : real;
        }
        clearPrintPreview();
        if (chosenPage != 3) {
            clearPledgePreview();
            return real;
        }
        if (!previewingPledge()) return real;
        IndividualParticipation.State preview = PledgeLabPreview.copy(real, pledgePreview);
        // Refreshes the caption from the real state. Option 2 on a user who has not pledged gets
        // its own wording.
        if (pledgePreviewLabel != null) OwnerUi.setText(pledgePreviewLabel,
                pledgePreview == 2 && !real.pledged
                        ? "پس از ثبت نیت · نمونهٔ صفر"
                        : "پیش‌نمایش نیت · "
                + (pledgePreview == 1 ? "پیش از ثبت" : "پس از ثبت"));
        return preview;
    }

    void clearPledgePreview() {
        pledgePreview = 0;
        if (pledgePreviewLabel != null) OwnerUi.setText(pledgePreviewLabel, "پیش‌نمایش نیت");
    }

    private String pledgePreviewCaption() {
        return pledgePreview == 0 ? "پیش‌نمایش نیت"
                : pledgePreview == 1
                ? "پیش‌نمایش نیت · پیش از ثبت"
                : "پیش‌نمایش نیت · پس از ثبت";
    }

    /**
     * Picking an option clears the print sample, jumps to page 3 and forces a full redraw by
     * resetting homeDrawn before render.
     */
    private void pledgePreviewMenu() {
        if (!active() || busy || editor != null) return;
        if (pledgePreviewDialog != null) pledgePreviewDialog.dismiss();
        String[] labels = {
                "نمایش وضعیت واقعی",
                "پیش از ثبت نیت · فقط پیش‌نمایش",
                "پس از ثبت نیت · مبلغ واقعی یا نمونهٔ صفر"
        };
        pledgePreviewDialog = new OwnerUi.Builder(owner)
                .setTitle("پیش‌نمایش نیت — چیزی ثبت نمی‌شود")
                .setSingleChoiceItems(OwnerUi.items(labels), pledgePreview, (d, which) -> {
                    // Selections rejected by PledgeLabPreview.valid leave the dialog open and the
                    // state unchanged.
                    if (!active() || busy || editor != null
                            || !PledgeLabPreview.valid(which)) return;
                    clearPrintPreview();
                    pledgePreview = which;
                    chosenPage = 3;
                    collectionPage = false;
                    d.dismiss();
                    pledgePreviewDialog = null;
                    owner.dismissSampleDialogs();
                    owner.homeDrawn = false;
                    owner.render();
                }).setNegativeButton("بستن", null).show();
    }

    void clearPrintPreview() {
        printPreview = 0;
        if (printPreviewLabel != null) OwnerUi.setText(printPreviewLabel, "پیش‌نمایش چاپ");
    }

    private String printPreviewCaption() {
        return printPreview == 0 ? "پیش‌نمایش چاپ"
                : printPreview == 1
                ? "پیش‌نمایش چاپ · پیش از ثبت"
                : "پیش‌نمایش چاپ · پس از ثبت";
    }

    /**
     * Mirror of pledgePreviewMenu for the print sample. Picking an option clears the pledge sample
     * and jumps to page 2.
     */
    private void printPreviewMenu() {
        if (!active() || busy || editor != null) return;
        if (printPreviewDialog != null) printPreviewDialog.dismiss();
        String[] labels = {
                "نمایش وضعیت واقعی",
                "پیش از ثبت نیت چاپ · فقط پیش‌نمایش",
                "پس از ثبت نیت چاپ · فقط پیش‌نمایش"
        };
        printPreviewDialog = new OwnerUi.Builder(owner)
                .setTitle("پیش‌نمایش چاپ — چیزی ثبت یا دریافت نمی‌شود")
                .setSingleChoiceItems(OwnerUi.items(labels), printPreview, (d, which) -> {
                    if (!active() || busy || editor != null
                            || !PrintLabPreview.valid(which)) return;
                    clearPledgePreview();
                    printPreview = which;
                    chosenPage = 2;
                    collectionPage = false;
                    d.dismiss();
                    printPreviewDialog = null;
                    owner.dismissSampleDialogs();
                    owner.homeDrawn = false;
                    owner.render();
                }).setNegativeButton("بستن", null).show();
    }

    /**
     * Maps the chosen or real stage to an index in PAGES, using the first page at or after that
     * stage. For example, stage 4 gives index 3 (page 5), and stage 6 matches no page and falls
     * back to the last index. A missing group counts as stage 1.
     */
    private int currentIndex() {
        Ledger.Group group = owner.ledger.groups().get(owner.selected);
        int currentStage = group == null ? 1 : group.stage();
        // Outside demo mode the stage comes from the participation state.
        if (!owner.demoMode) {
            // If the participation state cannot be read, the group's stage is kept.
            try { currentStage = IndividualParticipation.state(owner, owner.ledger).actualStage; }
            catch (Exception ignored) {}
        }
        int stage = chosenPage != 0 ? chosenPage : currentStage;
        // Index of the first page at or after the stage.
        for (int i = 0; i < PAGES.length; i++) if (PAGES[i] >= stage) return i;
        return PAGES.length - 1;
    }
    /**
     * Steps one page and clamps to the ends of PAGES. For example, from index 3 a step of +1 stays
     * on page 5. Samples that do not belong to the new page are cleared before the redraw.
     */
    private void movePage(int direction) {
        if (!active() || busy) return;
        int target = Math.max(0, Math.min(PAGES.length - 1, currentIndex() + direction));
        chosenPage = PAGES[target];
        if (chosenPage != 3) clearPledgePreview();
        if (chosenPage != 2) clearPrintPreview();
        collectionPage = false; owner.dismissSampleDialogs(); owner.homeDrawn = false; owner.render();
    }

    /**
     * Builds one edge arrow. The left arrow steps forward (+1) and the right arrow steps back,
     * which matches their content descriptions.
     */
    private void arrow(FrameLayout parent, boolean left) {
        TextView button = new TextView(owner); button.setTag(UiTextWindows.SKIP);
        button.setText(left ? "‹" : "›"); button.setTextSize(34); button.setTextColor(0xFF9EDBCD);
        button.setGravity(Gravity.CENTER);
        button.setContentDescription(left ? "صفحهٔ بعدی آزمایشگاه" : "صفحهٔ قبلی آزمایشگاه");
        GradientDrawable background = new GradientDrawable(); background.setColor(0xDE1C3540);
        background.setCornerRadius(dp(24)); button.setBackground(background); button.setElevation(dp(12));
        // Semi-transparent so the page below stays visible.
        button.setAlpha(0.72f);
        button.setOnClickListener(v -> movePage(left ? 1 : -1));
        FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(dp(44), dp(64),
                (left ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);
        place.leftMargin = left ? dp(3) : 0; place.rightMargin = left ? 0 : dp(3); parent.addView(button, place);
    }

    /**
     * While a page is chosen, the real group is wrapped so it reports the chosen stage. A null
     * group passes through unchanged.
     */
    Ledger.Group page(Ledger.Group actual) {
        return chosenPage != 0 && actual != null ? new UiTextPageGroup(actual, chosenPage, collectionPage) : actual;
    }

    /**
     * Replaces any open picker with one for the given page.
     */
    void openQuranCatalog(int page) {
        if (!active() || busy) return;
        if (quranPicker != null) quranPicker.close();
        quranPicker = new QuranCatalogPicker(this, page);
        quranPicker.open();
    }

    /**
     * Lists the four pages numbered 1 to 4. Each item opens the catalog for the matching stage in
     * pages, which holds the same values as PAGES.
     */
    private void versePages() {
        if (!active() || busy) return;
        int[] pages = {1, 2, 3, 5};
        String[] labels = new String[pages.length];
        for (int i = 0; i < labels.length; i++) labels[i] = "انتخاب آیهٔ صفحهٔ " + (i + 1);
        new AlertDialog.Builder(owner).setTitle("قرآن کامل — انتخاب صفحه")
                .setItems(labels, (d, i) -> openQuranCatalog(pages[i])).setNegativeButton("بستن", null).show();
    }

    /**
     * Items 0 and 1 edit the front and back fields, item 2 edits the shared fields (page -1), and
     * item 3 opens the artwork editor.
     */
    void flyerTexts() {
        if (!active() || busy || editor != null) return;
        AlertDialog dialog = new CommunityTheme.Builder(owner).setTitle("ویرایش برگهٔ فراخوان A5")
                .setItems(new String[]{
                        "روی برگه — شهروندان",
                        "پشت برگه — برنامه‌نویسان",
                        "نام و تاریخ مشترک",
                        "بارگذاری طرح PDF یا تصویر · رو و پشت"
                }, (d, which) -> {
                    if (which == 3) openArtwork();
                    else flyerFields(which == 2 ? -1 : which);
                }).setNegativeButton("بستن", null).create();
        dialog.show(); dialog.getWindow().getDecorView().setTag(UiTextWindows.SKIP);
        AppTypography.apply(dialog.getWindow().getDecorView());
    }

    private void openArtwork() {
        if (!active() || busy || editor != null) return;
        if (artworkEditor != null) artworkEditor.close();
        artworkEditor = new PdfFlyerArtworkEditor(this); artworkEditor.open();
    }

    /**
     * Lists the flyer fields whose page equals the argument, then opens the text editor for the
     * chosen one at its default size.
     */
    private void flyerFields(int page) {
        if (!active() || busy || editor != null) return;
        List<PdfFlyerCopy.Field> list = new ArrayList<>();
        for (PdfFlyerCopy.Field field : PdfFlyerCopy.fields()) if (field.page == page) list.add(field);
        PdfFlyerCopy.Field[] pageFields = list.toArray(new PdfFlyerCopy.Field[0]);
        String[] labels = new String[pageFields.length];
        for (int i = 0; i < labels.length; i++) labels[i] = pageFields[i].label;
        AlertDialog dialog = new CommunityTheme.Builder(owner).setTitle("ویرایش برگهٔ فراخوان A5")
                .setItems(labels, (d, i) -> {
                    PdfFlyerCopy.Field field = pageFields[i];
                    edit(new Target(owner.page, PdfFlyerCopy.source(field.id), field.defaultSize));
                }).setNegativeButton("بستن", null).create();
        dialog.show(); dialog.getWindow().getDecorView().setTag(UiTextWindows.SKIP);
        AppTypography.apply(dialog.getWindow().getDecorView());
    }

    /**
     * Flyer fields read their current text from PdfFlyerCopy. Any other source resolves through
     * the published interface texts.
     */
    private static String editableText(Context context, String source) {
        PdfFlyerCopy.Field field = PdfFlyerCopy.bySource(source);
        return field == null ? UiTextUpdates.resolve(context, source) : PdfFlyerCopy.text(context, field.id);
    }

    /**
     * Used by the reset button. Flyer fields return their default text, and any other source
     * returns the source string itself.
     */
    private static String initialText(String source) {
        PdfFlyerCopy.Field field = PdfFlyerCopy.bySource(source);
        return field != null ? field.defaultText : source;
    }

    /**
     * Returns at once for non-flyer sources. The size defaults to the stored flyer size, and a
     * control for the same source overrides it, where a selection of 0 means the field's default.
     */
    private void validateFlyer(Target target, String text, FontSizeControl... controls) throws Exception {
        // Checks the flyer layout with the new text and size before publishing.
        PdfFlyerCopy.Field field = PdfFlyerCopy.bySource(target.source);
        if (field == null) return;
        int size = PdfFlyerCopy.fontSize(owner, field.id);
        for (FontSizeControl control : controls) if (control.original.equals(target.source))
            size = control.selected == 0 ? field.defaultSize : control.selected;
        PublicInvitationPdf.checkLayout(owner,
                PdfFlyerCopy.snapshot(owner).with(field.id, text, size));
    }

    /**
     * Lists published text edits, leaving out markers and control entries such as Arabic, font,
     * artwork and news-pin sources. In Arabic mode the Arabic laboratory is shown instead.
     */
    private void publishedTexts() {
        if (!active() || busy) return;
        if (ArabicLocale.enabled()) { ArabicTextLaboratory.show(this); return; }
        List<UiTextUpdates.Patch> texts = new ArrayList<>(UiTextUpdates.current(owner).values());
        texts.removeIf(patch -> UiTextOriginal.isMarker(patch.source)
                || ArControl.namespace(patch.source)
                || UiFontUpdates.control(patch.source)
                || PdfFlyerArtwork.control(patch.source)
                || NewsPin.control(patch.source));
        if (texts.isEmpty()) { Toast.makeText(owner, "هنوز ویرایشی منتشر نشده است.", Toast.LENGTH_LONG).show(); return; }
        String[] labels = new String[texts.size()];
        for (int i = 0; i < labels.length; i++) {
            PdfFlyerCopy.Field field = PdfFlyerCopy.bySource(texts.get(i).source);
            String label = field == null ? texts.get(i).source.replace('\n', ' ') : field.label;
            // Labels are cut to 70 characters. For example, a 120-character source shows only its
            // first 70, with line breaks already turned into spaces.
            labels[i] = label.substring(0, Math.min(70, label.length()));
        }
        new AlertDialog.Builder(owner).setTitle("متن‌های منتشرشده")
                .setItems(labels, (d, which) -> edit(new Target(owner.page, texts.get(which).source)))
                .setNegativeButton("بستن", null).show();
    }

    private TextView button(LinearLayout parent, String title, Runnable action) {
        TextView button = new TextView(owner); button.setText(title); button.setTextColor(0xFF9EDBCD); button.setTextSize(12);
        button.setTypeface(AppTypography.font(owner, true));
        button.setGravity(Gravity.CENTER); button.setPadding(dp(10), dp(8), dp(10), dp(8));
        button.setOnClickListener(v -> action.run()); parent.addView(button); return button;
    }
    /**
     * Converts dp to pixels with rounding. For example, 52 dp at density 2.75 gives 143 px.
     */
    private int dp(int value) { return Math.round(value * owner.getResources().getDisplayMetrics().density); }

    /**
     * Routes a target in order: Arabic texts go to the Arabic laboratory, font-only views go to
     * editFont, and Quran selection sources go to the catalog. Everything else gets this text
     * editor.
     */
    void edit(Target target) {
        if (!active() || busy || editor != null) return;
        if (ArabicLocale.enabled() || ArControl.namespace(target.source)) {
            ArabicTextLaboratory.editTarget(this, target); return;
        }
        if (target.fontOnly) { editFont(target); return; }
        int selectionStage = QuranCatalog.selectionStage(target.source);
        if (selectionStage > 0) { openQuranCatalog(selectionStage); return; }
        // The dialog is built on the activity that hosts the tapped view, falling back to the
        // owner.
        Activity dialogContext = UiTextWindows.activity(target.view.getContext());
        if (dialogContext == null) dialogContext = owner;
        String source = target.source; PdfFlyerCopy.Field field = PdfFlyerCopy.bySource(source);
        boolean quranPage = QuranVerses.isSource(source);
        // The revision read when the dialog opens is sent with publish as the base for this edit.
        long pendingBase = UiTextUpdates.revision(owner, source);
        LinearLayout editorBody = new LinearLayout(dialogContext);
        editorBody.setTag(UiTextWindows.SKIP);
        editorBody.setOrientation(LinearLayout.VERTICAL); editorBody.setPadding(dp(20), dp(8), dp(20), dp(10));
        TextView intro = new TextView(dialogContext);
        intro.setText(field == null ? quranPage
                ? "هر متن را در یک سطر جدا بنویسید. عربی و معنی فارسی جداگانه ویرایش می‌شوند و به‌نوبت نمایش داده می‌شوند. سطر اول معنی، مربوط به سطر اول عربی است. با عوض‌کردن آیه، معنی آن را هم بازبینی کنید. ثبت برای همین صفحه در همهٔ گروه‌هاست."
                : "با ثبت، این متن در همهٔ گروه‌ها به‌روزرسانی می‌شود."
                : "این متن و اندازهٔ آن برای برگه‌های تازهٔ همه به‌روزرسانی می‌شود. فایل‌های قبلاً ذخیره یا چاپ‌شده تغییر نمی‌کنند. پس از ثبت، برگهٔ تازه را دریافت کنید. اندازه برای چاپ A5 است؛ متن باید کامل در جای خود جا شود.");
        if (UiTextTemplates.known(source)) intro.append("\nعددهای داخل آکولاد خودکار هستند؛ آن‌ها را نگه دارید و جملهٔ اطرافشان را تغییر دهید.");
        if (field != null && "header.date".equals(field.id))
            intro.append("\nجای‌نگهدار {تاریخ} را نگه دارید؛ تاریخ دانلود خودکار درج می‌شود.");
        editorBody.addView(intro);
        EditText input = new EditText(dialogContext); input.setSaveEnabled(false);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        if (CommunityTheme.enabled(owner)) {
            input.setBackground(CommunityTheme.plate(owner, 0xFFFFFFFF));
            input.setTextColor(0xFF173D34);
            input.setPadding(dp(12), dp(10), dp(12), dp(10));
        }
        input.setMinLines(2); input.setMaxLines(8);
        // Input is capped at the field's maxChars for flyer fields, and 6000 characters otherwise.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(field == null ? 6000 : field.maxChars)});
        // A Quran page with revision 0 has no published edit, so its default verse list is shown.
        input.setText(quranPage ? UiTextUpdates.revision(owner, source) == 0
                ? QuranVerses.defaultForSource(source) : UiTextUpdates.resolve(owner, source)
                : editableText(owner, source));
        editorBody.addView(input);
        // The font control previews on the input itself unless a template preview replaces it
        // below.
        TextView preview = input;
        if (UiTextTemplates.known(source)) {
            TextView live = new TextView(dialogContext); live.setTextDirection(View.TEXT_DIRECTION_RTL);
            live.setGravity(Gravity.CENTER); live.setText(UiTextTemplates.format(input.getText().toString(), target.values));
            editorBody.addView(live);
            // Live preview of the template filled with the target's values.
            input.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
                public void onTextChanged(CharSequence value, int start, int before, int count) {
                    live.setText(UiTextTemplates.format(value.toString(), target.values));
                }
                public void afterTextChanged(Editable value) {}
            });
            preview = live;
        }
        // Flyer fields are limited to their own min and max sizes. Other texts start from the
        // target's font size.
        FontSizeControl fontControl = field == null ? new FontSizeControl(dialogContext, source, preview, target.fontSp)
                : new FontSizeControl(dialogContext, source, preview, field.defaultSize, field.minSize, field.maxSize);
        editorBody.addView(fontControl);
        TextView status = new TextView(dialogContext); editorBody.addView(status);
        ScrollView scroll = new ScrollView(dialogContext); scroll.setTag(UiTextWindows.SKIP); scroll.addView(editorBody);
        // The button listeners are attached after show instead of through the builder, so a click
        // does not dismiss the dialog automatically.
        AlertDialog dialog = new CommunityTheme.Builder(dialogContext)
                .setTitle(field != null ? field.label
                        : quranPage ? "آیه‌های این صفحه در همهٔ گروه‌ها"
                        : "ویرایش زندهٔ متن").setView(scroll)
                .setNegativeButton("انصراف", null)
                .setNeutralButton(quranPage ? "پاک‌کردن فهرست" : "متن اولیه", null)
                .setPositiveButton(field == null ? "ثبت برای همهٔ گروه‌ها"
                        : "ثبت برای برگه‌های تازهٔ همه", null)
                .create(); editor = dialog;
        // Only the editor still recorded in the field is cleared, which lets a newer editor
        // survive an older one's dismissal.
        dialog.setOnDismissListener(d -> { if (editor == dialog) editor = null; });
        dialog.show();
        // On a Quran page this button empties the list. Otherwise it restores the initial text.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v ->
                input.setText(quranPage ? "" : initialText(source)));
        AppTypography.apply(dialog.getWindow().getDecorView());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v ->
                publish(target, input.getText().toString(), pendingBase, status, dialog, fontControl));
    }

    /**
     * Edits only the size of a font-only target. Its caller shown here, edit, has already checked
     * active, busy and the open editor.
     */
    void editFont(Target target) {
        Activity dialogContext = UiTextWindows.activity(target.view.getContext());
        if (dialogContext == null) dialogContext = owner;
        LinearLayout editorBody = new LinearLayout(dialogContext); editorBody.setTag(UiTextWindows.SKIP);
        editorBody.setOrientation(LinearLayout.VERTICAL); editorBody.setPadding(dp(18), dp(10), dp(18), dp(10));
        TextView intro = new TextView(dialogContext);
        intro.setText("متن خبر از بخش مدیریت اخبار تغییر می‌کند. اینجا فقط اندازهٔ نوشته را برای همه تنظیم کنید؛ خبرهای بعدی هم همین اندازه را خواهند داشت.");
        intro.setTextDirection(View.TEXT_DIRECTION_RTL); intro.setGravity(Gravity.CENTER); editorBody.addView(intro);
        TextView sample = new TextView(dialogContext);
        sample.setText(target.view instanceof TextView ? ((TextView) target.view).getText() : target.source);
        sample.setTextDirection(View.TEXT_DIRECTION_RTL); sample.setGravity(Gravity.CENTER);
        sample.setTextSize(target.fontSp); sample.setTypeface(AppTypography.font(dialogContext, false));
        editorBody.addView(sample);
        FontSizeControl fontControl = new FontSizeControl(dialogContext, target.source, sample, target.fontSp);
        editorBody.addView(fontControl);
        TextView status = new TextView(dialogContext); editorBody.addView(status);
        ScrollView scroll = new ScrollView(dialogContext); scroll.setTag(UiTextWindows.SKIP); scroll.addView(editorBody);
        AlertDialog dialog = new CommunityTheme.Builder(dialogContext).setTitle("اندازهٔ نوشتهٔ خبر")
                .setView(scroll).setNegativeButton("انصراف", null)
                .setPositiveButton("ثبت اندازه برای همه", null).create();
        editor = dialog; dialog.setOnDismissListener(d -> { if (editor == dialog) editor = null; });
        dialog.show();
        // A font-only publish sends no text and a base of 0, and publish skips the text call for
        // fontOnly targets.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> publish(target, "", 0L, status, dialog, fontControl));
    }

    /**
     * Validates, marks the laboratory busy, then publishes the text and each changed font size on
     * a background thread. The result is reported back on the UI thread.
     */
    void publish(Target target, String text, long pendingBase, TextView status,
                         AlertDialog dialog, FontSizeControl... controls) {
        if (!active() || busy) return;
        // Arabic texts are stored in the editor's canonical form, so validation and publishing see
        // the same value.
        String value = ArabicLocale.enabled() || ArControl.namespace(target.source)
                ? ArControl.editorCanonical(text) : text;
        // A validation failure shows its message in the status line and leaves the dialog open and
        // the laboratory not busy.
        try { if (!target.fontOnly) UiTextUpdates.validate(target.source, value);
            validateFlyer(target, value, controls);
            if (QuranCatalog.selectionStage(target.source) > 0
                    && QuranCatalog.get(owner).find(value) == null)
                throw new IOException("شمارهٔ سوره یا آیه معتبر نیست."); }
        catch (Exception error) { status.setText(error.getMessage()); return; }
        // Summarises the changed controls as original:value:revision; entries. For example, one
        // control changed to 18 at revision 4 gives "title:18:4;".
        StringBuilder fontCommands = new StringBuilder();
        for (FontSizeControl control : controls) if (control.changed)
            fontCommands.append(control.original).append(':').append(control.value()).append(':')
                    .append(control.revision).append(';');
        busy = true;
        status.setText("در حال ثبت متن و اندازه روی سرور…"); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        // New command ids are generated only when the source, value, base or font summary differs
        // from the last attempt. A retry of the same edit after a failure reuses the earlier ids.
        if (pendingCommand == null || !target.source.equals(pendingSource) || !value.equals(pendingValue)
                || pendingBase != this.pendingBase || !fontCommands.toString().equals(pendingFonts)) {
            pendingFonts = fontCommands.toString();
            pendingFontCommands = new String[controls.length];
            // One id is reserved per control, including unchanged ones, so ids stay aligned with
            // control indexes.
            for (int i = 0; i < controls.length; i++) pendingFontCommands[i] = UUID.randomUUID().toString();
            pendingCommand = UUID.randomUUID().toString();
            pendingSource = target.source; pendingValue = value; this.pendingBase = pendingBase;
        }
        String command = pendingCommand;
        String[] fontIds = pendingFontCommands;
        String[] fontSources = new String[controls.length];
        String[] selectedFonts = new String[controls.length];
        long[] fontBases = new long[controls.length];
        // Font values are copied into plain arrays before the thread starts, so the worker never
        // reads the UI controls.
        for (int i = 0; i < controls.length; i++) {
            FontSizeControl control = controls[i];
            if (control.changed) {
                fontSources[i] = UiFontUpdates.source(control.original);
                selectedFonts[i] = control.value();
                fontBases[i] = control.revision;
            }
            // Every control is disabled during the publish. On failure, only the positive button
            // is enabled again.
            control.minus.setEnabled(false); control.plus.setEnabled(false);
            control.reset.setEnabled(false); control.preview.setEnabled(false);
        }
        new Thread(() -> {
            String error = null;
            try {
                if (!target.fontOnly)
                    publishInterfaceText(target.source, value, pendingBase, command);
                for (int i = 0; i < controls.length; i++) if (fontSources[i] != null)
                    publishInterfaceText(fontSources[i], selectedFonts[i], fontBases[i], fontIds[i]);
            }
            catch (Exception e) { error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(); }
            final String outcome = error;
            owner.runOnUiThread(() -> {
                // busy is cleared even after close, but a closed laboratory's dialogs are not
                // touched.
                busy = false; if (closed) return;
                if (outcome != null) {
                    status.setText("ثبت کامل تأیید نشد؛ دوباره ثبت را بزنید تا همان ویرایش تکمیل شود. "
                            + "برای تغییر متن، انصراف بزنید و دوباره باز کنید. " + outcome);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    return;
                }
                // On success pendingCommand is cleared, so the next publish gets fresh ids.
                pendingCommand = null; dialog.dismiss(); if (editor != null) editor.dismiss();
                target.view.invalidate(); owner.render();
                Toast.makeText(owner, PdfFlyerCopy.bySource(target.source) == null
                        ? "متن و تنظیم اندازه ثبت شد؛ گوشی‌ها پس از دریافت آن به‌روز می‌شوند."
                        : "ثبت شد؛ پس از دریافت ویرایش، برگه‌های تازه با همین متن و اندازه ساخته می‌شوند.",
                        Toast.LENGTH_LONG).show();
            });
        }, "official-live-text").start();
    }

    /**
     * Arabic texts go to the Arabic endpoint under their canonical source. All others go to the
     * regular text endpoint. Both send the base revision and the command id.
     */
    private UiTextUpdates.Patch publishInterfaceText(String source, String text, long pendingBase,
            String command) throws Exception {
        return ArabicLocale.enabled() || ArControl.namespace(source)
                ? AdminClient.publishArabicText(owner.getApplicationContext(), owner.inboxLedger(),
                session, ArControl.canonical(source), text, pendingBase, command)
                : AdminClient.publishText(owner.getApplicationContext(), owner.inboxLedger(),
                session, source, text, pendingBase, command);
    }

    /**
     * Dismisses the previews and dialogs, sets closed, and releases the helper editors. It then
     * removes the pending expiry callback, closes the session and finally dismisses any open
     * editor.
     */
    void close() {
        if (readinessTextsDialog != null) { readinessTextsDialog.dismiss(); readinessTextsDialog = null; }
        if (consentPreview != null) { consentPreview.close(); consentPreview = null; }
        if (participationDialog != null) { participationDialog.dismiss(); participationDialog = null; }
        clearPledgePreview();
        clearPrintPreview();
        if (printPreviewDialog != null) { printPreviewDialog.dismiss(); printPreviewDialog = null; }
        if (pledgePreviewDialog != null) { pledgePreviewDialog.dismiss(); pledgePreviewDialog = null; }
        closed = true;
        if (arabicEditor != null) { arabicEditor.close(); arabicEditor = null; }
        if (resetController != null) { resetController.close(); resetController = null; }
        if (artworkEditor != null) { artworkEditor.close(); artworkEditor = null; }
        if (quranPicker != null) { quranPicker.close(); quranPicker = null; }
        candidate = null; handler.removeCallbacks(expiry); session.close();
        if (editor != null) { editor.dismiss(); editor = null; }
    }
    /**
     * What an edit acts on: the view, its text source, the starting font size, whether only the
     * size may change, and the values used to fill templates.
     */
    static final class Target {
        final View view; final String source; final float fontSp; final boolean fontOnly; final Map<String, String> values;
        /**
         * Derives the font size and template values from the view itself.
         */
        Target(View view, String source) {
            this(view, source, UiTextWindows.originalFont(view), UiTextWindows.values(view));
        }
        Target(View view, String source, float fontSp) { this(view, source, fontSp, UiTextWindows.values(view)); }
        Target(View view, String source, float fontSp, Map<String, String> values) {
            // fontOnly is always derived from the view, whichever constructor is used.
            this.view = view; this.source = source; this.fontSp = fontSp; this.fontOnly = UiTextWindows.fontOnly(view); this.values = values;
        }
    }
}
