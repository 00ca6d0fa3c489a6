/*
 * Builds each prompt as a right-to-left column in a plain AlertDialog, and keeps at most one open
 * at a time through the dialog field. open closes any earlier dialog, adds a preview note when
 * needed, shows the dialog and hooks its window up to UiTextWindows and the app font. The choice
 * buttons call record, which writes the choice through ReadinessAccess and then runs done. With a
 * null ledger, record returns at once.
 */
package org.dralara.app;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The readiness-consent prompt (join the ready members, or financial help only) and the locked-news
 * prompt. The text laboratory shows both as previews, with a null ledger and callback: nothing is
 * recorded. Their texts are live UI texts, so the lab can edit them in place.
 */
final class ConsentPrompt {
    private final MainActivity owner;
    private final Ledger ledger;
    private final Runnable done;
    /**
     * The dialog now open, or null; the dismiss listener and close keep it current.
     */
    private AlertDialog dialog;

    ConsentPrompt(MainActivity owner, Ledger ledger, Runnable done) {
        this.owner = owner;
        this.ledger = ledger;
        this.done = done;
    }

    /** Asks for the choice, records it for the ledger's member, then runs done. */
    AlertDialog show() {
        // false: a real prompt, with no preview note.
        return choice(false);
    }

    void showPreview() {
        choice(true);
    }

    /** The urgent-news popup as a member who has not joined sees it; joining opens the choice. */
    void showLockedPreview() {
        // A dark box with light text, unlike the light box of the choice prompt.
        LinearLayout box = column(0xFF071922);
        box.addView(text(ReadinessAccess.LOCKED_TITLE, 19, 0xFFFFB8C1, true));
        TextView body = text(ReadinessAccess.LOCKED_TEXT, 16, 0xFFEAF5F8, false);
        body.setPadding(0, dp(12), 0, dp(12));
        box.addView(body);
        TextView join = text("می‌پیوندم", 19, 0xFF102F29, true);
        join.setBackgroundColor(0xFFC6F5DE);
        join.setPadding(dp(12), dp(14), dp(12), dp(14));
        // Joining here opens the choice as a preview, so nothing is recorded from this path.
        join.setOnClickListener(ignored -> showPreview());
        box.addView(join);
        open(new AlertDialog.Builder(owner).setTitle("اطلاعات فوری").setView(box)
                .setNegativeButton("بعداً", null).setPositiveButton("بستن", null), box, true);
    }

    private AlertDialog choice(boolean preview) {
        LinearLayout box = column(0xFFF3F8FB);
        box.addView(text("پس از انجام دو مأموریت، انتخاب با شماست. با «می‌پیوندم» در شمارش افراد "
                + "آمادهٔ حرکت حساب می‌شوید و اخبار این بخش برایتان باز می‌شود. با «فقط همراهی "
                + "مالی» نیت همراهی شما ثبت می‌ماند، اما اخبار این بخش بسته می‌ماند.",
                15, 0xFF183044, false));
        // The positive answer records ready; the negative answer records financial help only.
        return open(new AlertDialog.Builder(owner).setTitle("انتخاب آمادگی").setView(box)
                .setPositiveButton("می‌پیوندم", (d, which) -> record(true))
                .setNegativeButton("فقط همراهی مالی", (d, which) -> record(false)), box, preview);
    }

    /** A preview has no ledger, so its buttons only close it. */
    private void record(boolean ready) {
        // The ledger is null in previews, so done is also skipped there.
        if (ledger == null) return;
        ReadinessAccess.choose(owner, ledger, ready);
        // done runs only after the choice is recorded.
        done.run();
    }

    private AlertDialog open(AlertDialog.Builder builder, LinearLayout box, boolean preview) {
        // Closing first keeps only one prompt open when the preview switches from the news prompt
        // to the choice.
        close();
        if (preview) {
            // The note is kept out of the live texts, so it is not edited as part of the prompt.
            TextView note = text("پیش‌نمایش آزمایشگاه؛ چیزی ثبت نمی‌شود.", 11, 0xFFAD3548, true);
            // The SKIP tag keeps the note out of the editable live texts.
            note.setTag(UiTextWindows.SKIP);
            // Index 0 puts the note above the prompt's own text.
            box.addView(note, 0);
        }
        dialog = builder.create();
        // The field is cleared only if it still holds this dialog, so an older dialog's dismissal
        // cannot clear a newer one.
        dialog.setOnDismissListener(d -> { if (dialog == d) dialog = null; });
        dialog.show();
        // Attached after show, when the window's content views exist.
        UiTextWindows.attach(owner, dialog.getWindow());
        AppTypography.apply(dialog.getWindow().getDecorView());
        return dialog;
    }

    void close() {
        AlertDialog current = dialog;
        // The field is cleared before dismissing, so the dismiss listener finds it already empty.
        dialog = null;
        if (current != null) current.dismiss();
    }

    private LinearLayout column(int background) {
        LinearLayout box = new LinearLayout(owner);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        box.setPadding(dp(18), dp(14), dp(18), dp(14));
        box.setBackgroundColor(background);
        return box;
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(owner);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(AppTypography.font(owner, bold));
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        // Every text is centred and laid out right to left.
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private int dp(int value) {
        return Math.round(value * owner.getResources().getDisplayMetrics().density);
    }
}
