/*
 * Sends the "cm" command to one device and reports the outcome through onCancelResult. A
 * successful reply gives 0, and a failure gives the error code from the base class. When CmdManage
 * builds no command, -1 is reported at once on the caller's thread and nothing is sent.
 */
package com.zenlavex.lib.kepler.model.unit;

import android.content.Context;

import com.zenlavex.lib.kepler.bo.Command;
import com.zenlavex.lib.kepler.core.CmdManage;
import com.zenlavex.lib.kepler.util.AppTool;
import com.zenlavex.lib.kepler.util.LibLog;

import org.json.JSONObject;

public abstract class CancelAlarm extends BaseControl {

    private static final String TAG = CancelAlarm.class.getSimpleName();

    /**
     * 取消警报
     *
     * @param context 上下文
     */
    public void cancel(Context context, String uid) {
        mContext = context;
        mUid = uid;
        CmdManage cm = new CmdManage();
        int serial = AppTool.getSerial();
        Command cmCmd = cm.cmCmd(mContext, serial, mUid);

        if (cmCmd == null) {
            onCancelResult(uid, -1);
            return;
        }
        // mOut and mCrc must be filled before baseSendAsync, because that call takes no arguments
        // and gets the command only through these inherited fields.
        mOut = cmCmd.getCmd();
        mCrc = cmCmd.getCrc();
        setBroadcastAction(mUid, "cm");
        baseSendAsync();
    }


    @Override
    protected void onSuccess(String uid, JSONObject jsonObject) {
        LibLog.i(TAG, "onSuccess()-uid:" + uid + ",jsonObject:" + jsonObject);
        onCancelResult(uid, 0);
    }

    @Override
    protected void onError(String uid, int errorCode) {
        LibLog.e(TAG, "onError()-uid:" + uid + ",errorCode:" + errorCode);
        onCancelResult(uid, errorCode);
    }

    /**
     * 取消报警返回结果实例
     *
     * @param errorCode
     */
    public abstract void onCancelResult(String uid, int errorCode);
}
