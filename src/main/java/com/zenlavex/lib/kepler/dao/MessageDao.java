/*
 * Reads and writes the message table. Each public method takes DBHelper.LOCK, opens the database
 * through the shared helper, runs one statement or query, and closes the database in a finally
 * block before releasing the lock. Rows have no key column. updRead and delMessage therefore find
 * a message by matching all five of uid, time, value, messageType and level. getContentValues and
 * getMessage convert between MyMessage and the six table columns.
 */
package com.zenlavex.lib.kepler.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zenlavex.lib.kepler.bo.MyMessage;
import com.zenlavex.lib.kepler.constant.ReadStatus;
import com.zenlavex.lib.kepler.data.DBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 信息操作接口
 *
 */
public class MessageDao {

    /**
     * Shared singleton helper. Every method opens a database through it and closes that database
     * again before returning.
     */
    private DBHelper mHelper;

    public MessageDao(Context context) {
        mHelper = DBHelper.getInstance(context);
    }

    /**
     * 插入信息
     *
     * @param message 信息
     */
    public void insMessage(MyMessage message) {
        // A null message is ignored and nothing is written.
        if (message == null) {
            return;
        }

        // The lock is held across open, use and close, so one call cannot close the shared
        // database object while another call is still using it. Every method in this class uses
        // this same monitor.
        synchronized (DBHelper.LOCK) {
            SQLiteDatabase db = null;
            try {
                db = mHelper.getWriteDb();

                // Passing null makes getContentValues build fresh values. The read column is
                // copied from the message, so the caller decides whether a new row starts read or
                // unread.
                ContentValues cv = getContentValues(null, message);
                db.insert(DBHelper.TABLE_MESSAGE, null, cv);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, null);
            }
        }
    }

    /**
     * 插入报警记录(坏境检测器)
     *
     * @param recordList
     */
    public void insMessages(List<MyMessage> recordList) {
        // A null or empty list returns before any database is opened.
        if (recordList == null || recordList.size() == 0) {
            return;
        }

        synchronized (DBHelper.LOCK) {
            SQLiteDatabase db = null;
            try {
                db = mHelper.getWriteDb();
                if (db == null) {
                    return;
                }
                // All rows go in one transaction. For three messages, three inserts commit
                // together at setTransactionSuccessful. If an exception escapes the loop, the
                // success mark is skipped and DBHelper.close rolls the whole batch back.
                db.beginTransaction();
                for (MyMessage message : recordList) {
                    ContentValues cv = getContentValues(null, message);
                    db.insert(DBHelper.TABLE_MESSAGE, null, cv);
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
     * 获取信息.
     *
     * @return
     */
    public List<MyMessage> selAllMessages() {
        List<MyMessage> messageList;
        synchronized (DBHelper.LOCK) {
            // The list is created here and is never null. If the database cannot be opened it
            // comes back empty, and if the query fails midway it holds the rows read before the
            // failure.
            messageList = new ArrayList<>();
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {

                db = mHelper.getReadDb();
                if (db == null || !db.isOpen()) {
                    return messageList;
                }
                db.beginTransaction();
                // Newest rows come first, ordered by the time column.
                String sql = "select * from " + DBHelper.TABLE_MESSAGE + " order by time desc";
                cursor = db.rawQuery(sql, null);

                while (cursor.moveToNext()) {
                    MyMessage myMessage = getMessage(cursor);
                    messageList.add(myMessage);
                }

                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, cursor);
            }
        }

        return messageList;
    }

    /**
     * 获取未读消息条数
     *
     * @return
     */
    public int selNotReadCount() {
        synchronized (DBHelper.LOCK) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            int count = 0;
            try {
                db = mHelper.getReadDb();
                if (db == null || !db.isOpen()) {
                    return 0;
                }

                // Counts rows whose read column is 0. The count stays 0 when the database is
                // unavailable or the query fails.
                String sql = "select count(*) from " + DBHelper.TABLE_MESSAGE + " where read=0";
                cursor = db.rawQuery(sql, null);
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, cursor);
            }
            return count;
        }
    }

    /**
     * 更新信息已读
     *
     * @param message 信息
     */
    public void updRead(MyMessage message) {
        synchronized (DBHelper.LOCK) {
            SQLiteDatabase db = null;
            try {
                db = mHelper.getWriteDb();
                ContentValues cv = new ContentValues();
                cv.put("read", ReadStatus.READ);
                // Every row equal to the message in all five fields is marked read, duplicates
                // included. The message must not be null.
                String whereClause = "uid=? and time=? and value=? and messageType=? and level=?";
                // Numeric fields are turned into strings because bind arguments are passed as a
                // String array.
                String[] whereArgs = new String[]{message.getUid(), message.getTime() + "",
                        message.getValue() + "", message.getMessageType() + "",
                        message.getLevel() + ""};
                db.update(DBHelper.TABLE_MESSAGE, cv, whereClause, whereArgs);
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, null);
            }
        }
    }

    /**
     * Deletes every row that equals the message in uid, time, value, messageType and level. A null
     * message is ignored.
     */
    public void delMessage(MyMessage message) {
        if (message == null) {
            return;
        }
        synchronized (DBHelper.LOCK) {
            SQLiteDatabase db = null;
            try {
                db = mHelper.getWriteDb();
                String sql = "delete from " + DBHelper.TABLE_MESSAGE + " where uid=? and time=? and value=? and messageType=? and level=?";
                db.execSQL(sql, new String[]{message.getUid(), message.getTime() + "",
                        message.getValue() + "", message.getMessageType() + "", message.getLevel() + ""});
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                // No cursor or transaction is opened here, so closing the database alone is
                // enough.
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * Fills the six message columns, clearing and reusing a passed ContentValues or creating one
     * when it is null. The keys must match the column names created in DBHelper.onCreate.
     */
    private ContentValues getContentValues(ContentValues cv, MyMessage message) {
        if (cv == null) {
            cv = new ContentValues();
        } else {
            cv.clear();
        }

        cv.put("uid", message.getUid());
        cv.put("time", message.getTime());
        cv.put("value", message.getValue());
        cv.put("level", message.getLevel());
        cv.put("read", message.getRead());
        cv.put("messageType", message.getMessageType());

        return cv;
    }

    /**
     * Builds a message from the cursor's current row, looking columns up by name. The query must
     * return all six message columns, as select * does; a missing column gives index -1 and the
     * read fails.
     */
    private MyMessage getMessage(Cursor cursor) {
        String uid = cursor.getString(cursor.getColumnIndex("uid"));
        long time = cursor.getLong(cursor.getColumnIndex("time"));
        int read = cursor.getInt(cursor.getColumnIndex("read"));
        int messageType = cursor.getInt(cursor.getColumnIndex("messageType"));
        int value = cursor.getInt(cursor.getColumnIndex("value"));
        int level = cursor.getInt(cursor.getColumnIndex("level"));

        MyMessage myMessage = new MyMessage();
        myMessage.setUid(uid);
        myMessage.setTime(time);
        myMessage.setValue(value);
        myMessage.setMessageType(messageType);
        myMessage.setLevel(level);
        myMessage.setRead(read);

        return myMessage;
    }

}
