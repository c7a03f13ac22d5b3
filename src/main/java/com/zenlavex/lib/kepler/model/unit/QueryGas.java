/*
 * Fetches a gateway's gas and CO concentration history from the server and hands it to a listener
 * on the main thread. query starts a worker thread. On that thread getData builds an encrypted
 * request and sends it over HTTP, and parseJson unwraps the reply. parseGas and getGas then read
 * the day and hour lists and replace the stored rows for that uid before the result is posted.
 * Each outcome reaches ResultHandler as a message, which maps it to onQuerySuccess or
 * onQueryFailure. mUid and mQueryGasListener are shared by the worker and the handler and hold the
 * values of the most recent query call.
 */
package com.zenlavex.lib.kepler.model.unit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenlavex.lib.kepler.bo.GasConcentration;
import com.zenlavex.lib.kepler.constant.KError;
import com.zenlavex.lib.kepler.constant.KUrl;
import com.zenlavex.lib.kepler.constant.TimeType;
import com.zenlavex.lib.kepler.core.AESCoder;
import com.zenlavex.lib.kepler.dao.GasConcentrationDao;
import com.zenlavex.lib.kepler.data.SessionIdCache;
import com.zenlavex.lib.kepler.net.JsonHelper;
import com.zenlavex.lib.kepler.net.JsonHttp;
import com.zenlavex.lib.kepler.util.AppTool;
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
 * 查询网关浓度信息。
 */

public class QueryGas {

    private static final String TAG = QueryGas.class.getSimpleName();
    /**
     * Message codes posted to ResultHandler: WHAT_SOCKET_ERROR becomes KError.TIMEOUT,
     * WHAT_JSON_ERROR becomes KError.JSON_ERROR, and WHAT_FAILURE carries the server status in
     * arg1.
     */
    private static final int WHAT_SUCCESS = 0;
    private static final int WHAT_SOCKET_ERROR = 1;
    private static final int WHAT_JSON_ERROR = 2;
    private static final int WHAT_FAILURE = 3;

    /**
     * Uid of the latest query; parseGas rejects replies whose UID differs, and the handler reports
     * results under this value.
     */
    private String mUid;

    private QueryGasListener mQueryGasListener;
    private ResultHandler mResultHandler;
    private Context mContext;

    public QueryGas(Context context) {
        mContext = context;
    }

    public void query(final String uid, QueryGasListener queryGasListener) {
        mUid = uid;
        mQueryGasListener = queryGasListener;
        // Both fields are set even when an argument is null, but in that case nothing is sent and
        // no listener call follows.
        if (uid != null && queryGasListener != null) {
            // The handler is created lazily on the main looper so listener callbacks run on the UI
            // thread; on a repeat query, only messages already queued from the earlier one are
            // dropped.
            if (mResultHandler == null) {
                mResultHandler = new ResultHandler(Looper.getMainLooper());
            } else {
                mResultHandler.removeCallbacksAndMessages(null);
            }

            // Network and parsing run off the main thread; when getData catches an exception it
            // has already posted WHAT_SOCKET_ERROR and returns null, so parsing is skipped.
            new Thread() {
                public void run() {
                    String json = getData(uid);
                    if (json != null) {
                        parseJson(json);
                    }
                }
            }.start();
        }

    }

