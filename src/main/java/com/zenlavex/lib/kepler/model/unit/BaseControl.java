/*
 * Sends one command for one device over KSocket and waits for the reply as a broadcast, with
 * resends, a timeout and one round of re-login or reconnect. A subclass fills mOut and mUid and
 * calls setBroadcastAction, then baseSendAsync registers mReceiver and starts a thread that sends
 * mOut repeatedly and finally posts TIMEOUT to the main-thread handler. A matching broadcast runs
 * mFinish, which stops the thread, clears queued messages and unregisters the receiver, and then
 * progressData maps the status. The status leads to onSuccess, onError, a re-login through
 * ClientLogin, or a reconnect through Reconnect, and after a successful re-login or reconnect the
 * same mOut is sent again. isReLoginOrReconnect limits that recovery to once per command.
 */
package com.zenlavex.lib.kepler.model.unit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenlavex.lib.kepler.bo.KeplerInfo;
import com.zenlavex.lib.kepler.constant.Constant;
import com.zenlavex.lib.kepler.constant.KError;
import com.zenlavex.lib.kepler.data.KOnline;
import com.zenlavex.lib.kepler.model.Reconnect;
import com.zenlavex.lib.kepler.net.KSocket;
import com.zenlavex.lib.kepler.util.BroadcastUtil;
import com.zenlavex.lib.kepler.util.LibLog;
import com.zenlavex.lib.kepler.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kepler基本控制类
 * 以物理ID为标志的控制基类
 */
public class BaseControl implements Reconnect.ReconnectListener {
    private static final String TAG = BaseControl.class.getSimpleName();
    /**
     * These bytes must be set before baseSendAsync and are sent unchanged on every resend,
     * including the resend after a re-login or reconnect.
     */
    protected byte[] mOut;//发送数据
    protected Context mContext;
    protected String mUid;//要控制的物理ID
    private Thread mThread;//发送线程
    /**
     * The handler acts only on messages with this what value, which the send thread uses for both
     * SEND_FAIL and TIMEOUT.
     */
    private int msgWhat = 2;//Handle标志
    private String mCmd;//操作命令
    protected String mCrc;
    /**
     * When true, the one recovery allowed for this command has been used, so a later TIMEOUT or
     * NO_LOGIN becomes onError instead of another re-login.
     */
    private volatile boolean isReLoginOrReconnect = false;//重连接、重登陆标志，防止重复重连和重登陆
    private Reconnect mReconnect;//重连接类
    /**
     * Handle错误处理
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Once the context is gone, queued timeouts are ignored instead of starting a
            // re-login.
            if (mContext == null || mHandler == null) {
                return;
            }
            if (msg.what == msgWhat) {
                int errorCode = msg.arg1;
                // For example, if "di" times out, reLogin runs; if the resend after that login
                // times out too, the flag is now true and the timeout goes to onError.
                if (errorCode == KError.TIMEOUT//超时
                        && ("di".equals(mCmd)//查询状态
                        || "mn".equals(mCmd)//多路开关状态组合
                        || "cs".equals(mCmd)//启动彩灯、插座
                        || "cm".equals(mCmd)//配置彩灯
                        || "ts".equals(mCmd)//透传
                        || "gq".equals(mCmd)//红外数据请求命令
                        || "aq".equals(mCmd))//空气检测仪状态查询
                        && !isReLoginOrReconnect) {//若发生超时，则登陆
                    LibLog.e(TAG, "handleMessage()-" + mCmd + " timeout,start to relogin;");
                    reLogin(mUid);
                } else {
                    // mFinish runs first so the thread, queued messages and receiver are cleared
                    // and a late broadcast cannot give a second callback after the error.
                    mFinish();
                    onError(mUid, errorCode);
                }
            }
        }
    };
    /**
     * 接收与当前广播标识对应的返回结果
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the action set by setBroadcastAction for this uid and command is handled;
            // replies meant for other controls sharing the receiver API are ignored.
            if (action != null && action.equals(broadcastAction)) {
                mFinish();
                String crc = intent.getStringExtra("crc");
                // A reply without a status extra counts as -1, which falls through to onError in
                // progressData unless a recovery rule matches first.
                int status = intent.getIntExtra("status", -1);
                String json = intent.getStringExtra("json");
                String cmd = intent.getStringExtra("cmd");
                progressData(crc, status, json, cmd);
            }
        }
    };

    //设定volatile，保证一个线程改变的数据其他线程可以看到。
    private volatile String broadcastAction;//广播标识

    /**
     * 异步发送
     */
    protected void baseSendAsync() {
        // Each fresh send is allowed one recovery again; the recovery paths set the flag back to
        // true after calling this.
        isReLoginOrReconnect = false;
        // The receiver is registered before anything is sent so a fast reply cannot arrive
        // unheard.
        BroadcastUtil.recBroadcast(mReceiver, mContext, broadcastAction);
        doAsyncRequest();
    }

