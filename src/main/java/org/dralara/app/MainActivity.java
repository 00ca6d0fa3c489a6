/*
 * Hosts the app's main screen and routes every way into it: launcher starts, lab-sample previews,
 * assignment and announcement notifications, and scanned or tapped links. onCreate opens the
 * ledger, builds a root frame holding the page column and a corner admin entry, and creates the
 * update gate, whose callback marks the app initialized. render rebuilds the page from the ledger,
 * the selected group and an optional text lab. A 5-second tick redraws whenever homeDrawn has been
 * cleared by the broadcast receiver or by emit. User actions go through perform, which turns any
 * exception into a toast.
 */
package org.dralara.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** The launcher and main screen: shows the journey that the user's state calls for. */
public class MainActivity extends Activity {
    /** A user action that may fail; perform reports the failure. */
    interface Action {
        /**
         * Checked exceptions are allowed, so an action can throw an IOException carrying a
         * user-facing message, and perform shows that message.
         */
        void run() throws Exception;
    }

    /**
     * Intent extra holding an encoded lab sample. handle opens it as a preview, and onCreate
     * strips it from a recreated screen.
     */
    static final String EXTRA_SCENARIO = "studioScenario";
    static final String OPEN_ANNOUNCEMENT = "org.dralara.app.OPEN_CHARITY_ANNOUNCEMENT";
    /**
     * Request codes are matched in onActivityResult and onRequestPermissionsResult.
     * BLUETOOTH_REQUEST serves both the permission request and the enable-radio activity, so both
     * paths lead back to startBluetooth.
     */
    static final int PREVIEW_REQUEST = 76;
    static final int BLUETOOTH_REQUEST = 77;
    static final int CAMERA_REQUEST = 78;
    /** Keeps the automatic individual entry from retrying more than once a minute. */
    static final long JOIN_RETRY_MS = 60_000L;

    /**
     * Stays null only when onCreate could not open the ledger; onDestroy checks it to know whether
     * the rest was ever set up.
     */
    Ledger ledger;
    /**
     * Id of the shown group. selectedGroup rewrites it when it is null or no longer in the ledger.
     */
    String selected;
    boolean demoMode;
    /**
     * Reset to 0 when a group is created or joined in openGroupEntry.
     */
    int guidedStage;
    FrameLayout root;
    LinearLayout page;
    Transport transport;
    StageAppearance appearance;
    TextLaboratory textLab;
    AdminPanel adminPanel;
    RequiredUpdateGate requiredUpdate;
    ForegroundUrgentNotice urgentPopup;
    BluetoothReminder bluetoothReminder;
    AlertDialog detailsDialog;
    Dialog workflowDialog;
    Dialog inputDialog;
    Dialog qrDialog;
    Dialog newsHistoryDialog;
    Dialog notificationGateDialog;
    Dialog voterStatusDialog;
    Dialog readinessPrompt;
    /**
     * Set when the readiness choice was asked for while the window lacked focus or the gate
     * blocked; onWindowFocusChanged asks again.
     */
    boolean readinessManualPending;
    /**
     * Announcement id to show once the readiness choice completes. The choice's callback consumes
     * it and clears it.
     */
    String readinessNewsTarget;
    /**
     * True between onResume and onPause. While it is false the tick returns without posting itself
     * again.
     */
    boolean foregroundActive;
    /**
     * Set by the update gate's callback. Until then the tick skips all its work, and a start link
     * is only staged, not started.
     */
    boolean initialized;
    /**
     * False means the page is stale. The next tick calls render, which sets it back to true.
     */
    boolean homeDrawn;
    boolean resetJourneyScrollOnRender;
    String individualPledgeDraft = "";
    /**
     * Message of the last failed automatic entry, and empty after a success. It is written on the
     * UI thread after each attempt.
     */
    String automaticJoinError = "";
    /**
     * elapsedRealtime of the last automatic entry attempt. A value of 0 lets the next call through
     * at once.
     */
    long automaticJoinLastAttempt;
    /**
     * Keeps a second entry thread from starting while one is running; it is cleared on the UI
     * thread when the thread reports back.
     */
    private boolean joining;
    /**
     * Announcement id from an OPEN_ANNOUNCEMENT intent, kept until the window has focus.
     */
    private String pendingAnnouncement;
    /**
     * The views the text lab added to root, recorded so that closeTextLaboratory removes exactly
     * those views.
     */
    private final List<View> labViews = new ArrayList<>();
    /**
     * Main-looper handler that posts the tick chain.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The personal journey's buttons, as IndividualJourneyScreen hands them back. */
    final IndividualJourneyScreen.Actions actions = new IndividualJourneyScreen.Actions() {
        @Override public void join() {
            // Zeroing the last attempt bypasses the one-minute limit, so a tap retries at once.
            automaticJoinLastAttempt = 0;
            autoJoinIndividual();
        }

        @Override public void browse(int stage) { browseGuidedStage(stage); }

        /**
         * "print" records the flyer intention, which completes stage 2, and gets the flyer;
         * "invite" prepares a personal invitation link to share with one person.
         */
        @Override public void chooseOutreach(String method) {
            if ("invite".equals(method)) {
                invitePerson();
                return;
            }
            // The outreach is recorded before render so the redrawn page shows it. The flyer
            // picker then opens only for print.
            perform(() -> {
                IndividualParticipation.outreach(MainActivity.this, ledger, method);
                render();
                if ("print".equals(method)) PublicRescueFiles.choose(MainActivity.this, true);
            });
        }

        @Override public void pledge(long dollars) {
            perform(() -> {
                // Dollars become cents here, so 25 becomes 2500. Both the ledger call and the
                // thank-you dialog take cents.
                IndividualParticipation.pledge(MainActivity.this, ledger, dollars * 100);
                // This line runs only after the pledge succeeded. A failure leaves the draft in
                // place for another try.
                individualPledgeDraft = "";
                render();
                showPledgeThanks(dollars * 100);
            });
        }

        @Override public void readinessChoice() { requestReadinessChoice(); }

        @Override public void withdrawReadiness() { requestReadinessWithdrawal(); }
    };

    /** Ledger, assignment and announcement changes make the next tick draw the screen again. */
    private final BroadcastReceiver changes = new BroadcastReceiver() {
        // This only marks the page stale. The redraw waits for the next tick, at most 5 seconds
        // later.
        @Override public void onReceive(Context context, Intent intent) { homeDrawn = false; }
    };

