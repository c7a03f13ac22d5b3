/*
 * Sets a countdown on a device with the "cs" command, using the current time as the start and the
 * given duration, and reports through onResult. On success, the start time and duration are
 * written to the device record on a background thread.
 */
package com.zenlavex.lib.kepler.model.unit;

import android.content.Context;

import com.zenlavex.lib.kepler.bo.Command;
import com.zenlavex.lib.kepler.core.CmdManage;
import com.zenlavex.lib.kepler.dao.KeplerInfoDao;
import com.zenlavex.lib.kepler.util.AppTool;
import com.zenlavex.lib.kepler.util.LibLog;

import org.json.JSONObject;

public abstract class CountdownSetting extends BaseControl {

    private static final String TAG = CountdownSetting.class.getSimpleName();
    /**
     * The start time and duration are kept in fields so that onSuccess stores the same values that
     * were sent.
     */
    private int mStartTime;
    private int mDuration;

    /**
     * 设置倒计时
     *
     * @param context  上下文
     * @param uid      设备id
     * @param duration 间隔
     */
    public void setTime(Context context, String uid, int duration) {
        mContext = context;
        mUid = uid;
        mDuration = duration;
        setBroadcastAction(mUid, "cs");
        // The start time is in whole seconds since the epoch, with milliseconds dropped. For
        // example, 5,500 ms gives 5.
        mStartTime = (int) (System.currentTimeMillis() / 1000);
        CmdManage cm = new CmdManage();
        int serial = AppTool.getSerial();
        Command csCmd = cm.csCmd(context, serial, uid, mStartTime, mDuration);

        if (csCmd == null) {
            onResult(uid, -1);
            return;
        }
        mOut = csCmd.getCmd();
        mCrc = csCmd.getCrc();
        baseSendAsync();
    }

    @Override
    protected void onSuccess(String uid, JSONObject jsonObject) {
        LibLog.i(TAG, "onSuccess()-uid:" + uid + ",jsonObject:" + jsonObject);
        // onResult is called right after the thread starts, so the database write may not have
        // finished when the result arrives.
        new Thread() {
            @Override
            public void run() {
                KeplerInfoDao keplerInfoDao = new KeplerInfoDao(mContext);
                keplerInfoDao.updCountdownTime(mUid, mStartTime, mDuration);
            }
        }.start();
        onResult(uid, 0);
    }

    @Override
    protected void onError(String uid, int errorCode) {
        LibLog.e(TAG, "onError()-uid:" + uid + ",errorCode:" + errorCode);
        onResult(uid, errorCode);
    }

    /**
     * 设置倒计时结果
     *
     * @param errorCode 错误码
     */
    public abstract void onResult(String uid, int errorCode);

}
