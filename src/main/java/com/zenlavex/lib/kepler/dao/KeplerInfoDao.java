/*
 * Stores and reads Kepler device rows in the keplerInfo table of the database that DBHelper
 * supplies; deleting a device also clears rows with the same uid from gasConcentration,
 * alarmRecord and message. Each database method opens a database from mHelper inside a block
 * synchronized on the string literal "lock", runs its statements, and passes db and any cursor to
 * DBHelper.close in a finally block. Writes build their columns through getContentValues, and
 * reads map rows back through getKeplerInfo. Caught exceptions are printed, not rethrown, so
 * callers see null, an empty list, false or an unchanged table instead.
 */
package com.zenlavex.lib.kepler.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zenlavex.lib.kepler.bo.KeplerInfo;
import com.zenlavex.lib.kepler.data.DBHelper;
import com.zenlavex.lib.kepler.util.LibLog;
import com.zenlavex.lib.kepler.util.StringUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Kepler 设备DAO类
 */
public class KeplerInfoDao {

    /**
     * Log tag used by the list queries when mHelper returns no readable database.
     */
    private final String TAG = KeplerInfoDao.class.getSimpleName();

    /**
     * Shared helper from DBHelper.getInstance; every method gets a fresh database from it per call
     * and hands it to DBHelper.close before returning.
     */
    private DBHelper mHelper;

    /**
     * Only resolves the helper; no database is opened until a method runs.
     */
    public KeplerInfoDao(Context context) {
        mHelper = DBHelper.getInstance(context);
    }

    /**
     * 插入一个Kepler设备数据
     *
     * @param keplerInfo 将要插入的设备数据
     */
    public void insKeplerInfo(KeplerInfo keplerInfo) {
        // A null argument makes the call a silent no-op rather than an error.
        if (keplerInfo != null) {
            // String literals are interned, so every instance of this DAO locks on the same object
            // and all reads and writes here run one at a time.
            synchronized ("lock") {
                SQLiteDatabase db = null;
                try {
                    db = mHelper.getWriteDb();
                    // A new ContentValues is built because nothing is reused for a single row; the
                    // software and hardware version columns are not part of the inserted values.
                    db.insert("keplerInfo", null, getContentValues(null, keplerInfo));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    DBHelper.close(db, null);
                }
            }
        }
    }

