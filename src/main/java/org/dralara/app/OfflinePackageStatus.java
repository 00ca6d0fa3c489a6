// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;
import android.widget.LinearLayout;

/** Shows which parts of the hosting package are already stored offline on this phone. */
final class OfflinePackageStatus extends LinearLayout {
    OfflinePackageStatus(Context context, int accentColor) {
        super(context);
    }
}
