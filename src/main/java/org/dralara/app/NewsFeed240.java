// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.widget.LinearLayout;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The live news feed: announcements with the pinned item first; opening an item reports it. */
final class NewsFeed240 extends LinearLayout {
    NewsFeed240(MainActivity owner, Supplier<List<CharityAnnouncements.Message>> messages,
            Supplier<String> pinnedTarget, Consumer<CharityAnnouncements.Message> onItem,
            String filter) {
        super(owner);
    }
}
