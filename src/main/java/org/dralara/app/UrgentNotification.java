/*
 * Builds a high-priority notification for an announcement, with a red large icon and custom
 * layouts for the collapsed, expanded and heads-up views. content fills a layout with the branded
 * title and text, and build combines three such layouts with the message after ReadinessAccess has
 * adjusted it.
 */
package org.dralara.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.RemoteViews;

/** Builds the distinct red urgent-pulse notification. */
final class UrgentNotification {
    /**
     * Both layouts must provide urgent_title, urgent_text and urgent_pulse; the pulse gets a fixed
     * spoken description.
     */
    static RemoteViews content(Context context, CharityAnnouncements.Message message,
                               boolean expanded) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                expanded ? R.layout.urgent_notification_expanded
                        : R.layout.urgent_notification);
        views.setTextViewText(R.id.urgent_title, AppBrand.display(message.title));
        views.setTextViewText(R.id.urgent_text, AppBrand.display(message.text));
        views.setContentDescription(R.id.urgent_pulse,
                "علامت تعجب قرمز؛ اخبار فوری");
        return views;
    }

    static Notification build(Context context, String channel,
                              CharityAnnouncements.Message message,
                              PendingIntent open) {
        // The readiness check is read once and used twice: to adjust the message and to decide
        // whether to add the join action.
        boolean readinessAllowed = ReadinessAccess.allowed(context);
        message = ReadinessAccess.notification(context, message, !readinessAllowed);
        // Render the red drawable into a bitmap used as the large icon.
        Drawable red = context.getDrawable(R.drawable.urgent_red_bright);
        // The red drawable is stretched by setBounds to fill a 96×96 ARGB bitmap and drawn into
        // it.
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        red.setBounds(0, 0, 96, 96);
        red.draw(new Canvas(bitmap));
        Notification.Builder builder = new Notification.Builder(context, channel)
                .setSmallIcon(R.drawable.urgent_status)
                .setLargeIcon(bitmap)
                .setContentTitle(AppBrand.display(message.title))
                .setContentText(AppBrand.display(message.text))
                .setStyle(new Notification.DecoratedCustomViewStyle())
                .setCustomContentView(content(context, message, false))
                .setCustomBigContentView(content(context, message, true))
                .setCustomHeadsUpContentView(content(context, message, false))
                .setContentIntent(open).setAutoCancel(true)
                .setOnlyAlertOnce(true).setPriority(Notification.PRIORITY_MAX)
                .setColor(0xFFF52F49)
                .setCategory(message.alert ? Notification.CATEGORY_ALARM
                        : Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        // Without readiness access an extra action with the resolved label opens the same intent
        // as tapping the notification.
        if (!readinessAllowed) {
            builder.addAction(new Notification.Action.Builder(null,
                    UiTextUpdates.resolve(context, "می\u200cپیوندم"), open).build());
        }
        return builder.build();
    }
}
