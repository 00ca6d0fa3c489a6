// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;
import android.view.View;

import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/** A grid of all group members coloured by invitation status (invited, pending, overdue). */
final class InvitationGrid extends View {
    InvitationGrid(Context context, Map<String, String> names, Set<String> invited,
            Set<String> overdue, String ownId, Map<String, String> helpers,
            Consumer<String> onMember) {
        super(context);
    }
}
