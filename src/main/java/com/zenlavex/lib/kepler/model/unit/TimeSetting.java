/*
 * Sends a time zone sync command for one gateway and reports the outcome through the abstract
 * onResult. On success, the requested time zone, DST and time are written to the stored gateway
 * info on a background thread and onResult gets 0. A send error passes its code, and a command
 * that cannot be built gives -1.
 */
package com.zenlavex.lib.kepler.model.unit;

import android.content.Context;

import com.zenlavex.lib.kepler.bo.Command;
import com.zenlavex.lib.kepler.core.CmdManage;
import com.zenlavex.lib.kepler.dao.KeplerInfoDao;
import com.zenlavex.lib.kepler.util.AppTool;
import com.zenlavex.lib.kepler.util.LibLog;

import org.json.JSONObject;

/**
 * 时区设置
 */

public abstract class TimeSetting extends BaseControl {

    private static final String TAG = TimeSetting.class.getSimpleName();

    /**
     * Kept from the request so onSuccess can store the same values that were sent.
     */
    private int mTimeZone;

    private int mDst;

    private long mTime;

    /**
     * 同步时区
     *
     * @param context
     * @param uid
     * @param timeZone
     * @param dst
     * @param time
     */
    public void syncTimeZone(Context context, String uid, int timeZone,
                             int dst, long time) {
        mContext = context;
        mUid = uid;
        mTimeZone = timeZone;
        mDst = dst;
        mTime = time;
        LibLog.d(TAG, "syncTimeZone()-uid:" + uid + ",timeZone:" + timeZone
                + ",dst:" + dst + ",time:" + time);
        Command command = new CmdManage().tsCmd(mContext, AppTool.getSerial(),
                mUid, timeZone, dst, time);
        if (command == null) {
            onResult(uid, -1);
        } else {
            mOut = command.getCmd();
            mCrc = command.getCrc();
            setBroadcastAction(mUid, "ts");
            baseSendAsync();
        }
    }

    @Override
    protected void onSuccess(String uid, JSONObject jsonObject) {
        LibLog.i(TAG, "onSuccess()-uid:" + uid + ",jsonObject:" + jsonObject);
        // 更新设备信息
        new Thread() {
            @Override
            public void run() {
                new KeplerInfoDao(mContext).updTimeZone(mUid, mTimeZone, mDst, mTime);
            }
        }.start();

        // onResult runs without waiting for the database write, so the stored gateway info may
        // still hold the old values when it is called.
        onResult(uid, 0);
    }

    @Override
    protected void onError(String uid, int errorCode) {
        LibLog.e(TAG, "onError()-uid:" + uid + ",errorCode:" + errorCode);
        onResult(uid, errorCode);
    }

    /**
     * 同步时区回调。
     *
     * @param uid
     * @param resultCode
     */
    public abstract void onResult(String uid, int resultCode);
}
