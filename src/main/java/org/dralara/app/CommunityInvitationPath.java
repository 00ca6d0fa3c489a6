/*
 * Puts the screen's inner People view, built from the screen's members at step 2, in a frame of
 * fixed 140 dp height.
 */
package org.dralara.app;

import android.widget.FrameLayout;

/**
 * The animated stage-2 path "your group to your friend's new group": the screen's People drawing
 * at step 2, given a fixed height because a scrolling column offers none.
 */
final class CommunityInvitationPath extends FrameLayout {
    CommunityInvitationPath(CommunityJourneyScreen screen) {
        super(screen.getContext());
        // People is an inner class of the screen, so it is created through the screen instance.
        addView(screen.new People(screen.context, screen.members, 2),
                new LayoutParams(-1, screen.dp(140)));
    }
}
