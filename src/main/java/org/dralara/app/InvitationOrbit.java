/*
 * Lays out every member in the names map as a numbered round chip in a grid below a header row,
 * and colors each chip's ring by whether its id is pending and whether it has expired. The
 * constructor copies the maps, keeps only pending ids that are known members, and builds the chips
 * and an optional header button. onMeasure picks the column count and cell size and stores the
 * geometry in fields that onLayout and onDraw later read, so layout depends on measure having run
 * first. A looping ValueAnimator drives the motion field, and updateMotion starts or stops it
 * whenever attachment, focus, visibility, layout or drawing may have changed whether motion is
 * allowed.
 */
package org.dralara.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

// Displays members as a grid of numbered chips whose ring color shows the invitation status.
final class InvitationOrbit extends FrameLayout {
    /**
     * Tag set on the header button so callers can find it with findViewWithTag.
     */
    static final String ALL_MEMBERS_TAG = "all-members";
    /**
     * Member ids in the iteration order of the copied names map; an id's index plus one is its
     * chip number, and chips uses the same order.
     */
    private final List<String> ids = new ArrayList<>();
    private final Map<String, String> names;
    private final Map<String, String> helpers;
    private final String me;
    /**
     * Only ids present in names are kept here, and setExpiredMembers keeps expired a subset of
     * this set.
     */
    private final Set<String> pending = new HashSet<>();
    private final Set<String> expired = new HashSet<>();
    /**
     * capacity is clamped to at least 0, and completed is clamped into [0, capacity]; for example,
     * 12 completed with capacity 10 becomes 10.
     */
    private final int capacity, completed;
    private final List<MemberChip> chips = new ArrayList<>();
    private final Button allMembers;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    /**
     * Reused rectangle that getLocalVisibleRect fills in motionAllowed; the animator also uses it
     * as the redraw region.
     */
    private final Rect visible = new Rect();
    private Runnable allMembersAction;
    private boolean animationsEnabled = true, compactJourney = false;
    /**
     * Geometry written by onMeasure and read by onLayout and onDraw.
     */
    private float cellSide, columnStep, rowStep, gridWidth, gridX, headerTop, gridTop, headerHeight, headerGap, motion;
    int columns;

