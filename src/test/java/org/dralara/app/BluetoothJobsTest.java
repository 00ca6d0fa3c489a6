/*
 * Covers the Bluetooth exchange and its dashboard, the idle reminder, the rescue-card QR and the
 * camera scanner, all reached from MainActivity under Robolectric with StandInHost started before
 * each test. The test plays the remote phone itself: it opens an RFCOMM socket on a bonded shadow
 * device, reads the length-prefixed packet the app wrote and feeds back a length-prefixed JSON
 * array of ledger events. Outcomes are read from BluetoothMetrics counters and from text collected
 * across dialog view trees. The after hook stops the activity's transport, so no listening thread
 * carries over into the next test.
 */
package org.dralara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import org.dralara.standin.StandInHost;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** Bluetooth, the camera and the rescue card, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest {
    /**
     * The runtime permissions that dashboard grants before launching.
     */
    private static final String[] RADIO = {Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this adapter is used to switch the radio on and to set the bonded devices.
     */
    private final BluetoothAdapter adapter =
            ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

    /**
     * Set by launch and read by stop.
     */
    private MainActivity shown;

    @Before
    public void start() throws Exception {
        StandInHost.start();
    }

    /** The exchange of one test ends with it. */
    @After
    public void stop() {
        // Transport can be null when the activity never started one, so the null check keeps stop
        // from failing.
        if (shown != null && shown.transport != null) shown.transport.stop();
    }

    /**
     * Up to 1500 rounds of idling and a 20 ms sleep, about 30 s; a final idle and check then fail
     * the test if the condition still does not hold.
     */
    private static void await(BooleanSupplier done) throws Exception {
        for (int step = 0; step < 1500 && !done.getAsBoolean(); step++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    private MainActivity launch() {
        shown = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()))
                .setup().get();
        return shown;
    }

    /** The launcher's screen with the radio on and its permissions given: the dashboard. */
    private MainActivity dashboard() {
        // With the permissions granted and the radio on before launch, the dashboard is reached
        // without the permission and enable prompts the first test walks through.
        shadowOf(app).grantPermissions(RADIO);
        shadowOf(adapter).setEnabled(true);
        MainActivity activity = launch();
        // This click opens the dashboard dialog that later steps read as detailsDialog.
        activity.page.findViewWithTag("individual-bluetooth-motion").performClick();
        return activity;
    }

    private static View withText(View view, String text) {
        ArrayList<View> found = new ArrayList<>();
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Throws IndexOutOfBoundsException when no view matches; the match is on substrings.
        return found.get(0);
    }

    private static String texts(View view) {
        // A TextView adds its own text and a newline; a container adds its children depth first,
        // so a count and its label read as "1\nlabel".
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                all.append(texts(((ViewGroup) view).getChildAt(index)));
            }
        }
        return all.toString();
    }

    private long metric(String name) {
        // A counter that was never written reads as 0.
        return BluetoothMetrics.state(app).getLong(name, 0);
    }

    /** Another phone: its own ledger, apart from this app's, with its entry and its pledge. */
    private Ledger friend() throws Exception {
        Context phone = new Ledger.LegacyPreviewContext(app);
        Ledger friend = new Ledger(phone);
        // Joining and pledging 5,000 give the friend's ledger two records of its own to send.
        IndividualParticipation.join(phone, friend, null);
        IndividualParticipation.pledge(phone, friend, 5_000);
        return friend;
    }

    /** Plays the paired phone on the socket the app opens: reads its packet, answers with ours. */
    private String answer(BluetoothDevice phone, String envelopes) throws Exception {
        // The socket is taken from the shadow device for Transport.SERVICE; its output sink is
        // then read as what the app wrote.
        BluetoothSocket socket = phone.createRfcommSocketToServiceRecord(Transport.SERVICE);
        ShadowBluetoothSocket shadow = shadowOf(socket);
        await(() -> {
            try {
                // Waits for the 4-byte length prefix; a stream that throws while closed counts as
                // not ready.
                return shadow.getOutputStreamSink().available() >= 4;
            } catch (Exception closed) {
                return false;
            }
        });
        DataInputStream in = new DataInputStream(shadow.getOutputStreamSink());
        // The length is a big-endian int, and readFully then takes exactly that many bytes: a
        // 300-byte packet arrives as 00 00 01 2C followed by 300 bytes.
        byte[] received = new byte[in.readInt()];
        in.readFully(received);
        byte[] sent = envelopes.getBytes(StandardCharsets.UTF_8);
        // The reply uses the same framing on the feeder, which the app reads as its input.
        DataOutputStream out = new DataOutputStream(shadow.getInputStreamFeeder());
        out.writeInt(sent.length);
        out.write(sent);
        out.flush();
        return new String(received, StandardCharsets.UTF_8);
    }

    private BluetoothDevice pairedPhone() {
        // This address is the only bonded device, so it is the peer the app reaches.
        BluetoothDevice phone = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(phone));
        return phone;
    }

    @Test
    public void startBluetoothAsksThenExchangesSignedRecordsAndTheDashboardCountsThem()
            throws Exception {
        BluetoothDevice phone = pairedPhone();
        Ledger friend = friend();
        MainActivity activity = launch();
        Ledger ledger = Ledger.active(app);
        // Waits for the app's own join record, so there is a record of ours to send.
        await(() -> IndividualParticipation.state(app, ledger).joined);
        activity.page.findViewWithTag("individual-bluetooth-motion").performClick();
        // The permissions first, then the radio.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The request must carry the activity's Bluetooth request code.
        assertEquals(MainActivity.BLUETOOTH_REQUEST, asked.requestCode);
        // A cancelled request (an empty result) ends there, without asking again.
        activity.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        // The same request object proves no second request was made.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so every permission reads as
        // granted.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]);
        // With the permissions granted, the app next asks to turn the radio on.
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(adapter).setEnabled(true);
        // The enable result arrives with the adapter already on, and the transport is then
        // running.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        assertTrue(activity.transport.running);

        // Sends the friend's two records and keeps the packet the app sent.
        String ours = answer(phone, new JSONArray(friend.events.values()).toString());
        await(() -> metric("successfulExchanges") == 1);
        // Every record of the friend's is merged into this ledger.
        assertTrue(ledger.events.keySet().containsAll(friend.events.keySet()));
        // The app's packet carries the signature of one of its own records; on failure the packet
        // is printed.
        assertTrue(new JSONArray(ours).toString(), ours.contains(ledger.events.values().iterator()
                .next().getString("sig")));
        assertEquals(1, metric("sentPackets"));
        assertEquals(1, metric("receivedPackets"));
        // Two new records: the friend's join and its pledge.
        assertEquals(2, metric("newRecords"));
        // The dashboard, refreshed within a second, shows the exchange.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Reads the refreshed dashboard's text from the details dialog; this local hides the field
        // of the same name.
        String shown = texts(activity.detailsDialog.getWindow().getDecorView());
        assertTrue(shown, shown.contains("ارتباط برنامه: فعال"));
        assertTrue(shown, shown.contains("1\nتبادل موفق"));
        assertTrue(shown, shown.contains("ثبت تازه: 2"));
        assertTrue(shown, shown.contains("گوشی شناخته‌شده: 1"));
        // A last exchange is now recorded.
        assertFalse(shown, shown.contains("آخرین تبادل: هنوز ثبت نشده"));
    }

    @Test
    public void theExchangeOpensAgainAfterTheRadioWentOffAndOn() throws Exception {
        // The dashboard started the transport, and with it a thread named bluetooth-listen.
        MainActivity activity = dashboard();
        // The radio going off fails the server's accept, as the listener's interruption does here.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Interrupting each thread with that name stands for the radio going off.
            if (thread.getName().equals("bluetooth-listen")) thread.interrupt();
        }
        await(() -> !activity.transport.running);
        // A second click must start the exchange again, with a new listening thread.
        activity.page.findViewWithTag("individual-bluetooth-motion").performClick();
        assertTrue(activity.transport.running);
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("bluetooth-listen")));
    }

    @Test
    public void aForgedRecordFromANearbyPhoneIsRefusedWhole() throws Exception {
        BluetoothDevice phone = pairedPhone();
        // The record at index 1 is the pledge; changing 5000 to 9000 in its signed body breaks its
        // signature.
        JSONArray forged = new JSONArray(friend().events.values());
        forged.getJSONObject(1).put("body", forged.getJSONObject(1).getString("body")
                .replace("5000", "9000"));
        MainActivity activity = dashboard();
        int before = Ledger.active(app).events.size();
        answer(phone, forged.toString());
        // Waits until the packet was read and the connection closed, so the merge decision has
        // been made.
        await(() -> metric("receivedPackets") == 1 && activity.transport.activeConnections() == 0);
        // Not even the untouched record was added: the packet is refused as a whole.
        assertEquals(before, Ledger.active(app).events.size());
        assertEquals(0, metric("successfulExchanges"));
    }

    @Test
    public void reminderComesInFrontWhileIdleAndAgainThreeMinutesAfterItCloses() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()))
                .setup().windowFocusChanged(true).get();
        await(() -> activity.initialized);
        // A notification dialog may be showing first; closing it leaves the screen idle.
        if (activity.notificationGateDialog != null) activity.notificationGateDialog.dismiss();
        // The next five-second tick finds the screen idle.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Dialog reminder = activity.bluetoothReminder.dialog;
        assertTrue(texts(reminder.getWindow().getDecorView())
                .contains("بدون اینترنت هم در ارتباط بمانیم"));
        withText(reminder.getWindow().getDecorView(), "متوجه شدم").performClick();
        assertFalse(reminder.isShowing());
        // 175 s after closing, no reminder is showing; 10 s later, 185 s after closing, it is
        // back, since three minutes have passed and a five-second tick has run.
        ShadowLooper.idleMainLooper(175, TimeUnit.SECONDS);
        assertEquals(null, activity.bluetoothReminder.dialog);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(activity.bluetoothReminder.dialog.isShowing());
    }

    @Test
    public void rescueCardShowsTheQrOfAChosenHostToCopyAndShare() throws Exception {
        MainActivity activity = dashboard();
        withText(activity.detailsDialog.getWindow().getDecorView(), "کارت احیا · معرفی میزبان")
                .performClick();
        // Choosing the first host in the route list opens the card.
        AlertDialog routes = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(routes).clickOnItem(0);
        AlertDialog card = ShadowAlertDialog.getLatestAlertDialog();
        View root = card.getWindow().getDecorView().findViewWithTag("bluetooth-recovery-card-root");
        // The first ImageView under the card's root holds the QR as a BitmapDrawable.
        Bitmap qr = ((BitmapDrawable) find(root, ImageView.class).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // Decodes the bitmap's pixels with ZXing to get the QR's text back.
        String payload = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        String host = "https://localhost/index.php";
        // The payload carries the host percent-encoded by Uri.encode.
        assertEquals("dralara://rescue?url=" + Uri.encode(host), payload);
        // The neutral button copies the plain host, not the payload.
        card.getButton(Dialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(host, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        // The positive button shares the card as a PNG whose text ends with the host.
        card.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent share = shadowOf(activity).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/png", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(host));
    }

    /** Opens the scanner from the dashboard and lets the camera's surface come up. */
    private QrCamera scanner(MainActivity activity) {
        // The camera permission is granted before the scanner opens.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        withText(activity.detailsDialog.getWindow().getDecorView(), "اسکن QR کارت احیا یا دعوت")
                .performClick();
        SurfaceView surface = find(activity.qrDialog.getWindow().getDecorView(),
                SurfaceView.class);
        SurfaceHolder holder = surface.getHolder();
        QrCamera scanner = null;
        // There is no real surface, so each registered callback is given surfaceCreated by hand;
        // the one that is a QrCamera is returned, or null when none is.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder()
                .getCallbacks()) {
            callback.surfaceCreated(holder);
            if (callback instanceof QrCamera) scanner = (QrCamera) callback;
        }
        return scanner;
    }

    @Test
    public void scannedRescueCardIntroducesItsHostAndTheScannerCloses() throws Exception {
        // Registering camera 0 lets the scanner open a camera.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        MainActivity activity = dashboard();
        QrCamera scanner = scanner(activity);
        Camera.Size size = scanner.camera.getParameters().getPreviewSize();
        String host = "https://127.0.0.1/index.php";
        // The QR is drawn as a square whose side is the preview height, so it fits the frame.
        BitMatrix code = new QRCodeWriter().encode("dralara://rescue?url=" + Uri.encode(host),
                BarcodeFormat.QR_CODE, size.height, size.height);
        // A frame is a full-size luminance plane followed by chroma at half that size: a 640×480
        // preview gives 460,800 bytes, the first 307,200 of them luminance.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Only the luminance plane is written: 0 for a dark module, 255 for a light one,
                // and columns past the code stay light.
                frame[y * size.width + x] = x < code.getWidth() && code.get(x, y) ? 0 : (byte) 255;
            }
        }
        Camera camera = scanner.camera;
        // Feeds the frame up to 300 times, sleeping 100 ms and advancing the looper 400 ms each
        // round, until the scanner closes.
        for (int step = 0; step < 300 && activity.qrDialog.isShowing(); step++) {
            shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        }
        assertFalse(activity.qrDialog.isShowing());
        // Closing the scanner releases the camera.
        assertTrue(shadowOf(camera).isReleased());
        await(() -> "میزبان ذخیره شد و همگام‌سازی آغاز شد.".equals(
                ShadowToast.getTextOfLatestToast()));
        // The scanned host is now among the route's candidates.
        assertTrue(InvitationHostRoute.candidates(app).contains(host));
    }

    @Test
    public void aCameraThatDoesNotOpenSaysSoAndTheScannerCloses() throws Exception {
        // No camera is registered with the shadow: opening it fails.
        MainActivity activity = dashboard();
        // The returned scanner is not needed; opening the camera fails while the surface is
        // created.
        scanner(activity);
        assertFalse(activity.qrDialog.isShowing());
        assertEquals("دوربین باز نشد؛ مجوز دوربین را بررسی کنید",
                ShadowToast.getTextOfLatestToast());
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Depth first in preorder, counting the view itself, and null when nothing matches.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                T found = find(((ViewGroup) view).getChildAt(index), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