    private void doAsyncRequest() {
        //启动线程监听发送结果
        mThread = new Thread() {
            @Override
            public void run() {
                // An empty command, "rk" or "cl" waits INTERVAL_TIME_LONG between resends; all
                // other commands wait INTERVAL_TIME.
                int sendTime = Constant.INTERVAL_TIME;
                if (mCmd == null || mCmd.length() == 0
                        || mCmd.equals("rk") || mCmd.equals("cl")) {
                    sendTime = Constant.INTERVAL_TIME_LONG;
                }
                // Total wait is (SEND_COUNT - 1) × sendTime + TIMEOUT; for example, a SEND_COUNT
                // of 3 gives send, sleep, send, sleep, send, sleep TIMEOUT, then post TIMEOUT.
                for (int i = 0; i < Constant.SEND_COUNT; i++) {
                    //发送数据
                    int sendResult = KSocket.mSend(mContext, mOut);
                    // A non-zero result from KSocket.mSend stops all resends and posts SEND_FAIL,
                    // which the handler turns into mFinish and onError with no re-login.
                    if (sendResult != 0) {
                        LibLog.e(TAG, "baseSend()-send fail,sendResult:" + sendResult);
                        Message msg = mHandler.obtainMessage();
                        msg.what = msgWhat;
                        msg.arg1 = KError.SEND_FAIL;
                        mHandler.sendMessage(msg);
                        break;
                    } else {
                        try {
                            if (i < Constant.SEND_COUNT - 1) {
                                sleep(sendTime);
                            } else {
                                sleep(Constant.TIMEOUT);
                                //超时
                                Message msg = mHandler.obtainMessage();
                                msg.what = msgWhat;
                                msg.arg1 = KError.TIMEOUT;
                                mHandler.sendMessage(msg);
                            }
                        } catch (InterruptedException e) {
                            LibLog.w(TAG, "baseSend()-Interrupted");
                            break;
                        }
                    }
                }
            }
        };
        mThread.start();
    }

    /**
     * This only interrupts the send thread; the receiver stays registered, so a reply that arrives
     * later still reaches progressData.
     */
    protected void cancel() {
        if (mThread != null) {
            mThread.interrupt();
        }
    }

    /**
     * 设定广播唯一标志
     *
     * @param broadCmd
     */
    protected void setBroadcastAction(String uid, String broadCmd) {
        mCmd = broadCmd;
        // The action is derived from both uid and command, so two controls for different devices
        // or commands listen on different actions.
        this.broadcastAction = BroadcastUtil.getAction(uid, broadCmd);
        // For a heartbeat with no uid, any earlier registration of mReceiver is removed here;
        // baseSendAsync registers it again.
        if ((uid == null || uid.length() == 0)//uid=null
                && broadCmd.equals("hb")) {//握手心跳
            BroadcastUtil.unregisterBroadcast(mReceiver, mContext);
        }
    }

