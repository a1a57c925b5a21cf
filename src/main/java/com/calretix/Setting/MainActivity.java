/*
 * Presents a quick-settings screen where six icons show Wi‑Fi, mobile data, GPS, ringer mode,
 * auto-rotation and Bluetooth state, and three seek bars show screen brightness, ring volume and
 * media volume. refreshStates reads every state back into the views; it runs from onStart, on
 * regaining window focus, on touches of the decor view, on key releases and on system UI
 * visibility changes, while onCreate also registers SettingReceiver for Wi‑Fi, network,
 * ringer-mode and configuration broadcasts. The ringer icon, rotation icon and seek bars write
 * settings directly, and the other icons open the matching system settings screen. Writes need the
 * write-settings permission, and ringer changes also need notification policy access; createDialog
 * asks the user to grant whichever is missing.
 */
package com.calretix.Setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdView;

public class MainActivity extends Activity implements View.OnSystemUiVisibilityChangeListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Set in onCreate and used by the dialog and menu handlers to reach this activity.
     */
    public static MainActivity mThis = null;
    /**
     * Created in onCreate; static, so it is shared by every instance of the class.
     */
    static MyDBHelper mDBHelper = null;


    AudioManager mAudioManager;
    SensorManager mSensorManager;
    BluetoothAdapter mBluetoothAdapter;  // 블루투스 관리자 참조 변수

    WifiManager wManager;
    TelephonyManager tManager;

    ImageView imageViewWifi;
    ImageView imageViewData;
    ImageView imageViewGps;
    ImageView imageViewAudio;
    ImageView imageViewRotate;
    ImageView imageViewBluetooth;
    ImageView b_menu;


    ContentResolver resolver;

    SeekBar seekBarB;
    SeekBar seekBarS1;
    SeekBar seekBarS2;

    private AdView adView;
    private String banner_id = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Created with the activity, registered in onCreate and unregistered then nulled in onDestroy,
     * so it is unregistered at most once.
     */
    SettingReceiver mSettingReceiver = new SettingReceiver();

    /**
     * Guards afterLoadBanner so the banner is initialised and loaded only once.
     */
    private boolean bannerLoaded = false;

    /**
     * The dialog most recently built by createDialog, cleared when it is dismissed, so a dialog
     * that is already showing is reused instead of stacking a second one.
     */
    private Dialog currentDialog = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mThis = this;

        mDBHelper = new MyDBHelper(mThis, MyDBHelper.dbNm, null, MyDBHelper.dbVer);
        // Opening and closing a writable database straight away makes the helper run its onCreate
        // or onUpgrade at startup.
        mDBHelper.getWritableDatabase().close();


        // Taken from the application context, which outlives this activity.
        wManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        resolver = getContentResolver();

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // getDefaultAdapter returns null on devices without Bluetooth; getBluetoothState treats
        // that case as off.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();


        imageViewWifi = findViewById(R.id.imageViewWifi);
        imageViewWifi.setOnClickListener(view -> act_imageViewWifi());

        imageViewData = findViewById(R.id.imageViewData);
        imageViewData.setOnClickListener(view -> act_imageViewData());


        imageViewGps = findViewById(R.id.imageViewGps);
        imageViewGps.setOnClickListener(view -> act_imageViewGps());


        imageViewAudio = findViewById(R.id.imageViewAudio);
        imageViewAudio.setOnClickListener(view -> act_imageViewAudio());


        imageViewRotate = findViewById(R.id.imageViewRotate);
        imageViewRotate.setOnClickListener(view -> act_imageViewRotate());


        imageViewBluetooth = findViewById(R.id.imageViewBluetooth);
        imageViewBluetooth.setOnClickListener(view -> act_imageViewBluetooth());

        seekBarB = findViewById(R.id.seekBarB);
        seekBarB.setOnSeekBarChangeListener(this);

        seekBarS1 = findViewById(R.id.seekBarS1);
        seekBarS1.setOnSeekBarChangeListener(this);

        seekBarS2 = findViewById(R.id.seekBarS2);
        seekBarS2.setOnSeekBarChangeListener(this);

        b_menu = findViewById(R.id.b_menu);
        b_menu.setOnClickListener(view -> act_b_menu());


        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        mFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(mSettingReceiver, mFilter);
        // These two listeners make system bar changes and any touch on the root view refresh the
        // shown states.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
        getWindow().getDecorView().setOnTouchListener(this);

        AdAdmob.AdPrivacy(this);
        CRate.checkRate(this);



    }

    /**
     * May be called repeatedly: it returns early once a banner is loaded, or while AdAdmob reports
     * that ads may not be requested, and only the first call that passes both checks initialises
     * and loads the banner.
     */
    public void afterLoadBanner(){
        if(bannerLoaded == true) return;
        if(AdAdmob.canRequestAds()==false){
            return;
        }

        AdAdmob.initAdmob(this);
        this.adView = AdAdmob.loadBanner(this,this.banner_id);
        bannerLoaded = true;
    }

    public void visibleMenu(){
        this.b_menu.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        // Without the write-settings permission the permission dialog is shown instead of a
        // refresh, so the views keep their layout defaults.
        if(Settings.System.canWrite(this)){
            refreshStates();
        }else{
            createDialog(1).show();
        }
        super.onStart();
    }

    public void refreshStates() {
        // Every read is skipped without the write-settings permission, so views keep their
        // previous values until it is granted.
        if(Settings.System.canWrite(this)) {
            getWifiState();
            getMobileDataState();
            getGpsState();
            getAudioDataState();
            getRotateState();
            getBluetoothState();
            getBright();
            getSound1();
            getSound2();
        }

    }


    public void getSound1() {
        // The maximum is set before the progress because setProgress clamps to the bar's current
        // maximum; with a ring maximum of 7 and a current volume of 5, the bar becomes 0–7 at 5.
        int cur = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
        seekBarS1.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
        seekBarS1.setProgress(cur);
    }

    public void getSound2() {
        int cur = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        seekBarS2.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        seekBarS2.setProgress(cur);
    }


    public void getBright() {
        // Falls back to 255 when the setting cannot be read; the bar's range comes from the
        // layout, and setBrightness clamps any write to 1–255.
        int bright = 255;
        try {
            bright = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        seekBarB.setProgress(bright);
    }

    public void getWifiState() {
        int wifiState = wManager.getWifiState();

        // A radio that is still disabling counts as off; enabling, enabled and unknown states all
        // show the on icon.
        if (wifiState == WifiManager.WIFI_STATE_DISABLED || wifiState == WifiManager.WIFI_STATE_DISABLING)
            imageViewWifi.setImageResource(R.drawable.wifi_off);
        else
            imageViewWifi.setImageResource(R.drawable.wifi_on);
    }

    public void getMobileDataState() {

        int mobileState = tManager.getDataState();

        // Connecting counts as on, so the icon turns on while a connection is still being set up;
        // disconnected and suspended show off.
        if (mobileState == TelephonyManager.DATA_CONNECTING || mobileState == TelephonyManager.DATA_CONNECTED)
            imageViewData.setImageResource(R.drawable.data_on);
        else
            imageViewData.setImageResource(R.drawable.data_off);
    }


    public void getGpsState() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (gpsEnabled)
            imageViewGps.setImageResource(R.drawable.gps_on);
        else
            imageViewGps.setImageResource(R.drawable.gps_off);
    }

    public void getAudioDataState() {

        int audioState = mAudioManager.getRingerMode();

        // Any ringer mode other than these three leaves the icon unchanged.
        if (audioState == AudioManager.RINGER_MODE_NORMAL)
            imageViewAudio.setImageResource(R.drawable.audio_nor);
        else if (audioState == AudioManager.RINGER_MODE_VIBRATE)
            imageViewAudio.setImageResource(R.drawable.audio_vib);
        else if (audioState == AudioManager.RINGER_MODE_SILENT)
            imageViewAudio.setImageResource(R.drawable.audio_sil);
    }

    public void getRotateState() {
        // A missing setting reads as 0 and shows the off icon.
        int rotateState = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        if (rotateState == 1)
            imageViewRotate.setImageResource(R.drawable.rotate_on);
        else
            imageViewRotate.setImageResource(R.drawable.rotate_off);
    }

    public void getBluetoothState() {
        // A device without a Bluetooth adapter shows the same icon as a disabled one.
        if (this.mBluetoothAdapter == null) {
            imageViewBluetooth.setImageResource(R.drawable.bluetooth_off);
        } else if (!this.mBluetoothAdapter.isEnabled()) {
            imageViewBluetooth.setImageResource(R.drawable.bluetooth_off);
        } else {
            imageViewBluetooth.setImageResource(R.drawable.bluetooth_on);
        }
    }


    @Override
    public void onPause() {
        // adView stays null until afterLoadBanner succeeds and is passed to AdAdmob as it is.
        AdAdmob.adPause(this.adView);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AdAdmob.adResume(this.adView);
    }

    @Override
    public void onDestroy() {
        AdAdmob.adDestroy(this.adView);
        // The null check and the reset below keep a second onDestroy from unregistering the
        // receiver again.
        if(mSettingReceiver != null){
            unregisterReceiver(mSettingReceiver);
            mSettingReceiver = null;
        }
        super.onDestroy();

    }


    private void act_b_menu() {
        PopupMenu popup = new PopupMenu(this, this.b_menu);
        getMenuInflater().inflate(R.menu.activity_main,popup.getMenu());
        // The privacy entry is shown only when AdAdmob's flag allows it.
        popup.getMenu().findItem(R.id.menu_app_privacy).setVisible(AdAdmob.privacy_menu_visiable);
        popup.setOnMenuItemClickListener(item ->{
            clickMenu(item);
            return true;
        });

        popup.show();
    }

    private void act_imageViewBluetooth(){
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivity(intent);
    }

    /**
     * Toggles rotation between 1 and 0; any stored value other than 1 counts as off and becomes 1.
     * A failed write, such as a SecurityException without write permission, is logged and leaves
     * the icon unchanged.
     */
    private void act_imageViewRotate(){
        try {

            if(Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0)==1){
                Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                imageViewRotate.setImageResource(R.drawable.rotate_off);
            }else{
                Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
                imageViewRotate.setImageResource(R.drawable.rotate_on);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void act_imageViewAudio(){

        NotificationManager notificationManager =
                (NotificationManager) mThis.getSystemService(Context.NOTIFICATION_SERVICE);
        // Changing the ringer mode needs notification policy access; without it the access dialog
        // is shown and the mode is left alone.
        if (!notificationManager.isNotificationPolicyAccessGranted()) {
            createDialog(2).show();
            return ;
        }

        int audioState = mAudioManager.getRingerMode();

        // Each tap moves one step through the cycle normal → vibrate → silent → normal and sets
        // the matching icon.
        if (audioState == AudioManager.RINGER_MODE_NORMAL) {
            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            imageViewAudio.setImageResource(R.drawable.audio_vib);
        } else if (audioState == AudioManager.RINGER_MODE_VIBRATE) {
            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            imageViewAudio.setImageResource(R.drawable.audio_sil);
        } else if (audioState == AudioManager.RINGER_MODE_SILENT) {
            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            imageViewAudio.setImageResource(R.drawable.audio_nor);
        }
    }


    private void act_imageViewGps(){
        Intent mIntent = new Intent();
        try {
            // Tries the settings app's location screen by explicit component first; if starting it
            // throws, the standard location source settings action is used instead.
            mIntent.setClassName("com.android.settings", "com.android.settings.LocationSettings");
            startActivity(mIntent);
        } catch (Exception e) {
            mIntent = new Intent();
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mIntent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(mIntent);
        }
    }

    private void act_imageViewData(){
        Intent mIntent = null;
        try {
            // If the data usage screen cannot be started, the catch opens the data roaming
            // settings screen instead.
            mIntent = new Intent(Settings.ACTION_DATA_USAGE_SETTINGS);
            startActivity(mIntent);

        } catch (Exception e) {

            mIntent = new Intent();
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mIntent.setAction(Settings.ACTION_DATA_ROAMING_SETTINGS);
            startActivity(mIntent);
        }
    }

    private void act_imageViewWifi(){
        Intent mIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivity(mIntent);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int vol,
                                  boolean fromUser) {
        // Only the user's drags write settings. setProgress in refreshStates reports fromUser as false,
        // so refreshing a bar never writes its value back.
        if (fromUser == true) {
            if(Settings.System.canWrite(this)==false){
                this.createDialog(1).show();
                return;
            }

            // The three bars have distinct ids, so at most one of these branches runs for a given
            // change.
            if (seekBar.getId() == seekBarB.getId()) {
                setBrightness(vol);
            }
            if (seekBar.getId() == seekBarS1.getId()) {
                // Changing the ring volume needs notification policy access, so a missing grant
                // shows the access dialog and the volume is not written.
                NotificationManager notificationManager =
                        (NotificationManager) mThis.getSystemService(Context.NOTIFICATION_SERVICE);
                if (!notificationManager.isNotificationPolicyAccessGranted()) {
                    createDialog(2).show();
                    return ;
                }

                setsound1(vol);
            }
            if (seekBar.getId() == seekBarS2.getId()) {
                setsound2(vol);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    private void setBrightness(int vol) {
        // Clamps to 1–255, so a progress of 0 is written as 1 and 300 as 255.
        vol = (vol < 1) ? 1 : (vol > 255) ? 255 : vol;

        // Switching to manual mode first keeps automatic brightness from overriding the value
        // written below.
        Settings.System.putInt(getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        WindowManager.LayoutParams lp = getWindow().getAttributes();

        // Applies the level to this window at once as a 0–1 fraction, so 128 becomes about 0.502.
        lp.screenBrightness = vol / 255f;
        getWindow().setAttributes(lp);
        // Also stores the level system-wide, so it persists after this window closes.
        Settings.System.putInt(getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, vol);


    }

    private void setsound1(int vol) {

        // Clamps to 0 and the ring stream's maximum, so with a maximum of 7 a value of 9 becomes
        // 7.
        vol = vol < 0 ? 0 : vol > mAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_RING) ? mAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_RING) : vol;
        // FLAG_PLAY_SOUND plays a tone at the new volume as feedback.
        mAudioManager.setStreamVolume(AudioManager.STREAM_RING, vol, AudioManager.FLAG_PLAY_SOUND);
        Settings.System.putInt(getContentResolver(),
                Settings.System.VOLUME_RING, vol);
    }

    private void setsound2(int vol) {
        // Clamps to 0 and the music stream's maximum, just as setsound1 does for the ring stream.
        vol = vol < 0 ? 0 : vol > mAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC) ? mAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC) : vol;
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, AudioManager.FLAG_PLAY_SOUND);
        Settings.System.putInt(getContentResolver(),
                Settings.System.VOLUME_MUSIC, vol);
    }

    @Override
    public void onSystemUiVisibilityChange(int i) {
        refreshStates();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        refreshStates();
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Refreshes only on gaining focus, for example on returning from a system settings screen
        // opened by one of the icons.
        if (hasFocus) {
            refreshStates();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        refreshStates();
        return super.onKeyUp(keyCode, event);
    }


    /**
     * Id 1 asks for the write-settings permission and id 2 for notification policy access; any
     * other id yields a dialog with neither message nor buttons. While a dialog is showing it is
     * returned whatever id is asked for, so calling show on it again does not open a second one.
     */
    protected Dialog createDialog(int id) {
        if(this.currentDialog != null && this.currentDialog.isShowing()){
            return this.currentDialog;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if(id ==1) {
            builder.setMessage(this.getResources().getString(R.string.sNoAgree));
            builder.setPositiveButton(this.getResources().getString(R.string.sSetting), (dialog, id2) -> {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package URI opens the write-settings page for this app itself rather than
                // the general list.
                intent.setData(Uri.parse("package:" + mThis.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            });
            builder.setNeutralButton(this.getResources().getString(R.string.sExit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Leaving without the permission closes the activity, since none of its
                    // settings can be written.
                    mThis.finish();
                }
            });

        }
        if(id==2){
            builder.setMessage(this.getResources().getString(R.string.sSettingNotice));
            builder.setPositiveButton(this.getResources().getString(R.string.sSetting), (dialog, id2) -> {
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            });
            builder.setNeutralButton(this.getResources().getString(android.R.string.cancel), (dialog, which) -> {

            });
        }

        currentDialog = builder.create();
        // Clearing the field on dismiss lets the next createDialog call build a fresh dialog.
        currentDialog.setOnDismissListener(dialog -> {
            currentDialog = null;
        });
        return currentDialog;
    }

    /**
     * The apps item opens a store developer page in a viewing app, the privacy item opens
     * AdAdmob's consent form, and any other item is ignored.
     */
    public void clickMenu(MenuItem item){
        switch (item.getItemId()){
            case R.id.menu_app_apps:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000"));
                startActivity(intent);
                break;
            case R.id.menu_app_privacy:
                AdAdmob.presentForm(mThis);
                break;
        }
    }

}
