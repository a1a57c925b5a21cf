package com.calretix.Setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by MainActivity for Wi-Fi, network, ringer and configuration broadcasts; each one
 * re-reads the panel.
 */
public class SettingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (MainActivity.mThis != null) {
            MainActivity.mThis.refreshStates();
        }
    }
}
