/*
 * Shows a full-screen dialog with a camera preview, decodes QR codes from preview frames with
 * ZXing, and hands the first decoded text to Result. surfaceCreated opens and configures the
 * camera. onPreviewFrame accepts at most one frame every 350 ms and keeps only one decode in
 * flight on a single-thread executor. The finished flag is shared between the UI, camera and
 * decoder threads and stops everything after dismissal or release.
 */
package org.dralara.app;

import android.app.Activity;
import android.app.Dialog;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class QrCamera implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Called on the UI thread with the decoded text, after the dialog has been dismissed.
     */
    interface Result { void found(String value); }

    final Activity activity;
    final Result result;
    final Dialog dialog;
    final SurfaceView surface;
    Camera camera;
    /**
     * Volatile because the decoder thread reads it; once true, no new frames are decoded and
     * pending results are dropped.
     */
    volatile boolean finished;
    /**
     * Time of the last accepted frame, from SystemClock.elapsedRealtime.
     */
    long last;
    final ExecutorService decoder = Executors.newSingleThreadExecutor();
    /**
     * True from when a frame is accepted until its decode ends, so frames never queue up behind a
     * slow decode.
     */
    final AtomicBoolean decoding = new AtomicBoolean();

    QrCamera(Activity activity, Result result) {
        this.activity = activity;
        this.result = result;
        dialog = new Dialog(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView hint = new TextView(activity);
        hint.setText("QR برگه یا دعوت را مقابل دوربین بگیرید");
        hint.setPadding(20, 20, 20, 20);
        content.addView(hint);
        surface = new SurfaceView(activity);
        // Height 0 with weight 1 lets the preview fill the space between the hint and the button.
        content.addView(surface, new LinearLayout.LayoutParams(-1, 0, 1));
        Button close = new Button(activity);
        close.setText("بستن");
        close.setOnClickListener(x -> dismiss());
        content.addView(close);
        dialog.setContentView(content);
        surface.getHolder().addCallback(this);
        // Any dismissal, including the back key, releases the camera.
        dialog.setOnDismissListener(x -> release());
        dialog.show();
        dialog.getWindow().setLayout(-1, -1);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // If the dialog was already closed before its surface appeared, no camera is opened.
        if (finished) return;
        try {
            // Camera.open returns null when there is no back-facing camera; the resulting
            // exception leads to the toast and dismissal.
            camera = Camera.open();
            Camera.Parameters p = camera.getParameters();
            // Pick the largest preview size that fits within 1280x960.
            Camera.Size best = null;
            // Chooses the largest area within 1280x960. For example, from 1920x1080, 1280x720 and
            // 640x480, the first is too large and 1280x720 (921600 px) beats 640x480.
            for (Camera.Size s : p.getSupportedPreviewSizes())
                if (s.width <= 1280 && s.height <= 960
                        && (best == null
                        || s.width * s.height > best.width * best.height))
                    best = s;
            if (best != null) p.setPreviewSize(best.width, best.height);
            List<String> modes = p.getSupportedFocusModes();
            if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(p);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            int degrees = 0;
            switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
                case android.view.Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case android.view.Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case android.view.Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case android.view.Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }
            // With a sensor orientation of 90: rotation 0 gives 90, and rotation 270 gives
            // (90-270+360)%360 = 180.
            camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Toast.makeText(activity, "دوربین باز نشد؛ مجوز دوربین را بررسی کنید", Toast.LENGTH_LONG).show();
            dismiss();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        release();
    }

    void dismiss() {
        dialog.dismiss();
        release();
    }

    /**
     * Can be called repeatedly: camera is nulled before use, and each camera call tolerates an
     * already-released device. shutdownNow also interrupts a running decode.
     */
    void release() {
        finished = true;
        decoder.shutdownNow();
        Camera c = camera;
        camera = null;
        if (c != null) {
            try { c.setPreviewCallback(null); } catch (RuntimeException ignored) {}
            try { c.stopPreview(); } catch (RuntimeException ignored) {}
            try { c.release(); } catch (RuntimeException ignored) {}
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        long now = SystemClock.elapsedRealtime();
        // Example: frames at 0, 100 and 400 ms. The one at 100 is skipped, and the one at 400 is
        // taken only if the earlier decode has ended.
        if (finished || now - last < 350 || !decoding.compareAndSet(false, true)) return;
        last = now;
        try {
            Camera.Size s = camera.getParameters().getPreviewSize();
            long pixels = (long) s.width * s.height;
            // 1,228,800 is 1280x960, the largest preview allowed above; data must hold at least
            // the width×height luminance bytes. Rejected frames clear the flag so later frames can
            // be tried.
            if (data == null || pixels <= 0 || pixels > 1_228_800 || data.length < pixels) {
                decoding.set(false);
                return;
            }
            // Copies only the luminance plane into a separate array for the decoder thread.
            byte[] frame = Arrays.copyOf(data, (int) pixels);
            int width = s.width, height = s.height;
            // After shutdownNow, execute throws a RuntimeException, which the catch below handles
            // by clearing the flag.
            decoder.execute(() -> {
                try {
                    if (finished) return;
                    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false);
                    MultiFormatReader reader = new MultiFormatReader();
                    Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
                    hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.QR_CODE));
                    hints.put(DecodeHintType.TRY_HARDER, true);
                    // A frame without a QR code throws and is ignored; the finally clears the flag
                    // for the next frame.
                    String value = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
                    activity.runOnUiThread(() -> {
                        // Checked again on the UI thread, so only the first value is delivered,
                        // and only while the activity is still alive.
                        if (!finished && !activity.isFinishing()) { dismiss(); result.found(value); }
                    });
                } catch (Exception ignored) {
                } finally {
                    decoding.set(false);
                }
            });
        } catch (RuntimeException e) {
            decoding.set(false);
        }
    }
}
