/*
 * Loads pages of alarm records for one uid and gas type from the server and stores them through
 * AlarmRecordDao. Both public load methods start a thread that picks a start time in seconds from
 * the database and then calls loadAlarmRecords. loadAlarmRecords builds and sends the request,
 * parses the reply and posts a result message to ResultHandler. ResultHandler runs on the main
 * looper and turns that message into onQuerySuccess or onQueryFailure on the listener of the
 * latest load.
 */
package com.zenlavex.lib.kepler.model.unit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenlavex.lib.kepler.bo.AlarmRecord;
import com.zenlavex.lib.kepler.constant.GasType;
import com.zenlavex.lib.kepler.constant.KError;
import com.zenlavex.lib.kepler.constant.KUrl;
import com.zenlavex.lib.kepler.core.AESCoder;
import com.zenlavex.lib.kepler.dao.AlarmRecordDao;
import com.zenlavex.lib.kepler.data.Pusher;
import com.zenlavex.lib.kepler.data.SessionIdCache;
import com.zenlavex.lib.kepler.net.JsonHelper;
import com.zenlavex.lib.kepler.net.JsonHttp;
import com.zenlavex.lib.kepler.util.AppTool;
import com.zenlavex.lib.kepler.util.DateTool;
import com.zenlavex.lib.kepler.util.LibLog;
import com.zenlavex.lib.kepler.util.StringUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询报警记录
 */
public class QueryAlarmRecord {
    /**
     * These TimeType values are sent with the request. loadLatestAlarmRecord uses TIME_LATEST only
     * when records for the uid and gas type are already stored.
     */
    public static final int TIME_LATEST = 0;
    public static final int TIME_OLDER = 1;
    /**
     * Page size used when the caller passes a count below 1.
     */
    public static final int PAGE_DEFAULT_COUNT = 20;
    private static final String TAG = QueryAlarmRecord.class.getSimpleName();
    /**
     * Message codes posted from the worker thread to ResultHandler. Each load posts at most one of
     * them, and a later load removes any still pending.
     */
    private static final int WHAT_SUCCESS = 0;
    private static final int WHAT_SOCKET_ERROR = 1;
    private static final int WHAT_JSON_ERROR = 2;
    private static final int WHAT_FAILURE = 3;
    private final AlarmRecordDao mAlarmRecordDao;
    private Context mContext;
    private ResultHandler mResultHandler;
    private QueryAlarmRecordListener mQueryAlarmRecordListener;
    /**
     * These fields hold the state of the latest load. Each load overwrites them once the one
     * before has finished, and results are reported with the mUid current at delivery.
     */
    private String mUid;
    private int mGasType;

    /**
     * Both methods are called on the main thread. onQuerySuccess can receive null when the reply
     * has no AlarmList. onQueryFailure gets KError.TIMEOUT, KError.JSON_ERROR or the server's
     * nonzero Status.
     */
    public interface QueryAlarmRecordListener {
        void onQuerySuccess(String uid, List<AlarmRecord> alarmRecords);

        void onQueryFailure(String uid, int errorCode);
    }

    public QueryAlarmRecord(Context context) {
        mContext = context;
        mAlarmRecordDao = new AlarmRecordDao(context);
    }

    /**
     * 加载更旧的报警记录
     */
    public void loadOlderAlarmRecord(final String uid, final int gasType, int count,
                                     QueryAlarmRecordListener queryAlarmRecordListener) {
        new Thread() {
            public void run() {
                // The oldest stored time for this uid and gas type becomes the request's Time,
                // sent with TIME_OLDER. The value is in seconds, hence the * 1000 for the log.
                long time = mAlarmRecordDao.selAlarmRecordOldestTime(uid,
                        gasType);
                String gasName = gasType == GasType.GAS ? "gas" : "co";
                LibLog.d(TAG, "loadOlderAlarmRecord(" + gasName + ")-time:"
                        + DateTool.millisecondToDateStr(time * 1000));
                loadAlarmRecords(uid, gasType, time, TIME_OLDER, count,
                        queryAlarmRecordListener);
            }
        }.start();
    }

