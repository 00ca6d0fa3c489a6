/*
 * Builds a right-to-left panel that shows how full a community group is, using member and capacity
 * numbers read from the owning screen. The panel stacks four parts: a header title, a caption, a
 * ten-seat grid in two rows of five, and a summary row holding the vacancy text and the member
 * count. Each seat is a custom view that paints itself as empty, joined, or the user's own seat. A
 * shared animation phase, written by the motion callback, makes every joined seat redraw so its
 * fill and outline pulse. compact() shrinks the grid height and panel padding for tighter layouts.
 */
package org.dralara.app;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class CommunityGroupPanel extends LinearLayout {
    final CommunityJourneyScreen screen;
    /**
     * The grid always holds ten seats, whatever the capacity is; seat i counts as joined when i is
     * below screen.members.
     */
    final Seat[] seats = new Seat[10];
    final LinearLayout header;
    final TextView title;
    final TextView count;
    final TextView caption;
    final LinearLayout people;
    final LinearLayout remaining;
    final TextView vacancy;
    final CommunityMotion motion;
    /**
     * Written only by the motion callback and read by every Seat in onDraw. One whole unit of
     * phase is one full pulse cycle.
     */
    float phase;

    CommunityGroupPanel(CommunityJourneyScreen screen) {
        super(screen.context);
        this.screen = screen;
        setOrientation(VERTICAL);
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setTag("community-group-panel");
        setClipChildren(false);
        setBackgroundColor(Color.TRANSPARENT);

        header = new LinearLayout(getContext());
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        header.setPadding(screen.dp(6), screen.dp(3), screen.dp(6), screen.dp(3));
        header.setBackground(screen.shape(0xB8FFFFFF, 0, 8));
        title = screen.label("بیایید گروهتان را کامل کنیم", 15,
                0xFF183044, true);
        title.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        header.addView(title, new LayoutParams(-1, -2));
        // The count label is created with the header but is added to the remaining row further
        // down, not to the header.
        count = screen.label("", 12, 0xFF087E68, true);
        count.setTag("community-group-count");
        count.setPadding(screen.dp(5), screen.dp(4), screen.dp(5), screen.dp(4));
        count.setBackground(screen.shape(0x58E0F0E8, 0, 7));
        UiTextWindows.template(count, "{اعضا} از {ظرفیت} نفر",
                "اعضا", Integer.toString(screen.members),
                "ظرفیت", Integer.toString(screen.capacity));
        addView(header, new LayoutParams(-1, -2));

        caption = screen.label("", 12, 0xFF28483B, false);
        caption.setTag("community-member-caption");
        caption.setLineSpacing(0f, 1.05f);
        caption.setShadowLayer(screen.dp(1.5f), 0, 0, 0xEEFFFFFF);
        UiTextWindows.template(caption, "{اعضا} نفر از {ظرفیت} نفر همراه شده‌اند؛ خودتان هم حساب شده‌اید.",
                "اعضا", Integer.toString(screen.members),
                "ظرفیت", Integer.toString(screen.capacity));
        LayoutParams captionParams = new LayoutParams(-1, -2);
        captionParams.topMargin = screen.dp(3);
        addView(caption, captionParams);

        people = new LinearLayout(getContext());
        people.setOrientation(VERTICAL);
        people.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        people.setTag("community-people");
        // The accessibility text states that a lit seat means registered membership and not online
        // presence, because the pulse could be mistaken for a live status.
        people.setContentDescription(screen.members
                + " عضو ثبت‌شده؛ نور جایگاه‌ها نشان‌دهندهٔ عضویت است، نه وضعیت آنلاین");
        for (int row = 0; row < 2; row++) {
            LinearLayout line = new LinearLayout(getContext());
            line.setLayoutDirection(LAYOUT_DIRECTION_RTL);
            line.setGravity(Gravity.CENTER);
            for (int slot = 0; slot < 5; slot++) {
                int index = row * 5 + slot;
                Seat seat = new Seat(index);
                seats[index] = seat;
                // Zero width with weight 1 splits the row equally among the five seats. The margin
                // goes only on seats after the first, so gaps appear between seats and not at the
                // row edge.
                LayoutParams params = new LayoutParams(0, -1, 1f);
                if (slot > 0) params.rightMargin = screen.dp(5);
                line.addView(seat, params);
            }
            // Both rows share the people height equally, which compact() sets later.
            LayoutParams params = new LayoutParams(-1, 0, 1f);
            if (row > 0) params.topMargin = screen.dp(4);
            people.addView(line, params);
        }
        LayoutParams peopleParams = new LayoutParams(-1, screen.dp(48));
        peopleParams.topMargin = screen.dp(5);
        addView(people, peopleParams);

        remaining = new LinearLayout(getContext());
        remaining.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        remaining.setGravity(Gravity.CENTER);
        remaining.setTag("community-remaining-summary");
        remaining.setPadding(screen.dp(8), screen.dp(4), screen.dp(8), screen.dp(4));
        remaining.setBackground(screen.shape(0x45FFFFFF, 0, 9));
        vacancy = screen.label("", 14, 0xFF183044, true);
        vacancy.setTag("community-remaining-count");
        vacancy.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        // A group that is full or over capacity gets fixed text instead of a vacancy count.
        if (screen.members >= screen.capacity) {
            vacancy.setText("گروهتان کامل شد");
        } else {
            UiTextWindows.template(vacancy, "هنوز {جای خالی} جای خالی دارید",
                    "جای خالی", CommunityJourneyScreen.persian(Math.max(0,
                            screen.capacity - screen.members)));
        }
        remaining.addView(vacancy, new LayoutParams(0, -2, 1f));
        LayoutParams countParams = new LayoutParams(screen.dp(84), -2);
        countParams.rightMargin = screen.dp(8);
        remaining.addView(count, countParams);
        LayoutParams remainingParams = new LayoutParams(-1, -2);
        remainingParams.topMargin = screen.dp(6);
        addView(remaining, remainingParams);
        // This call must come after people has been added with its LayoutParams, because compact()
        // writes straight into people.getLayoutParams().
        compact(0);

        // The callback only stores the phase and invalidates all ten seats, and the drawing reads
        // that value on the next frame.
        motion = new CommunityMotion(people, 4800L, value -> {
            phase = value;
            for (Seat seat : seats) seat.invalidate();
        });
    }

    void compact(int level) {
        // The level is clamped to 0..3, so any level above 3 uses the tightest values. For
        // example, level 7 becomes 3, giving 36dp seats and 2dp vertical padding. A negative level
        // becomes 0, giving 48dp and 5dp.
        int safeLevel = Math.max(0, Math.min(3, level));
        int seatHeight = new int[] {48, 44, 40, 36}[safeLevel];
        int panelPadding = new int[] {5, 4, 3, 2}[safeLevel];
        setPadding(screen.dp(5), screen.dp(panelPadding), screen.dp(5), screen.dp(panelPadding));
        // Only the height field is changed and no requestLayout is issued, so the new height takes
        // effect on the next layout pass.
        people.getLayoutParams().height = screen.dp(seatHeight);
    }

    final class Seat extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF tile = new RectF();
        final int index;
        final boolean joined;
        final boolean self;

        Seat(int seatIndex) {
            super(screen.context);
            index = seatIndex;
            joined = seatIndex < screen.members;
            // Seat 0 is the user's own seat, but only when at least one member exists. With 3
            // members, seats 0 to 2 are joined and seat 0 is self.
            self = seatIndex == 0 && joined;
            int number = seatIndex + 1;
            setTag("community-group-seat-" + number);
            setContentDescription((self ? "شما؛ " : "") + "جایگاه "
                    + CommunityJourneyScreen.persian(number)
                    + (joined ? "؛ عضو ثبت‌شده" : "؛ خالی"));
        }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            TextLabDrawing.clear(this);
            float w = getWidth();
            float h = getHeight();
            float centerY = h * 0.5f;
            // The tile is inset by 0.7dp so that the 1dp outline drawn on it stays inside the view
            // bounds.
            tile.set(screen.dp(.7f), screen.dp(.7f), w - screen.dp(.7f), h - screen.dp(.7f));
            // Joined seats pulse with the motion phase, offset per seat.
            float pulse = (float) Math.sin(phase * Math.PI * 2 + index * .45f) * .5f + .5f;
            paint.setStyle(Paint.Style.FILL);
            // The fill alpha of a joined seat ranges from 160 to 190.
            paint.setColor(joined ? Color.argb((int) (30 * pulse + 160), 213, 237, 225)
                    : 0x22FFFFFF);
            canvas.drawRoundRect(tile, screen.dp(7), screen.dp(7), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(screen.dp(1f));
            // The outline alpha of a joined seat ranges from 170 to 225.
            paint.setColor(joined ? Color.argb((int) (pulse * 55 + 170), 46, 139, 104)
                    : 0x7090AB9A);
            canvas.drawRoundRect(tile, screen.dp(7), screen.dp(7), paint);
            paint.setStyle(Paint.Style.FILL);
            if (!joined) {
                paint.setColor(0xFF28483B);
                paint.setTypeface(AppTypography.font(screen.context, true));
                paint.setTextAlign(Paint.Align.CENTER);
                // The text size is capped at 68% of the seat height so the number still fits when
                // compact() shrinks the rows.
                paint.setTextSize(Math.min(sp(12), h * .68f));
                Paint.FontMetrics metrics = paint.getFontMetrics();
                // Subtracting the average of ascent and descent from the center puts the glyphs'
                // vertical middle on centerY. The early return then skips the person icon.
                TextLabDrawing.template(this, canvas, "{شماره جایگاه}",
                        w * .5f, centerY - (metrics.ascent + metrics.descent) / 2f, paint,
                        "شماره جایگاه", CommunityJourneyScreen.persian(index + 1));
                return;
            }
            // The user's icon sits further left, at 23% of the width, to leave room for its label.
            // Other joined seats put the icon at 42%, next to a check mark.
            float head = w * (self ? .23f : .42f);
            // The icon scale is capped at 8dp or a quarter of the height, whichever is smaller.
            // Head and body offsets are fractions of this value.
            float icon = Math.min(screen.dp(8), h * .25f);
            paint.setColor(0xFF087E68);
            canvas.drawCircle(head, centerY - icon * .55f, icon * .31f, paint);
            canvas.drawRoundRect(head - icon * .59f, centerY - icon * .04f,
                    head + icon * .59f, centerY + icon * .70f, icon * .36f,
                    icon * .36f, paint);
            if (self) {
                paint.setColor(0xFF075E4D);
                paint.setTypeface(AppTypography.font(screen.context, true));
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(Math.min(sp(10), h * .62f));
                Paint.FontMetrics metrics = paint.getFontMetrics();
                canvas.save();
                // The clip starts at 37% of the width so a wide label centered at 66% cannot paint
                // over the icon. The save/restore pair keeps the clip from affecting later
                // drawing.
                canvas.clipRect(w * .37f, screen.dp(2), w - screen.dp(2), h - screen.dp(2));
                TextLabDrawing.draw(this, canvas, "شما",
                        TextLabDrawing.text(this, "شما"), w * .66f,
                        centerY - (metrics.ascent + metrics.descent) / 2f, paint);
                canvas.restore();
            } else {
                float x = w * .73f;
                // The check mark is two round-capped strokes around x at 73% of the width. The
                // style is reset to FILL afterwards because the Paint is reused across frames.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(screen.dp(1.6f));
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setColor(0xFF087E68);
                canvas.drawLine(x - icon * .35f, centerY, x - icon * .08f,
                        centerY + icon * .30f, paint);
                canvas.drawLine(x - icon * .08f, centerY + icon * .30f,
                        x + icon * .47f, centerY - icon * .35f, paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }
        float sp(float value) {
            // Converts sp to pixels with scaledDensity, so text follows the user's font-size
            // setting, unlike the dp values from the screen.
            return value * getResources().getDisplayMetrics().scaledDensity;
        }
    }
}
