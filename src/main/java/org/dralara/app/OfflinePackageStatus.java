/*
 * Shows three status rows, each starting as "checking" in a tint of the accent colour. Each row
 * turns green when a check reports its part stored, or amber when the part is missing. The tick
 * Runnable runs check and reschedules itself every 5 s while attached. check probes HostKitStore
 * and PortableEditionPair on a worker thread and posts the three results back to the rows, and the
 * checking flag keeps probes from overlapping.
 */
package org.dralara.app;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows which parts of the hosting package are already stored offline on this phone: the host
 * kit, the Persian installer and the Arabic installer. It reads them off the UI thread on attach
 * and every five seconds while attached, so parts that finish downloading turn ready by
 * themselves. Its light text is meant for a dark panel.
 */
final class OfflinePackageStatus extends LinearLayout {
    private static final String KIT = "بستهٔ کد میزبانی";
    private static final String PERSIAN = "فایل نصب فارسی";
    private static final String ARABIC = "فایل نصب عربی";
    private final TextView kit;
    private final TextView persian;
    private final TextView arabic;
    private final int checkingColor;
    /**
     * Set and cleared on the UI thread; true while a worker is running.
     */
    private boolean checking;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            check();
            // Rescheduling only while attached ends the loop once the view leaves the window.
            if (isAttachedToWindow()) postDelayed(this, 5_000L);
        }
    };

    OfflinePackageStatus(Context context, int accentColor) {
        super(context);
        setOrientation(VERTICAL);
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        // The checking tint is CommunityTheme.mix of the accent and white with factor 0.6. It is
        // used only until the first result arrives.
        checkingColor = CommunityTheme.mix(accentColor, Color.WHITE, 0.6f);
        kit = row(KIT);
        persian = row(PERSIAN);
        arabic = row(ARABIC);
    }

    private TextView row(String part) {
        TextView view = new TextView(getContext());
        view.setTextSize(12);
        view.setTypeface(AppTypography.font(getContext(), false));
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        view.setGravity(Gravity.START);
        view.setPadding(0, MissionGuideChrome.dp(getContext(), 2), 0,
                MissionGuideChrome.dp(getContext(), 2));
        view.setText(part + " · در حال بررسی…");
        view.setTextColor(checkingColor);
        addView(view, new LayoutParams(-1, -2));
        return view;
    }

    private void mark(TextView row, String part, boolean stored) {
        row.setText(part + (stored ? " · روی همین گوشی ✓" : " · نیاز به اینترنت"));
        // Stored rows turn light green and missing ones turn amber.
        row.setTextColor(stored ? 0xFFC6F5DE : 0xFFFFD08A);
    }

    /** One reading at a time; the kit counts as stored when its descriptor can be read. */
    private void check() {
        // A tick that finds a check still running skips it, and the next tick five seconds later
        // tries again.
        if (checking) return;
        checking = true;
        Context app = getContext().getApplicationContext();
        new Thread(() -> {
            boolean kitStored, persianStored, arabicStored;
            // An exception while reading the descriptor counts as not stored, the same as a null
            // descriptor.
            try { kitStored = HostKitStore.descriptor(app) != null; }
            catch (Exception missing) { kitStored = false; }
            try {
                PortableEditionPair.Bundle installers = PortableEditionPair.gather(app);
                persianStored = installers.persian != null;
                arabicStored = installers.arabic != null;
            } catch (Exception missing) { persianStored = arabicStored = false; }
            // These are copied into effectively final locals so the posted lambda can capture
            // them.
            boolean kitFound = kitStored, persianFound = persianStored, arabicFound = arabicStored;
            // post hands the results to the UI thread, where checking is cleared and all three
            // rows are updated together.
            post(() -> {
                checking = false;
                mark(kit, KIT, kitFound);
                mark(persian, PERSIAN, persianFound);
                mark(arabic, ARABIC, arabicFound);
            });
        }, "offline-package-status").start();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing pending ticks first keeps a quick detach and reattach from starting two tick
        // chains.
        removeCallbacks(tick);
        tick.run();
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