    /**
     * Every 5 seconds in the foreground, once the update gate lets the app through: exchange with
     * the hosts, deliver announcements and assignments, redraw after changes, and show the urgent
     * popup or the Bluetooth reminder when their time has come.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // A tick queued before onPause ends here without posting itself again, so the chain
            // stops until onResume starts a new one.
            if (!foregroundActive) return;
            // While the gate blocks, the tick still reposts itself, so the work begins within 5
            // seconds after the gate opens.
            if (initialized && !requiredUpdate.blocks()) {
                Context app = getApplicationContext();
                try {
                    // One try block covers all four calls. An exception in an earlier call skips
                    // the later ones for this tick.
                    PeerSummarySync.start(app, ledger);
                    PdfFlyerArtworkRelay.request(app);
                    CharityAnnouncements.process(app, ledger);
                    InvitationAssignments.process(app, ledger);
                } catch (Exception ignored) {
                    // Failures are ignored; the next tick tries again.
                }
                if (!homeDrawn) render();
                if (hasWindowFocus()) urgentPopup.show(ledger);
                // The reminder advances only while no Bluetooth exchange is running.
                if (transport == null || !transport.running) bluetoothReminder.tick();
            }
            handler.postDelayed(this, 5_000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Without a ledger the screen cannot work. The error is shown and the activity
            // finishes before any later field is set, and onDestroy's null check relies on that.
            ledger = Ledger.active(getApplicationContext());
        } catch (Exception error) {
            Toast.makeText(this, "دفتر این گوشی باز نشد: " + error.getMessage(),
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        UiTextWindows.attach(this, getWindow());
        root = new FrameLayout(this);
        root.setTag("main-root");
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.addView(page, new FrameLayout.LayoutParams(-1, -1));
        // The 40 dp admin circle is added after the page, so it lies on top of it in the frame's
        // top-left corner.
        root.addView(adminEntry(), new FrameLayout.LayoutParams(dp(40), dp(40),
                Gravity.TOP | Gravity.LEFT));
        setContentView(root);
        appearance = new StageAppearance(this);
        urgentPopup = new ForegroundUrgentNotice(this);
        bluetoothReminder = new BluetoothReminder(this);
        // The gate blocks until its first check ends; once no newer release is required, the app
        // counts as set up, a staged start role is taken and the public download route (the
        // flyer's fallback origin, the shared installer's entry) is verified and cached.
        requiredUpdate = new RequiredUpdateGate(this, () -> {
            initialized = true;
            startRole();
            requestNotifications();
            Context app = getApplicationContext();
            // Route resolution runs on its own thread so it stays off the UI thread; any failure
            // is dropped.
            new Thread(() -> {
                try { PublicDownloadRoute.resolve(app); } catch (Exception ignored) { }
            }, "public-download-route").start();
        });
        SharedPreferences preview = getSharedPreferences(ScenarioPreviewActivity.PREVIEW_PREFS,
                MODE_PRIVATE);
        // Any stored sample, even one kept from an earlier run, puts the screen in demo mode.
        demoMode = preview.contains("sample");
        // The app opened from the launcher shows a stored lab sample again until "back to the
        // real group".
        boolean reopenPreview = savedInstanceState == null && demoMode
                && Intent.ACTION_MAIN.equals(getIntent().getAction());
        IntentFilter filter = new IntentFilter(InvitationAssignments.CHANGED);
        filter.addAction(CharityAnnouncements.CHANGED);
        filter.addAction("org.dralara.app.PEER_LEDGER_CHANGED");
        // From SDK 33 a receiver registered at runtime has to declare whether it is exported.
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions to it.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(changes, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(changes, filter);
        // A recreated screen has already opened its sample's preview.
        if (savedInstanceState != null) getIntent().removeExtra(EXTRA_SCENARIO);
        // handle may already select a group or stage an entry. render then draws the page, even
        // when handle has already drawn it.
        handle(getIntent());
        render();
        // This runs after render, so the real page already exists under the preview activity.
        if (reopenPreview) perform(() -> openPreview(preview.getString("sample", null)));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the newest intent rather than the one that
        // first created the screen.
        setIntent(intent);
        handle(intent);
    }

    /** The intents that open this screen: lab samples, assignments, announcements, deep links. */
    void handle(Intent intent) {
        // The cases are checked in order and the first match returns, so a lab sample wins over
        // every other content of the intent.
        String sample = intent.getStringExtra(EXTRA_SCENARIO);
        if (sample != null) {
            perform(() -> openPreview(sample));
            return;
        }
        String group = intent.getStringExtra("assignedGroup");
        if (group != null) {
            perform(() -> {
                // The group id comes from the intent. An id this ledger does not know becomes a
                // toast through perform.
                Ledger.Group assigned = ledger.groups().get(group);
                if (assigned == null) throw new IOException("این گروه روی این گوشی پیدا نشد.");
                selected = group;
                render();
                openInvitationStatus(assigned);
            });
            return;
        }
        if (OPEN_ANNOUNCEMENT.equals(intent.getAction())) {
            // The popup needs window focus, so the message opens on the next focus.
            pendingAnnouncement = intent.getStringExtra(CharityAnnouncements.OPEN_MESSAGE);
            if (hasWindowFocus()) openPendingAnnouncement();
            return;
        }
        String link = intent.getDataString();
        // Only ACTION_VIEW with a data link goes further. A launcher MAIN intent, for example,
        // ends here.
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || link == null) return;
        // stage both recognizes a start link and keeps it. The role starts now if the gate has
        // already opened; otherwise the gate's callback starts it.
        if (PublicStart.stage(this, link)) {
            if (initialized) startRole();
        } else if (link.startsWith("dralara://group?") || link.startsWith("dralara://leader?")) {
            openGroupEntry(link);
        } else if (IndividualInvitations.isInvitation(link)) {
            // The link is stored before the join starts, so autoJoinIndividual picks it up and
            // pendingIndividualEntry reports it. It is removed only after a successful accept.
            entries().edit().putString("pending", link).commit();
            // Zeroing the last attempt lets this join start even within a minute of the previous
            // attempt.
            automaticJoinLastAttempt = 0;
            autoJoinIndividual();
            render();
        } else if (link.startsWith("dralara://rescue?")) {
            // A rescue card introduces its host, as one typed in by hand would.
            RescueBridge.introduce(this, ledger, Uri.parse(link).getQueryParameter("url"));
        }
    }

    /**
     * Reads a QR with the camera, once its permission is given; the first code read opens as its
     * link would: an invitation, a start link or a rescue card.
     */
    void scanQr() {
        // The answer arrives in onRequestPermissionsResult, which opens the scanner whether or not
        // the permission was granted.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
        } else openScanner();
    }

    private void openScanner() {
        // Each value read is wrapped in a VIEW intent and routed through handle, so a scanned code
        // follows the same branches as a tapped link. A value that no branch accepts does nothing.
        qrDialog = new QrCamera(this,
                value -> handle(new Intent(Intent.ACTION_VIEW, Uri.parse(value)))).dialog;
    }

    /**
     * The entry through a group link: a group-completion invitation joins its group, a leader
     * invitation creates a group of the chosen capacity. The name is what the members see.
     */
    void openGroupEntry(String link) {
        // The prefix alone decides the mode. Any link without the leader prefix is treated as a
        // join.
        boolean leader = link.startsWith("dralara://leader?");
        LinearLayout body = column();
        body.setPadding(dp(18), dp(8), dp(18), dp(8));
        EditText name = new EditText(this);
        name.setHint("نام شما برای اعضای گروه");
        name.setSingleLine(true);
        // Names are capped at 60 characters.
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
        body.addView(name);
        EditText capacity = new EditText(this);
        capacity.setInputType(InputType.TYPE_CLASS_NUMBER);
        capacity.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        // Capacity starts at 10 and is added to the form only for a leader; a join ignores it.
        capacity.setText("10");
        if (leader) {
            body.addView(text("ظرفیت گروه تازهٔ شما، از ۱ تا ۱۰۰ نفر:"));
            body.addView(capacity);
        }
        inputDialog = new UiTextDialogBuilder(this)
                .setTitle(leader ? "ساخت گروه تازهٔ شما" : "پیوستن به گروه").setView(body)
                .setNegativeButton("انصراف", null)
                .setPositiveButton(leader ? "ساخت گروه" : "پیوستن", (dialog, which) -> perform(() -> {
                    // The name is trimmed, so a name of only spaces is rejected as empty.
                    String chosen = name.getText().toString().trim();
                    if (chosen.isEmpty()) throw new IOException("نام خود را بنویسید.");
                    String size = capacity.getText().toString();
                    // An empty capacity counts as 0, which the leader's range check rejects. For
                    // example, 0 and 101 fail, while 1 through 100 pass.
                    int seats = size.isEmpty() ? 0 : Integer.parseInt(size);
                    if (leader && (seats < 1 || seats > 100)) {
                        throw new IOException("ظرفیت گروه باید از ۱ تا ۱۰۰ نفر باشد.");
                    }
                    // A leader creates a group with the typed capacity; anyone else joins the
                    // link's group under the chosen name. Either way the new group is shown, with
                    // browsing back at its current stage.
                    Ledger.Group group = leader ? ledger.create(seats, chosen, link)
                            : ledger.join(link, chosen);
                    selected = group.id;
                    guidedStage = 0;
                    render();
                })).show();
    }

    /** The group this device shows: the selected one, or the first it is a member of. */
    Ledger.Group selectedGroup() {
        // A selected id that is no longer in the ledger is treated as no selection.
        Ledger.Group group = selected == null ? null : ledger.groups().get(selected);
        if (group != null) return group;
        for (Ledger.Group candidate : ledger.groups().values()) {
            // Membership is keyed by this device's id, ledger.me. The first match in the map's
            // iteration order is chosen and remembered.
            if (candidate.members.containsKey(ledger.me)) {
                selected = candidate.id;
                return candidate;
            }
        }
        // Null means this device is in no group, and render then shows the personal journey.
        return null;
    }

    /**
     * Draws the screen the user's state calls for: the personal journey for someone who takes
     * part alone, the group journey for a group member (the community design where the community
     * theme is on, the guided one otherwise and at stage 4). While a text lab is open, its chosen
     * page and preview state take the place of the real ones.
     */
    void render() {
        // Before onCreate has built the page, or after the screen is destroyed, there is nothing
        // to draw.
        if (page == null || isDestroyed()) return;
        // Marking the page as drawn stops the tick from redrawing until something clears the flag
        // again.
        homeDrawn = true;
        // The personal screen keeps its own scroll memory and its pledge jump; calling
        // IndividualJourneyScreen.startAtTop here would cancel that jump, so the request ends
        // with this draw.
        resetJourneyScrollOnRender = false;
        // The page is rebuilt from scratch on every call; none of the previous views are reused.
        page.removeAllViews();
        page.setTag(null);
        Ledger.Group group = selectedGroup();
        // The personal journey is used when no group is known or when personal participation is
        // enabled, even for a group member.
        if (group == null || IndividualParticipation.enabled(this)) {
            IndividualParticipation.State state = IndividualParticipation.state(this, ledger);
            // A group link being answered comes first: its entry makes the user a group member.
            if (!state.joined && (inputDialog == null || !inputDialog.isShowing())) {
                // autoJoinIndividual limits itself, so calling it on every draw starts at most one
                // attempt a minute.
                autoJoinIndividual();
            }
            int stage = guidedStage;
            if (textLab != null) {
                // The lab replaces both the state and the page shown. The strip below then follows
                // the replaced state's actualStage.
                state = textLab.personalState(state);
                stage = textLab.personalPage(stage);
            }
            // The appearance follows the current stage rather than the browsed one. No group is
            // passed for the personal journey.
            appearance.apply(page, state.actualStage, null);
            IndividualJourneyScreen screen = new IndividualJourneyScreen(this, state, stage, actions);
            // Height 0 with weight 1 gives the journey all the height above the strip.
            page.addView(screen, new LinearLayout.LayoutParams(-1, 0, 1));
            // The four-step strip below the page browses the stages.
            LinearLayout.LayoutParams strip = new LinearLayout.LayoutParams(-1, -2);
            strip.setMargins(dp(10), 0, dp(10), dp(6));
            // The strip is told which stage the screen settled on, so the strip and the page
            // agree. A tap on the strip goes to browse, which redraws.
            page.addView(new JourneyTimeline(this, state.actualStage, screen.selectedStage,
                    actions::browse), strip);
            return;
        }
        // In the lab, the group page draws the lab's version of the group, while the ledger's
        // group stays untouched.
        Ledger.Group shown = textLab == null ? group : textLab.page(group);
        appearance.apply(page, shown.stage(), shown);
        appearance.addBanner(page);
        // The community screen has no page of stage 4, the amin vote; the guided screen's action
        // opens it there (openGroupDetails).
        if (CommunityTheme.enabled(this) && shown.stage() != 4) {
            page.addView(new CommunityJourneyScreen(this, shown, guidedStage),
                    new LinearLayout.LayoutParams(-1, 0, 1));
        } else {
            new GuidedJourneyScreen(this, shown, guidedStage).show();
            // The guided design's mission tiles (each opens its help screen) and the notice on
            // printed QR codes close its page.
            LinearLayout.LayoutParams tiles = new LinearLayout.LayoutParams(-1, dp(58));
            LinearLayout.LayoutParams notice = new LinearLayout.LayoutParams(-1, -2);
            // Both blocks get the same 6 dp top gap.
            tiles.topMargin = notice.topMargin = dp(6);
            page.addView(new DownloadTiles(this, () -> PublicRescueFiles.open(this),
                    () -> PublicRescueFiles.open(this, true)), tiles);
            page.addView(new QrFreshnessNotice(this), notice);
        }
    }

    void perform(Action action) {
        try {
            // The action runs on the calling thread. Any exception ends it at once, so side
            // effects placed after a check never happen when the check throws.
            action.run();
        } catch (Exception error) {
            // A null message falls back to a generic retry text.
            Toast.makeText(this, error.getMessage() == null ? "انجام نشد؛ دوباره تلاش کنید."
                    : error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    Ledger inboxLedger() {
        return ledger;
    }

    /** Distinct members of every group this device knows. */
    long knownSummaryMembers() {
        Set<String> members = new HashSet<>();
        // A set counts each member once, even a member of several groups. For example, groups
        // {a,b} and {b,c} give 3.
        for (Ledger.Group group : ledger.groups().values()) members.addAll(group.members.keySet());
        return members.size();
    }

    /** Shows the given stage; 0 returns to the current one. */
    void browseGuidedStage(int stage) {
        guidedStage = stage;
        render();
    }

    /**
     * Adds the campaign statistics to the page: the verified network summary when there is one,
     * otherwise what this phone knows, with local labels.
     */
    void summaryTop(boolean verifyWithNetwork) {
        // With no stored summary, every number comes from the local ledger, and pledged intentions
        // are summed group by group.
        GlobalCampaignSummary summary = GlobalCampaignSummary.load(this);
        long members = summary == null ? knownSummaryMembers() : summary.memberCount;
        long groups = summary == null ? ledger.groups().size() : summary.groupCount;
        long cents = 0;
        if (summary != null) cents = summary.pendingCents;
        else for (Ledger.Group group : ledger.groups().values()) cents += group.intentionTotal();
        long total = cents;
        CampaignStats stats = new CampaignStats(this, 0, total, members, 0, verifyWithNetwork,
                () -> showFullStats(0, total, members, groups));
        stats.setTag("campaign-statistics");
        if (summary == null) stats.useLocalLabels();
        // Freshness is judged against the locally known member count.
        stats.setSyncState(GlobalCampaignSummary.freshness(this, knownSummaryMembers()));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(dp(14), dp(6), dp(14), dp(6));
        page.addView(stats, params);
    }

    void showFullStats(long confirmedCents, long pendingCents, long members, long groups) {
        StringBuilder text = new StringBuilder();
        // Only a positive confirmed amount gets a line; summaryTop always passes 0.
        if (confirmedCents > 0) {
            text.append("مبلغ تأییدشده: ").append(CampaignStats.groupedMoney(confirmedCents))
                    .append('\n');
        }
        text.append("مجموع نیت‌های همراهی: ").append(CampaignStats.groupedMoney(pendingCents))
                .append("\nهمراهان: ").append(CampaignStats.groupedCount(members))
                .append("\nگروه‌ها: ").append(CampaignStats.groupedCount(groups))
                .append("\n\n").append(SyncFreshness.label(
                        GlobalCampaignSummary.freshness(this, knownSummaryMembers())));
        detailsDialog = new UiTextDialogBuilder(this).setTitle("آمار همراهی مردمی")
                .setMessage(text).setPositiveButton("متوجه شدم", null).show();
    }

    /**
     * An amount of 0 means the user answered with no financial support, and that gets its own
     * message.
     */
    void showPledgeThanks(long cents) {
        detailsDialog = new UiTextDialogBuilder(this).setTitle("سپاس از همراهی شما")
                .setMessage(cents == 0 ? "پاسخ شما ثبت شد: همراهی مالی ندارید."
                        : "نیت همراهی شما ثبت شد: " + CampaignStats.groupedMoney(cents)
                        + "\nاینجا فقط نیت ثبت می‌شود؛ پولی پرداخت نشده است.")
                .setPositiveButton("متوجه شدم", null).show();
    }

    /** Appends this device's signed event for the group; the exchange spreads it from there. */
    void emit(String type, Ledger.Group group, JSONObject body) throws Exception {
        ledger.emit(type, group, body);
        // Clearing the flag makes the next tick redraw with the new event.
        homeDrawn = false;
    }

    /** The live group that stage-1 invitations fill, even when the page shows a lab preview. */
    Ledger.Group liveGroup(Ledger.Group group) throws Exception {
        // Looks the group up again by id, so writes go to the ledger's copy rather than to a lab
        // preview object that was passed in.
        Ledger.Group live = ledger.groups().get(group.id);
        if (live == null) throw new IOException("این گروه روی این گوشی پیدا نشد.");
        return live;
    }

    /** Stage 2: a fresh leader invitation, with which one friend creates a group of their own. */
    void openFreshInvitation(Ledger.Group group) throws Exception {
        // The invitation is made for this device's own member id.
        qr(ledger.leaderInvite(group, ledger.me), QrPurpose.PERSONAL, group);
    }

    /**
     * A personal invitation link for one person, prepared on the hosts and then shared from the
     * invitation sheet. The wait can be cancelled.
     */
    void invitePerson() {
        // While any workflow dialog is showing, a tap does nothing.
        if (workflowDialog != null && workflowDialog.isShowing()) return;
        // The token lets the cancel button stop the preparation from the UI thread.
        BoundedHttps.CancelToken token = new BoundedHttps.CancelToken();
        AlertDialog waiting = new UiTextDialogBuilder(this).setTitle("دعوت یک نفر")
                .setMessage("در حال آماده‌سازی لینک دعوت…")
                .setNegativeButton("انصراف", (dialog, which) -> token.cancelAsync()).show();
        workflowDialog = waiting;
        Context app = getApplicationContext();
        // Preparation runs on its own thread, and the result comes back through runOnUiThread.
        new Thread(() -> {
            String link = null;
            String error = null;
            try {
                link = IndividualInvitations.prepare(app, ledger, token);
            } catch (Exception failure) {
                error = failure.getMessage();
            }
            String ready = link;
            String failed = error;
            runOnUiThread(() -> {
                waiting.dismiss();
                // If the screen was destroyed in the meantime, or the wait was cancelled, the
                // result is dropped, even a ready link.
                if (isDestroyed() || token.cancelled) return;
                // The prepared invitation completes stage 2; the page shows it under the sheet.
                if (ready != null) perform(() -> {
                    render();
                    qrDialog = IndividualInvitationSheet.show(this, ready);
                });
                else Toast.makeText(this, failed == null ? "لینک دعوت آماده نشد." : failed,
                        Toast.LENGTH_LONG).show();
            });
        }, "individual-invitation").start();
    }

    /** The members of the group with their leader invitations: done, pending and whose task. */
    void openInvitationStatus(Ledger.Group group) throws Exception {
        // Members with no entry in invites still owe their leader invitation.
        List<String> pending = new ArrayList<>();
        for (String member : group.members.keySet()) {
            if (!group.invites.containsKey(member)) pending.add(member);
        }
        InvitationOrbit orbit = new InvitationOrbit(this, pending, group.members, group.helpers,
                ledger.me, group.invites.size(), group.capacity,
                member -> perform(() -> inviteFor(group, member)));
        orbit.setTag("invitation-status-orbit");
        // Open invitations past the time when they may be delegated show as overdue.
        if (System.currentTimeMillis() >= group.invitingSince + Ledger.DELEGATION_DUE) orbit.setExpired(true);
        LinearLayout body = column();
        body.addView(new GridLegend(this,
                new String[]{"دعوت موفق", "در انتظار دعوت", "مهلت گذشته"},
                new int[]{0xff18866d, 0xffd78924, 0xffca4b55}, 3, 0xff586a74, false),
                new LinearLayout.LayoutParams(-1, -2));
        body.addView(orbit, new LinearLayout.LayoutParams(-1, dp(320)));
        AlertDialog.Builder builder = new UiTextDialogBuilder(this)
                .setTitle("وضعیت دعوت سرگروه‌ها").setView(body)
                .setNegativeButton("بستن", null);
        // The invite button appears only while this device's own invitation is still open.
        if (!group.invites.containsKey(ledger.me)) {
            builder.setPositiveButton("دعوت یک نفر", (dialog, which) ->
                    perform(() -> openFreshInvitation(group)));
        }
        detailsDialog = builder.show();
    }

    /**
     * A member whose leader invitation is still open and is this device's task, its own or
     * delegated to it, gets a fresh invitation; for any other member the name is shown.
     */
    private void inviteFor(Ledger.Group group, String member) throws Exception {
        // A QR is made only when the member's invitation is still open and the member is this
        // device or has it as helper. For example, member X with helpers.get(X) equal to me gets a
        // QR; a member who is done gets their members entry as a toast.
        if (!group.invites.containsKey(member) && (member.equals(ledger.me)
                || ledger.me.equals(group.helpers.get(member)))) {
            qr(ledger.leaderInvite(group, member), QrPurpose.PERSONAL, group);
        } else Toast.makeText(this, group.members.get(member), Toast.LENGTH_SHORT).show();
    }

    /**
     * The group's members with their answers (FinancialGrid). While pledges are open the user can
     * answer here; while the amin is elected, the candidates' grid (VotingGrid) takes the vote.
     */
    void openGroupDetails(Ledger.Group group) throws Exception {
        int stage = group.stage();
        LinearLayout body = column();
        body.addView(new FinancialGrid(this, group.members, group.pledges,
                member -> Toast.makeText(this, group.members.get(member), Toast.LENGTH_SHORT).show()),
                new LinearLayout.LayoutParams(-1, -2));
        AlertDialog.Builder builder = new UiTextDialogBuilder(this)
                .setTitle("اعضای گروه و پاسخ‌ها").setView(scroll(body))
                .setNegativeButton("بستن", null);
        // Stage 3 with no pledge from this device offers the pledge. Otherwise, when there are
        // candidates and no amin yet, it offers the vote; in any other state only the close button
        // is shown.
        if (stage == 3 && !group.pledges.containsKey(ledger.me)) {
            builder.setPositiveButton("ثبت پاسخ شما", (dialog, which) -> openPledge(group));
        } else if (!group.votingCandidates.isEmpty() && group.amin.isEmpty()) {
            builder.setPositiveButton("انتخاب امین", (dialog, which) -> openVote(group));
        }
        detailsDialog = builder.show();
    }

    private void openPledge(Ledger.Group group) {
        // A one-element array lets the callback reach the dialog that is created after it.
        Dialog[] shown = new Dialog[1];
        PledgeMissionPanel input = new PledgeMissionPanel(this, null, cents -> {
            Ledger.Group live = liveGroup(group);
            // The live group is checked again at submit time, because the stage may have moved on,
            // or this device may have answered, since the dialog opened.
            if (live.stage() != 3 || live.pledges.containsKey(ledger.me)) {
                throw new IOException("این پاسخ دیگر ثبت‌شدنی نیست.");
            }
            emit("pledge", live, Ledger.obj("cents", cents));
            // The dialog closes only after the event has been written.
            shown[0].dismiss();
            render();
            showPledgeThanks(cents);
        });
        shown[0] = new UiTextDialogBuilder(this).setTitle("نیت همراهی شما")
                .setView(scroll(input)).setNegativeButton("بستن", null).show();
        inputDialog = shown[0];
    }

    private void openVote(Ledger.Group group) {
        Dialog[] shown = new Dialog[1];
        // The grid gets this device's earlier vote, if there is one, and whether it has not voted
        // yet.
        VotingGrid grid = new VotingGrid(this, group, group.votes.get(ledger.me),
                !group.votes.containsKey(ledger.me), candidate -> perform(() -> {
            // The vote is written to the live group, never to a lab copy.
            emit("vote", liveGroup(group), Ledger.obj("candidate", candidate));
            shown[0].dismiss();
            render();
        }));
        shown[0] = new UiTextDialogBuilder(this).setTitle("انتخاب امین گروه")
                .setView(scroll(grid)).setNegativeButton("بستن", null).show();
        voterStatusDialog = shown[0];
    }

    /** Announcements, newest first; "" shows all, otherwise only those with that title. */
    void openNewsHistory(String filter) {
        LinearLayout list = column();
        list.setPadding(dp(12), dp(8), dp(12), dp(8));
        // Outside the text lab, news stays locked until ReadinessAccess allows it. Inside the lab
        // the list is always shown.
        if (textLab == null && !ReadinessAccess.allowed(this, ledger)) {
            TextView locked = text("برای مشاهدهٔ اخبار، دو مأموریت را انجام دهید و «می‌پیوندم» را بزنید.");
            list.addView(locked);
        } else {
            for (CharityAnnouncements.Message message : CharityAnnouncements.messages(this, ledger)) {
                if (!filter.isEmpty() && !filter.equals(message.title)) continue;
                CharityNoticeView notice = new CharityNoticeView(this, () -> showMessage(message));
                notice.setNotice(message.title, message.text, !message.read);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                params.topMargin = dp(8);
                list.addView(notice, params);
            }
            // The check comes after filtering, so a filter that matches nothing shows the same
            // empty text.
            if (list.getChildCount() == 0) list.addView(text("هنوز خبری نرسیده است."));
        }
        newsHistoryDialog = new UiTextDialogBuilder(this).setTitle("خبرهای قبلی و تازه")
                .setView(scroll(list)).setNegativeButton("بستن", null).show();
    }

    private void showMessage(CharityAnnouncements.Message message) {
        detailsDialog = new UiTextDialogBuilder(this).setTitle(message.title)
                .setMessage(message.text)
                .setPositiveButton("خواندم", (dialog, which) -> {
                    CharityAnnouncements.markRead(this, message.id);
                    // Marking a message read also marks the page stale, so the page is redrawn on
                    // the next tick.
                    homeDrawn = false;
                }).show();
    }

    /** The urgent news of one page (1..4) in full. */
    void openPageUrgentNews(int page) {
        // PageUrgentNews.page turns the argument into the number used to pick both the latest
        // message and the text shown.
        int number = PageUrgentNews.page(page);
        CharityAnnouncements.Message message = PageUrgentNews.latest(this, number);
        AlertDialog.Builder builder = new UiTextDialogBuilder(this).setTitle("اطلاعات فوری")
                .setMessage(PageUrgentNews.display(this, number))
                .setNeutralButton("خبرهای قبلی", (dialog, which) -> openNewsHistory(""));
        // Only an unread latest message offers the mark-read button; otherwise the positive button
        // just closes the dialog.
        if (message != null && !message.read) {
            builder.setPositiveButton("خواندم", (dialog, which) ->
                    CharityAnnouncements.markRead(this, message.id));
        } else builder.setPositiveButton("بستن", null);
        detailsDialog = builder.show();
    }

    /** Leaves the lab sample's preview and shows the real group again. */
    void exitPreview() {
        // Clearing all the preview prefs removes the stored sample, so the next launcher start
        // does not reopen it.
        getSharedPreferences(ScenarioPreviewActivity.PREVIEW_PREFS, MODE_PRIVATE).edit().clear()
                .apply();
        demoMode = false;
        render();
    }

    /** Checks a lab sample and shows it in ScenarioActivity's preview mode. */
    void openPreview(String sample) throws Exception {
        // Decoding, then re-encoding, means a sample that fails to decode throws before anything
        // is stored.
        String encoded = ScenarioPreviewActivity.decodeSnapshot(sample).encode().toString();
        getSharedPreferences(ScenarioPreviewActivity.PREVIEW_PREFS, MODE_PRIVATE).edit()
                .putString("sample", encoded).apply();
        demoMode = true;
        // The result comes back to onActivityResult under PREVIEW_REQUEST.
        startActivityForResult(new Intent(this, Preview.class).putExtra(EXTRA_SCENARIO, encoded),
                PREVIEW_REQUEST);
    }

    /** The Bluetooth button of the journey screens; its own tap starts Bluetooth. */
    BluetoothLinkButton connectionButton(boolean compact) {
        BluetoothLinkButton button = new BluetoothLinkButton(this);
        if (compact) button.setIconOnlyMode();
        return button;
    }

    /**
     * Shows the QR and link of an invitation with its purpose and the group's seats: send the QR
     * image with the link, or copy the link.
     */
    void qr(String link, QrPurpose purpose, Ledger.Group group) throws Exception {
        // The bitmap is made once and used for both the picture and sharing.
        Bitmap code = qrBitmap(link);
        LinearLayout body = column();
        body.setPadding(dp(16), dp(8), dp(16), dp(8));
        body.addView(text(purpose.explanation));
        if (group != null) {
            body.addView(text(IndividualJourneyScreen.persian(group.members.size()) + " از "
                    + IndividualJourneyScreen.persian(group.capacity) + " همراه"));
        }
        ImageView picture = new ImageView(this);
        picture.setImageBitmap(code);
        picture.setBackgroundColor(Color.WHITE);
        picture.setContentDescription(purpose.title);
        body.addView(picture, new LinearLayout.LayoutParams(-1, dp(260)));
        TextView address = text(link);
        address.setTag(UiTextWindows.SKIP);
        // The link is shown left-to-right and can be selected.
        address.setTextDirection(View.TEXT_DIRECTION_LTR);
        address.setTextIsSelectable(true);
        body.addView(address);
        qrDialog = new UiTextDialogBuilder(this).setTitle(purpose.title).setView(scroll(body))
                .setPositiveButton("ارسال QR و لینک", (dialog, which) ->
                        perform(() -> shareQr(code, link, purpose)))
                .setNeutralButton("کپی لینک", (dialog, which) -> {
                    ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText(purpose.title, link));
                    Toast.makeText(this, "لینک کپی شد.", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("بستن", null).show();
    }

    private void shareQr(Bitmap code, String link, QrPurpose purpose) throws Exception {
        // A random name for each share keeps earlier files from being overwritten in the cache
        // directory.
        String name = "invite-" + UUID.randomUUID() + ".png";
        try (FileOutputStream out = new FileOutputStream(new File(getCacheDir(), name))) {
            code.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The shared URI carries the same name as the file just written.
        Uri uri = Uri.parse("content://org.dralara.app.qr/" + name);
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_TEXT, purpose.shareText(link))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Putting the URI in the clip data as well lets the read-permission flag cover the stream
        // that is sent.
        share.setClipData(ClipData.newUri(getContentResolver(), purpose.title, uri));
        startActivity(Intent.createChooser(share, purpose.title));
    }

    /** A 600 x 600 QR code of the payload with a one-module quiet zone. */
    Bitmap qrBitmap(String payload) throws Exception {
        EnumMap<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new MultiFormatWriter().encode(payload, BarcodeFormat.QR_CODE,
                600, 600, hints);
        // Each module becomes opaque black or white, row by row, at index y*600+x. For example,
        // x=5, y=2 is pixel 1205.
        int[] pixels = new int[600 * 600];
        for (int y = 0; y < 600; y++) {
            for (int x = 0; x < 600; x++) {
                pixels[y * 600 + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, 600, 600, Bitmap.Config.ARGB_8888);
    }

    /**
     * Asks for the Bluetooth permissions, then for the radio, then starts the exchange with nearby
     * phones and shows its dashboard. A refused step ends here and is asked again on the next tap.
     */
    void startBluetooth() throws Exception {
        // Below SDK 31, discovery of unpaired phones needs the location permission.
        String[] permissions = Build.VERSION.SDK_INT >= 31
                ? new String[] {Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE}
                : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        // One missing permission triggers a single request for the whole set and ends this call.
        // onRequestPermissionsResult calls back here once all of them are granted.
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, BLUETOOTH_REQUEST);
                return;
            }
        }
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // A missing manager and a missing adapter both count as a phone with no Bluetooth.
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) throw new IOException("این گوشی بلوتوث ندارد.");
        if (!adapter.isEnabled()) {
            // The answer returns to onActivityResult under BLUETOOTH_REQUEST, which calls this
            // method again on RESULT_OK.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                    BLUETOOTH_REQUEST);
            return;
        }
        // The transport is created once and reused; start is called on every pass. The tick reads
        // its running flag.
        if (transport == null) transport = new Transport(getApplicationContext(), ledger);
        transport.start();
        BluetoothDashboard.open(this);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Without the permission the camera does not open and the scanner says so.
        if (request == CAMERA_REQUEST) openScanner();
        // An empty result is a request that was cancelled: it ends here.
        if (request != BLUETOOTH_REQUEST || results.length == 0) return;
        // Every permission has to be granted; a single refusal shows the message and stops.
        for (int result : results) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "بدون اجازهٔ بلوتوث، ارتباط با گوشی‌های نزدیک ممکن نیست.",
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        perform(this::startBluetooth);
    }

    /** True while an invitation link waits to be checked before the entry is recorded. */
    boolean pendingIndividualEntry() {
        // An absent link reads as an empty string.
        return !entries().getString("pending", "").isEmpty();
    }

    private SharedPreferences entries() {
        return getSharedPreferences("individual-entry", MODE_PRIVATE);
    }

    /**
     * Records the personal entry in the background: through the waiting invitation when there is
     * one, otherwise directly. At most one run at a time and one a minute unless the last attempt
     * is reset to 0; a failure is shown on the home page with a retry button.
     */
    void autoJoinIndividual() {
        // elapsedRealtime does not jump when the wall clock is changed, so the one-minute gap
        // holds.
        long now = SystemClock.elapsedRealtime();
        // For example, with the last attempt at 100000 ms and now at 130000, 30000 is under 60000,
        // so the call returns; from 160000 on it runs. A last attempt of 0 always passes.
        if (joining || automaticJoinLastAttempt != 0
                && now - automaticJoinLastAttempt < JOIN_RETRY_MS) return;
        // The time is taken before the thread starts, so a failed attempt also waits a minute.
        automaticJoinLastAttempt = now;
        joining = true;
        String link = entries().getString("pending", "");
        Context app = getApplicationContext();
        new Thread(() -> {
            String error = "";
            try {
                // Without a link the entry is made directly. With a link, it is removed only after
                // accept succeeded, so a failure keeps it for the next attempt.
                if (link.isEmpty()) IndividualParticipation.join(app, ledger, null);
                else {
                    IndividualInvitations.accept(app, ledger, link, new BoundedHttps.CancelToken());
                    entries().edit().remove("pending").commit();
                }
            } catch (Exception failure) {
                error = failure.getMessage() == null ? "ثبت خودکار همراهی انجام نشد." : failure.getMessage();
            }
            String failed = error;
            runOnUiThread(() -> {
                // A success leaves an empty error string, and the redraw shows either outcome.
                joining = false;
                automaticJoinError = failed;
                render();
            });
        }, "individual-entry").start();
    }

    /** Opens the text lab of an admin session over the main screen. */
    void openTextLaboratory(AdminClient.Session session) {
        // An open lab is closed first, so only one is ever attached.
        if (textLab != null) closeTextLaboratory();
        textLab = new TextLaboratory(this, session);
        // The children the lab appends to root are those past the previous count; they are
        // recorded so they can be removed later.
        int before = root.getChildCount();
        textLab.attach(root);
        for (int index = before; index < root.getChildCount(); index++) {
            labViews.add(root.getChildAt(index));
        }
        homeDrawn = false;
        render();
    }

    void closeTextLaboratory() {
        if (textLab == null) return;
        TextLaboratory lab = textLab;
        // textLab is cleared before close, so any render during shutdown already sees no lab.
        textLab = null;
        lab.close();
        for (View view : labViews) root.removeView(view);
        labViews.clear();
        // The page's bottom margin goes back to 0 when the lab closes.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) page.getLayoutParams();
        params.bottomMargin = 0;
        page.setLayoutParams(params);
        render();
    }

    /** Closes the dialogs that show pages of the current sample, before another page is drawn. */
    void dismissSampleDialogs() {
        // The notification dialog and the readiness prompt are not in this list and stay open.
        for (Dialog dialog : new Dialog[]{detailsDialog, workflowDialog, inputDialog, qrDialog,
                newsHistoryDialog, voterStatusDialog}) {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        }
    }

    /** True while a news item waits behind the readiness choice. */
    boolean readinessChoicePending() {
        return readinessNewsTarget != null;
    }

    /**
     * Opens the choice to join the people ready to move. If the screen cannot show it now, it is
     * kept for the next focus.
     */
    void requestReadinessChoice() {
        // For example, a tap while another window holds focus, or while the gate blocks, only
        // marks the request; onWindowFocusChanged asks again when focus returns.
        if (!hasWindowFocus() || requiredUpdate.blocks()) {
            readinessManualPending = true;
            return;
        }
        readinessManualPending = false;
        // On completion the waiting news target is consumed and the page redrawn. The message
        // opens only if the user may now read news.
        readinessPrompt = new ConsentPrompt(this, ledger, () -> {
            String target = readinessNewsTarget;
            readinessNewsTarget = null;
            homeDrawn = false;
            render();
            CharityAnnouncements.Message message = target == null ? null
                    : CharityAnnouncements.find(this, ledger, target);
            if (message != null && ReadinessAccess.allowed(this, ledger)) showMessage(message);
        }).show();
    }

    /** The way back out of the ready members; inside the text lab it is only a preview. */
    void requestReadinessWithdrawal() {
        AlertDialog.Builder builder = new UiTextDialogBuilder(this).setTitle("انصراف از آمادگی")
                .setMessage("با انصراف، از افراد آمادهٔ حرکت خارج می‌شوید و اخبار این بخش بسته می‌شود. "
                        + "هر زمان بخواهید می‌توانید دوباره «می‌پیوندم» را بزنید.")
                .setNegativeButton("ماندن", null);
        // In the lab the positive button does nothing, so the user's real readiness is never
        // changed there.
        if (textLab == null) {
            builder.setPositiveButton("انصراف", (dialog, which) -> {
                ReadinessAccess.choose(this, ledger, false);
                render();
            });
        } else builder.setPositiveButton("انصراف", null);
        detailsDialog = builder.show();
    }

    private void openPendingAnnouncement() {
        String id = pendingAnnouncement;
        // The id is cleared before opening, so a later focus change does not open the same message
        // again.
        pendingAnnouncement = null;
        if (id != null) urgentPopup.open(ledger, CharityAnnouncements.find(this, ledger, id));
    }

    /** Takes the role staged by a start link or clipboard command and opens its screen. */
    private void startRole() {
        Intent next = PublicStart.destination(this, PublicStart.take(this));
        // A null destination opens nothing.
        if (next != null) startActivity(next);
    }

    /**
     * Urgent news arrives as notifications; from Android 13 the app asks once for that
     * permission, after saying why.
     */
    private void requestNotifications() {
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        // The request is skipped below SDK 33, after the first ask, or when the permission is
        // already granted. The flag is saved before the dialog shows, so the user is asked at most
        // once, even if they dismiss it.
        if (Build.VERSION.SDK_INT < 33 || settings.getBoolean("notificationsAsked", false)
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        settings.edit().putBoolean("notificationsAsked", true).apply();
        notificationGateDialog = new UiTextDialogBuilder(this).setTitle("اعلان اطلاعات فوری")
                .setMessage("اطلاعات فوری و دعوت‌هایی که بر عهدهٔ شماست با اعلان می‌رسند. "
                        + "برای دریافت آن‌ها اجازهٔ اعلان را بدهید.")
                .setPositiveButton("اجازه می‌دهم", (dialog, which) -> requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0))
                .setNegativeButton("بعداً", null).show();
    }

    /**
     * The hidden admin entry: a transparent circle in the top-left corner. A tap opens the admin
     * sign-in for the news composer, a long press the sign-in for the text lab.
     */
    private View adminEntry() {
        View circle = new View(this);
        circle.setTag(UiTextWindows.SKIP);
        // Hidden from accessibility services and drawn with nothing, so only its 40 dp touch area
        // in the corner works.
        circle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        circle.setOnClickListener(view -> openAdmin(false));
        circle.setOnLongClickListener(view -> {
            openAdmin(true);
            // Returning true consumes the long press, so no click follows it.
            return true;
        });
        return circle;
    }

    private void openAdmin(boolean laboratory) {
        // A previous panel is closed, so only one is open at a time. Only the lab variant gets the
        // callback that opens the text lab.
        if (adminPanel != null) adminPanel.close();
        adminPanel = laboratory ? new AdminPanel(this, ledger, this::render, this::openTextLaboratory)
                : new AdminPanel(this, ledger, this::render);
        adminPanel.open();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The flyer artwork editor gets first claim on every result.
        if (PdfFlyerArtworkEditor.handle(this, requestCode, resultCode, data)) return;
        if (requestCode == PREVIEW_REQUEST) {
            // The preview's "back to the real group" finishes it with RESULT_OK.
            if (resultCode == RESULT_OK) exitPreview();
            return;
        }
        if (requestCode == BLUETOOTH_REQUEST) {
            if (resultCode == RESULT_OK) perform(this::startBluetooth);
            return;
        }
        // The remaining requests all need a returned document URI.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        if (requestCode == PublicInstaller.REQUEST) PublicInstaller.save(this, data.getData());
        else if (requestCode == PublicRescueFiles.REQUEST) {
            // The intent's flags are passed along, so the access granted to the chosen file can be
            // kept.
            SavedExportActions.retainPermission(this, data.getData(), data.getFlags());
            PublicRescueFiles.save(this, data.getData());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        bluetoothReminder.nextEntry();
    }

    @Override
    protected void onResume() {
        super.onResume();
        foregroundActive = true;
        // Removing before posting keeps a single tick chain when onResume runs repeatedly.
        handler.removeCallbacks(tick);
        // The first tick runs right away instead of after 5 seconds.
        handler.post(tick);
        requiredUpdate.resume();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        appearance.focus(focused);
        if (!focused) return;
        // The gate shows itself first, and while it blocks nothing else happens on focus.
        requiredUpdate.show();
        if (requiredUpdate.blocks()) return;
        // Capturing before startRole lets a start command picked up now take effect at once.
        PublicStart.capture(this);
        if (initialized) startRole();
        // Only one thing opens per focus: a pending announcement first, then a delayed readiness
        // choice, and otherwise the urgent popup.
        if (pendingAnnouncement != null) openPendingAnnouncement();
        else if (readinessManualPending) requestReadinessChoice();
        else urgentPopup.show(ledger);
    }

    @Override
    protected void onPause() {
        // The flag is cleared first, so a tick that is already running returns without posting
        // itself again.
        foregroundActive = false;
        handler.removeCallbacks(tick);
        // A lab that allowed a workflow (a help screen, a file picker) survives the pause;
        // otherwise leaving the screen closes it.
        if (textLab != null && !textLab.pauseIntoWorkflow() && !textLab.inWorkflow()) {
            closeTextLaboratory();
        }
        bluetoothReminder.pause();
        appearance.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // When onCreate failed on the ledger, nothing after it was created or registered, so all
        // of this is skipped.
        if (ledger != null) {
            unregisterReceiver(changes);
            if (textLab != null) textLab.close();
            if (adminPanel != null) adminPanel.close();
            urgentPopup.close();
            requiredUpdate.close();
            if (transport != null) transport.stop();
            appearance.close();
        }
        super.onDestroy();
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds. For example, 40 at density 2.75 gives 110.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return column;
    }

    private ScrollView scroll(View content) {
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content, new ViewGroup.LayoutParams(-1, -2));
        return scroll;
    }

    private TextView text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(14);
        view.setTypeface(AppTypography.font(this, false));
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        view.setPadding(0, dp(6), 0, dp(6));
        return view;
    }

    /**
     * The main app's preview of a lab sample: ScenarioActivity in its preview mode. Each accepted
     * sample is kept under the preview prefs; "back to the real group" ends the preview.
     */
    public static final class Preview extends ScenarioActivity {
        @Override protected boolean isMainPreview() { return true; }

        /**
         * Every sample the preview switches to is stored, so a launcher start reopens the latest
         * one.
         */
        @Override protected void onPreviewSampleChanged(String encodedScenario) {
            getSharedPreferences(ScenarioPreviewActivity.PREVIEW_PREFS, MODE_PRIVATE).edit()
                    .putString("sample", encodedScenario).apply();
        }

        @Override protected void closeMainPreview() {
            // RESULT_OK tells onActivityResult to leave preview mode and draw the real group
            // again.
            setResult(RESULT_OK);
            finish();
        }
    }
}
