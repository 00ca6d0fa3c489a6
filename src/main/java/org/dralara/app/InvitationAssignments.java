/*
 * Turns due invitation delegations into device notifications and keeps the background job
 * scheduled. process asks the ledger to auto-delegate whatever is due, calls notifyAssigned,
 * broadcasts a change when anything was assigned, and reschedules InvitationJobService.
 * notifyAssigned posts or cancels a single notification for open invitations assigned to this
 * device's member. It remembers already-alerted assignment keys in private shared preferences so
 * repeat runs stay quiet. Every entry point first checks realContext and does nothing when the
 * context does not match the ledger's.
 */
package org.dralara.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class InvitationAssignments {
    /**
     * Broadcast action, limited to this app's package, sent when automatic delegation assigned
     * something so that listening screens can refresh.
     */
    public static final String CHANGED =
            "org.dralara.app.INVITATION_ASSIGNMENTS_CHANGED";
    static final String CHANNEL = "invitation-obligations";
    /**
     * One id is reused for every post and cancel and as the PendingIntent request code, so at most
     * one assignment notification exists.
     */
    static final int NOTIFICATION_ID = 2402;

    private InvitationAssignments() {}

    /**
     * True only when the given context and the ledger's own context resolve to the same absolute
     * files directory; contexts backed by other storage are skipped.
     */
    static boolean realContext(Context context, Ledger ledger) {
        return context.getFilesDir().getAbsoluteFile()
                .equals(ledger.context.getFilesDir().getAbsoluteFile());
    }

    /** Applies due delegations, notifies this device and reschedules the background job. */
    public static int process(Context context, Ledger ledger) {
        if (!realContext(context, ledger)) return 0;
        int assigned = 0;
        // A failing delegation is logged and counted as zero assigned, and the rest of the method
        // still runs so notification and scheduling are not lost.
        try { assigned = ledger.autoDelegateDue(); }
        catch (Exception e) { Log.w("DralaRaAssignments", "Automatic invitation assignment deferred", e); }
        try { notifyAssigned(context, ledger); }
        catch (RuntimeException e) { Log.w("DralaRaAssignments", "Invitation assignment notification deferred", e); }
        // The broadcast goes out only when something was newly assigned, but the job is
        // rescheduled on every call from a matching context.
        if (assigned > 0) changed(context, ledger);
        InvitationJobService.schedule(context, ledger);
        return assigned;
    }

    static void changed(Context context, Ledger ledger) {
        if (!realContext(context, ledger)) return;
        try {
            context.sendBroadcast(new android.content.Intent(CHANGED).setPackage(context.getPackageName()));
        } catch (RuntimeException e) {
            Log.w("DralaRaAssignments", "Assignment screen refresh deferred", e);
        }
    }

    /** Alerts this device about open invitations it is responsible for. */
    public static synchronized void notifyAssigned(Context context, Ledger ledger) {
        if (!realContext(context, ledger)) return;
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        Map<String, Ledger.Group> groups = ledger.groups();
        java.util.Set<String> assigned = new java.util.HashSet<>();
        Map<String, String> groupByAssignment = new HashMap<>();
        int count = 0;
        for (Ledger.Group group : groups.values()) {
            // Only groups at stage 2 count. Within them, a member counts when this device's
            // identity is that member's helper and no invite is recorded for the member yet.
            if (group.stage() != 2) continue;
            for (String member : group.members.keySet()) {
                if (!ledger.me.equals(group.helpers.get(member)) || group.invites.containsKey(member)) continue;
                // The key includes the round, so the same member in a new round is a fresh
                // assignment and alerts again; group g, round 3, member m gives g:3:m.
                String key = group.id + ":" + group.round + ":" + member;
                assigned.add(key); groupByAssignment.put(key, group.id);
                count++;
            }
        }
        SharedPreferences preferences =
                context.getSharedPreferences("invitation-assignment-notices", Context.MODE_PRIVATE);
        java.util.Set<String> shown =
                new java.util.HashSet<>(preferences.getStringSet("shown", Collections.emptySet()));
        // With nothing open, the notification is withdrawn and the remembered set is emptied, so
        // any later assignment alerts anew.
        if (assigned.isEmpty()) {
            manager.cancel(NOTIFICATION_ID);
            if (!shown.isEmpty()) preferences.edit().putStringSet("shown", Collections.emptySet()).apply();
            return;
        }
        java.util.Set<String> newAssignments = new java.util.HashSet<>(assigned);
        newAssignments.removeAll(shown);
        // suppressAlert means every open assignment was already alerted. If the remembered set
        // also matches exactly, nothing changed and nothing is posted. Otherwise some assignments
        // have closed, and the notification is reposted with the new count without alerting again.
        boolean suppressAlert = newAssignments.isEmpty();
        if (suppressAlert && shown.equals(assigned)) return;
        // These early returns happen before the shown set is saved. Assignments blocked by a
        // missing permission or disabled notifications therefore still count as new and alert once
        // posting becomes possible.
        if (Build.VERSION.SDK_INT >= 33
                && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        if (!manager.areNotificationsEnabled()) return;
        // Creating a channel that already exists leaves the user's settings in place. Its
        // importance is read back, and a channel the user turned off (IMPORTANCE_NONE) stops the
        // post.
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                "دعوت‌های واگذارشده",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("اطلاع‌رسانی مسئولیت دعوت‌های واگذارشده به شما");
        manager.createNotificationChannel(channel);
        NotificationChannel createdChannel = manager.getNotificationChannel(CHANNEL);
        if (createdChannel != null
                && createdChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) return;

        java.util.List<String> alertedAssignments = new java.util.ArrayList<>(
                suppressAlert ? assigned : newAssignments);
        // Sorting makes the target deterministic. The first new key, or the first open key when
        // nothing is new, picks the group passed as assignedGroup; for keys a:1:x and b:1:y, group
        // a opens.
        java.util.Collections.sort(alertedAssignments);
        String firstGroup = groupByAssignment.get(alertedAssignments.get(0));
        // FLAG_UPDATE_CURRENT replaces the extra of an earlier PendingIntent with the same request
        // code. SINGLE_TOP with CLEAR_TOP reuses a running MainActivity instead of stacking a new
        // one.
        PendingIntent intent = PendingIntent.getActivity(context, NOTIFICATION_ID,
                new Intent(context, MainActivity.class)
                        .putExtra("assignedGroup", firstGroup)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // count covers all open assignments, not only the new ones, so the text states the total
        // responsibility.
        String body = count == 1
                ? "این دعوت به شما واگذار شده؛ انجام آن بر عهده شماست"
                : count + " دعوت به شما واگذار شده؛ انجام آن‌ها بر عهده شماست";
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("مسئولیت دعوت تازه")
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(body + "\nبرای دیدن اعضا و QR دعوت، برنامه را باز کنید."))
                .setContentIntent(intent).setAutoCancel(true)
                .setOnlyAlertOnce(suppressAlert)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        manager.notify(NOTIFICATION_ID, builder.build());
        // Saving the full open set after posting means the next run alerts only for keys added
        // since then.
        preferences.edit().putStringSet("shown", assigned).apply();
    }
}
