/*
 * Finds gateways on the local network and logs in to the new ones. search registers for qa replies
 * and starts a thread that broadcasts the query command up to SEND_COUNT times, TIME ms apart.
 * Each reply's UID is marked online and, if it was not seen before and is not already stored,
 * collected in mUids. After the last round, a delayed TIMEOUT message reaches mHandler on the main
 * thread, which stops the search and logs in to the collected UIDs. Those that log in are reported
 * and the rest deleted; a send failure instead ends the search with a null result.
 */
package com.zenlavex.lib.kepler.model.unit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenlavex.lib.kepler.bo.Command;
import com.zenlavex.lib.kepler.bo.KeplerInfo;
import com.zenlavex.lib.kepler.constant.KError;
import com.zenlavex.lib.kepler.core.CmdManage;
import com.zenlavex.lib.kepler.dao.KeplerInfoDao;
import com.zenlavex.lib.kepler.data.KOnline;
import com.zenlavex.lib.kepler.model.KeplerManage;
import com.zenlavex.lib.kepler.model.LoginKepler;
import com.zenlavex.lib.kepler.net.KSocket;
import com.zenlavex.lib.kepler.util.AppTool;
import com.zenlavex.lib.kepler.util.BroadcastUtil;
import com.zenlavex.lib.kepler.util.LibLog;
import com.zenlavex.lib.kepler.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索局域网kepler。
 */

public class SearchLanKepler {
    private static final String TAG = SearchLanKepler.class.getSimpleName();
    private List<KeplerInfo> mKeplerInfosList = new LinkedList<>();
    private Map<String, KeplerInfo> mKeplerInfosMap = new HashMap<>();
    /**
     * Used as a set of UIDs found in this search (key and value are equal); written from
     * background threads and read on the main thread.
     */
    private volatile Map<String, String> mUids = new HashMap<>();
    private KeplerInfoDao mKeplerInfoDao;
    /**
     * Round counter of the send loop; onSuccess may raise it to shorten the search.
     */
    private volatile int mCurrentCount;
    private SearchListener mQueryListener;
    private final Context mContext;
    private Thread mThread;
    private volatile boolean mIsCancel;
    private static final int SEND_COUNT = 10;// 广播10次
    private static final int TIME = 3000;// 广播的间隔时间
    /**
     * What code for mHandler messages; messages with any other what are ignored.
     */
    private final int msgWhat = 2;

    public SearchLanKepler(Context context) {
        mContext = context;
    }

    /**
     * 查询keplerInfo
     *
     * @param queryListener
     */
    public void search(SearchListener queryListener) {
        mQueryListener = queryListener;
        LibLog.d(TAG, "search()-Start to search keplers.");
        // Per-search state is reset so results from an earlier search are not mixed in.
        mKeplerInfosList.clear();
        mKeplerInfosMap.clear();
        mUids.clear();
        mIsCancel = false;
        mCurrentCount = 0;

        Command command = new CmdManage().qaCmd(mContext, AppTool.getSerial());
        // When the command cannot be built, the listener gets null at once and mIsSearching is not
        // changed.
        if (command == null) {
            callBack(null);
        } else {
            // The receiver is unregistered before registering so that one left from an earlier
            // search is not registered twice.
            mIsSearching = true;
            // 先注销广播
            BroadcastUtil.unregisterBroadcast(mReceiver, mContext);
            // 注册广播
            BroadcastUtil.recBroadcast(mReceiver, mContext,
                    BroadcastUtil.getAction(null, "qa"));
            // 开始发送命令
            baseSend(command.getCmd());
        }
    }

    /**
     * 循环发送广播命令。
     *
     * @param out
     */
    private void baseSend(final byte[] out) {
        mThread = new Thread() {
            public void run() {
                WifiManager mWifi = (WifiManager) mContext
                        .getSystemService(Context.WIFI_SERVICE);
                // Without any reply, rounds 0 to 9 each send and then sleep TIME, so about 30 s
                // pass before the timeout is queued and 3 s more before it is handled.
                mCurrentCount = 0;
                while (mCurrentCount < SEND_COUNT && !mIsCancel) {
                    int sendResult = KSocket.mSendBroadcast(mWifi, out);
                    LibLog.d(TAG, "baseSend()-sendResult:" + sendResult
                            + ",mCurrentCount:" + mCurrentCount);
                    if (sendResult == 0) {// 发送成功,等待设备返回
                        try {
                            Thread.sleep(TIME);
                        } catch (InterruptedException e) {
                            // cancel interrupts the thread, which ends the loop here if it is
                            // sleeping.
                            break;
                        }
                        // Only the last round queues the TIMEOUT message, delayed one more TIME so
                        // late replies can still be collected.
                        if (mCurrentCount == SEND_COUNT - 1) {
                            Message msg = mHandler.obtainMessage();
                            msg.what = msgWhat;
                            msg.arg1 = KError.TIMEOUT;
                            mHandler.sendMessageDelayed(msg, TIME);
                        }
                        mCurrentCount++;
                    } else {// 发送失败,直接退出。
                        LibLog.e(TAG, "baseSend()-send fail,sendResult:"
                                + sendResult);
                        // A failed send ends the loop and reaches mHandler at once with
                        // KError.SEND_FAIL.
                        Message msg = mHandler.obtainMessage();
                        msg.what = msgWhat;
                        msg.arg1 = KError.SEND_FAIL;
                        mHandler.sendMessage(msg);
                        break;
                    }
                }
            }
        };
        mThread.start();
    }

