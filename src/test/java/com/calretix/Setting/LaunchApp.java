/*
 * Runs one first-launch scenario under Robolectric and writes PNG screenshots of it into target.
 * start denies WRITE_SETTINGS and launches whatever activity the package's launcher intent names.
 * It captures the screen together with the dialog that appears, then presses that dialog's
 * positive button. Next it grants WRITE_SETTINGS and notification policy access and takes the
 * activity through pause, stop, restart and resume, as a return from the system settings screen
 * would. After draining the main looper it captures the panel. save draws the activity and, when
 * given a dialog, dims the activity and draws the dialog centred over it.
 */
package com.calretix.Setting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric, its host here, as on a fresh install (mvn -q test -Dtest=LaunchApp),
 * and saves what the screen shows before and after the user grants WRITE_SETTINGS and
 * Do-Not-Disturb access in the system's settings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED makes WRITE_SETTINGS read as denied from the first launch onward.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent's class name is loaded by reflection, so whichever activity the
        // manifest marks as launcher is started. setup runs it through to resume.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        // The latest dialog at this point is the one shown during launch. The click below casts it
        // to AlertDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        save(controller.get(), dialog, "target/start-1-write-settings.png");

        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        // Leaving and re-entering the activity lets it see the permissions granted just above.
        controller.pause().stop().restart().resume();
        // Runs the work posted to the main thread before the second capture.
        shadowOf(Looper.getMainLooper()).idle();
        save(controller.get(), null, "target/start-2-panel.png");
    }

    private static void save(Activity activity, Dialog dialog, String path) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null) {
            View front = dialog.getWindow().getDecorView();
            // Black at alpha 0x99 (153 of 255, about 60%) dims the activity under the dialog.
            canvas.drawColor(0x99000000);
            // Centres the dialog. On a 1080-wide screen a 900-wide dialog shifts right by (1080 -
            // 900) / 2 = 90.
            canvas.translate((screen.getWidth() - front.getWidth()) / 2f, (screen.getHeight() - front.getHeight()) / 2f);
            front.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + new File(path).getAbsolutePath());
    }
}