    /**
     * 插入或更新一个Kepler设备数据（更新数据库中的密码和型号，如果表中没有，则插入）
     *
     * @param uid      设备ID
     * @param password 设备密码
     * @param model    设备型号
     */
    public void insPasswordAndModel(String uid, String password, String model) {
        // Without a uid there is no row to match or insert, so nothing happens.
        if (uid != null) {
            synchronized ("lock") {
                SQLiteDatabase db = null;
                Cursor cursor = null;
                try {
                    db = mHelper.getWriteDb();
                    // Reads only the two columns that are compared below, keyed by the device id.
                    cursor = db.rawQuery("select password,model from keplerInfo where uid = ?", new String[]{uid});
                    if (cursor.moveToFirst()) {
                        String sPassword = cursor.getString(cursor.getColumnIndex("password"));
                        String sModel = cursor.getString(cursor.getColumnIndex("model"));
                        // Updates only when a stored value is null or differs; for example, stored
                        // "abc"/"X1" and new "abc"/"X2" update, while stored "abc"/"X1" with the
                        // same input writes nothing. A stored null always triggers the update,
                        // even when the new value is also null.
                        if (sPassword == null || !sPassword.equals(password) || sModel == null || !sModel.equals(model)) {
                            db.execSQL("update keplerInfo set password = ?,model = ? where uid = ?", new Object[]{password, model, uid});
                        }
                    } else {
                        // No row for this uid yet: insert one holding only uid, password and
                        // model, with the other fields taken from a new KeplerInfo.
                        KeplerInfo keplerInfo = new KeplerInfo();
                        keplerInfo.setUid(uid);
                        keplerInfo.setPassword(password);
                        keplerInfo.setModel(model);
                        db.insert("keplerInfo", null, getContentValues(null, keplerInfo));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    DBHelper.close(db, cursor);
                }
            }
        }
    }

    /**
     * 插入多个Kepler设备数据
     *
     * @param keplerInfos 将要插入的设备数据列表
     */
    public void insKeplerInfos(List<KeplerInfo> keplerInfos) {
        // Both a null and an empty list skip the database entirely.
        if (keplerInfos != null && keplerInfos.size() != 0) {
            synchronized ("lock") {
                SQLiteDatabase db = null;
                try {
                    db = mHelper.getWriteDb();
                    // If no open database is returned, the list is dropped without logging.
                    if (db != null && db.isOpen()) {
                        //开启事务
                        db.beginTransaction();
                        // One ContentValues is reused for every row; getContentValues clears it
                        // before refilling, so with three devices there are three inserts but only
                        // one ContentValues.
                        ContentValues cv = new ContentValues();
                        for (KeplerInfo keplerInfo : keplerInfos) {
                            db.insert("keplerInfo", null, getContentValues(cv, keplerInfo));
                        }
                        // Empties the shared ContentValues once the loop has finished.
                        cv.clear();
                        //设置事务标志成功，不设置会自动回滚不提交
                        db.setTransactionSuccessful();
                        // All rows are committed together here, so a failure part way leaves none
                        // of the batch marked successful.
                        db.endTransaction();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    DBHelper.close(db, null);
                }
            }
        }
    }

    /**
     * 根据设备ID更新设备数据
     *
     * @param uid             设备ID
     * @param name            设备名称
     * @param model           设备型号
     * @param timeZone        时区
     * @param dst             夏令时
     * @param time            设备上传的时间
     * @param softwareVersion 软件版本
     * @param hardwareVersion 硬件版本
     * @return 更新后的设备数据
     */
    public KeplerInfo updKeplerInfo(String uid, String name, String model,
                                    int timeZone, int dst, int time, String softwareVersion, String hardwareVersion) {
        // Starts null, but the object built below replaces it before the database is touched, so
        // the caller gets that object back when no row matches or a SQLException is caught.
        KeplerInfo keplerInfo = null;
        synchronized ("lock") {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                keplerInfo = new KeplerInfo();
                keplerInfo.setUid(uid);
                keplerInfo.setName(name);
                keplerInfo.setTimeZone(timeZone);
                keplerInfo.setDst(dst);
                keplerInfo.setTime(time);
                // The returned object keeps its default model when model is empty, even though the
                // update below writes model to the table unchanged.
                if (!StringUtil.isEmpty(model)) {
                    keplerInfo.setModel(model);
                }

                // Only SQLException is caught in this method, so any other failure after this
                // point leaves the method after the finally block runs.
                db = mHelper.getWriteDb();
                //开启事务
                db.beginTransaction();
                String selection = "uid=?";
                String[] selectionArgs = {uid};
                ContentValues values = new ContentValues();
                values.put("name", name);
                values.put("model", model);
                values.put("timeZone", timeZone);
                values.put("dst", dst);
                values.put("time", time);
                // The column is written as "SoftwareVersion"; getKeplerInfo reads it under the
                // same spelling.
                values.put("SoftwareVersion", softwareVersion);
                values.put("hardwareVersion", hardwareVersion);
                db.update("keplerInfo", values, selection, selectionArgs);
                //重新查返回更新后的Kepler
                cursor = db.rawQuery("select * from keplerInfo where uid = ?", new String[]{uid});
                if (cursor.moveToFirst()) {
                    keplerInfo = getKeplerInfo(cursor);
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, cursor);
            }
        }
        // Returns the stored row if found, else the locally built object described above.
        return keplerInfo;
    }

    /**
     * 根据设备ID更新设备名称
     *
     * @param uid     设备ID
     * @param newName 设备名称
     */
    public void updKeplerName(String uid, String newName) {
        // No uid check: an unknown uid updates zero rows and the call returns normally.
        synchronized ("lock") {
            SQLiteDatabase db = null;
            try {
                db = mHelper.getWriteDb();
                ContentValues values = new ContentValues();
                values.put("name", newName);
                String selection = "uid=?";
                String[] selectionArgs = {uid};
                db.update("keplerInfo", values, selection, selectionArgs);
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, null);
            }
        }
    }