    /**
     * 取消搜索。
     */
    public void cancel() {
        // The flag stops the loop and makes the receiver ignore replies; interrupt wakes a
        // sleeping loop right away.
        mIsCancel = true;
        if (mThread != null) {
            mThread.interrupt();
        }
        BroadcastUtil.unregisterBroadcast(mReceiver, mContext);
        mIsSearching = false;
    }

    private volatile boolean mIsSearching;

    public boolean isSearching() {
        return mIsSearching;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Replies arriving after cancel are dropped.
            if (mIsCancel) {
                LibLog.w(TAG, "onReceive()-Has been cancel query");
                return;
            }
            int status = intent.getIntExtra("status", -1);
            String json = intent.getStringExtra("json");
            LibLog.d(TAG, "onReceive()-status:" + status + ",json:" + json);
            // Replies with a status other than 0 are ignored, while a status-0 reply whose JSON
            // does not parse ends the whole search with a null result.
            if (status == 0) {
                // The DAO is created on the first good reply and then used by onSuccess to check
                // for stored UIDs.
                if (mKeplerInfoDao == null) {
                    mKeplerInfoDao = new KeplerInfoDao(context);
                }

                try {
                    JSONObject jo = new JSONObject(json);
                    onSuccess(jo);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onError(-1);
                }
            }
        }
    };

    /**
     * 接收响应成功
     */
    private void onSuccess(final JSONObject jsonObject) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String uid = null;
                try {
                    // Every reply with a UID is marked online, including gateways already stored
                    // or already seen.
                    if (jsonObject.has("UID")) {
                        uid = jsonObject.getString("UID");
                        // 将kepler设置为在线
                        KOnline.setOnline(mContext, uid);

                        // Only non-empty UIDs that are new to this search and not already stored
                        // are collected; repeats from later rounds are ignored.
                        if (!StringUtil.isEmpty(uid) && !mUids.containsKey(uid) && !mKeplerInfoDao.isExistUid(uid)) {
                            mUids.put(uid, uid);
                            // Finding a gateway jumps the counter to 7, leaving only the last
                            // rounds. A reply during the sleep of round 2 sets 7, and the loop
                            // increments to 8, sends rounds 8 and 9, then queues the timeout. That
                            // is about 9 s after round 2 ends instead of about 24 s.
                            if (mCurrentCount < (SEND_COUNT - 3)) {
                                // 如果找到网关了,确保后面的循环能结束发送
                                mCurrentCount = SEND_COUNT - 3;
                            }
                            return uid;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(String uid) {
            }

        }.execute();
    }

    /**
     * 搜索出错
     *
     * @param errorCode
     */
    private void onError(int errorCode) {

        LibLog.e(TAG, "onError()-errorCode:" + errorCode);
        callBack(null);
    }

    private void callBack(List<KeplerInfo> keplerInfos) {
        if (mQueryListener != null) {
            mQueryListener.onSearchResult(keplerInfos);
        }
    }

    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            // Ignores messages of other kinds.
            if (mContext == null || mHandler == null
                    || msg.what != msgWhat) {
                return;
            }

            int errorCode = msg.arg1;
            if (errorCode == KError.TIMEOUT) {
                LibLog.e(TAG, "handleMessage()-times up to login."
                        + "mUids:" + String.valueOf(mUids));
                // 登陆前就应该停止搜索设备了
                cancel();
                // With no new UIDs, the search ends with a null result.
                if (mUids == null || mUids.size() == 0) {
                    mIsSearching = false;
                    callBack(null);
                } else {
                    // Collected UIDs are logged in; only those in the success list are reported,
                    // and UIDs still in mUids afterwards are the ones that did not log in.
                    List<String> uids = new ArrayList<>(mUids.keySet());
                    // 登录搜索到的kepler。
                    LoginKepler login = new LoginKepler(mContext);
                    login.login(uids);
                    login.setOnLoginListener(new LoginKepler.LoginListener() {

                        @Override
                        public void onKeplerEmpty() {

                        }

                        @Override
                        public void onLoginSuccess(List<KeplerInfo> keplerInfos) {
                            LibLog.d(TAG, "onLoginSuccess()"
                                    + "-keplerInfos:" + keplerInfos
                                    + ",mUids:" + String.valueOf(mUids));
                            // After the logged-in UIDs are removed, the remaining ones are deleted
                            // on a background thread while the listener gets the successful list;
                            // an empty list is reported as null.
                            if (keplerInfos.size() > 0) {
                                for (KeplerInfo keplerInfo : keplerInfos) {
                                    mUids.remove(keplerInfo.getUid());
                                }
                                LibLog.d(TAG, "onLoginSuccess()-mUids:"
                                        + String.valueOf(mUids));
                                // 删除登录失败的网关
                                new Thread() {
                                    public void run() {
                                        List<String> unUids = new ArrayList<>(mUids.keySet());
                                        new KeplerManage(mContext).deleteKeplerInfos(unUids);
                                    }
                                }.start();

                                callBack(keplerInfos);
                            } else {
                                callBack(null);
                            }
                        }

                        @Override
                        public void onLoginFinish() {
                            LibLog.d(TAG, "onLoginFinish()");
                            mIsSearching = false;
                        }
                    });
                }
            } else {
                // Any other code, such as -10 from a failed send, ends the search with a null
                // result, and replies are no longer received.
                cancel();
                mIsSearching = false;
                onError(errorCode);
            }
        }
    };

    /**
     * Receives the logged-in gateways, or null when none were found, none logged in, or the search
     * failed.
     */
    public interface SearchListener {
        void onSearchResult(List<KeplerInfo> keplerInfos);
    }
}