    /**
     * 加载最新的报警记录
     */
    public void loadLatestAlarmRecord(final String uid, final int gasType, int count,
                                      QueryAlarmRecordListener queryAlarmRecordListener) {

        new Thread() {
            public void run() {
                // With stored records, the newest stored time is sent with TIME_LATEST. With none,
                // the current time in seconds is sent with TIME_OLDER, the same type
                // loadOlderAlarmRecord uses.
                if (mAlarmRecordDao.isExistAlarm(uid, gasType)) {
                    // 数据库已有报警记录,查询数据库最新的报警记录时间
                    long time = mAlarmRecordDao.selAlarmRecordLatestTime(uid,
                            gasType);
                    String gas = gasType == GasType.GAS ? "gas" : "co";
                    LibLog.d(TAG, "loadLatestAlarmRecord(" + gas + ")-有报警记录-time:"
                            + DateTool.millisecondToDateStr(time * 1000));
                    loadAlarmRecords(uid, gasType, time, TIME_LATEST, count,
                            queryAlarmRecordListener);
                } else {
                    // 数据库没有报警记录，服务器没有时间，传当前时间
                    long time = System.currentTimeMillis() / 1000;
                    String gasName = gasType == GasType.GAS ? "gas" : "co";
                    LibLog.d(TAG, "loadLatestAlarmRecord(" + gasName + ")-没有报警记录-time:"
                            + DateTool.millisecondToDateStr(time * 1000));
                    loadAlarmRecords(uid, gasType, time, TIME_OLDER, count,
                            queryAlarmRecordListener);
                }

            }
        }.start();
    }

    private synchronized void loadAlarmRecords(String uid, int gasType, long time,
                                  int timeType, int count, QueryAlarmRecordListener queryAlarmRecordListener) {
        // This is thrown on the worker thread that the public load methods start, so it does not
        // reach their caller.
        if (uid == null || queryAlarmRecordListener == null) {
            throw new NullPointerException(
                    "Please check your uid or queryAlarmRecordListener is not set.");
        }
        // Loads of one instance run one at a time, as they share the fields below. The handler is
        // created once on the main looper. Later loads drop messages still pending from an
        // earlier load, so its result is not delivered after the new load starts.
        if (mResultHandler == null) {
            mResultHandler = new ResultHandler(Looper.getMainLooper());
        } else {
            mResultHandler.removeCallbacksAndMessages(null);
        }
        // Set before the request so the reply's UID can be matched against mUid and the parsed
        // records take this gas type.
        mUid = uid;
        mQueryAlarmRecordListener = queryAlarmRecordListener;
        mGasType = gasType;
        // Page is always 1. A count of 0 or less becomes PAGE_DEFAULT_COUNT, so count 0 asks for
        // 20 records.
        if (count < 1) {
            count = PAGE_DEFAULT_COUNT;
        }
        String json = requestData(uid, gasType, time, timeType,
                1, count);
        // null: the failed request has already been reported.
        if (json != null) {
            parseJson(json);
        }
    }

