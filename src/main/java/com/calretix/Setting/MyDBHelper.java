/*
 * Keeps a small key/value table in SQLite through SQLiteOpenHelper. onCreate builds the table and
 * seeds two keys, and onUpgrade drops and rebuilds it, discarding every stored value when the
 * version rises. putKeyData and getKeyData each read or write one key on a database handle that
 * the caller opens and closes.
 */
package com.calretix.Setting;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDBHelper extends SQLiteOpenHelper {

    /**
     * Raising this value makes onUpgrade drop and re-seed the table on next open.
     */
    public static int dbVer = 2;
    public static  String dbNm = "eonSoundLevelMeter.db";


    public MyDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + "SoundLevelMeterConfig" + "(" +
                " _id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                " key" + " TEXT, " +
                " data" + " TEXT  );"
        );

        putKeyData(db, "MaxL","100");
        putKeyData(db, "Unit","m");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS "+ "SoundLevelMeterConfig" +";");
        onCreate(db);
    }

    /**
     * Looks the key up first, then inserts a new row or updates the existing one. Single quotes in
     * key and data become backticks before being put into the SQL, so "it's" is stored as "it`s".
     */
    public void putKeyData(SQLiteDatabase db, String key, String data){
        String sql = "SELECT data FROM SoundLevelMeterConfig WHERE "+"key" + "=?";
        Cursor cursor = db.rawQuery( sql , new String[]{key});
        if(cursor.getCount() == 0){
            db.execSQL("insert into "+"SoundLevelMeterConfig"+" (key ,data" + ") values  ( '"+key.replaceAll("'","`")+"' , '" +  data.replaceAll("'","`")  +"' );" );
        }else{
            db.execSQL("update "+"SoundLevelMeterConfig"+" set data" + " = '"+ data.replaceAll("'","`") +"'  where key ='"+key.replaceAll("'","`") +"'  ");
        }
        cursor.close();
    }

    /**
     * Returns the data of the first matching row, or null when no row has the key.
     */
    public String getKeyData(SQLiteDatabase db, String key){
        String data = null;

        String sql = "SELECT "+"data"+" FROM "+"SoundLevelMeterConfig"+" WHERE "+"key" + "=?";
        Cursor cursor = db.rawQuery( sql , new String[]{key});
        if(cursor.getCount() == 0){
            cursor.close();
            return null;
        }

        cursor.moveToNext();
        data = cursor.getString(0);
        cursor.close();
        return data;
    }



}
