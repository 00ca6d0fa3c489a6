// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/** The stage-2 page body: the stage arc with its hub above the orbit of members still to invite. */
final class StageTwoJourney extends LinearLayout {
    StageMap stages;

    StageTwoJourney(Context context, List<String> pending, Map<String, String> names,
            Map<String, String> helpers, String ownId, int successful, int capacity,
            Consumer<String> onMember, IntConsumer onStage, Runnable onAllMembers) {
        super(context);
    }
}
