/*
 * Saves and reads one countdown per gateway uid in the countdown table through the shared
 * DBHelper, converting with getContentValues and getCountDown. Both public methods lock on the
 * interned literal "lock", the same monitor AlarmRecordDao uses, and they print exceptions instead
 * of throwing them.
 */
package com.zenlavex.lib.kepler.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlavex.lib.kepler.bo.CountDown;
import com.zenlavex.lib.kepler.data.DBHelper;

/**
 * 倒计时数据访问层.
 */
@Deprecated
public class CountDownDao {
    private DBHelper helper;

    public CountDownDao(Context cxt) {
        helper = DBHelper.getInstance(cxt);
    }

    /**
     * 添加倒计时
     *
     * @param countDown 倒计时
     */
    public void insCountDown(CountDown countDown) {
        // A uid keeps one row: its earlier countdown is deleted before the new one is added.
        if (countDown == null) {
            return;
        }
        synchronized ("lock") {
            SQLiteDatabase db = null;
            try {
                db = helper.getWriteDb();
                db.delete("countdown", "uid = ?", new String[]{countDown.getUid()});
                // getContentValues cannot return null here because a null countDown has already
                // returned above.
                db.insert("countdown", null, getContentValues(null, countDown));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, null);
            }
        }
    }

    /**
     * 查询倒计时
     *
     * @param uid 网关ID
     */
    public CountDown selCountDown(String uid) {
        // Only null is rejected; an empty uid is still queried, and if no row matches, null is
        // returned.
        if (uid == null) {
            return null;
        }
        synchronized ("lock") {
            CountDown countDown = null;
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadDb();
                cursor = db.rawQuery("select * from countdown where uid = ?", new String[]{uid});
                // insCountDown keeps at most one row per uid.
                if (cursor.moveToFirst()) {
                    countDown = getCountDown(cursor);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, cursor);
            }
            return countDown;
        }
    }

    /**
     * Returns null for a null countDown; otherwise fills a new or cleared ContentValues with uid,
     * startTime and duration.
     */
    private ContentValues getContentValues(ContentValues cv, CountDown countDown) {
        if (countDown == null) {
            return null;
        }
        if (cv == null) {
            cv = new ContentValues();
        } else {
            cv.clear();
        }

        cv.put("uid", countDown.getUid());
        cv.put("startTime", countDown.getStartTime());
        cv.put("duration", countDown.getDuration());
        return cv;
    }

    /**
     * Reads uid, startTime and duration by column name from the cursor's current row.
     */
    private CountDown getCountDown(Cursor cursor) {
        String uid = cursor.getString(cursor.getColumnIndex("uid"));
        long startTime = cursor.getLong(cursor.getColumnIndex("startTime"));
        int duration = cursor.getInt(cursor.getColumnIndex("duration"));
        CountDown countDown = new CountDown();
        countDown.setUid(uid);
        countDown.setStartTime(startTime);
        countDown.setDuration(duration);
        return countDown;
    }
}
