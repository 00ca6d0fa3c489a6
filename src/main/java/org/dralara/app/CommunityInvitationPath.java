// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.widget.FrameLayout;

/** The animated stage-2 path "your group to your friend's new group". */
final class CommunityInvitationPath extends FrameLayout {
    CommunityInvitationPath(CommunityJourneyScreen screen) {
        super(screen.getContext());
    }
}
