/*
 * Validates an invitation link and presents it in a dialog from which the user can share it
 * through another app. show first checks the link with requireLink. It then builds a right-to-left
 * column holding a title, an explanation, a one-line link plate and a share button, shows the
 * dialog and applies CommunityWorkflowChrome styling. The share button calls shareIntent at click
 * time, which checks the link again and wraps the personal share text in a send intent for the
 * system chooser.
 */
package org.dralara.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URI;

final class IndividualInvitationSheet {
    /**
     * ARGB colours: MINT is the share button background, INK is the title and button text, and
     * MUTED is the explanation text.
     */
    private static final int MINT = 0xffc6f5de, INK = 0xff0b1424, MUTED = 0xff52677b;
    private IndividualInvitationSheet() {}

    /**
     * Converts density-independent pixels to whole pixels by rounding v times the screen density;
     * at density 2.75, dp(c, 20) gives 55.
     */
    private static int dp(Context c, int v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }

    private static void requireLink(String link) {
        try {
            URI u = new URI(link);
            if (!"https".equalsIgnoreCase(u.getScheme()) || u.getHost() == null || u.getHost().isEmpty()
                    || u.getRawUserInfo() != null || link.length() > 131072) {
                throw new IllegalArgumentException("لینک دعوت معتبر نیست.");
            }
        } catch (Exception e) {
            // This catch also takes the IllegalArgumentException thrown just above, as well as
            // parse failures and the exception a null link causes. Every rejection therefore
            // reaches the caller as an IllegalArgumentException with the same message and the
            // original as its cause.
            throw new IllegalArgumentException("لینک دعوت معتبر نیست.", e);
        }
    }

    /**
     * Builds a plain-text ACTION_SEND intent carrying the personal share text for the link; if the
     * link fails requireLink it throws before anything is built.
     */
    static Intent shareIntent(String link) {
        requireLink(link);
        String text = QrPurpose.PERSONAL.shareText(link);
        Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text);
        // The same text is also set as the intent's ClipData, so receivers can read it from the
        // clip as well as from EXTRA_TEXT.
        i.setClipData(ClipData.newPlainText("دعوت میرزای حرم", text));
        return i;
    }

    /**
     * Creates a centred, right-to-left TextView in the app font with unlimited lines and no
     * ellipsis, so long text wraps instead of being cut; callers override these settings where
     * needed, as the link view does.
     */
    private static TextView text(Context c, String value, int sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(value); t.setTextSize(sp); t.setTextColor(color); t.setTypeface(AppTypography.font(c, bold));
        t.setTextDirection(View.TEXT_DIRECTION_RTL); t.setGravity(Gravity.CENTER);
        t.setIncludeFontPadding(false); t.setLineSpacing(dp(c, 2), 1.15f); t.setMaxLines(Integer.MAX_VALUE);
        t.setEllipsize(null);
        return t;
    }

    /**
     * The link is validated before any view is created, so an invalid link throws and no dialog
     * appears; the returned dialog is already showing.
     */
    static AlertDialog show(MainActivity activity, String link) {
        requireLink(link);
        LinearLayout body = new LinearLayout(activity);
        body.setTag("individual-invitation-sheet");
        body.setOrientation(LinearLayout.VERTICAL);
        body.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        body.setPadding(dp(activity, 20), dp(activity, 22), dp(activity, 20), dp(activity, 8));
        CommunityTheme.preserveDesign(body);
        TextView title = text(activity, "دعوت یک نفر", 20, INK, true);
        title.setTag("individual-invitation-title");
        // The values -1 and -2 are MATCH_PARENT and WRAP_CONTENT: each row spans the body width
        // and takes only the height its content needs.
        body.addView(title, new LinearLayout.LayoutParams(-1, -2));
        TextView purpose = text(activity, QrPurpose.PERSONAL.explanation, 13, MUTED, false);
        LinearLayout.LayoutParams purposeLp = new LinearLayout.LayoutParams(-1, -2);
        purposeLp.topMargin = dp(activity, 8); body.addView(purpose, purposeLp);

        LinearLayout linkPlate = new LinearLayout(activity);
        linkPlate.setTag(UiTextWindows.SKIP);
        linkPlate.setPadding(dp(activity, 10), dp(activity, 2), dp(activity, 10), dp(activity, 2));
        linkPlate.setBackground(CommunityWorkflowChrome.plate(activity, 0xffe3edf4, 0, 16));
        TextView frontendLink = text(activity, link, 12, 0xff2f6b89, false);
        frontendLink.setTag("individual-invitation-url");
        // The link reads left to right inside the right-to-left sheet and stays on one line. A
        // long link is cut in the middle with an ellipsis, while the full link remains available
        // to accessibility services as the content description.
        frontendLink.setTextDirection(View.TEXT_DIRECTION_LTR);
        frontendLink.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        frontendLink.setSingleLine(true); frontendLink.setHorizontallyScrolling(true);
        frontendLink.setMaxLines(1); frontendLink.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        frontendLink.setTextIsSelectable(false); frontendLink.setContentDescription(link);
        frontendLink.setMinimumHeight(dp(activity, 48));
        linkPlate.addView(frontendLink, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams plateLp = new LinearLayout.LayoutParams(-1, -2); plateLp.topMargin = dp(activity, 16);
        body.addView(linkPlate, plateLp);

        Button share = new Button(activity);
        share.setTag("individual-invitation-share");
        share.setText("اشتراک لینک دعوت");
        share.setAllCaps(false); share.setTextSize(16); share.setTextColor(INK); share.setTypeface(AppTypography.font(activity, true));
        share.setTextDirection(View.TEXT_DIRECTION_RTL); share.setGravity(Gravity.CENTER);
        share.setMaxLines(Integer.MAX_VALUE); share.setEllipsize(null);
        share.setMinHeight(dp(activity, 52)); share.setMinimumHeight(dp(activity, 52));
        share.setPadding(dp(activity, 12), dp(activity, 12), dp(activity, 12), dp(activity, 12));
        share.setBackgroundTintList(null); share.setBackground(CommunityWorkflowChrome.plate(activity, MINT, 0, 26));
        // A fresh intent is built on every click. If no app can handle the chooser, the
        // ActivityNotFoundException is caught and a long toast is shown instead.
        share.setOnClickListener(view -> {
            try {
                activity.startActivity(Intent.createChooser(shareIntent(link), "ارسال دعوت با پیام‌رسان"));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, "برنامه‌ای برای اشتراک لینک پیدا نشد.", Toast.LENGTH_LONG).show();
            }
        });
        CommunityTheme.preserveDesign(share); CommunityTheme.preserveColors(share); JourneyMotion.press(share);
        LinearLayout.LayoutParams shareLp = new LinearLayout.LayoutParams(-1, -2); shareLp.topMargin = dp(activity, 16);
        body.addView(share, shareLp);

        // The negative button has no listener, so tapping it only dismisses the dialog.
        AlertDialog dialog = new UiTextDialogBuilder(activity).setView(body)
                .setNegativeButton("بستن", null).create();
        dialog.show();
        // Chrome styling is applied only after the dialog is shown, using the same blue as the
        // link text.
        CommunityWorkflowChrome.dialog(dialog, 0xff2f6b89);
        return dialog;
    }
}
