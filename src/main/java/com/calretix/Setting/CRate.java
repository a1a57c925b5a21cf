/*
 * Counts app launches in the key-value table and shows a rating dialog every fifth launch. The new
 * count is written and the database closed before the check, so a launch counts whether or not the
 * dialog appears. Rate stores a flag that stops all later prompts; Later stores nothing.
 */
package com.calretix.Setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Counts launches in MyDBHelper's table and asks for a rating on every 5th one, until the user
 * has chosen to rate.
 */
public class CRate {

    public static void checkRate(Activity activity) {
        SQLiteDatabase db = MainActivity.mDBHelper.getWritableDatabase();
        String rated = MainActivity.mDBHelper.getKeyData(db, "Rated");
        String count = MainActivity.mDBHelper.getKeyData(db, "RunCount");
        // A missing RunCount means this is the first launch, giving 1. A stored "4" gives 5, and 5
        // % 5 == 0 shows the dialog.
        int runCount = (count == null) ? 1 : Integer.parseInt(count) + 1;
        MainActivity.mDBHelper.putKeyData(db, "RunCount", String.valueOf(runCount));
        db.close();
        // Only a stored value equal to toStringYN(true) suppresses the dialog; any other value, or
        // none, still allows it.
        if (Common.toStringYN(true).equals(rated) || runCount % 5 != 0) {
            return;
        }

        new AlertDialog.Builder(activity)
                .setMessage(R.string.sRateMessage)
                .setPositiveButton(R.string.sRate, (dialog, which) -> {
                    // Opens a new handle because the first one was closed before the dialog was
                    // built.
                    SQLiteDatabase db2 = MainActivity.mDBHelper.getWritableDatabase();
                    MainActivity.mDBHelper.putKeyData(db2, "Rated", Common.toStringYN(true));
                    db2.close();
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + activity.getPackageName())));
                })
                .setNegativeButton(R.string.sLater, null)
                .show();
    }
}
