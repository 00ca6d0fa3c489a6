/*
 * Holds the community colours and applies them to whole view trees and dialogs. Builder forces a
 * dialog's content into existence at create(), then plates the window, runs follow over it and
 * tints its buttons. follow walks a tree and swaps solid backgrounds for plates and near-black
 * text for ink. The weak sets designs and colors let callers exempt single views from follow.
 * Everything except the font step depends on the community_theme boolean resource.
 */
package org.dralara.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The community look: light rounded plates and a dark green ink. The marks live in weak sets, not
 * in view tags, because the screens find their parts by tag; a mark goes away with its view.
 */
final class CommunityTheme {
    static final int SURFACE = 0xFFF4F9F6;
    static final int INK = 0xFF173D34;
    static final int ACCENT = 0xFF087E68;
    /**
     * The set of views that follow leaves unplated; colors holds the views whose text colour
     * follow keeps.
     */
    private static final Set<View> designs = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Set<View> colors = Collections.newSetFromMap(new WeakHashMap<>());

    private CommunityTheme() {
    }

    /**
     * Dialogs from this builder get their content at create(), so the theme, the app font and
     * the right-to-left direction are applied before the caller shows or restyles them.
     */
    static class Builder extends AlertDialog.Builder {
        Builder(Context context) {
            super(context);
        }

        @Override public AlertDialog create() {
            // The base builder returns a dialog that has not built its content yet.
            AlertDialog dialog = super.create();
            // The direction is set before the content exists, so its texts are laid out right to
            // left from the start.
            View decor = dialog.getWindow().getDecorView();
            decor.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            // Forces the content and buttons to exist now, so getButton below returns them and
            // follow has views to walk.
            dialog.create();
            Context context = getContext();
            if (enabled(context)) {
                // The 16 dp inset keeps the plate clear of the screen edges.
                dialog.getWindow().setBackgroundDrawable(new InsetDrawable(plate(context, SURFACE),
                        dp(context, 16)));
                follow(decor);
                // A dialog without a given button returns null for it, so the null check skips it.
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE,
                        AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    Button button = dialog.getButton(which);
                    if (button != null) { button.setTextColor(ACCENT); button.setAllCaps(false); }
                }
            }
            // The app font is applied whether or not the theme is on.
            AppTypography.apply(decor);
            return dialog;
        }
    }

    /** The setting community_theme in campaign.xml turns the community look on. */
    static boolean enabled(Context context) {
        return context.getResources().getBoolean(R.bool.community_theme);
    }

    /** A rounded plate whose hairline edge is the fill darkened towards the ink. */
    static Drawable plate(Context context, int fillColor) {
        GradientDrawable plate = new GradientDrawable();
        plate.setColor(fillColor);
        plate.setCornerRadius(dp(context, 14));
        // The edge is the fill moved 16% toward the ink; never thinner than 1 px.
        plate.setStroke(Math.max(1, dp(context, 1)), mix(fillColor, INK, 0.16f));
        return plate;
    }

    /**
     * Restyles the tree into the community look when it is enabled: a coloured background
     * becomes a community plate of the same fill, and near-black text takes the community ink. Marked
     * views keep their own design or colours; their children are still visited.
     */
    static void follow(View view) {
        if (!enabled(view.getContext())) return;
        // Views in designs keep their background, but their text and children are still handled.
        if (!designs.contains(view)) {
            Integer fill = fill(view.getBackground());
            // Fully transparent backgrounds stay as they are, so nothing appears where nothing was.
            if (fill != null && Color.alpha(fill) > 0) {
                view.setBackground(plate(view.getContext(), fill));
            }
        }
        // Luminance under 0.05 means near-black text; lighter text colours are left alone.
        if (view instanceof TextView && !colors.contains(view)
                && Color.luminance(((TextView) view).getCurrentTextColor()) < 0.05f) {
            ((TextView) view).setTextColor(INK);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recursion covers the whole subtree, including the children of exempt views.
            for (int i = 0; i < group.getChildCount(); i++) follow(group.getChildAt(i));
        }
    }

    /** Keeps the view's background, padding and shape out of follow. */
    static void preserveDesign(View view) {
        designs.add(view);
    }

    /** Keeps the view's text colours out of follow. */
    static void preserveColors(View view) {
        colors.add(view);
    }

    private static Integer fill(Drawable background) {
        // Only plain colour drawables and gradient drawables that have a colour give a fill; any
        // other background returns null and is left unchanged.
        if (background instanceof ColorDrawable) return ((ColorDrawable) background).getColor();
        if (background instanceof GradientDrawable
                && ((GradientDrawable) background).getColor() != null) {
            return ((GradientDrawable) background).getColor().getDefaultColor();
        }
        return null;
    }

    /** Blends from towards to by the share amount, keeping from's alpha. */
    static int mix(int from, int to, float amount) {
        // Each channel moves linearly; for white toward INK at 0.16, red becomes 255 + (23 − 255)
        // × 0.16 = 217.88, rounded to 218.
        return Color.argb(Color.alpha(from),
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * amount),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * amount),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * amount));
    }

    static int dp(Context context, int value) {
        // Rounds to whole pixels; 14 dp at density 2.625 is 36.75, which rounds to 37.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
