/*
 * Stores and queries alarm records in the SQLite table alarmRecord through the shared DBHelper,
 * turning AlarmRecord objects into rows with getContentValues and rows back into objects with
 * getAlarmRecord. Inserts skip a record when an unpushed row already has the same type, time,
 * value, level, read and uid, and most lookups by gateway uid and type look only at rows with push
 * = 0. Every public method locks on the string literal "lock". Java interns literals, so this one
 * monitor is shared by all instances of this class and of CountDownDao, and their database work
 * runs one call at a time. Failures are printed and turned into an empty or default result rather
 * than thrown.
 */
package com.zenlavex.lib.kepler.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zenlavex.lib.kepler.bo.AlarmRecord;
import com.zenlavex.lib.kepler.data.DBHelper;
import com.zenlavex.lib.kepler.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class AlarmRecordDao {
    /**
     * Obtained from DBHelper.getInstance; each method gets a database from it and hands that
     * database to DBHelper.close when done.
     */
    private DBHelper helper;

    public AlarmRecordDao(Context cxt) {
        helper = DBHelper.getInstance(cxt);
    }

    /**
     * 添加一条警报记录
     * @param alarmRecord 警报记录
     */
    public void insAlarmRecord(AlarmRecord alarmRecord) {
        // A null record is ignored without touching the database.
        if (alarmRecord == null) {
            return;
        }
        synchronized ("lock") {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getWriteDb();
                db.beginTransaction();
                // The lookup compares every stored field except push with the new record and looks
                // only at rows with push = 0. Inserting the same unpushed record twice therefore
                // leaves one row, while a matching row whose push is 1 does not block the insert.
                // The uid is bound as a parameter; the numeric fields are written into the SQL
                // text.
                cursor = db.rawQuery("select * from alarmRecord where type = " +
                        alarmRecord.getType() +
                        " and time = " + alarmRecord.getTime() +
                        " and value = " + alarmRecord.getValue() +
                        " and level = " + alarmRecord.getLevel() +
                        " and read = " + alarmRecord.getRead() +
                        " and uid = ?" +
                        " and push = 0" +
                        " order by time desc", new String[]{String.valueOf(alarmRecord.getUid())});
                // An empty cursor means no duplicate, so the record is written from a newly built
                // ContentValues.
                if (!cursor.moveToFirst()) {
                    db.insert("alarmRecord", null,
                            getContentValues(null, alarmRecord));
                }
                // Marking success before endTransaction commits the check and the insert together.
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on success and on exception, releasing both the cursor and the database.
                DBHelper.close(db, cursor);
            }
        }

    }

    /**
     * 添加一系列警报记录
     * @param alarmRecords 警报记录
     */
    public void insAlarmRecords(List<AlarmRecord> alarmRecords) {
        // A null or empty list returns at once; otherwise the whole list is handled in one
        // transaction.
        if (alarmRecords == null || alarmRecords.size() == 0) {
            return;
        }
        synchronized ("lock") {
            SQLiteDatabase db = null;
            try {
                db = helper.getWriteDb();
                if (db == null) {
                    return;
                }
                db.beginTransaction();
                Cursor cursor;
                // Each record is checked with the same duplicate query as insAlarmRecord. Earlier
                // inserts in this loop are visible inside the transaction, so two identical
                // unpushed records in one list produce a single row.
                for (AlarmRecord alarmRecord : alarmRecords) {
                    cursor = db.rawQuery("select * from alarmRecord where type = " +
                            alarmRecord.getType() +
                            " and time = " + alarmRecord.getTime() +
                            " and value = " + alarmRecord.getValue() +
                            " and level = " + alarmRecord.getLevel() +
                            " and read = " + alarmRecord.getRead() +
                            " and uid = ?" +
                            " and push = 0" +
                            " order by time desc", new String[]{String.valueOf(alarmRecord.getUid())});
                    if (!cursor.moveToFirst()) {
                        db.insert("alarmRecord", null,
                                getContentValues(null, alarmRecord));
                    }
                    // Each cursor is closed inside the loop, so only one is open at a time and the
                    // finally block passes null for the cursor.
                    cursor.close();
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, null);
            }
        }
    }

    /**
     * 查询警报记录
     * @param uid 网关ID
     */
    public List<AlarmRecord> selAlarmRecords(String uid) {
        // An empty uid yields null, while an unavailable database yields an empty list, so callers
        // can tell the two apart.
        if (StringUtil.isEmpty(uid)) {
            return null;
        }
        synchronized ("lock") {
            List<AlarmRecord> list = new ArrayList<>();
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadDb();
                if (db == null || !db.isOpen()) {
                    return list;
                }
                db.beginTransaction();
                StringBuilder sql = new StringBuilder(
                        "select * from alarmRecord where uid = ?");
                //查询排序
                sql.append(" order by time desc");
                //获取游标
                cursor = db.rawQuery(sql.toString(), new String[]{uid});
                // getAlarmRecord reads the row at the cursor's current position, so it is called
                // once per step.
                while (cursor.moveToNext()) {
                    list.add(getAlarmRecord(cursor));
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, cursor);
            }
            return list;
        }
    }

    /**
     * 查询所有警报记录
     * @return 警报记录列表
     */
    public List<AlarmRecord> selAllAlarmRecords() {
        // Unlike the uid overloads, this reads the records of every gateway with no push filter,
        // newest first; an unavailable database gives an empty list.
        synchronized ("lock") {
            List<AlarmRecord> list = new ArrayList<>();
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadDb();
                if (db == null || !db.isOpen()) {
                    return list;
                }
                db.beginTransaction();
                StringBuilder sql = new StringBuilder("select * from alarmRecord");
                //查询排序
                sql.append(" order by time desc");
                //获取游标
                cursor = db.rawQuery(sql.toString(), null);
                while (cursor.moveToNext()) {
                    list.add(getAlarmRecord(cursor));
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, cursor);
            }
            return list;
        }
    }

    /**
     * 查询警报记录
     * @param uid  网关ID
     * @param type 警报类型
     */
    public List<AlarmRecord> selAlarmRecords(String uid, int type) {
        if (StringUtil.isEmpty(uid)) {
            return null;
        }
        synchronized ("lock") {
            List<AlarmRecord> list = new ArrayList<>();
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadDb();
                if (db == null || !db.isOpen()) {
                    return list;
                }
                // Only unpushed records of the given type are returned, newest first; this
                // overload opens no transaction.
                StringBuilder sql = new StringBuilder(
                        "select * from alarmRecord where type = " + type
                                + " and push = 0 and uid = ? order by time desc");
                //获取游标
                cursor = db.rawQuery(sql.toString(), new String[]{uid});
                while (cursor.moveToNext()) {
                    list.add(getAlarmRecord(cursor));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, cursor);
            }
            return list;
        }
    }

    /**
     * 获取最新的警报记录的时间
     * @param uid  网关ID
     * @param type 警报类型
     */
    public long selAlarmRecordLatestTime(String uid, int type) {
        // An empty uid returns -1 while an unavailable database returns 0, so the two failures
        // give different values.
        if (StringUtil.isEmpty(uid)) {
            return -1;
        }
        long maxTime = 0;
        synchronized ("lock") {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadDb();
                if (db == null || !db.isOpen()) {
                    return maxTime;
                }
                // An aggregate without GROUP BY always yields exactly one row, so moveToFirst
                // succeeds even when no unpushed record matches; the column is then SQL NULL.
                String sql = "select max(time)" + " from " + "alarmRecord"
                        + " where type = " + type
                        + " and push = 0 and uid = ?";
                cursor = db.rawQuery(sql, new String[]{uid});
                if (cursor.moveToFirst()) {
                    maxTime = cursor.getLong(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, cursor);
            }
        }
        return maxTime;
    }

    /**
     * 获取最早的警报记录的时间
     * @param uid  网关ID
     * @param type 警报类型
     */
    public long selAlarmRecordOldestTime(String uid, int type) {
        // Seconds since the epoch, used as the fallback result; for example 5,250 ms becomes 5.
        long currentTime = System.currentTimeMillis() / 1000;
        if (StringUtil.isEmpty(uid)) {
            return currentTime;
        }
        synchronized ("lock") {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadDb();
                if (db == null || !db.isOpen()) {
                    return currentTime;
                }
                // Like max(time) above, min(time) always produces one row. The currentTime
                // fallback is therefore reached only through an empty uid, an unavailable database
                // or an exception.
                String sql = "select min(time)" + " from " + "alarmRecord"
                        + " where type = " + type
                        + " and push = 0 and uid = ?";
                cursor = db.rawQuery(sql, new String[]{uid});
                if (cursor.moveToFirst()) {
                    // Returning here still runs the finally block, so the cursor and database are
                    // closed.
                    return cursor.getLong(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, cursor);
            }
        }
        return currentTime;
    }

    /**
     * 查询未读警报记录数量
     * @return 未读警报记录数量
     */
    public int selNotReadCount() {
        synchronized ("lock") {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadDb();
                if (db == null || !db.isOpen()) {
                    return 0;
                }
                //警报记录查询语句
                String sql = "select count(*) from alarmRecord where read=0";
                //获取游标
                cursor = db.rawQuery(sql, null);
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, cursor);
            }
            return 0;
        }
    }

    /**
     * 查询未读警报记录数量
     * @param uid 网关ID
     * @return 未读警报记录数量
     */
    public int selNotReadCount(String uid) {
        synchronized ("lock") {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadDb();
                if (db == null || !db.isOpen()) {
                    return 0;
                }
                //警报记录查询语句
                String sql = "select count(*) from alarmRecord" +
                        " where uid = ?" +
                        " and read=0";
                //获取游标
                cursor = db.rawQuery(sql, new String[]{String.valueOf(uid)});
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, cursor);
            }
            return 0;
        }
    }

    /**
     * 更新警报状态
     * @param uid  网关ID
     * @param time 警报时间
     * @param type 警报类型
     * @param read 1 读过  0 没读
     */
    public void updRead(String uid, long time, int type, int read) {
        synchronized ("lock") {
            SQLiteDatabase db = null;
            try {
                db = helper.getWriteDb();
                ContentValues cv = new ContentValues();
                cv.put("read", read);

                // Every row matching the gateway, time and type is changed, whatever its value,
                // level or push.
                String whereClause = "uid=? and time=? and type=?";
                String[] whereArgs = {uid, String.valueOf(time), String.valueOf(type)};
                db.update("alarmRecord", cv, whereClause, whereArgs);
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, null);
            }
        }
    }

    /**
     * 判断是否存在某个类型的警报
     * @param uid       网关ID
     * @param alarmType 警报类型
     * @return 存在返回true
     */
    public boolean isExistAlarm(String uid, int alarmType) {
        boolean exist = false;
        synchronized ("lock") {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadDb();
                if (db == null || !db.isOpen()) {
                    return exist;
                }
                // Only the time column is fetched because the method just checks whether any
                // unpushed row of this type exists.
                StringBuilder sql = new StringBuilder(
                        "select time from alarmRecord where type = " + alarmType
                                + " and push = 0" + " and uid = ?");
                //获取游标
                cursor = db.rawQuery(sql.toString(), new String[]{String.valueOf(uid)});
                // moveToFirst is true exactly when the query returned at least one row.
                exist = cursor.moveToFirst();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, cursor);
            }
            return exist;
        }
    }

    /**
     * 生成警报记录的ContentValues
     *
     * @param cv          可复用的ContentValues，为空时新建
     * @param alarmRecord 警报记录
     * @return ContentValues
     */
    private ContentValues getContentValues(ContentValues cv, AlarmRecord alarmRecord) {
        // Both insert paths pass null, so a new ContentValues is built each time; a passed-in
        // instance is cleared so no earlier columns carry into the row.
        if (cv == null) {
            cv = new ContentValues();
        } else {
            cv.clear();
        }
        cv.put("uid", alarmRecord.getUid());
        cv.put("time", alarmRecord.getTime());
        cv.put("value", alarmRecord.getValue());
        cv.put("level", alarmRecord.getLevel());
        cv.put("type", alarmRecord.getType());
        cv.put("read", alarmRecord.getRead());
        // push is stored as given, though the duplicate check before an insert looks only at rows
        // with push = 0.
        cv.put("push", alarmRecord.getPush());
        return cv;
    }

    /**
     * 从游标读取警报记录
     *
     * @param cursor 游标
     * @return 警报记录
     */
    private AlarmRecord getAlarmRecord(Cursor cursor) {
        // Columns are looked up by name, so their order in select * does not matter; the values
        // come from the cursor's current row.
        String uid = cursor.getString(cursor.getColumnIndex("uid"));
        long time = cursor.getLong(cursor.getColumnIndex("time"));
        int value = cursor.getInt(cursor.getColumnIndex("value"));
        int level = cursor.getInt(cursor.getColumnIndex("level"));
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        int read = cursor.getInt(cursor.getColumnIndex("read"));
        int push = cursor.getInt(cursor.getColumnIndex("push"));
        AlarmRecord alarmRecord = new AlarmRecord();
        alarmRecord.setUid(uid);
        alarmRecord.setTime(time);
        alarmRecord.setValue(value);
        alarmRecord.setLevel(level);
        alarmRecord.setType(type);
        alarmRecord.setRead(read);
        alarmRecord.setPush(push);
        return alarmRecord;
    }
}
