/*
 * Sends a "hb" heartbeat command that names no device and reports through onResult. The result is
 * 0 when a reply arrives and the base class's error code otherwise. When no command could be
 * built, -1 is reported at once and nothing is sent.
 */
package com.zenlavex.lib.kepler.model.unit;

import android.content.Context;

import com.zenlavex.lib.kepler.bo.Command;
import com.zenlavex.lib.kepler.core.CmdManage;
import com.zenlavex.lib.kepler.util.AppTool;
import com.zenlavex.lib.kepler.util.LibLog;

import org.json.JSONObject;

public abstract class HeartBeat extends BaseControl {

    private static final String TAG = HeartBeat.class.getSimpleName();

    /**
     * 开始发送心跳
     * @param context
     */
    public void start(Context context) {
        mContext = context;

        CmdManage cm = new CmdManage();
        int serial = AppTool.getSerial();
        Command hbCmd = cm.hbCmd(mContext, serial);

        if (hbCmd == null) {
            onResult(-1);
            return;
        }
        mOut = hbCmd.getCmd();
        mCrc = hbCmd.getCrc();
        // Unlike the device commands, the action is built with a null uid and mUid is left unset,
        // because the heartbeat names no device.
        setBroadcastAction(null, "hb");
        baseSendAsync();
    }

    @Override
    protected void onSuccess(String uid, JSONObject jsonObject) {
        LibLog.i(TAG, "onSuccess()-uid:" + uid + ",jsonObject:" + jsonObject);
        onResult(0);
    }

    @Override
    protected void onError(String uid, int errorCode) {
        LibLog.e(TAG, "onError()-uid:" + uid + ",errorCode:" + errorCode);
        onResult(errorCode);
    }

    /**
     * 返回是否在线的结果
     *
     * @param errorCode 错误码
     *
     */
    public abstract void onResult(int errorCode);
}
