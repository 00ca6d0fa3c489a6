// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.app.Activity;
import android.widget.LinearLayout;

import java.util.function.BooleanSupplier;

/** The pinned-news section of the admin composer. */
final class NewsPinAdmin240 {
    private NewsPinAdmin240() {
    }

    static NewsPinAdmin240 attach(Activity activity, LinearLayout content, Ledger ledger,
                                  AdminClient.Session session, Runnable refresh,
                                  BooleanSupplier available) {
        return null;
    }

    void close() {
    }
}
