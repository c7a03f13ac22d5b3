/*
 * Logs in to a device with the "cl" command and reports the result through onLoginResult, together
 * with the device details. The one-argument login reads the stored password on a new thread, then
 * runs the full login on that same thread. The three-argument login builds the command, stores it
 * in mOut and mCrc and sends it. On a reply, onSuccess marks the device online, frees its
 * reconnect status, saves the reported gas reading and updates the stored device info in the
 * background, then reports on the main thread. onError marks the device offline on OFFLINE or
 * TIMEOUT, frees the reconnect status and passes the code on.
 */
package com.zenlavex.lib.kepler.model.unit;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.zenlavex.lib.kepler.bo.Command;
import com.zenlavex.lib.kepler.bo.GasConcentration;
import com.zenlavex.lib.kepler.bo.KeplerInfo;
import com.zenlavex.lib.kepler.constant.KError;
import com.zenlavex.lib.kepler.constant.TimeType;
import com.zenlavex.lib.kepler.core.CmdManage;
import com.zenlavex.lib.kepler.dao.GasConcentrationDao;
import com.zenlavex.lib.kepler.dao.KeplerInfoDao;
import com.zenlavex.lib.kepler.data.KOnline;
import com.zenlavex.lib.kepler.data.KStatus;
import com.zenlavex.lib.kepler.util.AppTool;
import com.zenlavex.lib.kepler.util.LibLog;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ClientLogin extends BaseControl {
    private static final String TAG = ClientLogin.class.getSimpleName();

    /**
     * 取出保存的密码进行登陆
     *
     * @param context 上下文
     */
    public void login(final Context context, final String uid) {
        mContext = context;
        mUid = uid;
        // The password lookup runs off the calling thread. Whatever it returns goes straight to
        // the three-argument login, which therefore also runs on this worker thread.
        new Thread() {
            @Override
            public void run() {
                KeplerInfoDao keplerInfoDao = new KeplerInfoDao(mContext);
                String password = keplerInfoDao.selKeplerInfoPassword(mUid);
                login(context, uid, password);
            }
        }.start();
    }

    /**
     * 登陆设备
     *
     * @param context  上下文
     * @param uid      设备Id
     * @param password 设备密码
     */
    public void login(final Context context, final String uid, String password) {
        mContext = context;
        mUid = uid;
        CmdManage cm = new CmdManage();
        int serial = AppTool.getSerial();
        Command clCmd = cm.clCmd(mContext, serial, mUid, password);

        // Without a command nothing is sent; -1 is reported with no device info, on the main
        // thread like every other result, also when the two-argument login runs this.
        if (clCmd == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onLoginResult(uid, -1, null);
                }
            });
            return;
        }
        mOut = clCmd.getCmd();
        mCrc = clCmd.getCrc();
        setBroadcastAction(mUid, "cl");
        baseSendAsync();
    }

    @Override
    protected void onSuccess(final String uid, final JSONObject jsonObject) {
        LibLog.i(TAG, "onSuccess()-uid:" + uid + ",jsonObject:" + jsonObject);

        // Parsing and database writes run in doInBackground, and onPostExecute reports afterwards
        // on the main thread. mContext and mUid hold the values set by the latest login call on
        // this instance.
        new AsyncTask<Void, Void, KeplerInfo>() {
            @Override
            protected KeplerInfo doInBackground(Void... params) {
                // Online and reconnect state are set before parsing. They are recorded even when
                // the reply lacks UID and the login is then reported as -1.
                KStatus.setReconnectStatus(mContext, mUid, KStatus.RECONNECT_FREE);
                KOnline.setOnline(mContext, uid);
                KeplerInfo keplerInfo = null;
                try {
                    // UID is the only required key: without it getString throws and the result
                    // stays null. Every other key is optional and falls back to 0 or null when it
                    // is absent or JSON null.
                    String reUid = jsonObject.getString("UID");
                    String model = null;
                    if (!jsonObject.isNull("Model")) {
                        model = jsonObject.getString("Model");
                    }
                    int gasValue = 0;
                    if (!jsonObject.isNull("GASValue")) {
                        gasValue = jsonObject.getInt("GASValue");
                    }
                    int gasLevel = 0;
                    if (!jsonObject.isNull("GASLevel")) {
                        gasLevel = jsonObject.getInt("GASLevel");
                    }
                    int coValue = 0;
                    if (!jsonObject.isNull("COValue")) {
                        coValue = jsonObject.getInt("COValue");
                    }
                    int coLevel = 0;
                    if (!jsonObject.isNull("COLevel")) {
                        coLevel = jsonObject.getInt("COLevel");
                    }
                    int timezone = 0;
                    if (!jsonObject.isNull("Timezone")) {
                        timezone = jsonObject.getInt("Timezone");
                    }
                    int dst = 0;
                    if (!jsonObject.isNull("DST")) {
                        dst = jsonObject.getInt("DST");
                    }
                    int time = 0;
                    if (!jsonObject.isNull("Time")) {
                        time = jsonObject.getInt("Time");
                    }
                    String name = null;
                    if (!jsonObject.isNull("Name")) {
                        name = jsonObject.getString("Name");
                    }
                    String softwareVersion = null;
                    if (!jsonObject.isNull("SoftwareVersion")) {
                        softwareVersion = jsonObject.getString("SoftwareVersion");
                    }
                    String hardwareVersion = null;
                    if (!jsonObject.isNull("hardwareVersion")) {
                        hardwareVersion = jsonObject.getString("hardwareVersion");
                    }
                    // With the 0 defaults, this holds whenever either value is missing or
                    // non-negative. For example, a reply with neither GASValue nor COValue still
                    // stores a latest reading of 0 and 0. A reading is skipped only when both
                    // values are negative.
                    if (gasValue >= 0 || coValue >= 0) {
                        GasConcentration gasConcentration = new GasConcentration();
                        gasConcentration.setUid(reUid);
                        gasConcentration.setCoLevel(coLevel);
                        gasConcentration.setCoValue(coValue);
                        gasConcentration.setGasLevel(gasLevel);
                        gasConcentration.setGasValue(gasValue);
                        gasConcentration.setTime(time);
                        gasConcentration.setTimeType(TimeType.LATEST);
                        GasConcentrationDao gasConcentrationDao = new GasConcentrationDao(mContext);
                        gasConcentrationDao.setLatestGasConcentration(gasConcentration);
                    }
                    KeplerInfoDao keplerInfoDao = new KeplerInfoDao(mContext);
                    // The reply's UID, not the requested uid, keys both the gas reading and the
                    // device info update. The returned KeplerInfo then decides success in
                    // onPostExecute.
                    keplerInfo = keplerInfoDao.updKeplerInfo(reUid, name, model, timezone, dst, time, softwareVersion, hardwareVersion);
                    return keplerInfo;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return keplerInfo;
            }

            protected void onPostExecute(KeplerInfo keplerInfo) {
                // A null KeplerInfo, from a JSON failure or a null return of updKeplerInfo,
                // becomes -1. Otherwise the result is 0 with the info.
                onLoginResult(mUid, (keplerInfo == null ? -1 : 0), keplerInfo);
            }
        }.execute();
    }

    @Override
    protected void onError(String uid, int errorCode) {
        LibLog.e(TAG, "onError()-uid:" + uid + ",errorCode:" + errorCode);
        // Only OFFLINE and TIMEOUT change the online flag; other codes leave it as it was. The
        // reconnect status is freed for every error before the code is passed on.
        if (errorCode == KError.OFFLINE || errorCode == KError.TIMEOUT) {
            KOnline.setOffline(mContext, uid);
        }
        KStatus.setReconnectStatus(mContext, uid, KStatus.RECONNECT_FREE);
        onLoginResult(uid, errorCode, null);
    }

    /**
     * 登陆结果
     *
     * @param errorCode
     * @param keplerInfo
     */
    public abstract void onLoginResult(String uid, int errorCode, KeplerInfo keplerInfo);

}
