package org.dralara.app;

import android.widget.LinearLayout;
import android.widget.TextView;

/** Wraps the final-stage news feed in the newsroom page layout: heading, guidance, then the feed. */
final class NativeNewsroom {
    private NativeNewsroom() {
    }

    static LinearLayout wrap(IndividualJourneyScreen screen, LinearLayout feed) {
        LinearLayout room = screen.column();
        room.setTag("journey226-newsroom");
        room.addView(screen.reading("اخبار آمادهٔ حرکت", 20, 0xFFFFE5B6, true), screen.natural(0));
        TextView guide = screen.reading(IndividualJourneyScreen.FINAL_GUIDE, 13, 0xFFD7E8F5, false);
        guide.setTag("journey226-guide");
        guide.setLineSpacing(0, 1.30f);
        room.addView(guide, screen.natural(8));
        room.addView(feed, screen.natural(14));
        return room;
    }
}