    /**
     * 根据设备ID更新设备数据
     *
     * @param uid       设备ID
     * @param name      设备名称
     * @param timeZone  时区
     * @param dst       夏令时
     * @param time      设备上传的时间
     * @param startTime 倒计时开始时间
     * @param duration  倒计时时长
     * @return 更新后的设备数据
     */
    public KeplerInfo updKeplerInfo(String uid, String name, int timeZone, int dst, int time, int startTime, int duration) {
        // Unlike the other overload, this one stays null when no row matches the uid.
        KeplerInfo keplerInfo = null;
        synchronized ("lock") {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = mHelper.getWriteDb();
                //开启事务
                db.beginTransaction();
                ContentValues values = new ContentValues();
                // The uid is written back to the same value it is matched on, so the key does not
                // change.
                values.put("uid", uid);
                values.put("name", name);
                values.put("timeZone", timeZone);
                values.put("dst", dst);
                values.put("time", time);
                values.put("startTime", startTime);
                values.put("duration", duration);

                String selection = "uid=?";
                String[] selectionArgs = {uid};
                // Every column put above is written, including the countdown start and length;
                // model and versions are left as stored.
                db.update("keplerInfo", values, selection, selectionArgs);
                //重新查返回更新后的Kepler
                cursor = db.rawQuery("select * from keplerInfo where uid = ?", new String[]{uid});
                if (cursor.moveToFirst()) {
                    // Overwrites the null only when the uid exists after the update.
                    keplerInfo = getKeplerInfo(cursor);
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, cursor);
            }
        }
        return keplerInfo;
    }

    /**
     * Saves the countdown start and length for one device; a uid with no row updates nothing and
     * raises no error.
     */
    public void updCountdownTime(String uid, int startTime, int duration) {
        synchronized ("lock") {
            SQLiteDatabase db = null;
            try {
                db = mHelper.getWriteDb();
                ContentValues values = new ContentValues();
                // Puts the uid back to the value it is matched on, leaving the key as it was.
                values.put("uid", uid);
                values.put("startTime", startTime);
                values.put("duration", duration);
                String selection = "uid=?";
                String[] selectionArgs = {uid};
                db.update("keplerInfo", values, selection, selectionArgs);
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, null);
            }
        }
    }

    /**
     * Battery level is stored as text next to the time it was reported; getKeplerInfo turns a null
     * level into an empty string.
     */
    public void updBattary(String uid, String battary, long battaryTime) {
        synchronized ("lock") {
            SQLiteDatabase db = null;
            try {
                db = mHelper.getWriteDb();
                ContentValues values = new ContentValues();
                values.put("battary", battary);
                values.put("battaryTime", battaryTime);
                String selection = "uid=?";
                String[] selectionArgs = {uid};
                db.update("keplerInfo", values, selection, selectionArgs);
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, null);
            }
        }
    }

    /**
     * Time is taken as a long here, while updKeplerInfo takes it as an int.
     */
    public void updTimeZone(String uid, int timeZone, int dst, long time) {
        synchronized ("lock") {
            SQLiteDatabase db = null;
            try {
                db = mHelper.getWriteDb();
                ContentValues values = new ContentValues();
                values.put("uid", uid);
                values.put("timeZone", timeZone);
                values.put("dst", dst);
                // Stored alongside timeZone and dst so the three fields change together in one
                // update.
                values.put("time", time);
                String selection = "uid=?";
                String[] selectionArgs = {uid};
                db.update("keplerInfo", values, selection, selectionArgs);
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, null);
            }
        }
    }

    /**
     * 返回所有Kepler设备列表
     *
     * @return 所有Kepler设备
     */
    public List<KeplerInfo> selKeplerInfos() {
        // The list is created inside the lock, so callers always get a list, empty when the
        // database is missing, the table is empty or a query fails.
        List<KeplerInfo> keplerInfos = null;
        synchronized ("lock") {
            keplerInfos = new ArrayList<KeplerInfo>();
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = mHelper.getReadDb();
                if (db == null) {
                    LibLog.e(TAG, "selKeplerInfos()-db is null");
                } else {
                    // select * is needed because getKeplerInfo reads every column by name.
                    cursor = db.rawQuery("select * from keplerInfo", null);
                    // moveToNext starts before the first row, so an empty table leaves the loop at
                    // once.
                    while (cursor.moveToNext()) {
                        KeplerInfo keplerInfo = getKeplerInfo(cursor);
                        keplerInfos.add(keplerInfo);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, cursor);
            }
        }
        return keplerInfos;
    }

    /**
     * 获取所有设备ID
     *
     * @return 设备ID列表
     */
    public List<String> selAllUids() {
        List<String> uids = null;
        synchronized ("lock") {
            // Same result shape as selKeplerInfos: a list that is never null, logged when no
            // database is available.
            uids = new ArrayList<>();
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = mHelper.getReadDb();
                if (db == null) {
                    LibLog.e(TAG, "selAllUids()-db is null");
                } else {
                    cursor = db.rawQuery("select uid from keplerInfo", null);
                    while (cursor.moveToNext()) {
                        String uid = cursor.getString(cursor.getColumnIndex("uid"));
                        uids.add(uid);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, cursor);
            }
        }
        return uids;
    }

    /**
     * 获取所有设备ID
     *
     * @return 设备ID列表
     */
    public List<String> selUids() {
        List<String> uids = null;
        synchronized ("lock") {
            // Same query as selAllUids but returns a LinkedList and does not log a missing
            // database.
            uids = new LinkedList<>();
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = mHelper.getReadDb();
                if (db != null) {
                    cursor = db.rawQuery("select uid from keplerInfo", null);
                    while (cursor.moveToNext()) {
                        String uid = cursor.getString(cursor.getColumnIndex("uid"));
                        uids.add(uid);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, cursor);
            }
        }
        return uids;
    }

    /**
     * 删除指定设备ID的设备及其数据
     *
     * @param uid 设备ID
     */
    public void delKepler(String uid) {
        // Empty or null ids are ignored before locking.
        if (!StringUtil.isEmpty(uid)) {
            synchronized ("lock") {
                SQLiteDatabase db = null;
                try {
                    db = mHelper.getWriteDb();
                    if (db != null && db.isOpen()) {
                        // The four table deletes in delete run in one transaction so a device and
                        // its related rows are removed together.
                        db.beginTransaction();
                        delete(db, uid);
                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    // Also ends the transaction if a delete threw.
                    DBHelper.close(db, null);
                }
            }
        }
    }

    /**
     * 删除指定设备ID列表中的所有设备及其数据
     *
     * @param uids 设备ID列表
     */
    public void delKeplers(List<String> uids) {
        // uids must be non-null; the loop would throw NullPointerException, which is not a
        // SQLException and so is not caught here.
        synchronized ("lock") {
            SQLiteDatabase db = null;
            try {
                db = mHelper.getWriteDb();
                db.beginTransaction();
                // Each id goes through delete, which itself skips null or empty ids.
                for (String uid : uids) {
                    delete(db, uid);
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                // Also ends the transaction if a delete threw.
                DBHelper.close(db, null);
            }
        }
    }

    /**
     * 判断指定Uid是否存在
     *
     * @return 存在则返回true, 不存在返回false
     */
    public boolean isExistUid(String uid) {
        // Stays false for an empty uid or when the query throws; otherwise the result comes from
        // the return inside the try.
        boolean isHas = false;
        if (!StringUtil.isEmpty(uid)) {
            synchronized ("lock") {
                SQLiteDatabase db = null;
                Cursor cursor = null;
                try {
                    db = mHelper.getReadDb();
                    cursor = db.rawQuery("select password from keplerInfo where uid = ?", new String[]{uid});
                    // The finally block still closes db and cursor after this return is evaluated.
                    return cursor.moveToFirst();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    DBHelper.close(db, cursor);
                }
            }
        }
        return isHas;
    }

    /**
     * 删除指定设备ID的设备及所有数据
     */
    private void delete(SQLiteDatabase db, String deviceId) {
        // The caller owns the transaction; this method only issues the statements against the
        // database it is given.
        if (db != null && !StringUtil.isEmpty(deviceId)) {
            //删除Kepler端的数据
            db.execSQL("delete from keplerInfo where uid = ?", new String[]{deviceId});
            db.execSQL("delete from gasConcentration where uid = ?", new String[]{deviceId});
            db.execSQL("delete from alarmRecord where uid = ?", new String[]{deviceId});
            db.execSQL("delete from message where uid = ?", new String[]{deviceId});
        }
    }

    /**
     * 根据设备ID查找设备
     *
     * @param uid 设备ID
     * @return 未找到该设备时返回null，或返回设备信息
     */
    public KeplerInfo selKeplerInfo(String uid) {
        // Returns null for a null uid, an unknown uid or a failed query.
        KeplerInfo keplerInfo = null;
        if (uid != null) {
            synchronized ("lock") {
                SQLiteDatabase db = null;
                Cursor cursor = null;
                try {
                    db = mHelper.getReadDb();
                    // select * supplies every column that getKeplerInfo reads.
                    cursor = db.rawQuery("select * from keplerInfo where uid = ?", new String[]{uid});
                    // Only the first matching row is used if more than one has this uid.
                    if (cursor.moveToFirst()) {
                        keplerInfo = getKeplerInfo(cursor);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    DBHelper.close(db, cursor);
                }
            }
        }
        return keplerInfo;
    }

    /**
     * 根据设备ID查找设备配置密码
     *
     * @param uid 设备ID
     * @return 未找到该设备时返回null，或返回设备密码
     */
    public String selKeplerInfoPassword(String uid) {
        String password = null;
        if (uid != null) {
            synchronized ("lock") {
                SQLiteDatabase db = null;
                Cursor cursor = null;
                try {
                    db = mHelper.getReadDb();
                    cursor = db.rawQuery("select password from keplerInfo where uid = ?", new String[]{uid});
                    if (cursor.moveToFirst()) {
                        // Can still be null when the row exists but the password column is null.
                        password = cursor.getString(cursor.getColumnIndex("password"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    DBHelper.close(db, cursor);
                }
            }
        }
        return password;
    }

    /**
     * 根据设备ID查找设备名称
     *
     * @param uid 设备ID
     * @return 未找到该设备时返回null，或返回设备名称
     */
    public String selKeplerName(String uid) {
        String name = null;
        if (uid != null) {
            synchronized ("lock") {
                SQLiteDatabase db = null;
                Cursor cursor = null;
                try {
                    db = mHelper.getReadDb();
                    cursor = db.rawQuery("select name from keplerInfo where uid = ?", new String[]{uid});
                    if (cursor.moveToFirst()) {
                        // Same null rules as selKeplerInfoPassword: null for an unknown uid, an
                        // error, or a stored null name.
                        name = cursor.getString(cursor.getColumnIndex("name"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    DBHelper.close(db, cursor);
                }
            }
        }
        return name;
    }

    /**
     * 获取待插入的Kepler设备数据
     *
     * @param cv         可复用的ContentValues，为null时新建
     * @param keplerInfo 将要插入的设备数据
     * @return 待插入的Kepler设备数据
     */
    private ContentValues getContentValues(ContentValues cv, KeplerInfo keplerInfo) {
        // Reuses a caller's ContentValues after clearing it so only the keys put below are
        // present; a null argument gets a fresh one.
        if (cv == null) {
            cv = new ContentValues();
        } else {
            cv.clear();
        }
        cv.put("uid", keplerInfo.getUid());
        cv.put("name", keplerInfo.getName());
        cv.put("password", keplerInfo.getPassword());
        cv.put("model", keplerInfo.getModel());
        // The battery value comes from getBarrary and is written to the battary column.
        cv.put("battary", keplerInfo.getBarrary());
        cv.put("battaryTime", keplerInfo.getBattaryTime());
        cv.put("timeZone", keplerInfo.getTimeZone());
        cv.put("dst", keplerInfo.getDst());
        cv.put("time", keplerInfo.getTime());
        cv.put("startTime", keplerInfo.getStartTime());
        cv.put("duration", keplerInfo.getDuration());
        // Version columns are not included, so inserts through this method leave them unset.
        return cv;
    }

    /**
     * 根据游标获取Kepler设备信息
     *
     * @param cursor 游标
     * @return Kepler设备信息
     */
    private KeplerInfo getKeplerInfo(Cursor cursor) {

        // getColumnIndex returns -1 for a column absent from the cursor, so the cursor must carry
        // every column named here, which is why callers query with select *.
        String uid = cursor.getString(cursor.getColumnIndex("uid"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String password = cursor.getString(cursor.getColumnIndex("password"));
        String model = cursor.getString(cursor.getColumnIndex("model"));
        String battary = cursor.getString(cursor.getColumnIndex("battary"));
        long battaryTime = cursor.getLong(cursor.getColumnIndex("battaryTime"));
        // Read under the same "SoftwareVersion" spelling that updKeplerInfo writes.
        String softwareVersion = cursor.getString(cursor.getColumnIndex("SoftwareVersion"));
        String hardwareVersion = cursor.getString(cursor.getColumnIndex("hardwareVersion"));
        int timeZone = cursor.getInt(cursor.getColumnIndex("timeZone"));
        int dst = cursor.getInt(cursor.getColumnIndex("dst"));
        long time = cursor.getLong(cursor.getColumnIndex("time"));
        long startTime = cursor.getLong(cursor.getColumnIndex("startTime"));
        int duration = cursor.getInt(cursor.getColumnIndex("duration"));

        KeplerInfo keplerInfo = new KeplerInfo();
        keplerInfo.setUid(uid);
        keplerInfo.setName(name);
        keplerInfo.setPassword(password);
        keplerInfo.setModel(model);
        //数据库中电量为空时使用空字符串
        keplerInfo.setBattary(battary == null ? "" : battary);
        keplerInfo.setBattaryTime(battaryTime);
        keplerInfo.setTimeZone(timeZone);
        keplerInfo.setDst(dst);
        keplerInfo.setTime(time);
        keplerInfo.setStartTime(startTime);
        keplerInfo.setDuration(duration);
        keplerInfo.setSoftwareVersion(softwareVersion);
        keplerInfo.setHardwareVersion(hardwareVersion);
        return keplerInfo;
    }
}