    /**
     * Builds the JSON body from the base query fields for action "aq" and encrypts it with
     * AESCoder. It hex-encodes the result, takes a CRC32 of the hex text and sends both, with the
     * session id, as URL parameters. Every exception, not only network ones, is posted as
     * WHAT_SOCKET_ERROR, which reaches the listener as KError.TIMEOUT, and null is returned.
     */
    private String requestData(String uid, int gasType, long time,
                               int timeType, int page, int count) {
        try {
            JSONObject jsonObject = JsonHelper.getBaseQueryJson(uid,
                    "aq");
            jsonObject.put("GasType", gasType);
            jsonObject.put("Page", page);
            jsonObject.put("Time", time);
            jsonObject.put("TimeType", timeType);
            jsonObject.put("Count", count);
            String json = jsonObject.toString();
            LibLog.d(TAG, "requestData()-json:" + json);
            json = StringUtil.bytes2HexString(AESCoder.encrypt(
                    json.getBytes(), null, true));
            // The CRC is taken over the hex text actually sent, not over the plain JSON.
            String crc = AppTool.getCrc32(json.getBytes());
            String sessionId = SessionIdCache.getSessionId(mContext);
            String urlStr = getUrl("pk", crc, sessionId, json);
            String response = JsonHttp.requestJsonData(urlStr);
            LibLog.d(TAG, "requestData()-response:"
                    + response);
            return response;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mResultHandler.sendEmptyMessage(WHAT_SOCKET_ERROR);
        return null;
    }

    /**
     * 解析json
     *
     * @param json 服务器返回的json字符串
     */
    private void parseJson(String json) {
        LibLog.d(TAG, "parseJson()-json:" + json);
        // An empty reply, or one that JsonHelper.parseBaseQueryJson returns null for, is posted as
        // WHAT_JSON_ERROR.
        if (!StringUtil.isEmpty(json)) {
            String jsonData = JsonHelper.parseBaseQueryJson(mContext, json);
            LibLog.d(TAG, "parseJson()-jsonData:" + jsonData);
            if (jsonData != null) {
                parseAlarmRecord(jsonData);
                return;
            }
        }
        LibLog.e(TAG, "parseJson()-json error");
        mResultHandler.sendEmptyMessage(WHAT_JSON_ERROR);
    }

    /**
     * 解析报警记录，将报警记录存入数据库
     *
     * @param json 查询kepler报警记录的Json字符串
     */
    private void parseAlarmRecord(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String sUid = jsonObject.getString("UID");
            // A reply for another uid is treated as a JSON error and nothing is stored, so only
            // replies for this load's uid reach the database.
            if (mUid != null && mUid.equals(sUid)) {
                int status = jsonObject.getInt("Status");
                List<AlarmRecord> alarmRecords;
                // Status 0 means success. Any other value is passed to onQueryFailure as the error
                // code.
                if (status == 0) {
                    // Stays null when AlarmList is absent, and that null goes to both
                    // insAlarmRecords and onQuerySuccess.
                    alarmRecords = null;
                    if (jsonObject.has("AlarmList")) {
                        JSONArray jsonArray = jsonObject
                                .getJSONArray("AlarmList");
                        alarmRecords = getAlarmRecord(jsonArray);
                    }
                    // 将查出来的报警记录存入数据库
                    AlarmRecordDao alarmRecordDao = new AlarmRecordDao(mContext);
                    // Records are stored before the success message is posted, so the database
                    // already holds them when the listener runs.
                    alarmRecordDao.insAlarmRecords(alarmRecords);
                    LibLog.d(TAG, "parseAlarmRecord()-alarmRecords:"
                            + alarmRecords);
                    Message msg = mResultHandler.obtainMessage();
                    msg.what = WHAT_SUCCESS;
                    msg.obj = alarmRecords;
                    mResultHandler.sendMessage(msg);
                } else {
                    Message msg = mResultHandler.obtainMessage();
                    msg.what = WHAT_FAILURE;
                    msg.arg1 = status;
                    mResultHandler.sendMessage(msg);
                }
                return;
            } else {
                LibLog.e(TAG, "parseAlarmRecord()-返回的uid不相同。mUid:" + mUid
                        + ",sUid:" + sUid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LibLog.e(TAG, "parseAlarmRecord()-json error");
        mResultHandler.sendEmptyMessage(WHAT_JSON_ERROR);
    }

    /**
     * 解析报警记录
     */
    private List<AlarmRecord> getAlarmRecord(JSONArray jsonArray) {
        // Each record takes mUid and mGasType of the current load and is tagged with
        // Pusher.APP_GETDATA_FROM_SERVER.
        if (jsonArray != null) {
            String uid = mUid;
            int gasType = mGasType;
            int count = jsonArray.length();
            List<AlarmRecord> alarmRecords = new ArrayList<AlarmRecord>();
            for (int i = 0; i < count; i++) {
                // A failing entry is skipped on its own. Of three entries where one lacks Level,
                // two records are returned.
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    int value = jsonObject.getInt("Value");
                    int level = jsonObject.getInt("Level");
                    long time = jsonObject.getLong("Time");
                    AlarmRecord alarmRecord = new AlarmRecord();
                    alarmRecord.setUid(uid);
                    alarmRecord.setValue(value);
                    alarmRecord.setLevel(level);
                    alarmRecord.setType(gasType);
                    alarmRecord.setTime(time);
                    alarmRecord.setPush(Pusher.APP_GETDATA_FROM_SERVER);

                    alarmRecords.add(alarmRecord);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return alarmRecords;
        }
        return null;
    }

    /**
     * The parameters are appended straight after KUrl.getQueryAlarmUrl, with no separator added
     * before Protocoltype.
     */
    private String getUrl(String protocolType, String crc32,
                          String sessionId, String dataHexStr) {
        StringBuffer sb = new StringBuffer();
        sb.append(KUrl.getQueryAlarmUrl(mContext))
                .append("Protocoltype=").append(protocolType).append("&")
                .append("CRC=").append(crc32).append("&")
                .append("sessionId=").append(sessionId).append("&")
                .append("data=").append(dataHexStr);
        return sb.toString();
    }

    /**
     * Runs on the main looper, so listener callbacks happen on the main thread whichever worker
     * thread posted the message.
     */
    private class ResultHandler extends Handler {

        public ResultHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            if (mQueryAlarmRecordListener != null && mResultHandler != null) {
                switch (msg.what) {
                    case WHAT_SUCCESS:
                        List<AlarmRecord> alarmRecords = (List<AlarmRecord>) msg.obj;
                        LibLog.d(TAG, "handleMessage()-alarmRecords:"
                                + alarmRecords);
                        mQueryAlarmRecordListener.onQuerySuccess(mUid,
                                alarmRecords);
                        break;
                    case WHAT_SOCKET_ERROR:
                        mQueryAlarmRecordListener.onQueryFailure(mUid,
                                KError.TIMEOUT);
                        break;
                    case WHAT_JSON_ERROR:
                        mQueryAlarmRecordListener.onQueryFailure(mUid,
                                KError.JSON_ERROR);
                        break;
                    case WHAT_FAILURE:
                        // arg1 carries the nonzero Status from the reply.
                        int errorCode = msg.arg1;
                        mQueryAlarmRecordListener.onQueryFailure(mUid, errorCode);
                        break;
                }
            }
        }
    }
}