    /**
     * 处理广播返回的结果
     *
     * @param crc
     * @param status
     * @param json
     * @param cmd
     */
    private void progressData(String crc, int status, String json, String cmd) {
        LibLog.i(TAG, "progressData()-crc:" + crc + ",status:" + status
                + ",json:" + json + ",cmd:" + cmd);
        // A reply without json or cmd ends the command silently: mFinish has already run, and
        // neither onSuccess nor onError is called.
        if (StringUtil.isEmpty(json) || StringUtil.isEmpty(cmd)) {
            return;
        }
        if (status == 0) {
            try {
                // Any status of 0 marks the device online in KOnline before the subclass sees the
                // JSON.
                KOnline.setOnline(mContext, mUid);
                onSuccess(mUid, new JSONObject(json));
            } catch (JSONException e) {
                e.printStackTrace();
                // A success status with unparsable JSON is reported as error -1.
                onError(mUid, -1);
            }
        } else {
            if (status == KError.OFFLINE) {// 设备离线
                KOnline.setOffline(mContext, mUid);
            }
            // Errors go straight to onError once recovery has been used, and always for "rk", "db"
            // and "cl", whatever the status.
            if (isReLoginOrReconnect || cmd.equals("rk") || cmd.equals("db") || cmd.equals("cl")) {//发生错误的命令
                onError(mUid, status);
            } else if (cmd.equals("hb") && status == KError.NO_LOGIN) {//当CMD=hb且Status=2时，不做重登陆或者重连接
                // 返回错误回调
                onError(mUid, status);
            } else if (status == KError.NO_LOGIN) {//用户未登陆
                // The flag is set before reLogin so a second NO_LOGIN cannot start another login
                // while the first is running.
                LibLog.e(TAG, "progressData()-" + mUid + " not login,start to login.");
                isReLoginOrReconnect = true;
                reLogin(mUid);
            } else if (status == KError.SESSIONID_INVALID) {//sessionid无效
                LibLog.w(TAG, "progressData()-sessionId invail.uid:" + mUid);
                isReLoginOrReconnect = true;
                // A new Reconnect is made for each attempt, with this object as listener, so its
                // result arrives in onReconnectResult.
                mReconnect = new Reconnect();
                mReconnect.setOnReconnectListener(this);
                mReconnect.reconnect(mContext, mUid);
            } else {
                // Statuses with no recovery rule, including OFFLINE after the device has been
                // marked offline, end here.
                LibLog.e(TAG, "onLoginResult()-uid:" + mUid + ",status:" + status);
                onError(mUid, status);
            }
        }
    }

    /**
     * 重登录
     *
     * @param uid
     */
    private void reLogin(final String uid) {
        LibLog.e(TAG, "reLogin()-uid:" + uid);
        // An anonymous ClientLogin subclass receives the login result; a failed login reports the
        // login status, not the original command's status.
        new ClientLogin() {
            @Override
            public void onLoginResult(String uid, int status,
                                      KeplerInfo keplerInfo) {
                LibLog.d(BaseControl.TAG, "onLoginResult()-uid:" + uid + ",result:" + status + ",keplerInfo:" + keplerInfo);
                if (status != 0) {//登陆失败
                    BaseControl.this.onError(mUid, status);
                } else {//成功
                    LibLog.i(BaseControl.TAG, "onLoginResult(success)-uid:" + uid);
                    // mFinish clears any leftover thread, messages and receiver, so baseSendAsync
                    // starts from a clean state.
                    BaseControl.this.mFinish();
                    BaseControl.this.baseSendAsync();//发送并监听结果
                    // This must come after baseSendAsync, which resets the flag to false; setting
                    // it afterward marks the single recovery as used.
                    BaseControl.this.isReLoginOrReconnect = true;
                }
            }
        }.login(mContext, uid);
    }

    /**
     * 重连接
     */
    @Override
    public void onReconnectResult(String uid, int status) {
        LibLog.d(TAG, "onReconnectResult()-uid:" + uid + ",result:" + status);
        // Same order as the re-login path: clean up, resend with the flag reset, then mark
        // recovery as used.
        if (status == 0) {
            mFinish();
            baseSendAsync();//发送并监听结果
            isReLoginOrReconnect = true;
        } else {
            onError(uid, status);
        }
    }

    /**
     * 结束操作
     */
    private void mFinish() {
        // The interrupt wakes the send thread from its sleep, so no TIMEOUT is posted after a
        // reply or error has been handled.
        if (mThread != null) {
            mThread.interrupt();
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        // Unregistering here means one command produces at most one broadcast-driven result until
        // baseSendAsync registers the receiver again.
        BroadcastUtil.unregisterBroadcast(mReceiver, mContext);
    }


    /**
     * 成功
     */
    protected void onSuccess(String uid, JSONObject jsonObject) {
    }

    /**
     * 失败
     *
     * @param errorCode 错误码
     */
    protected void onError(String uid, int errorCode) {
    }
}
