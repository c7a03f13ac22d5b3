/*
 * Runs one reconnect per uid at a time, using a per-uid status kept by KStatus. A free uid is
 * marked as in progress and goes through a key request, a device bind and a client login, with
 * each step started from the previous step's callback. A call that finds the uid already in
 * progress instead registers a receiver for the action "KReconnect" plus the uid, and waits for
 * the running reconnect to finish. Results from the chain and from the status check go through
 * callback, which broadcasts the result on that action and then notifies the listener.
 */
package com.zenlavex.lib.kepler.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenlavex.lib.kepler.bo.KeplerInfo;
import com.zenlavex.lib.kepler.data.KStatus;
import com.zenlavex.lib.kepler.model.unit.ClientLogin;
import com.zenlavex.lib.kepler.model.unit.DeviceBind;
import com.zenlavex.lib.kepler.model.unit.Requestkey;
import com.zenlavex.lib.kepler.util.BroadcastUtil;
import com.zenlavex.lib.kepler.util.LibLog;

/**
 * 断开连接重连
 */
public class Reconnect {

    private static final String TAG = Reconnect.class.getSimpleName();
    /**
     * Prefix of the per-uid broadcast action, so each uid gets its own action: waiters on uid "u1"
     * listen for "KReconnect" + "u1" and see no other uid's result.
     */
    private static final String ACTION = "KReconnect";

    private Requestkey mRequestkey;
    private String mUid;
    private Context mContext;
    private ReconnectListener mReconnectListener;

    /**
     * Registered only when another reconnect for the same uid is already running. It unregisters
     * itself and frees the uid's status before calling callback, which sends the same action
     * again.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uid = intent.getStringExtra("uid");
            // Defaults to -1, the failure value used elsewhere in this class, when the intent
            // carries no result extra.
            int result = intent.getIntExtra("result", -1);
            LibLog.i(TAG, "onReceive()-uid:" + uid + "\ufffd\u0234\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0279\ufffdresult:" + result);
            BroadcastUtil.unregisterBroadcast(this, context);
            KStatus.setReconnectStatus(context, uid, KStatus.RECONNECT_FREE);
            callback(result);
        }
    };

    /**
     * 断开连接重新连接
     */
    public void reconnect(Context context, String uid) {
        // Null input is reported straight to the listener with -1 and no broadcast, because
        // mContext and mUid, which callback reads, have not been set for this call.
        if (context == null || uid == null) {
            LibLog.e(TAG, "reconnect()-context:" + context + ",uid:" + uid);
            if (mReconnectListener != null) {
                mReconnectListener.onReconnectResult(uid, -1);
            }
            return;
        }
        // Kept in fields because the asynchronous callbacks and callback read them later; a second
        // call on the same instance overwrites them.
        mContext = context;
        mUid = uid;
        // A status other than -1, RECONNECT_DOING or RECONNECT_FREE matches no branch, so nothing
        // is reported.
        int status = KStatus.getReconnectStatus(context, uid);
        if (status == -1) {
            LibLog.e(TAG, "reconnect()-uid:" + uid + "SYSTEM_ERROR");
            callback(status);
        } else if (status == KStatus.RECONNECT_DOING) {
            LibLog.w(TAG, "reconnect()-uid:" + uid + " RECONNECT_DOING");
            // Waits for the running reconnect's broadcast instead of starting a second chain;
            // finishReceiver then frees the status and reports.
            BroadcastUtil.recBroadcast(finishReceiver, context, ACTION + uid);
        } else if (status == KStatus.RECONNECT_FREE) {
            LibLog.d(TAG, "reconnect()-uid:" + uid + "RECONNECT_FREE");
            // Marked in progress before the chain starts, so a reconnect for the same uid that
            // arrives meanwhile takes the waiting branch.
            KStatus.setReconnectStatus(context, uid, KStatus.RECONNECT_DOING);
            startReconnect();
        }
    }

    /**
     * 开始重连操作
     */
    private void startReconnect() {
        // Bind starts only once a key has come back, and login only after bind returns 0; a
        // non-zero bind result is reported as it is, with no login.
        mRequestkey = new Requestkey() {
            @Override
            public void onRequestKeyFinish(String key) {
                LibLog.d(TAG, "onRequestKeyFinish()-key:" + key);
                // A null key means the key request failed. Bind and login free the uid themselves;
                // here it is freed before the result goes out.
                if (key == null) {
                    KStatus.setReconnectStatus(Reconnect.this.mContext, Reconnect.this.mUid, KStatus.RECONNECT_FREE);
                    callback(-1);
                } else {
                    new DeviceBind() {
                        @Override
                        public void onBindResult(String uid, int result, String password,
                                                 String model) {
                            LibLog.d(TAG, "onBindResult()-uid:" + uid + ",result:" + result
                                    + ",model:" + model);
                            if (result == 0) {
                                new ClientLogin() {
                                    @Override
                                    public void onLoginResult(String uid, int result, KeplerInfo keplerInfo) {
                                        LibLog.d(TAG, "onLoginResult()-uid:" + uid + ",keplerInfo:" + keplerInfo);
                                        // The login result, zero or not, becomes the reconnect
                                        // result.
                                        callback(result);
                                    }
                                }.login(mContext, uid);
                            } else {
                                callback(result);
                            }
                        }
                    }.bind(mContext, Reconnect.this.mUid);
                }
            }
        };
        mRequestkey.startRequest(mContext);
    }

    /**
     * 完成重新连接回调
     */
    private void callback(int result) {
        // Uses mUid rather than a callback argument, so the uid of the last reconnect call on this
        // instance is the one broadcast and reported.
        Intent intent = new Intent(ACTION + mUid);
        intent.putExtra("uid", mUid);
        intent.putExtra("result", result);
        BroadcastUtil.sendBroadcast(mContext, intent);
        //反注册广播
        BroadcastUtil.unregisterBroadcast(finishReceiver, mContext);
        if (mReconnectListener != null) {
            mReconnectListener.onReconnectResult(mUid, result);
        }
    }

    /**
     * 设置重新连接的结果监听事件
     */
    public void setOnReconnectListener(ReconnectListener reconnectListener) {
        mReconnectListener = reconnectListener;
    }

    /**
     * 重新连接后的回调
     */
    public interface ReconnectListener {

        void onReconnectResult(String uid, int reconnetResult);

    }
}
