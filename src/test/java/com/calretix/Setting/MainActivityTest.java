/*
 * Tests MainActivity under Robolectric using shadowed system services. Most tests set the system
 * state, launch the activity, then check icons, bar positions, started intents, dialog messages
 * and stored settings. The helpers grant or deny WRITE_SETTINGS and Do-Not-Disturb access, read
 * icons back as resource ids, and send real touch events so that bars report a user change. The
 * key-value table behind MainActivity.mDBHelper starts empty in each test's fresh Robolectric
 * environment, so counts such as RunCount begin again at 1.
 */
package com.calretix.Setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.google.android.gms.ads.AdView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit builds a new instance for each test, so these fields refer to that test's fresh
     * application and audio service.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);

    private MainActivity launch() {
        // setup drives the activity through create, start and resume. Anything it shows by then,
        // such as the permission or rating dialog, already exists when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED reads as denied and MODE_ALLOWED as granted.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void allowDoNotDisturb() {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
    }

    private static int icon(ImageView view) {
        // The shadow records which resource a drawable was created from, so icons can be compared
        // against R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private Intent nextStarted() {
        // Removes and returns the oldest started intent not yet read, so each call consumes
        // exactly one intent.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The message of the dialog on screen, or null when none is showing. */
    private String shownMessage() {
        // The latest dialog may be one that was already dismissed, which is why isShowing must
        // also be true.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    private static void clickShown(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs the work the click posted before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point form a tap. A SeekBar jumps to the touched position
        // and reports the change as coming from the user, which setProgress does not.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A user's drag: a touch at a fraction of the bar's track. */
    private static void drag(View bar, float fraction) {
        // The track lies between the paddings. For a 300-wide bar with 20 on each side, fraction
        // 0.5 touches x = 20 + 0.5 * 260 = 150.
        touch(bar, bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()), 10);
    }

    private int systemInt(String name) {
        // The default of -1 shows that a setting was never written.
        return Settings.System.getInt(app.getContentResolver(), name, -1);
    }

    @Test
    public void launchSeedsTheTableAndRunsTheConsentStepAndBanner() {
        MainActivity activity = launch();
        SQLiteDatabase db = MainActivity.mDBHelper.getReadableDatabase();
        // MaxL and Unit are seeded defaults. RunCount 1 shows that CRate counted this first
        // launch.
        assertEquals("100", MainActivity.mDBHelper.getKeyData(db, "MaxL"));
        assertEquals("m", MainActivity.mDBHelper.getKeyData(db, "Unit"));
        assertEquals("1", MainActivity.mDBHelper.getKeyData(db, "RunCount"));
        assertNotNull(activity.imageViewWifi.getDrawable());
        // The menu button is visible, showing the consent step ran as far as visibleMenu.
        assertEquals(View.VISIBLE, activity.b_menu.getVisibility());
        ViewGroup banner = activity.findViewById(R.id.adLayout);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        // A second afterLoadBanner call must still leave one child in adLayout.
        activity.afterLoadBanner();
        assertEquals(1, banner.getChildCount());
    }

    @Test
    public void withoutWriteSettingsDialogOneAsksForItAndExitFinishes() {
        allowWriteSettings(false);
        MainActivity activity = launch();
        assertEquals(app.getString(R.string.sNoAgree), shownMessage());
        // While write access is missing, the panel gets no icons.
        assertNull(activity.imageViewWifi.getDrawable());
        clickShown(AlertDialog.BUTTON_POSITIVE);
        Intent intent = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
        // The settings screen is opened for this package only.
        assertEquals("package:com.calretix.Setting", intent.getDataString());

        // The next launch shows the same dialog again; its neutral button finishes the activity.
        activity = launch();
        clickShown(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void panelShowsTheSystemState() {
        // Everything is set before launch, so the values read at startup must match it.
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDataState(TelephonyManager.DATA_CONNECTED);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        // With no Bluetooth adapter supported, the off icon is expected.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);

        MainActivity activity = launch();
        assertEquals(R.drawable.wifi_off, icon(activity.imageViewWifi));
        assertEquals(R.drawable.data_on, icon(activity.imageViewData));
        assertEquals(R.drawable.gps_off, icon(activity.imageViewGps));
        assertEquals(R.drawable.audio_vib, icon(activity.imageViewAudio));
        assertEquals(R.drawable.rotate_on, icon(activity.imageViewRotate));
        assertEquals(R.drawable.bluetooth_off, icon(activity.imageViewBluetooth));
        assertEquals(100, activity.seekBarB.getProgress());
        // The brightness bar spans 0 to 255, the range of SCREEN_BRIGHTNESS.
        assertEquals(255, activity.seekBarB.getMax());
        assertEquals(3, activity.seekBarS1.getProgress());
        // Each volume bar's maximum follows its stream's maximum volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), activity.seekBarS1.getMax());
        assertEquals(9, activity.seekBarS2.getProgress());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), activity.seekBarS2.getMax());
    }

    @Test
    public void panelFollowsBroadcastsTouchAndSystemUiChanges() {
        MainActivity activity = launch();
        // Here the state changes after launch, so only the broadcasts can update the panel.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        // Broadcasts are delivered on the main looper, so they must be dispatched before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.audio_sil, icon(activity.imageViewAudio));
        assertEquals(R.drawable.wifi_off, icon(activity.imageViewWifi));

        // A touch on the panel where no control takes it.
        View root = activity.getWindow().getDecorView();
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        // Touches 5 pixels in from the bottom-left corner of the decor view.
        touch(root, 5, root.getHeight() - 5);
        assertEquals(R.drawable.rotate_on, icon(activity.imageViewRotate));

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // A system UI visibility change should also re-read the panel, picking up the normal
        // ringer mode.
        root.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(R.drawable.audio_nor, icon(activity.imageViewAudio));
    }

    @Test
    public void tapsOpenTheirSettingsScreensOrTheFallbacks() {
        MainActivity activity = launch();
        // By default the shadow records any started intent, so each tap's first choice shows up
        // here.
        activity.imageViewWifi.performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted().getAction());
        activity.imageViewData.performClick();
        assertEquals(Settings.ACTION_DATA_USAGE_SETTINGS, nextStarted().getAction());
        activity.imageViewGps.performClick();
        // Location's first choice is an explicit settings component, not an action.
        assertEquals("com.android.settings.LocationSettings", nextStarted().getComponent().getClassName());
        activity.imageViewBluetooth.performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, nextStarted().getAction());

        // Only the fallback actions resolve now.
        shadowOf(app).checkActivities(true);
        for (String action : new String[] {Settings.ACTION_LOCATION_SOURCE_SETTINGS, Settings.ACTION_DATA_ROAMING_SETTINGS}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.android.settings";
            info.activityInfo.name = action;
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
        }
        activity.imageViewGps.performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
        activity.imageViewData.performClick();
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void ringerCyclesWithDoNotDisturbAccessAndAsksForItWithout() {
        MainActivity activity = launch();
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        activity.imageViewAudio.performClick();
        // Without Do-Not-Disturb access, a tap only shows the notice and leaves the ringer mode
        // unchanged.
        assertEquals(app.getString(R.string.sSettingNotice), shownMessage());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        clickShown(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, nextStarted().getAction());

        allowDoNotDisturb();
        // Starting from normal, each tap steps to vibrate, then silent, then back to normal, with
        // the icon following.
        int[] modes = {AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_NORMAL};
        int[] icons = {R.drawable.audio_vib, R.drawable.audio_sil, R.drawable.audio_nor};
        for (int i = 0; i < modes.length; i++) {
            activity.imageViewAudio.performClick();
            assertEquals(modes[i], audio.getRingerMode());
            assertEquals(icons[i], icon(activity.imageViewAudio));
        }
    }

    @Test
    public void rotateFlipsTheSettingAndItsIcon() {
        MainActivity activity = launch();
        activity.imageViewRotate.performClick();
        // Two taps flip ACCELEROMETER_ROTATION to 1 and back to 0, with the icon following each
        // time.
        assertEquals(1, systemInt(Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(R.drawable.rotate_on, icon(activity.imageViewRotate));
        activity.imageViewRotate.performClick();
        assertEquals(0, systemInt(Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(R.drawable.rotate_off, icon(activity.imageViewRotate));
    }

    @Test
    public void barsWriteOnlyWhatTheUserDrags() {
        MainActivity activity = launch();
        drag(activity.seekBarB, 0f);
        // A drag to the left end stores 1, not 0, and switches to manual brightness. The window's
        // own brightness becomes 1/255, about 0.0039.
        assertEquals(1, systemInt(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, systemInt(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(1 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);
        drag(activity.seekBarS2, 1f);
        int musicMax = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // A drag to the right end sets the music stream to its maximum and mirrors that value into
        // VOLUME_MUSIC.
        assertEquals(musicMax, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(musicMax, systemInt(Settings.System.VOLUME_MUSIC));

        drag(activity.seekBarS1, 0.5f);
        // Without Do-Not-Disturb access, a ring drag shows the notice and writes nothing, so
        // VOLUME_RING stays -1.
        assertEquals(app.getString(R.string.sSettingNotice), shownMessage());
        assertEquals(-1, systemInt(Settings.System.VOLUME_RING));
        ShadowDialog.getLatestDialog().dismiss();
        allowDoNotDisturb();
        drag(activity.seekBarS1, 1f);
        int ringMax = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
        assertEquals(ringMax, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(ringMax, systemInt(Settings.System.VOLUME_RING));

        // A programmatic setProgress is not a user change, so brightness stays at 1.
        activity.seekBarB.setProgress(200);
        assertEquals(1, systemInt(Settings.System.SCREEN_BRIGHTNESS));
        allowWriteSettings(false);
        // Once write access is revoked, a drag shows the sNoAgree dialog instead of writing.
        drag(activity.seekBarB, 1f);
        assertEquals(app.getString(R.string.sNoAgree), shownMessage());
        assertEquals(1, systemInt(Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void menuOpensTheStorePageAndThePrivacyForm() {
        MainActivity activity = launch();
        activity.b_menu.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        // The privacy item is visible because the consent information reports privacy options as
        // required.
        assertTrue(popup.getMenu().findItem(R.id.menu_app_privacy).isVisible());
        // Calls the popup's listener directly with each item instead of tapping the menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_app_apps));
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().startsWith("https://play.google.com/store/apps/dev?id="));

        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_app_privacy));
        // The privacy options form appears as a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rateAsksOnTheFifthLaunchUntilRated() {
        // Launches 1 to 4 are counted but never reach a multiple of 5.
        for (int i = 0; i < 4; i++) {
            launch();
        }
        assertNull(shownMessage());
        launch();
        assertEquals(app.getString(R.string.sRateMessage), shownMessage());
        clickShown(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.calretix.Setting", nextStarted().getDataString());
        // Once rated, launches 6 to 10 show no dialog, even the tenth, which is a multiple of 5.
        for (int i = 0; i < 5; i++) {
            launch();
            assertNull(shownMessage());
        }
    }

    @Test
    public void keyValueStoreUpsertsAndAVersionBumpReseeds() {
        launch();
        SQLiteDatabase db = MainActivity.mDBHelper.getWritableDatabase();
        assertNull(MainActivity.mDBHelper.getKeyData(db, "Missing"));
        MainActivity.mDBHelper.putKeyData(db, "MaxL", "it's 120");
        // The apostrophe comes back stored as a backtick.
        assertEquals("it`s 120", MainActivity.mDBHelper.getKeyData(db, "MaxL"));
        db.close();

        // Opening with a higher version makes the helper upgrade: MaxL is back to its seeded 100
        // and RunCount is gone.
        MyDBHelper bumped = new MyDBHelper(app, MyDBHelper.dbNm, null, MyDBHelper.dbVer + 1);
        db = bumped.getWritableDatabase();
        assertEquals("100", bumped.getKeyData(db, "MaxL"));
        assertNull(bumped.getKeyData(db, "RunCount"));
        db.close();
    }

    @Test
    public void cursorToJsonGivesOneObjectPerRowAndYesNo() throws Exception {
        launch();
        SQLiteDatabase db = MainActivity.mDBHelper.getReadableDatabase();
        // Ordering by _id fixes the row order, so MaxL comes first and Unit second.
        JSONArray rows = new JSONArray(Common.CursorToJson(
                db.rawQuery("SELECT key, data FROM SoundLevelMeterConfig WHERE key IN (?, ?) ORDER BY _id", new String[] {"MaxL", "Unit"})));
        assertEquals(2, rows.length());
        assertEquals("MaxL", rows.getJSONObject(0).getString("key"));
        assertEquals("m", rows.getJSONObject(1).getString("data"));
        // A query with no rows gives an empty JSON array.
        assertEquals("[]", Common.CursorToJson(db.rawQuery("SELECT key FROM SoundLevelMeterConfig WHERE key IS NULL", null)));
        assertEquals("Y", Common.toStringYN(true));
        assertEquals("N", Common.toStringYN(false));
    }
}
