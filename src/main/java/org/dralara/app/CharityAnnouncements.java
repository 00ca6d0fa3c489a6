/*
 * Reads signed announcement events from a Ledger, checks each one against the configured authority
 * key, and turns them into Message values. It keeps read, notified and observed ids in private
 * SharedPreferences and posts Android notifications. Events pass through authorityBody and verify
 * into messages. That list drops retracted and duplicate ids, fills in read state and sorts newest
 * first. unreadCount, find, hasUnreadAlert and deliverableMessages rebuild that list on every
 * call. The public process cancels retracted notifications, records the observed id set, then
 * delivers unread, not-yet-notified, eligible messages oldest first through notifyMessage, sending
 * a package-local CHANGED broadcast when state moves.
 */
package org.dralara.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class CharityAnnouncements {
    public static final String TYPE = "announcement";
    public static final String GLOBAL_GROUP = "charity-announcements";
    public static final String CHANGED = "org.dralara.app.CHARITY_ANNOUNCEMENTS_CHANGED";
    public static final String OPEN_MESSAGE = "charityAnnouncementId";
    public static final int MAX_TITLE = 120, MAX_TEXT = 12_000;

    /**
     * The STATE preferences file holds three string sets, "read", "notified" and "observed", each
     * keyed by message id.
     */
    static final String STATE = "charity-announcement-state", CHANNEL = GLOBAL_GROUP;
    /**
     * Equals alertChannel(3), the channel used by an alert that carries no explicit level.
     */
    static final String ALERT_CHANNEL = CHANNEL + "-alert-v2-3";
    /**
     * Every announcement notification shares this id and is told apart by its tag, the message id,
     * so cancel(id, NOTIFICATION_ID) removes exactly one message.
     */
    static final int NOTIFICATION_ID = 2410;

    /**
     * Returning false, or throwing a RuntimeException inside process, leaves the message
     * unrecorded so a later pass retries it.
     */
    interface Delivery { boolean submit(Message message); }

    private CharityAnnouncements() {}

    public static final class Message {
        public final String id;
        public final String title;
        public final String text;
        public final long time;
        public final boolean read;
        public final boolean alert;
        public final int alertLevel;
        Message(String id,String title,String text,long time,boolean read){this(id,title,text,time,read,false);}
        /**
         * An alert without a level defaults to level 3.
         */
        Message(String id,String title,String text,long time,boolean read,boolean alert){this(id,title,text,time,read,alert,alert?3:0);}
        Message(String id,String title,String text,long time,boolean read,boolean alert,int alertLevel){
            // A non-alert always stores level 0 whatever level was passed, so (…, false, 4) gives
            // alertLevel 0.
            this.id=id;this.title=title;this.text=text;this.time=time;this.read=read;this.alert=alert;this.alertLevel=alert?alertLevel:0;
        }
    }
    /**
     * Length limits count chars after rejecting blank or null input. The title rejects every char
     * below 0x20 and DEL, while the body also allows tab, LF and CR.
     */
    public static void validateText(String t,String b) throws Exception {
        if (t==null||b==null||t.trim().isEmpty()||b.trim().isEmpty()||t.length()>MAX_TITLE||b.length()>MAX_TEXT)
            throw new IOException("عنوان و متن اطلاعیه معتبر نیست یا بیش از حد طولانی است.");
        for(int i=0;i<t.length();i++){char c=t.charAt(i);if(c < 0x20 || c == 0x7f)throw new IOException("عنوان اطلاعیه نویسه\u0654 نامعتبر دارد.");}
        for(int i=0;i<b.length();i++){char c=b.charAt(i);if((c < 0x20&&c!='\n'&&c!='\r'&&c!='\t')||c==0x7f)throw new IOException("متن اطلاعیه نویسه\u0654 نامعتبر دارد.");}
        if(b.getBytes(StandardCharsets.UTF_8).length>48_000)throw new IOException("متن اطلاعیه بیش از حد طولانی است.");
    }
    /**
     * Requires the exact key set: the size must match and every key must be allowed, so a missing
     * or an extra key both fail.
     */
    static void fields(JSONObject o,String...names)throws Exception{Set<String> allowed=new HashSet<>(Arrays.asList(names));if(o.length()!=allowed.size())throw new IOException("Invalid announcement fields");Iterator<String>keys=o.keys();while(keys.hasNext())if(!allowed.contains(keys.next()))throw new IOException("Invalid announcement fields");}
    /**
     * Fails on an empty key before touching the event. After the ledger's body check it compares
     * the event key and the configured key in canonical form with MessageDigest.isEqual. It then
     * pins the route: round 0, who equal to the key's hash, the fixed name, and a 16 to 128 char
     * nonce of letters, digits, '_' or '-'.
     */
    static JSONObject authorityBody(JSONObject event,String key)throws Exception{
        if(key==null||key.isEmpty())throw new GeneralSecurityException("Charity authority has not been configured");
        String body=Ledger.verifiedBody(event);JSONObject b=new JSONObject(body);
        if(!MessageDigest.isEqual(Ledger.canonical64(key,512),Ledger.canonical64(event.getString("key"),512)))throw new GeneralSecurityException("Untrusted charity announcement");
        fields(b,"type","group","round","who","name","time","nonce","data");
        if(!TYPE.equals(b.getString("type"))||!GLOBAL_GROUP.equals(b.getString("group"))||Ledger.exactLong(b,"round")!=0||!Ledger.hash(key).equals(b.getString("who"))||!"\u062e\u06cc\u0631\u06cc\u0647".equals(b.optString("name"))||!b.getString("nonce").matches("[A-Za-z0-9_-]{16,128}"))throw new IOException("Invalid charity announcement route");
        return b;
    }
    public static Message verify(JSONObject event,String key)throws Exception{
        JSONObject body=authorityBody(event,key);String raw=event.getString("body");JSONObject d=body.getJSONObject("data");
        // Data takes one of three shapes: title and text; those plus a boolean alert; or those
        // plus alert exactly true and an integer alertLevel from 1 to 5.
        if(d.has("alertLevel")){fields(d,"title","text","alert","alertLevel");if(!Boolean.TRUE.equals(d.opt("alert")))throw new IOException("Alert level requires alert");long level=Ledger.exactLong(d,"alertLevel");if(level<1||level>5)throw new IOException("Invalid alert level");}
        else if(d.has("alert")){fields(d,"title","text","alert");if(!(d.opt("alert") instanceof Boolean))throw new IOException("Invalid announcement alert");}
        else fields(d,"title","text");
        // Checks the raw value types before reading, so a number in title or text is rejected.
        if(!(d.opt("title") instanceof String)||!(d.opt("text") instanceof String))throw new IOException("Announcement text required");
        String title=d.getString("title"),text=d.getString("text");validateText(title,text);
        // The size cap applies to the whole serialized event in UTF-8 bytes, not only the text.
        if(event.toString().getBytes(StandardCharsets.UTF_8).length>65534)throw new IOException("Announcement exceeds transfer budget");
        // The id is the hash of the raw body string, so two events with the same body yield the
        // same id. An alert without alertLevel becomes level 3, and a non-alert becomes level 0
        // through the constructor.
        return new Message(Ledger.hash(raw),title,text,Ledger.exactLong(body,"time"),false,d.optBoolean("alert",false),d.has("alertLevel")?(int)Ledger.exactLong(d,"alertLevel"):3);
    }
    /**
     * Prefers the network config key and falls back to the enrollment key. Any exception yields
     * "", which makes messages return an empty list.
     */
    static String trustedKey(Context c){try{NetworkConfig.Config n=NetworkConfig.load(c);return n==null?EnrollmentLink.trustedKey(c):n.key;}catch(Exception e){return"";}}
    public static List<Message> messages(Context c,Ledger l){return messages(c,l,trustedKey(c));}
    static List<Message> messages(Context c,Ledger l,String key){
        if(l==null||key.isEmpty())return Collections.emptyList();
        Set<String>seen=new HashSet<>(c.getSharedPreferences(STATE,Context.MODE_PRIVATE).getStringSet("read",Collections.emptySet()));List<JSONObject>events;
        // Copies the events under the ledger lock so that verification runs without holding it.
        synchronized(l){events=new ArrayList<>(l.events.values());}Set<String>retracted=AnnouncementRetractions.targets(events,key);
        List<Message>out=new ArrayList<>();Set<String>ids=new HashSet<>();
        // Bodies whose type is not an announcement are skipped before full verification, and any
        // verification failure drops the event silently. ids.add keeps only the first copy of a
        // duplicate id.
        for(JSONObject e:events){try{if(!TYPE.equals(new JSONObject(e.optString("body")).optString("type")))continue;Message m=verify(e,key);if(!retracted.contains(m.id)&&ids.add(m.id))out.add(new Message(m.id,m.title,m.text,m.time,seen.contains(m.id),m.alert,m.alertLevel));}catch(Exception ignored){}}
        // Newest first, ties broken by id descending.
        out.sort((a,b)->{int order=Long.compare(b.time,a.time);return order==0?b.id.compareTo(a.id):order;});return Collections.unmodifiableList(out);
    }
    /**
     * Each of these helpers rebuilds and re-verifies the whole list on every call.
     */
    public static boolean hasUnreadAlert(Context c,Ledger l){for(Message m:messages(c,l))if(m.alert&&!m.read)return true;return false;}
    public static int unreadCount(Context c,Ledger l){int n=0;for(Message m:messages(c,l))if(!m.read)n++;return n;}
    public static Message find(Context c,Ledger l,String id){for(Message m:messages(c,l))if(m.id.equals(id))return m;return null;}
    static List<Message>deliverableMessages(Context c,Ledger l){
        // initialize runs before filtering, so the first call fixes the baseline against which
        // later message times are judged.
        long baseline=AnnouncementDeliveryBaseline.initialize(c);List<Message>out=new ArrayList<>();
        for(Message m:messages(c,l))if(AnnouncementDeliveryBaseline.eligible(baseline,m.time))out.add(m);
        return Collections.unmodifiableList(out);
    }
    public static synchronized void markRead(Context c,String id){
        // Ids that fail Ledger.identityShape are ignored.
        if(!Ledger.identityShape(id))return;SharedPreferences p=c.getSharedPreferences(STATE,Context.MODE_PRIVATE);Set<String>s=new HashSet<>(p.getStringSet("read",Collections.emptySet()));
        // If a new id cannot be saved, the method returns without cancelling or broadcasting. An
        // id that was already read still cancels its notification and broadcasts.
        if(s.add(id)&&!p.edit().putStringSet("read",s).commit())return;NotificationManager n=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);if(n!=null) n.cancel(id,NOTIFICATION_ID);changed(c);
    }
    /**
     * Restricting the broadcast to this package keeps it inside the app. RuntimeExceptions are
     * swallowed so that a notify step never fails the caller.
     */
    static void changed(Context c){try{c.sendBroadcast(new Intent(CHANGED).setPackage(c.getPackageName()));}catch(RuntimeException ignored){}}
    /**
     * Baseline 0 is passed through to AnnouncementDeliveryBaseline.eligible.
     */
    static synchronized int process(Context c,Ledger l,String key,Delivery d){return process(c,l,key,0L,d);}
    static synchronized int process(Context c,Ledger l,String key,long baseline,Delivery d){
        List<Message>list=messages(c,l,key);SharedPreferences p=c.getSharedPreferences(STATE,Context.MODE_PRIVATE);Set<String>done=new HashSet<>(p.getStringSet("notified",Collections.emptySet()));int delivered=0;
        // Oldest first; stop as soon as the notified set can't be saved.
        for(int i=list.size()-1;i>=0;i--){Message m=list.get(i);if(m.read||done.contains(m.id)||!AnnouncementDeliveryBaseline.eligible(baseline,m.time))continue;boolean ok;try{ok=d.submit(m);}catch(RuntimeException e){Log.w("CharityAnnouncements","Notification delivery deferred",e);ok=false;}if(!ok)continue;done.add(m.id);if(!p.edit().putStringSet("notified",done).commit()){done.remove(m.id);break;}delivered++;}
        return delivered;
    }
    public static int process(Context c,Ledger l){
        // Nothing runs unless InvitationAssignments.realContext accepts this context and ledger.
        if(l==null||!InvitationAssignments.realContext(c,l))return 0;
        // The baseline is initialized before the key check, so it is fixed even when no authority
        // is configured yet.
        long baseline=AnnouncementDeliveryBaseline.initialize(c);UiTextUpdates.process(c,l);ArabicUiTextState.process(c,l);
        // Retracted ids have their notifications cancelled even though messages already hides
        // them.
        String key=trustedKey(c);if(key.isEmpty())return 0;List<JSONObject>events;synchronized(l){events=new ArrayList<>(l.events.values());}NotificationManager n=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);if(n!=null)for(String id:AnnouncementRetractions.targets(events,key))n.cancel(id,NOTIFICATION_ID);
        // Broadcasts only when the observed set really changed and was saved.
        Set<String>observed=new HashSet<>();for(Message m:messages(c,l,key))observed.add(m.id);SharedPreferences p=c.getSharedPreferences(STATE,Context.MODE_PRIVATE);if(!observed.equals(new HashSet<>(p.getStringSet("observed",Collections.emptySet())))&&p.edit().putStringSet("observed",observed).commit())changed(c);
        ReadinessAccess.clearLockedActive(c,l);
        int delivered=process(c,l,key,baseline,m->notifyMessage(c,m));if(delivered>0)changed(c);return delivered;
    }
    /**
     * Level 3 maps to ALERT_CHANNEL; any value outside 1 to 5 throws.
     */
    static String alertChannel(int level){if(level<1||level>5)throw new IllegalArgumentException("Invalid alert level");return CHANNEL+"-alert-v2-"+level;}
    static void ensureChannels(Context c){
        NotificationManager n=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);if(n==null)return;
        NotificationChannel ch=new NotificationChannel(CHANNEL,"اطلاعات فوری",NotificationManager.IMPORTANCE_HIGH);ch.setDescription("اطلاعات فوری امضاشده؛ نمایش اعلان سرزده در صورت اجازه\u0654 تنظیمات گوشی");n.createNotificationChannel(ch);
        // Each level i gets its own raw sound charity_siren_i and shows i*20 in its name, so level
        // 5 shows 100. Recreating an existing channel id does not change its sound.
        for(int i=1;i<=5;i++){NotificationChannel levelChannel=new NotificationChannel(alertChannel(i),"اطلاعات فوری \u00b7 آژیر "+i*20+"\u066a",NotificationManager.IMPORTANCE_HIGH);levelChannel.setDescription("آژیر کوتاه و لرزش برای پیام\u200cهایی که مدیر با هشدار ارسال کرده است");levelChannel.setSound(Uri.parse("android.resource://"+c.getPackageName()+"/raw/charity_siren_"+i),new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());levelChannel.enableVibration(true);levelChannel.setVibrationPattern(new long[]{0,180,120,180,120,400});levelChannel.enableLights(true);levelChannel.setLightColor(0xffd64545);n.createNotificationChannel(levelChannel);}
        NotificationChannel invitations=new NotificationChannel("invitation-obligations","دعوت\u200cهای واگذارشده",NotificationManager.IMPORTANCE_DEFAULT);
        invitations.setDescription("اطلاع\u200cرسانی مسئولیت دعوت\u200cهای واگذارشده به شما");n.createNotificationChannel(invitations);
    }
    static boolean notifyMessage(Context c,Message m){
        // Returns false when the notifications permission is missing on API 33+ or notifications
        // are disabled, so process leaves the message to retry.
        NotificationManager n=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);if(n==null||(Build.VERSION.SDK_INT>=33&&c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)||!n.areNotificationsEnabled())return false;
        // A channel the user set to no importance counts as not delivered.
        ensureChannels(c);String channelId=m.alert?alertChannel(m.alertLevel):CHANNEL;NotificationChannel channel=n.getNotificationChannel(channelId);if(channel!=null&&channel.getImportance()==NotificationManager.IMPORTANCE_NONE)return false;
        // An already showing notification counts as delivered, so it is recorded without posting
        // it again.
        for(StatusBarNotification b:n.getActiveNotifications())if(m.id.equals(b.getTag())&&b.getId()==NOTIFICATION_ID)return true;
        // The per-id data URI makes each pending intent distinct even though every request code is
        // 0.
        Intent open=new Intent(c,MainActivity.class).setAction("org.dralara.app.OPEN_CHARITY_ANNOUNCEMENT").setData(Uri.parse("dralara-message://open/"+m.id)).putExtra(OPEN_MESSAGE,m.id).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi=PendingIntent.getActivity(c,0,open,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        Notification note=UrgentNotification.build(c,channelId,m,pi);
        n.notify(m.id,NOTIFICATION_ID,note);
        // The visual pulse starts only for alerts whose channel still has a sound and at least
        // default importance.
        if(m.alert&&channel!=null&&channel.getSound()!=null&&channel.getImportance()>=NotificationManager.IMPORTANCE_DEFAULT)SirenVisualPulse.started();return true;
    }
}
