/*
 * Opens and versions the SQLite database KLib.db with four tables and hands out one shared helper
 * instance. Callers get readable and writable handles that retry on failure, plus a close routine
 * that also ends any open transaction. Data-access code synchronizes on LOCK around open, query
 * and close, so those steps on the shared connection do not interleave. Version 2 adds two text
 * columns to keplerInfo for databases created at version 1.
 */
package com.zenlavex.lib.kepler.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenlavex.lib.kepler.util.LibLog;

/**
 * 数据库类
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Monitor object for data-access code. MessageDao takes it around every database call.
     */
    public static final String LOCK = "lock";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases.
     */
    private static final int DATABASE_VERSION = 2;// 2 is version
    public static final String DATABASE_NAME = "KLib.db";

    // table
    public static final String TABLE_ALARMRECORD = "alarmRecord";//SOS报警记录
    public static final String TABLE_GASCONCENTRATION = "gasConcentration";//气浓度
    public static final String TABLE_KEPLERINFO = "keplerInfo";//保存主机基本信息
    public static final String TABLE_MESSAGE = "message";

    private static String TAG = "DBHelder";
    private static DBHelper helper = null;

    public static DBHelper getInstance(Context context) {
        // The unsynchronized check skips locking once the helper exists. init checks again under
        // the class lock, so only one helper is built.
        if (helper == null) {
            init(context);
        }
        return helper;
    }

    private static synchronized void init(Context context) {
        if (helper == null) {
            helper = new DBHelper(context);
        }
    }

    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LibLog.d(TAG, "onCreate()-create db");
        // This keplerInfo schema already includes SoftwareVersion and hardwareVersion. A fresh
        // install at version 2 therefore never runs the ALTER statements in onUpgrade.
        db.execSQL("create table keplerInfo (uid text primary key not null , name text ,password text ,model text ,battary text ,"
                + "battaryTime long ,timeZone integer ,dst integer ,time long , startTime long ,duration integer ,"
                + "SoftwareVersion text ,hardwareVersion text );");

        db.execSQL("create table gasConcentration (uid text, timeType integer ,gasValue integer ,gasLevel integer ,"
                + "coValue integer ,coLevel integer ,cancelAlarm integer ,time long );");

        db.execSQL("create table alarmRecord (uid text not null , time long ,value integer, level integer, "
                + "read integer, push integer, type integer );");

        // The message table has no primary key. MessageDao identifies its rows by all five value
        // columns.
        db.execSQL("create table message (uid text not null , time long ,value integer, read integer, level integer, "
                + "messageType integer );");
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 当本地库版本小于2，给KeplerInfo表增加两个字段
        switch (newVersion) {
            // The switch is on newVersion, so going from 1 to 2 runs the two ALTER statements. Any
            // other newVersion matches no case and changes nothing.
            case 2:
                String sql = "ALTER TABLE " + DBHelper.TABLE_KEPLERINFO + " ADD column SoftwareVersion text";
                db.execSQL(sql);
                sql = "ALTER TABLE " + DBHelper.TABLE_KEPLERINFO + " ADD column hardwareVersion text";
                db.execSQL(sql);
                break;
        }
    }

    public SQLiteDatabase getReadDb() {
        SQLiteDatabase sqLiteDatabase = null;
        // Makes up to three attempts, sleeping 200 ms after each failure, so about 600 ms of
        // waiting at most. If all three fail the method returns null, which callers must check.
        for (int i = 0; i < 3; i++) {
            try {
                sqLiteDatabase = getReadableDatabase();
                break;
            } catch (Exception e) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                }
            }
        }
        return sqLiteDatabase;
    }

    public SQLiteDatabase getWriteDb() {
        SQLiteDatabase sqLiteDatabase = null;
        // Uses the same retry scheme as getReadDb but also prints each failure. Returns null after
        // three failed attempts.
        for (int i = 0; i < 3; i++) {
            try {
                sqLiteDatabase = getWritableDatabase();
                break;
            } catch (Exception e) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                }
                e.printStackTrace();
            }
        }
        return sqLiteDatabase;
    }

    /**
     * Either argument may be null; the database is closed before the cursor. A transaction that an
     * exception left open ends first, rolled back unless it was marked successful.
     */
    public static void close(SQLiteDatabase db, Cursor c) {
        if (db != null) {
            // endTransaction throws when no transaction is active, so it is called only on an open
            // database that is inside one.
            if (db.isOpen() && db.inTransaction()) {
                db.endTransaction();
            }
            db.close();
        }
        if (c != null) {
            c.close();
        }
    }
}
