// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;
import android.view.View;

/** A small header button on news cards that opens the news history. */
final class NewsHistoryButton extends View {
    NewsHistoryButton(Context context, Runnable open) {
        super(context);
    }
}
