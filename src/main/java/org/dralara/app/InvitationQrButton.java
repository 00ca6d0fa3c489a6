/*
 * Draws the invitation emblem as a custom View: a rounded light tile split into an 11 x 11 cell
 * grid, three finder squares and a fixed module pattern. Depending on canInvite it adds either an
 * animated scan line or a check badge. The scan line keeps itself going by requesting a new frame
 * from each onDraw. It stops as soon as motion is turned off, the view cannot invite, or system
 * animations are disabled.
 */
package org.dralara.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.View;

/**
 * The animated QR emblem that starts a one-person invitation: a QR-like tile whose scan line
 * sweeps while inviting is open. Once the own invitation is done the tile is muted and carries a
 * green check.
 */
final class InvitationQrButton extends View {
    /** Dark modules of the 5 x 5 pattern below the top finders, row by row from the right. */
    private static final String MODULES = "1011001101010111001011011";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean canInvite;
    private boolean motion = true;

    InvitationQrButton(Context context, boolean canInvite) {
        super(context);
        this.canInvite = canInvite;
        setClickable(true);
        setFocusable(true);
        // canInvite is final, so this description and the drawing mode stay fixed for the view's
        // life.
        setContentDescription(canInvite ? "دعوت یک نفر با کد QR" : "دعوتتان انجام شده؛ نمایش کد QR");
    }

    void setMotionEnabled(boolean enabled) {
        motion = enabled;
        // Redraws at once; when motion turns back on, this restarts the frame loop, which
        // otherwise stops itself.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The tile is a centred square of the shorter side, split into 11 cells per edge; each
        // finder takes cells 1 to 4 from its corner.
        float side = Math.min(getWidth(), getHeight()), left = (getWidth() - side) / 2,
                top = (getHeight() - side) / 2, cell = side / 11;
        int ink = canInvite ? 0xFF008D88 : 0xFF8AA3A6;
        // The check-badge branch leaves the paint in stroke mode, so fill must be set again before
        // the tile is painted.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFF1F7FA);
        canvas.drawRoundRect(left, top, left + side, top + side, cell * 2, cell * 2, paint);
        // Three finder squares in the corners, then the inner modules.
        finder(canvas, left + cell, top + cell, cell, ink);
        finder(canvas, left + side - cell * 4, top + cell, cell, ink);
        finder(canvas, left + cell, top + side - cell * 4, cell, ink);
        paint.setColor(ink);
        for (int i = 0; i < MODULES.length(); i++) {
            if (MODULES.charAt(i) != '1') continue;
            // Index i maps to column i % 5 counted from the right and row i / 5 starting at row 5.
            // In cell units, i = 7 gives column 2, row 1: a square spanning x 6 to 7 and y 6 to 7.
            float x = left + side - cell * (2 + i % 5), y = top + cell * (5 + i / 5);
            canvas.drawRect(x - cell, y, x, y + cell, paint);
        }
        if (canInvite && motion && ValueAnimator.areAnimatorsEnabled()) {
            // The scan line runs down the tile every 2.4 s.
            float sweep = (SystemClock.uptimeMillis() % 2400L) / 2400f;
            paint.setColor(0x99FFB347);
            // sweep runs from 0 to 1, so the line moves from one cell below the top to one cell
            // above the bottom. An uptime of 1200 ms gives sweep 0.5, the halfway point; the bar
            // is 0.4 cell thick.
            float y = top + cell + sweep * (side - cell * 2);
            canvas.drawRect(left + cell, y - cell * .2f, left + side - cell, y + cell * .2f, paint);
            // Schedules the next frame, which calls onDraw again and moves the line.
            postInvalidateOnAnimation();
        }
        if (!canInvite) {
            float cx = left + side * .5f, cy = top + side * .5f;
            paint.setColor(0xFF08795F);
            canvas.drawCircle(cx, cy, cell * 2.4f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(cell * .7f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(0xFFFFFFFF);
            Path check = new Path();
            check.moveTo(cx - cell, cy);
            check.lineTo(cx - cell * .2f, cy + cell * .8f);
            check.lineTo(cx + cell * 1.1f, cy - cell * .7f);
            canvas.drawPath(check, paint);
        }
    }

    /**
     * Paints a 3 x 3 cell finder as three nested squares, each fill covering the last. The result
     * is a dark ring, a light gap inset 0.6 cell and a dark 1 x 1 cell centre.
     */
    private void finder(Canvas canvas, float x, float y, float cell, int ink) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ink);
        canvas.drawRect(x, y, x + cell * 3, y + cell * 3, paint);
        paint.setColor(0xFFF1F7FA);
        canvas.drawRect(x + cell * .6f, y + cell * .6f, x + cell * 2.4f, y + cell * 2.4f, paint);
        paint.setColor(ink);
        canvas.drawRect(x + cell, y + cell, x + cell * 2, y + cell * 2, paint);
    }
}
