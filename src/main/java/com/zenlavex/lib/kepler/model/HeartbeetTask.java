/*
 * Keeps a 30-second heartbeat going and restores login when a beat fails. startHeartBeat posts a
 * delayed message to mHandler, and handleMessage runs HeartBeat. Its onResult reads every stored
 * uid off the main thread, then either logs in the offline uids and schedules the next beat, or
 * rebuilds the socket and logs in every kepler through LoginKepler, which schedules the next beat
 * from onLoginFinish. Each step checks isCancel, which cancel() sets and startHeartBeat clears.
 */
package com.zenlavex.lib.kepler.model;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.zenlavex.lib.kepler.bo.KeplerInfo;
import com.zenlavex.lib.kepler.constant.KError;
import com.zenlavex.lib.kepler.dao.KeplerInfoDao;
import com.zenlavex.lib.kepler.data.KOnline;
import com.zenlavex.lib.kepler.model.unit.ClientLogin;
import com.zenlavex.lib.kepler.model.unit.HeartBeat;
import com.zenlavex.lib.kepler.net.KSocket;
import com.zenlavex.lib.kepler.net.NioReceiveThread;
import com.zenlavex.lib.kepler.util.LibLog;

import java.nio.channels.DatagramChannel;
import java.util.List;

/**
 * 心跳包任务类
 *
 */
public class HeartbeetTask {

    private static final String TAG = HeartbeetTask.class.getSimpleName();
    /**
     * 30秒执行一次
     */
    private static final int TIME = 30 * 1000;
    private static final int WHAT_HB = 1;
    /**
     * Stop flag read by the handler, the uid task and the login callback; it is set only by
     * cancel() and cleared only by startHeartBeat.
     */
    private boolean isCancel = false;
    private Handler mHandler;
    private KeplerInfoDao mKeplerInfoDao;
    private Context mContext;
    private HeartBeat mHeartBeat = new HeartBeat() {

        @Override
        public void onResult(int result) {
            LibLog.d(TAG, "onResult()-result:" + result);
            // A beat that was already running when cancel() was called still reports here; its
            // result is dropped, so no new beat is scheduled.
            if (isCancel) {
                LibLog.w(TAG, "onResult()-hb has been calceled");
            } else {
                new AsyncTask<Void, Void, List<String>>() {

                    @Override
                    protected List<String> doInBackground(Void... params) {
                        return mKeplerInfoDao.selAllUids();
                    }

                    protected void onPostExecute(List<String> uids) {
                        // cancel() may have come while the uids were read.
                        if (isCancel) {
                            return;
                        }
                        // 254、2、17 时有kepler则重建连接并重新登录
                        if (result != KError.TIMEOUT && result != KError.NO_LOGIN && result != KError.SESSIONID_INVALID) {
                            if (uids != null && !uids.isEmpty()) {
                                for (String uid : uids) {
                                    if (!KOnline.isOnline(mContext, uid)) {
                                        LibLog.w(TAG, "onResult()-" + uid + " is offline,do login.");
                                        ClientLogin login = new ClientLogin() {

                                            @Override
                                            public void onLoginResult(String uid, int result, KeplerInfo keplerInfo) {
                                            }
                                        };
                                        login.login(mContext, uid);
                                    }
                                }
                            }
                            startHeartBeat();
                        } else if (uids != null && !uids.isEmpty()) {
                            reconnect();
                        } else {
                            // With no keplers there is nothing to reconnect, so the beat just
                            // continues.
                            startHeartBeat();
                        }
                    }
                }.execute();
            }
        }

    };

    public HeartbeetTask(Context context) {
        mContext = context;
        mKeplerInfoDao = new KeplerInfoDao(context);
        // 在主线程初始化handler后关联的是主线程的looper
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (isCancel) {
                    LibLog.w(TAG, "handleMessage()-hb has been calceled");
                    return;
                }
                switch (msg.what) {
                    case WHAT_HB:
                        LibLog.d(TAG, "handleMessage()-start hb");
                        mHeartBeat.start(mContext);
                        break;
                }
            }
        };
    }

    /**
     * 启动心跳包
     */
    public void startHeartBeat() {
        // The pending-message check keeps at most one beat queued when calls overlap; calling this
        // after cancel() clears the flag and restarts the cycle.
        if (!mHandler.hasMessages(WHAT_HB)) {
            isCancel = false;
            mHandler.sendEmptyMessageDelayed(WHAT_HB, TIME);
        }
    }

    private void reconnect() {
        // Opens a new datagram channel, starts a receive thread on it and registers it with
        // KSocket before logging in. LoginKepler.login() then reads the uids from the database
        // itself.
        DatagramChannel sReceiveChannel = KSocket.setSocket();
        NioReceiveThread sNioReceiveThread = new NioReceiveThread(mContext.getApplicationContext(), sReceiveChannel);
        sNioReceiveThread.start();
        KSocket.setSocketChannel(sReceiveChannel);
        LibLog.d(TAG, "reconnect()-重新登录所有kepler");
        LoginKepler loginKepler = new LoginKepler(mContext);
        loginKepler.setOnLoginListener(new LoginKepler.LoginListener() {
            @Override
            public void onLoginSuccess(List<KeplerInfo> keplerInfos) {

            }

            @Override
            public void onLoginFinish() {
                if (!isCancel) {
                    startHeartBeat();
                }
            }

            @Override
            public void onKeplerEmpty() {

            }
        });
        loginKepler.login();
    }

    /**
     * Removes every pending message. A HeartBeat or login that is already running is not stopped,
     * but its callbacks check the flag and end there.
     */
    public void cancel() {
        isCancel = true;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

}