    InvitationOrbit(Context ctx, List<String> pendingIds, Map<String, String> allNames, Map<String, String> allHelpers, String currentId, int completedCount, int capacityCount, Consumer<String> onAvatar) {
        // The LinkedHashMap copies keep the caller's ordering for numbering, and later changes to
        // the caller's maps do not affect this view.
        super(ctx); names = new LinkedHashMap<>(allNames); helpers = new LinkedHashMap<>(allHelpers); me = currentId; capacity = Math.max(0, capacityCount); completed = Math.max(0, Math.min(capacity, completedCount));
        ids.addAll(names.keySet());
        // Pending ids with no name are dropped, and duplicates collapse into one entry.
        for (String id : pendingIds) if (names.containsKey(id)) pending.add(id);
        setWillNotDraw(false); setClipChildren(true); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setContentDescription("همه " + digits(Integer.toString(ids.size())) + " عضو؛ سبز: دعوت موفق، نارنجی: دعوت ناتمام، قرمز: مهلت گذشته");
        for (int i=0;i<ids.size();i++) { MemberChip chip = new MemberChip(ids.get(i), i + 1, onAvatar); chips.add(chip); addView(chip); }
        // The all-members button is added only when capacity or membership exceeds ten.
        if (capacity > 10 || ids.size() > 10) {
            // The button starts disabled and is enabled only when setAllMembersAction receives a
            // non-null action. Zeroed padding and minimum sizes let it be measured down to the
            // header height.
            allMembers = new Button(ctx); allMembers.setTag(ALL_MEMBERS_TAG); allMembers.setText(digits(completed + " / " + capacity) + " دعوت موفق  ›"); allMembers.setTextSize(10); allMembers.setTypeface(AppTypography.font(ctx, true)); allMembers.setTextColor(0xffe4eeed); allMembers.setAllCaps(false); allMembers.setSingleLine(true); allMembers.setIncludeFontPadding(false); allMembers.setPadding(0,0,0,0); allMembers.setMinHeight(0); allMembers.setMinimumHeight(0); allMembers.setMinWidth(0); allMembers.setMinimumWidth(0); GradientDrawable pill = new GradientDrawable(); pill.setColor(0xbd1b303b); pill.setCornerRadius(dp(11)); pill.setStroke(Math.max(1,(int)dp(.5f)), 0xff42616d); allMembers.setBackground(new RippleDrawable(ColorStateList.valueOf(0x3500afa0), pill, null)); allMembers.setContentDescription(digits(completed + " از " + capacity) + " دعوت موفق؛ مشاهده جدول کامل همه اعضا"); allMembers.setEnabled(false); allMembers.setOnClickListener(v -> { if (allMembersAction != null) allMembersAction.run(); }); addView(allMembers);
        } else allMembers = null;
    }
    /**
     * Passing null disables the button again; without a button the action is only stored.
     */
    void setAllMembersAction(Runnable action) { allMembersAction = action; if (allMembers != null) allMembers.setEnabled(action != null); }
    /** Selects the shorter motion cycle for animations started afterwards. */
    void setCompactJourney(boolean compact) { compactJourney = compact; invalidate(); }
    /** Enables or disables the looping motion. */
    void setAnimationsEnabled(boolean enabled) { animationsEnabled = enabled; updateMotion(); invalidate(); }
    /** Marks every pending invitation as expired, or clears all expiries. */
    void setExpired(boolean value) { setExpiredMembers(value ? pending : Collections.emptySet()); }
    /**
     * Ids that are not pending are ignored, so a successful member is never shown as expired. Each
     * chip is refreshed because its ring and description are built only in refresh.
     */
    void setExpiredMembers(Set<String> ids) { expired.clear(); for (String id : ids) if (pending.contains(id)) expired.add(id); for (MemberChip chip : chips) chip.refresh(); invalidate(); }
    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }
    // Copies the text character by character, leaving it unchanged.
    private static String digits(String value) { StringBuilder copy = new StringBuilder(); for (char ch : value.toCharArray()) copy.append(ch); return copy.toString(); }
    /**
     * Not pending gives green, pending and expired gives red, and pending only gives orange.
     */
    private int color(String id) { return !pending.contains(id) ? 0xff18866d : (expired.contains(id) ? 0xffca4b55 : 0xffd78924); }
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An unspecified width falls back to 320dp.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? (int) dp(320) : MeasureSpec.getSize(widthMeasureSpec);
        // The default height is the width plus 12dp. EXACTLY uses the given size, and AT_MOST
        // takes the smaller of the two.
        int height = width + (int) dp(12);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec) : Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        // The gap shrinks with the member count: 6dp for up to 10, 2dp for up to 50, and 1dp above
        // that.
        float innerW = Math.max(0, width - getPaddingLeft() - getPaddingRight()), innerH = Math.max(0, height - getPaddingTop() - getPaddingBottom()), gap = dp(ids.size() <= 10 ? 6 : ids.size() <= 50 ? 2 : 1);
        // Every column count from 1 to the member count is tried, with rows found by ceiling
        // division, and the largest square that fits both width and height is kept. The .01 margin
        // means a tie keeps the fewer columns. For example, 4 members in a 100×100 grid with no
        // gap give sizes 25, 50, 33 and 25, so 2 columns of 50 win. With no members, one column is
        // used.
        boolean compact = innerH < dp(218); headerHeight = Math.min(dp(compact ? 18 : 22), innerH); headerGap = dp(compact ? 2 : 6); float gridH = Math.max(0, innerH - headerHeight - headerGap); columns = 1; cellSide = 0; int fitColumns = Math.max(1, ids.size()); for (int cols = 1; cols <= fitColumns; cols++) { int rows = (fitColumns + cols - 1) / cols; float size = Math.min((innerW - gap * (cols - 1)) / cols, (gridH - gap * (rows - 1)) / rows); if (size > cellSide + .01f) { cellSide = size; columns = cols; } }
        // The cell size is capped by the member count.
        cellSide = Math.min(dp(ids.size() <= 10 ? 48 : ids.size() <= 50 ? 28 : 20), Math.max(0, cellSide)); int rows = Math.max(1, (ids.size() + columns - 1) / columns); columnStep = columns > 1 ? (innerW - cellSide) / (columns - 1) : 0; rowStep = rows > 1 ? (gridH - cellSide) / (rows - 1) : 0; gridWidth = innerW; gridX = getPaddingLeft(); headerTop = getPaddingTop(); gridTop = headerTop + headerHeight + headerGap;
        // visualSide lets the chip size its text from the cell rather than from the spec.
        for (MemberChip chip : chips) { chip.visualSide = cellSide; chip.measure(exact(cellSide), exact(cellSide)); }
        // The button fills the full grid width and the header height.
        if (allMembers != null) allMembers.measure(exact(gridWidth), exact(headerHeight));
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
    private int exact(float value) { return MeasureSpec.makeMeasureSpec(Math.round(value), MeasureSpec.EXACTLY); }
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // availH is taken from the actual laid-out height, which can differ from the height
        // measured.
        int rows = Math.max(1,(chips.size()+columns-1)/columns), innerBottom = getHeight()-getPaddingBottom(); float availH = innerBottom-gridTop;
        for (int i=0;i<chips.size();i++){
            MemberChip chip=chips.get(i);
            int column=i%columns, row=i/columns;
            // Column 0 is placed at the right edge, so numbers run right to left; with 3 columns,
            // column 0 sits at 2 × columnStep.
            int x=Math.round(gridX+(columns==1? (gridWidth-cellSide)*.5f : (columns-1-column)*columnStep));
            int y=Math.round(gridTop+(rows==1? (availH-cellSide)*.5f : row*rowStep));
            // Clamping keeps each chip inside the padding when rounding or a smaller actual size
            // would push it past an edge.
            x=Math.max(getPaddingLeft(), Math.min(x, getWidth()-getPaddingRight()-chip.getMeasuredWidth())); y=Math.max(getPaddingTop(), Math.min(y, getHeight()-getPaddingBottom()-chip.getMeasuredHeight())); chip.layout(x,y,x+chip.getMeasuredWidth(),y+chip.getMeasuredHeight());
        }
        if (allMembers != null) { int x=Math.round(gridX), y=Math.round(headerTop); allMembers.layout(x,y,x+allMembers.getMeasuredWidth(),y+allMembers.getMeasuredHeight()); }
        // Layout can change the visible rectangle, so motion is re-evaluated here.
        updateMotion();
    }
    /**
     * Every condition must hold; getLocalVisibleRect returns false when the view is entirely off
     * screen.
     */
    private boolean motionAllowed() { return animationsEnabled && isAttachedToWindow() && isShown() && getWindowVisibility()==VISIBLE && hasWindowFocus() && ValueAnimator.areAnimatorsEnabled() && getLocalVisibleRect(visible) && !visible.isEmpty(); }
    /**
     * Cancelling and clearing the reference lets updateMotion build a fresh animator later, and
     * motion returns to 0.
     */
    private void stopMotion(){ if(animator!=null){ animator.cancel(); animator=null; } motion=0f; }
    /**
     * A running animator is left alone, so a setCompactJourney change only affects the next
     * animator created. Each frame rechecks motionAllowed and cancels the loop once it fails. The
     * value runs linearly from 0 to 1 over 6.4 or 7.2 seconds and repeats forever.
     */
    private void updateMotion(){ if(!motionAllowed()){ stopMotion(); return; } if(animator!=null) return; animator=ValueAnimator.ofFloat(0f,1f); animator.setDuration(compactJourney ? 6400L : 7200L); animator.setInterpolator(new LinearInterpolator()); animator.setRepeatCount(ValueAnimator.INFINITE); animator.addUpdateListener(animation->{ if(!motionAllowed()){ stopMotion(); return; } motion=(Float)animation.getAnimatedValue(); invalidate(visible); }); animator.start(); }
    @Override protected void onAttachedToWindow(){ super.onAttachedToWindow(); updateMotion(); }
    @Override protected void onDetachedFromWindow(){ stopMotion(); super.onDetachedFromWindow(); }
    /**
     * The null check guards against this callback arriving before the chips field is initialized.
     */
    @Override public void onWindowFocusChanged(boolean hasWindowFocus){ super.onWindowFocusChanged(hasWindowFocus); if(chips!=null) updateMotion(); }
    @Override protected void onVisibilityChanged(View changedView,int visibility){ super.onVisibilityChanged(changedView,visibility); if(chips!=null) updateMotion(); }
    @Override protected void onDraw(Canvas canvas){
        // Calling updateMotion on every draw restarts the loop once conditions allow it again,
        // even if no other callback fired.
        super.onDraw(canvas); TextLabDrawing.clear(this); updateMotion();
        // Without the all-members button, the progress summary is drawn in the header.
        if(allMembers==null){ paint.setTypeface(AppTypography.font(getContext(),true)); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(dp(12)); paint.setColor(0xffe4eeed); Paint.FontMetrics textMetrics=paint.getFontMetrics(); String headerText=digits(completed+" / "+capacity)+" دعوت موفق"; TextLabDrawing.draw(this, canvas, headerText, TextLabDrawing.text(this, headerText), gridX+gridWidth*.5f, headerTop+headerHeight*.5f-(textMetrics.ascent+textMetrics.descent)*.5f, paint); }
    }
    // Eligibility has no visual effect in this view.
    void setEligibility(boolean eligible) { }

    private final class MemberChip extends FrameLayout {
        /**
         * visualSide is set by the parent's onMeasure; at 0 the chip uses the width from its spec.
         */
        final String id; final TextView number; float visualSide;
        /**
         * The id is used as the tag for lookup and is passed to onAvatar on click. The number is
         * hidden from accessibility because the chip's own description covers it.
         */
        MemberChip(String id,int position,Consumer<String> onAvatar){ super(InvitationOrbit.this.getContext()); this.id=id; setTag(id); setClickable(true); setFocusable(true); number=new TextView(getContext()); number.setText(digits(Integer.toString(position))); number.setGravity(Gravity.CENTER); number.setIncludeFontPadding(false); number.setTypeface(AppTypography.font(getContext(),true)); number.setTextColor(0xffffffff); number.setSingleLine(true); number.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); addView(number); setOnClickListener(v->onAvatar.accept(id)); refresh(); }
        /**
         * A new drawable is built on each call because the ring color depends on the current
         * state. The description adds the responsible member from helpers, with a separate phrase
         * when that member is the current user, and a generic word when the name is missing.
         */
        void refresh(){ GradientDrawable shape=new GradientDrawable(); shape.setShape(GradientDrawable.OVAL); shape.setColor(0xff10231b); shape.setStroke(Math.max(1,(int)dp(1.5f)),color(id)); number.setBackground(new RippleDrawable(ColorStateList.valueOf(0x45ffffff),shape,null)); String status=
            !pending.contains(id)?"دعوت موفق":(expired.contains(id)?"مهلت دعوت گذشته":"دعوت ناتمام"); String inviter=helpers.get(id)==null?"":(me!=null&&me.equals(helpers.get(id))?"؛ بر عهده شما":"؛ مسئول: "+names.getOrDefault(helpers.get(id),"همراه")); String chipLabel=names.getOrDefault(id,"همراه")+(id.equals(me)?"، شما":"")+"؛ "+status+inviter; setContentDescription(chipLabel); setTooltipText(chipLabel); }
        /**
         * The starting size comes from a step table: at least 60dp gives 24sp, 40dp gives 20sp,
         * 24dp gives 12sp, 20dp gives 10sp, and anything smaller gives 8sp. A 28dp cell, for
         * example, starts at 12sp.
         */
        @Override protected void onMeasure(int widthSpec,int heightSpec){ float size=visualSide>0?visualSide:MeasureSpec.getSize(widthSpec); number.setTextSize(size >= dp(60) ? 24f : (size >= dp(40) ? 20f : (size >= dp(24) ? 12f : (size >= dp(20) ? 10f : 8f)))); Paint fit=new Paint(number.getPaint());
            // Shrink the text until its advance and ascent/descent fit
            // inside the circle.
            while ((fit.measureText(number.getText().toString()) > size - dp(3) || fit.getFontMetrics().descent-fit.getFontMetrics().ascent > size-dp(2)) && fit.getTextSize()>dp(5.5f)) fit.setTextSize(fit.getTextSize()-.5f); number.setTextSize(TypedValue.COMPLEX_UNIT_PX,fit.getTextSize()); number.measure(exact(size),exact(size)); setMeasuredDimension(MeasureSpec.getSize(widthSpec),MeasureSpec.getSize(heightSpec)); }
        /**
         * Centers the number within the chip.
         */
        @Override protected void onLayout(boolean changed,int left,int top,int right,int bottom){ int x=(getWidth()-number.getMeasuredWidth())/2, y=(getHeight()-number.getMeasuredHeight())/2; number.layout(x,y,x+number.getMeasuredWidth(),y+number.getMeasuredHeight()); }
        /**
         * A down event outside the inscribed circle returns false, so the chip does not take the
         * gesture and the corner area is left to other views; events after the down are not
         * filtered. In a 40px chip the radius is 20, and a touch at (0,0) gives 400 + 400 = 800 >
         * 400, so it is rejected.
         */
        @Override public boolean dispatchTouchEvent(MotionEvent event){ if(event.getAction()==MotionEvent.ACTION_DOWN){ float dx=event.getX()-getWidth()*.5f, dy=event.getY()-getHeight()*.5f, radius=Math.min(getWidth(),getHeight())*.5f; if(dx*dx+dy*dy>radius*radius) return false; } return super.dispatchTouchEvent(event); }
        /**
         * Reporting the chip as a Button makes accessibility services announce it as an actionable
         * control.
         */
        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info){ super.onInitializeAccessibilityNodeInfo(info); info.setClassName(Button.class.getName()); info.setClickable(true); }
    }
}
