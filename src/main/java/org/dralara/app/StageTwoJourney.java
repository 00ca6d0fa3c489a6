/*
 * Lays out the stage-2 page as two equal-height rows: the stage map with its invitation progress
 * ring, then the invitation orbit of pending members. The callbacks pass straight through, onStage
 * to the map and onMember and onAllMembers to the orbit. The map is created and configured before
 * the orbit is added below it.
 */
package org.dralara.app;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * The stage-2 page body: the stage arc with its hub above the orbit of members still to invite.
 * The hub's ring counts successful invitations against capacity.
 */
final class StageTwoJourney extends LinearLayout {
    /** Set here, because the caller switches its animations right after construction. */
    final StageMap stages;

    StageTwoJourney(Context context, List<String> pending, Map<String, String> names,
            Map<String, String> helpers, String ownId, int successful, int capacity,
            Consumer<String> onMember, IntConsumer onStage, Runnable onAllMembers) {
        super(context);
        setOrientation(VERTICAL);
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        // Locked nodes read reasons[stage - 1]: at stage 2 those are stages 3 and 5.
        stages = new StageMap(context, 2, new String[]{"", "گروه هنوز تکمیل نشده",
                "دعوت همهٔ اعضا تکمیل نشده", "همهٔ اعضا نیت کمک را مشخص نکرده‌اند",
                "دریافت کامل امین تأیید نشده"}, onStage);
        stages.setEmbeddedJourney(true);
        // The hub offers "invite one person" while the own invitation is still pending.
        stages.setHubAction(pending.contains(ownId));
        // max(1, capacity) keeps a zero capacity from dividing by zero. 3 successful of 5 fills
        // 0.6 of the ring and labels it "3 / 5".
        stages.setProgress((float) successful / Math.max(1, capacity),
                successful + " / " + capacity, "دعوت موفق");
        stages.prepareAnimation(false, 0f);
        // Width -1 is MATCH_PARENT. Height 0 with weight 1 on both children splits the height
        // evenly between them.
        addView(stages, new LayoutParams(-1, 0, 1));
        InvitationOrbit orbit = new InvitationOrbit(context, pending, names, helpers, ownId,
                successful, capacity, onMember);
        orbit.setAllMembersAction(onAllMembers);
        addView(orbit, new LayoutParams(-1, 0, 1));
    }
}
