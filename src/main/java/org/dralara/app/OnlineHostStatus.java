// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Known online rescue hosts, and a card showing their reachability. */
final class OnlineHostStatus {
    private OnlineHostStatus() {
    }

    /** Fills the card with host reachability and keeps it updated while available holds. */
    static void attach(Activity activity, LinearLayout card, BooleanSupplier available) {
    }

    /** Known online host endpoints; never throws. */
    static List<String> known(Context context) {
        return Collections.emptyList();
    }
}