    /**
     * 请求数据
     *
     * @param uid
     * @return 返回服务器响应的数据
     */
    private String getData(String uid) {
        try {
            // The request body is the base query JSON for this uid with command "gq",
            // AES-encrypted and hex-encoded; the CRC32 is taken over the hex text, so it covers
            // the data parameter exactly as sent.
            JSONObject jo = JsonHelper.getBaseQueryJson(uid, "gq");

            String data = jo.toString();
            byte[] encrypted = AESCoder.encrypt(data.getBytes(), null,
                    true);
            data = StringUtil.bytes2HexString(encrypted);
            String crc = AppTool.getCrc32(data.getBytes());
            String sessionId = SessionIdCache.getSessionId(mContext);

            String url = getUrl("pk", crc, sessionId, data);
            return JsonHttp.requestJsonData(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only after an exception; any failure here, including JSON or URL errors, reaches
        // the listener as KError.TIMEOUT.
        mResultHandler.sendEmptyMessage(WHAT_SOCKET_ERROR);
        return null;
    }

    /**
     * 解析返回的数据
     *
     * @param json
     */
    private void parseJson(String json) {
        boolean jsonError = true;
        if (json != null) {
            // parseBaseQueryJson yields the inner data payload or null; null is reported as a JSON
            // error.
            String dataJson = JsonHelper.parseBaseQueryJson(mContext, json);
            if (dataJson != null) {
                parseGas(dataJson);
                jsonError = false;
            }
        }

        if (jsonError) {
            mResultHandler.sendEmptyMessage(WHAT_JSON_ERROR);
        }
    }

    /**
     * 解析dataJson
     *
     * @param gasJson
     */
    private void parseGas(String gasJson) {
        boolean jsonError = true;
        LibLog.d(TAG, "parseGas()-gasJson:" + gasJson);
        try {
            JSONObject jo = new JSONObject(gasJson);
            final String uid = jo.getString("UID");
            // A reply for another UID leaves jsonError true, so it is reported as a JSON error; a
            // missing UID or Status field throws and ends the same way.
            if (mUid.equals(uid)) {
                int status = jo.getInt("Status");
                // Status 0 is success; any other value is passed unchanged to onQueryFailure as
                // the error code.
                if (status == 0) {
                    List<GasConcentration> dayGasConcentrations = null;
                    List<GasConcentration> hourGasConcentrations = null;

                    // Either list may be absent; it then stays null and is passed to the listener
                    // as null.
                    if (jo.has("DayList")) {
                        JSONArray dayArray = jo.getJSONArray("DayList");
                        dayGasConcentrations = getDayGas(dayArray);
                    }
                    if (jo.has("HourList")) {
                        JSONArray hourArray = jo.getJSONArray("HourList");
                        hourGasConcentrations = getHourGas(hourArray);
                    }

                    GasConcentrationDao gasConcentrationDao = new GasConcentrationDao(mContext);
                    // Day and hour rows for this uid are both deleted before inserting, so the
                    // cache holds only this reply; if both lists are absent, the uid is left with
                    // no rows.
                    gasConcentrationDao.delDayGasConcentration(uid);
                    gasConcentrationDao.delHourGasConcentration(uid);
                    if (dayGasConcentrations != null) {
                        // Day and hour entries go in one insert call, told apart by their time
                        // type; for example 7 day items and 24 hour items insert 31 rows.
                        List<GasConcentration> merged = new ArrayList<>(dayGasConcentrations);
                        if (hourGasConcentrations != null) {
                            merged.addAll(hourGasConcentrations);
                        }

                        gasConcentrationDao.insGasConcentrations(merged);
                    } else if (hourGasConcentrations != null) {
                        gasConcentrationDao.insGasConcentrations(hourGasConcentrations);
                    }

                    // Index 0 holds the day list and index 1 the hour list; ResultHandler reads
                    // them in that order.
                    List<List<GasConcentration>> lists = new ArrayList<>();
                    lists.add(dayGasConcentrations);
                    lists.add(hourGasConcentrations);
                    LibLog.i(TAG, "parseGas()-dayGasConcentrations:" + dayGasConcentrations
                            + ",hourGasConcentrations:" + hourGasConcentrations);

                    Message message = mResultHandler.obtainMessage();
                    message.what = WHAT_SUCCESS;
                    message.obj = lists;
                    mResultHandler.sendMessage(message);
                } else {
                    Message message = mResultHandler.obtainMessage();
                    message.what = WHAT_FAILURE;
                    message.arg1 = status;
                    mResultHandler.sendMessage(message);
                }
                jsonError = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonError) {
            mResultHandler.sendEmptyMessage(WHAT_JSON_ERROR);
        }
    }

    private List<GasConcentration> getDayGas(JSONArray dayArray) {
        return getGas(dayArray, TimeType.DAY);
    }

    private List<GasConcentration> getHourGas(JSONArray hourArray) {
        return getGas(hourArray, TimeType.HOUR);
    }

    /**
     * Builds one GasConcentration per array element, tagged with mUid and the given TimeType. An
     * element missing any of the five integer fields is skipped and the rest are kept: with 3
     * elements where the second lacks COLevel, the result has 2 items. An empty array gives an
     * empty list.
     */
    private List<GasConcentration> getGas(JSONArray gasArray, int timeType) {
        List<GasConcentration> gasConcentrations = null;
        if (gasArray != null) {
            final String uid = mUid;
            final int length = gasArray.length();
            gasConcentrations = new ArrayList<GasConcentration>();
            for (int i = 0; i < length; i++) {
                try {
                    JSONObject jo = gasArray.getJSONObject(i);
                    int gasvalue = jo.getInt("GASValue");
                    int gasLevel = jo.getInt("GASLevel");
                    int covalue = jo.getInt("COValue");
                    int coLevel = jo.getInt("COLevel");
                    int time = jo.getInt("Time");

                    GasConcentration gasConcentration = new GasConcentration();
                    gasConcentration.setUid(uid);
                    gasConcentration.setCoValue(covalue);
                    gasConcentration.setCoLevel(coLevel);
                    gasConcentration.setGasValue(gasvalue);
                    gasConcentration.setGasLevel(gasLevel);
                    gasConcentration.setTime(time);
                    gasConcentration.setTimeType(timeType);
                    gasConcentrations.add(gasConcentration);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return gasConcentrations;
    }

    /**
     * 根据请求类型和数据来获取url
     *
     * @param protocoltype
     * @param crc
     * @param sessionId
     * @param data
     * @return
     */
    private String getUrl(String protocoltype, String crc, String sessionId,
                          String data) {
        // Query parameters are appended directly to the base string from KUrl.getQueryGasUrl, with
        // no separator added and no URL-encoding.
        StringBuffer sb = new StringBuffer();
        sb.append(KUrl.getQueryGasUrl(mContext));
        sb.append("Protocoltype=" + protocoltype);
        sb.append("&CRC=" + crc);
        sb.append("&sessionId=" + sessionId);
        sb.append("&data=" + data);
        return sb.toString();
    }


    /**
     * Runs on the main looper and turns worker messages into listener calls; messages are dropped
     * when no listener is set.
     */
    private class ResultHandler extends Handler {

        public ResultHandler(Looper looper) {
            super(looper);
        }


        @Override
        public void handleMessage(Message msg) {
            if (mQueryGasListener != null) {
                switch (msg.what) {
                    case WHAT_SOCKET_ERROR:
                        mQueryGasListener.onQueryFailure(mUid, KError.TIMEOUT);
                        break;

                    case WHAT_JSON_ERROR:
                        mQueryGasListener.onQueryFailure(mUid, KError.JSON_ERROR);
                        break;

                    case WHAT_FAILURE:
                        int errorCode = msg.arg1;
                        mQueryGasListener.onQueryFailure(mUid, errorCode);
                        break;

                    case WHAT_SUCCESS:
                        // The success payload is the two-element list built in parseGas, with day
                        // first and hour second.
                        List<List<GasConcentration>> lists = (List) msg.obj;
                        mQueryGasListener.onQuerySuccess(mUid, lists.get(0),
                                lists.get(1));
                        break;
                }
            }
        }

    }

    /**
     * Callbacks arrive on the main thread, with uid taken from the latest query call; either list
     * on success may be null.
     */
    public interface QueryGasListener {
        void onQuerySuccess(String uid, List<GasConcentration> dayGasConcentration,
                            List<GasConcentration> hourGasConcentration);

        void onQueryFailure(String uid, int errorCode);
    }
}
