/*
 * Draws one square per member, laid out right to left in rows from the top, and maps a finished
 * tap back to the member under it. cell picks the largest square that fits both width and height,
 * and left centres the block horizontally. onDraw and onTouchEvent must share that arithmetic to
 * agree on which cell is which. The sets and maps are kept as passed, not copied.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * A grid of all group members coloured by invitation status (invited, pending, overdue), in the
 * colours of the legend above it. Cells are numbered in the names' order, right to left; the own
 * cell has a white ring and members assigned to the own member a white dot. A tap opens the member.
 */
final class InvitationGrid extends View {
    private final List<String> ids;
    private final Set<String> invited, overdue;
    private final String ownId;
    private final Map<String, String> helpers;
    private final Consumer<String> onMember;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int columns;

    InvitationGrid(Context context, Map<String, String> names, Set<String> invited,
            Set<String> overdue, String ownId, Map<String, String> helpers,
            Consumer<String> onMember) {
        super(context);
        // Cell order, and the number drawn in each cell, follow the key order of names.
        ids = new ArrayList<>(names.keySet());
        this.invited = invited;
        this.overdue = overdue;
        this.ownId = ownId;
        this.helpers = helpers;
        this.onMember = onMember;
        // A square-ish grid: 10 members take 4 columns, 100 take 10.
        columns = Math.max(1, (int) Math.ceil(Math.sqrt(ids.size())));
        setContentDescription(ids.size() + " عضو؛ " + invited.size() + " دعوت موفق، "
                + overdue.size() + " مهلت گذشته؛ برای ویرایش روی عضو بزنید");
    }

    /** Invited wins over overdue; the rest are pending. */
    int color(String id) {
        return invited.contains(id) ? 0xff18866d : overdue.contains(id) ? 0xffca4b55 : 0xffd78924;
    }

    private float cell() {
        // Rows are the ceiling of size / columns; e.g. 10 members in 4 columns need 3, and in a
        // 400×300 view the cell is min(100, 100) = 100.
        int rows = Math.max(1, (ids.size() + columns - 1) / columns);
        return Math.min(getWidth() / (float) columns, getHeight() / (float) rows);
    }

    /** The left edge of column c: column 0 is at the right. */
    private float left(int column) {
        float cell = cell();
        // (width + columns·cell)/2 is the right edge of the centred block. E.g. width 500 and 4
        // columns of 100 give an edge of 450, so column 0 starts at 350 and column 3 at 50.
        return (getWidth() + columns * cell) / 2 - (column + 1) * cell;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = cell(), gap = cell * .08f;
        paint.setTypeface(AppTypography.font(getContext(), true));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(cell * .38f);
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            // Rows start at the top; only the horizontal position is centred, so spare height
            // stays below the grid.
            float x = left(i % columns), y = (i / columns) * cell;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color(id));
            canvas.drawRoundRect(x + gap, y + gap, x + cell - gap, y + cell - gap, gap * 2, gap * 2, paint);
            paint.setColor(0xFFFFFFFF);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Subtracting half of ascent plus descent centres the digits vertically on the cell's
            // middle.
            canvas.drawText(Integer.toString(i + 1), x + cell / 2,
                    y + cell / 2 - (metrics.ascent + metrics.descent) / 2, paint);
            // The dot marks a member whose helper entry is the own member.
            if (ownId.equals(helpers.get(id))) canvas.drawCircle(x + cell - gap * 3, y + gap * 3, gap, paint);
            if (id.equals(ownId)) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(gap * .6f);
                canvas.drawRoundRect(x + gap * 2, y + gap * 2, x + cell - gap * 2,
                        y + cell - gap * 2, gap, gap, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed so the gesture reaches ACTION_UP here.
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        float cell = cell();
        int row = (int) Math.floor(event.getY() / cell);
        // left(0) + cell is the block's right edge, so counting cells leftwards from it inverts
        // left. E.g. with the edge at 450, x = 430 gives column 0, and a tap right of the edge
        // gives a negative column that is ignored.
        int column = (int) Math.floor((left(0) + cell - event.getX()) / cell);
        int index = row * columns + column;
        // Taps in the empty tail of the last row, or below it, are dropped by the index check.
        if (column >= 0 && column < columns && row >= 0 && index < ids.size()) {
            onMember.accept(ids.get(index));
        }
        return true;
    }
}
