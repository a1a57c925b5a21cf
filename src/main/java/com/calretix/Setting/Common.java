package com.calretix.Setting;

import android.database.Cursor;

/**
 * Static-only holder; fields are public and non-final, so any caller can reassign them.
 */
public class Common {
    public static String server1 = "http://app-server.example";
    public static int dbVer = 39;

    /**
     * True always yields "Y"; false always yields "N".
     */
    public static String toStringYN(boolean temp){
        return (temp) ? "Y" : "N";
    }

    // Walks the cursor but does not build any JSON yet; always returns an empty string.
    public static String CursorToJson(Cursor cursor){
        while (cursor.moveToNext()) {
            for(int i=0 ; i < cursor.getCount() ; i++){
                cursor.getString(0);
            }
        }
        return "";
    }
}
