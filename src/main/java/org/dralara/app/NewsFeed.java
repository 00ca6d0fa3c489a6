/*
 * Builds a vertical, right-to-left list of announcement cards and rebuilds it from scratch on each
 * refresh. refresh pulls the current messages and pin id from the suppliers, drops items that fail
 * the text filter, moves the pinned one to the front and adds one card per item. The opened set is
 * the only state that lasts across rebuilds, so expanded cards stay expanded. While the view is
 * attached, a receiver registered on the owner activity triggers refresh.
 */
package org.dralara.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The live news feed: announcements with the pinned item first; opening an item reports it. The
 * suppliers are asked again on every refresh: when built, when attached and whenever the
 * announcements change. filter keeps the items whose title or text contains it ("" keeps all).
 * An item shows three lines of its text until it is opened.
 */
final class NewsFeed extends LinearLayout {
    private final MainActivity owner;
    private final Supplier<List<CharityAnnouncements.Message>> messages;
    private final Supplier<String> pinnedTarget;
    private final Consumer<CharityAnnouncements.Message> onItem;
    private final String filter;
    /** Ids of opened items; they stay open across refreshes. */
    private final Set<String> opened = new HashSet<>();
    /**
     * This receiver is registered only between attach and detach. Each
     * CharityAnnouncements.CHANGED broadcast rebuilds the whole list.
     */
    private final BroadcastReceiver changes = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    NewsFeed(MainActivity owner, Supplier<List<CharityAnnouncements.Message>> messages,
            Supplier<String> pinnedTarget, Consumer<CharityAnnouncements.Message> onItem,
            String filter) {
        super(owner);
        this.owner = owner;
        this.messages = messages;
        this.pinnedTarget = pinnedTarget;
        this.onItem = onItem;
        this.filter = filter;
        setOrientation(VERTICAL);
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        // The first build happens here, so the feed has content even before it is attached.
        // onAttachedToWindow builds it again with fresh data.
        refresh();
    }

    /**
     * Converts dp to whole pixels by rounding; for example, 8dp at density 2.75 gives 22px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    void refresh() {
        // Every refresh discards all cards and any placeholder, so no card view or click listener
        // outlives a refresh. Only opened survives.
        removeAllViews();
        String pin = pinnedTarget.get();
        List<CharityAnnouncements.Message> shown = new ArrayList<>();
        for (CharityAnnouncements.Message message : messages.get()) {
            // The match is a case-sensitive substring test on the raw title and text, done before
            // AppBrand.display changes them for showing. An item is skipped only when neither its
            // title nor its text contains the filter.
            if (!filter.isEmpty() && !message.title.contains(filter)
                    && !message.text.contains(filter)) continue;
            // The pinned item goes to index 0 while the others keep the supplier's order. A pinned
            // item that fails the filter is not shown at all. A null pin matches nothing.
            if (message.id.equals(pin)) shown.add(0, message);
            else shown.add(message);
        }
        // An empty result, whether there are no messages or none match the filter, shows one
        // placeholder line instead of cards.
        if (shown.isEmpty()) {
            addView(text("هنوز خبری برای نمایش نیست.", 13, 0xFFD7E8F5, false),
                    new LayoutParams(-1, -2));
            return;
        }
        for (CharityAnnouncements.Message message : shown) {
            LayoutParams params = new LayoutParams(-1, -2);
            // Only cards after the first get an 8dp top gap, so the list starts flush with its
            // container.
            if (getChildCount() > 0) params.topMargin = dp(8);
            addView(item(message, message.id.equals(pin)), params);
        }
    }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(AppTypography.font(getContext(), bold));
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        view.setLineSpacing(dp(2), 1.1f);
        return view;
    }

    /**
     * A pale card: a line for pinned, alert and unread items, the title and the text. A tap opens
     * the whole text and reports the item, or closes it again.
     */
    private View item(CharityAnnouncements.Message message, boolean pinned) {
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(VERTICAL);
        card.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        // The news is the authority's own text, so live text updates leave it alone.
        card.setTag(UiTextWindows.SKIP);
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        GradientDrawable plate = new GradientDrawable();
        plate.setColor(0xFFF1F7FA);
        plate.setCornerRadius(dp(18));
        // Alert takes precedence for the outline: a pinned alert gets the red stroke, a pinned
        // ordinary item gets the blue one, and other items get none.
        if (message.alert || pinned) plate.setStroke(dp(2), message.alert ? 0xFFD64545 : 0xFF397CA5);
        card.setBackground(plate);
        List<String> marks = new ArrayList<>();
        if (pinned) marks.add("سنجاق‌شده");
        if (message.alert) marks.add("هشدار");
        if (!message.read) marks.add("تازه");
        // The marks line appears only when there is at least one mark, with marks joined by a
        // middle dot. Its colour depends on alert alone.
        if (!marks.isEmpty()) card.addView(text(TextUtils.join(" · ", marks), 11,
                message.alert ? 0xFFB32632 : 0xFF246892, true));
        card.addView(text(AppBrand.display(message.title), 15, 0xFF0B1424, true));
        TextView body = text(AppBrand.display(message.text), 13, 0xFF40566A, false);
        // The body starts collapsed or expanded according to opened, which is how an expansion
        // survives refresh rebuilding this card.
        show(body, opened.contains(message.id));
        LayoutParams bodyParams = new LayoutParams(-1, -2);
        bodyParams.topMargin = dp(4);
        card.addView(body, bodyParams);
        card.setClickable(true);
        card.setFocusable(true);
        card.setOnClickListener(view -> {
            // If Set.add returns true, the item was closed and is now open. If it returns false,
            // the item was already open, so it is removed and the card collapses. onItem runs on
            // every opening and never on closing.
            boolean open = opened.add(message.id);
            if (!open) opened.remove(message.id);
            show(body, open);
            if (open) onItem.accept(message);
        });
        return card;
    }

    private static void show(TextView body, boolean open) {
        // Collapsed text is capped at three lines with an end ellipsis. Opening lifts the cap and
        // clears the ellipsis.
        body.setMaxLines(open ? Integer.MAX_VALUE : 3);
        body.setEllipsize(open ? null : TextUtils.TruncateAt.END);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter intentFilter = new IntentFilter(CharityAnnouncements.CHANGED);
        // API 33 added the export flag for runtime receivers. RECEIVER_NOT_EXPORTED limits this
        // receiver to broadcasts from this app, and older releases take the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            owner.registerReceiver(changes, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            owner.registerReceiver(changes, intentFilter);
        }
        // Refreshing on attach catches announcements that changed while the view was detached and
        // not listening.
        refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering on each detach balances the registration made on each attach, so a
        // reattach never registers the receiver twice.
        owner.unregisterReceiver(changes);
        super.onDetachedFromWindow();
    }
}
