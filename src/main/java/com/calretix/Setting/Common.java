package com.calretix.Setting;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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

    // Returns the cursor's rows as a JSON array, one object per row mapping each column's name
    // to its string value.
    public static String CursorToJson(Cursor cursor){
        JSONArray rows = new JSONArray();
        while (cursor.moveToNext()) {
            JSONObject row = new JSONObject();
            for(int i=0 ; i < cursor.getColumnCount() ; i++){
                try {
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            rows.put(row);
        }
        return rows.toString();
    }
}
