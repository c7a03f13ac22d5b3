/*
 * Requests a key from the server while keeping a single request in flight across callers, using
 * the shared key status in KStatus. startRequest first resolves the server address. doRequest then
 * either sends the rk command through the BaseControl send path or, when a request is already
 * running, waits for the completion broadcast. Finished requests go through callBack, which marks
 * the status free, broadcasts the key (null on failure) and calls the onRequestKeyFinish hook.
 */
package com.zenlavex.lib.kepler.model.unit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenlavex.lib.kepler.bo.Command;
import com.zenlavex.lib.kepler.core.CmdManage;
import com.zenlavex.lib.kepler.data.KStatus;
import com.zenlavex.lib.kepler.data.KeyCache;
import com.zenlavex.lib.kepler.util.AppTool;
import com.zenlavex.lib.kepler.util.BroadcastUtil;
import com.zenlavex.lib.kepler.util.LibLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求key
 */

public class Requestkey extends BaseControl {

    private static final String TAG = Requestkey.class.getSimpleName();

    private static final String ACTION = "KLibrk";

    private String action;

    /**
     * One-shot listener for another request's completion; it unregisters itself before calling
     * callBack, so its own re-broadcast does not reach it again.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LibLog.i(TAG, "onReceive()-\ufffd\ufffd\ufffd\ufffdkey\ufffd\ufffd\ufffd\ufffd\u0635\ufffd\ufffd\ufffd\ufffd");
            String key = intent.getStringExtra("key");
            BroadcastUtil.unregisterBroadcast(this, context);
            callBack(key);
        }
    };

    /**
     * 开始请求key。
     *
     * @param context
     */
    public synchronized void startRequest(final Context context) {
        // mContext is set before the asynchronous lookup because callBack and onSuccess use it
        // later; the lock covers only scheduling the lookup, not doRequest itself.
        mContext = context;

        new ObtainServerIp() {

            @Override
            public void serverIp(String ip) {
                doRequest(context);
            }
        }.getServerIpAsync(context);
    }

    private void doRequest(Context context) {
        int serial = AppTool.getSerial();
        Command command = new CmdManage().rkCmd(context, serial, AppTool.getAppVersionCode(context));
        // If the command cannot be built, the hook gets null and the key status is left as it was.
        if (command != null) {// 缓存命令成功
            // Status -1 ends with a null key and sends or broadcasts nothing; a status matching
            // none of the three branches takes no action.
            int status = KStatus.getKeyStatus(context);
            if (status == -1) { // 不再请求key。
                // callBack would reset the status to idle.
                onRequestKeyFinish(null);
            } else if (status == KStatus.KEY_FREE) { // 空闲,开始请求key。
                // 请求key中
                KStatus.setKeyStatus(context, KStatus.KEY_REQUESTING);
                // The command bytes and CRC are stored in the BaseControl fields before
                // baseSendAsync, which then reports through onSuccess or onError.
                mOut = command.getCmd();
                mCrc = command.getCrc();
                setBroadcastAction(null, "rk");
                baseSendAsync();
            } else if (status == KStatus.KEY_REQUESTING) { // 已有请求在进行,注册完成广播等待结果。
                LibLog.w(TAG, "startRequest()-\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u053fkey\ufffd\ufffd\ufffd\u0234\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd...");
                BroadcastUtil.recBroadcast(finishReceiver, context, ACTION);
            }
        } else {
            LibLog.e(TAG, "startRequest()-\ufffd\ufffd\u0221\ufffd\ufffd\ufffd\ufffd\u05b8\ufffd\ufffd");
            onRequestKeyFinish(null);
        }
    }

    @Override
    protected void onSuccess(String uid, JSONObject jo) {
        LibLog.i(TAG, "onSuccess()-uid:" + uid + ",jsonObject:" + jo);
        try {
            // A reply without a string Key falls to the catch and still runs callBack(null), so
            // the status is freed.
            String key = jo.getString("Key");
            // 缓存key
            KeyCache.saveKey(mContext, key);
            callBack(key);
        } catch (JSONException e) {
            e.printStackTrace();
            // 解析key失败。
            callBack(null);
        }
    }

    @Override
    protected void onError(String uid, int errorCode) {
        LibLog.e(TAG, "onError()-uid:" + uid + ",errorCode:" + errorCode);
        // Failure also goes through callBack, so the status returns to free and waiting callers
        // get a null key.
        callBack(null);
    }

    /**
     * 请求key结果回调。
     *
     * @param key
     */
    private void callBack(String key) {
        // 广播通知请求key完毕。
        KStatus.setKeyStatus(mContext, KStatus.KEY_FREE);
        Intent intent = new Intent(ACTION);
        intent.putExtra("key", key);
        BroadcastUtil.sendBroadcast(mContext, intent);
        onRequestKeyFinish(key);
    }


    /**
     * 请求key完毕后的回调。
     *
     * @param key
     */
    public void onRequestKeyFinish(String key) {
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
