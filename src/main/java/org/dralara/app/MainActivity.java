// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.LinearLayout;

import org.json.JSONObject;

/** The launcher and main screen: shows the journey that the user's state calls for. */
public class MainActivity extends Activity {
    /** A user action that may fail; perform reports the failure. */
    interface Action {
        void run() throws Exception;
    }

    Ledger ledger;
    String selected;
    boolean demoMode;
    int guidedStage;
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
    Dialog readinessPrompt241;
    boolean readinessManualPending241;
    String readinessNewsTarget241;
    boolean foregroundActive;
    boolean initialized;
    boolean homeDrawn;
    boolean resetJourneyScrollOnRender;
    String individualPledgeDraft = "";
    String automaticJoinError = "";
    long automaticJoinLastAttempt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    void render() {
    }

    void perform(Action action) {
    }

    Ledger inboxLedger() {
        return ledger;
    }

    long knownSummaryMembers() {
        return 0;
    }

    void browseGuidedStage(int stage) {
    }

    void summaryTop(boolean hub) {
    }

    void showFullStats(long confirmedCents, long pendingCents, long members, long groups) {
    }

    void showPledgeThanks(long cents) {
    }

    void emit(String type, Ledger.Group group, JSONObject body) throws Exception {
    }

    Ledger.Group groupMissionGroup(Ledger.Group group) throws Exception {
        return group;
    }

    void openFreshInvitation(Ledger.Group group) throws Exception {
    }

    void openInvitationStatus(Ledger.Group group) throws Exception {
    }

    void openGroupDetails(Ledger.Group group) throws Exception {
    }

    void openNewsHistory(String filter) {
    }

    void openPageUrgentNews(int page) {
    }

    void exitPreview() {
    }

    BluetoothLinkButton connectionButton(boolean compact) {
        return null;
    }

    void qr(String link, QrPurpose purpose, Ledger.Group group) throws Exception {
    }

    Bitmap qrBitmap(String payload) throws Exception {
        return null;
    }

    void startBluetooth() throws Exception {
    }

    boolean pendingIndividualEntry() {
        return false;
    }

    void autoJoinIndividual() {
    }

    void closeTextLaboratory() {
    }

    void dismissSampleDialogs() {
    }

    boolean readinessChoicePending241() {
        return false;
    }

    void requestReadinessChoice241() {
    }

    void requestReadinessWithdrawal242() {
    }
}
