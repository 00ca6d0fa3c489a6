// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/** The community page overview: brand header, statistics, stage explanation, missions and news. */
final class CommunityOverviewPanel extends LinearLayout {
    CommunityOverviewPanel(CommunityJourneyScreen screen, View headline, View numbers,
            LinearLayout stageHeader, View reserve, View news) {
        super(screen.getContext());
    }

    void applyCompact(boolean compact) {
    }

    /** A small mission icon: the publication mark or the developer mark. */
    static final class ActionMark extends View {
        ActionMark(Context context, boolean publication, int accentColor) {
            super(context);
        }
    }
}
