package org.dralara.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Builds and shows mission-flow panels: a dark card, centred text lines and the panel dialog. */
final class MissionFlowUi {
    private MissionFlowUi() {
    }

    /** A dark right-to-left mission plate edged in the accent. */
    static void setup(MissionCard card, int accentColor) {
        Context context = card.getContext();
        card.setOrientation(LinearLayout.VERTICAL);
        card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setMissionAccent(accentColor);
        GradientDrawable plate = new GradientDrawable();
        plate.setColor(0xF20B1A22);
        plate.setCornerRadius(MissionGuideChrome.dp(context, 24));
        plate.setStroke(Math.max(1, MissionGuideChrome.dp(context, 1)),
                (accentColor & 0x00FFFFFF) | 0x99000000);
        card.setBackground(plate);
        int padding = MissionGuideChrome.dp(context, 18);
        card.setPadding(padding, padding, padding, padding);
    }

    static TextView text(LinearLayout parent, String text, int sizeSp, boolean bold, int color) {
        TextView view = MissionGuideChrome.text(parent, text, sizeSp, bold, color);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /**
     * Shows the panel in a dialog that scrolls when the panel is tall. Back, a tap outside or the
     * close action added under the panel closes it.
     */
    static void show(Activity activity, MissionCard panel) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        MissionGuideChrome.action(panel, "بستن", panel.accent, dialog::dismiss)
                .setMotionEnabled(false);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(panel, new FrameLayout.LayoutParams(-1, -2));
        dialog.setContentView(scroll);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.72f);
        dialog.show();
        UiTextWindows.attach(activity, window);
        // Sized after show(), when the window is attached: 92% of the screen width.
        window.setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.92f),
                WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
