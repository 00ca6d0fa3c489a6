package org.dralara.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.dralara.standin.StandInHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as its users do, with Robolectric as its host:
 * {@code mvn -o -q test -Dtest=AppStart [-Dentry=...]}. No entry sends the launcher intent; a link
 * (dralara://…, https://…) is opened as a deep link; {@code help:flyer} or {@code help:rescue}
 * opens DownloadHelpActivity with that kind; {@code lab} opens the ScenarioActivity lab;
 * {@code -Dgroup=N} first makes this phone a member of a group at stage N. After the
 * app has had {@code -Dsettle} seconds (10) to work, an activity of the app that it started is
 * brought up the same way; then the topmost window is saved as target/app-start.png and the visible
 * texts of it and its dialogs are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        StandInHost.start();
        Context app = RuntimeEnvironment.getApplication();
        // -Dgroup=N: first this phone and others build a group of ten at stage N (GroupJourneyTest).
        Integer stage = Integer.getInteger("group");
        if (stage != null) new GroupJourneyTest().group(10, stage == 1 ? 3 : 10, stage);
        String entry = System.getProperty("entry", "");
        Intent intent;
        if (entry.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        } else if (entry.startsWith("help:")) {
            intent = new Intent(app, DownloadHelpActivity.class).putExtra("kind", entry.substring(5));
        } else if (entry.equals("lab")) {
            intent = new Intent(app, ScenarioActivity.class);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(entry)).setPackage(app.getPackageName());
            intent.setComponent(intent.resolveActivity(app.getPackageManager()));
        }
        Activity activity = run(intent);
        // An activity of the app that the screen starts is brought to the front, as the system
        // does; the window shown is the topmost one.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() == null
                    || !app.getPackageName().equals(next.getComponent().getPackageName())) continue;
            System.out.println("== started " + next.getComponent().getShortClassName());
            activity = run(next);
        }
        View window = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        File file = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + ", screenshot "
                + file.getAbsolutePath());
        print(window);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            // Each dialog is a window of its own: the last one shown is saved beside the screen.
            View decor = dialog.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(Math.max(1, decor.getWidth()),
                    Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/app-start-dialog.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== dialog, screenshot target/app-start-dialog.png");
            print(decor);
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Creates, shows and focuses the activity, then gives the app time to work. */
    private static Activity run(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().windowFocusChanged(true).get();
        // The host's clock and main loop: background work posts back, and the loop runs it.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("settle", 10);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
        return activity;
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) print(group.getChildAt(index));
        }
    }
}
