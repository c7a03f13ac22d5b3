/*
 * Singleton that tracks which devices are online. An "online" broadcast carrying a uid is passed
 * straight to every registered listener as online. Separately, a main-thread Handler fires every
 * 30 s and a background task finds each uid from KeplerInfoDao whose KUpdateTime is more than 30 s
 * old; those uids are marked offline through KOnline and reported to listeners, and then the next
 * pass is queued. startCheck adds a listener and starts the cycle when none is queued; exitCheck
 * removes one and stops everything once the set is empty.
 */
package com.zenlavex.lib.kepler.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenlavex.lib.kepler.dao.KeplerInfoDao;
import com.zenlavex.lib.kepler.data.KOnline;
import com.zenlavex.lib.kepler.data.KUpdateTime;
import com.zenlavex.lib.kepler.util.BroadcastUtil;
import com.zenlavex.lib.kepler.util.LibLog;
import com.zenlavex.lib.kepler.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * @category 查看在线状态
 */
public class CheckOnline {
    private static final String TAG = CheckOnline.class.getSimpleName();
    private static final int WHAT_OFFLINE = 0;
    public static final String ACTION_ONLINE = "online";
    private Context mContext;
    /**
     * Both the poll period and the staleness limit, in milliseconds: a device last updated 31 s
     * ago is reported offline, one updated 29 s ago is not.
     */
    private static final int TIME_OFFLINE = 30000;
    private static CheckOnline sCheckOnline;
    private KeplerInfoDao mKeplerInfoDao;
    /**
     * Guarded by synchronized(this). Because it is a HashSet, adding the same listener twice keeps
     * one entry, and one exitCheck removes it.
     */
    private final Set<OnlineChangedListener> mOnlineChangedListeners;
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast with a missing or empty uid extra is ignored.
            String uid = intent.getStringExtra("uid");
            LibLog.i(TAG, "onReceive()-" + uid + " is online.");
            if (!StringUtil.isEmpty(uid)) {
                callBack(uid, true);
            }
        }
    };
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_OFFLINE:
                    //开始在线查询
                    AsyncTask<Void, Void, List<String>> asyncTask = new AsyncTask<Void, Void, List<String>>() {
                        @Override
                        protected List<String> doInBackground(Void... params) {
                            List<String> uids = mKeplerInfoDao.selAllUids();
                            List<String> offlineUids = new ArrayList<>();
                            long curTime = System.currentTimeMillis();
                            for (String uid : uids) {
                                long lastTime = KUpdateTime.getKeplerUpdateTime(mContext, uid);
                                // Example: a curTime of 100000 and a lastTime of 65000 give 35000
                                // > 30000, so the uid counts as offline. A device that stays stale
                                // is reported offline again on every pass.
                                if (curTime - lastTime > TIME_OFFLINE) {
                                    offlineUids.add(uid);
                                }
                            }
                            return offlineUids;
                        }

                        @Override
                        protected void onPostExecute(List<String> offLineUids) {
                            int count = offLineUids.size();
                            for (int i = 0; i < count; i++) {
                                String uid = offLineUids.get(i);
                                LibLog.e(TAG, "handleMessage()-uid:" + uid + " is offline(not online).");
                                KOnline.setOffline(mContext, uid);
                                callBack(uid, false);
                            }
                            // The next pass is queued only after this one finishes, which keeps a
                            // single message pending; the real interval is 30 s plus the query
                            // time.
                            sendOfflineMessage();
                        }
                    };
                    asyncTask.execute();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * The receiver is registered at construction, so online broadcasts are reported even before
     * startCheck. The context is held for the singleton's lifetime.
     */
    private CheckOnline(Context context) {
        mContext = context;
        mOnlineChangedListeners = new HashSet<>();
        mKeplerInfoDao = new KeplerInfoDao(context);
        BroadcastUtil.recBroadcast(mBroadcastReceiver, mContext, ACTION_ONLINE);
    }

    /**
     * Only the first caller's context is used; contexts passed later are ignored.
     */
    public static CheckOnline getInstance(Context context) {
        if (sCheckOnline == null) {
            sCheckOnline = initCheckOnline(context);
        }
        return sCheckOnline;
    }

    private static synchronized CheckOnline initCheckOnline(Context context) {
        if (sCheckOnline == null) {
            sCheckOnline = new CheckOnline(context);
        }
        return sCheckOnline;
    }

    /**
     * 开始检测
     *
     * @param onlineChangedListener
     */
    public void startCheck(OnlineChangedListener onlineChangedListener) {
        synchronized (this) {
            mOnlineChangedListeners.add(onlineChangedListener);
        }
        // No queued message means the cycle was never started, was ended by exitCheck, or has a
        // pass running in the background. The first offline pass then runs 30 s later, never
        // immediately.
        if (!mHandler.hasMessages(WHAT_OFFLINE)) {
            // Registered again after an exitCheck, once.
            BroadcastUtil.unregisterBroadcast(mBroadcastReceiver, mContext);
            BroadcastUtil.recBroadcast(mBroadcastReceiver, mContext, ACTION_ONLINE);
            doCheck();
        }
    }

    private void doCheck() {
        sendOfflineMessage();
    }

    /**
     * Drops the listener; with none left the checks stop until the next startCheck.
     */
    public void exitCheck(OnlineChangedListener onlineChangedListener) {
        synchronized (this) {
            mOnlineChangedListeners.remove(onlineChangedListener);
            if (!mOnlineChangedListeners.isEmpty()) {
                return;
            }
        }
        BroadcastUtil.unregisterBroadcast(mBroadcastReceiver, mContext);
        mHandler.removeMessages(WHAT_OFFLINE);
    }

    private void sendOfflineMessage() {
        // Removing first keeps at most one WHAT_OFFLINE queued, however often this is called.
        mHandler.removeMessages(WHAT_OFFLINE);
        mHandler.sendEmptyMessageDelayed(WHAT_OFFLINE, TIME_OFFLINE);
    }

    /**
     * Calls every listener with the same uid while holding the lock; null entries, which
     * startCheck can add, are skipped.
     */
    private void callBack(String uid, boolean isOnline) {
        synchronized (this) {
            Iterator<OnlineChangedListener> iterator = mOnlineChangedListeners.iterator();
            while (iterator.hasNext()) {
                OnlineChangedListener onlineChangedListener = iterator.next();
                if (onlineChangedListener != null) {
                    if (isOnline) {
                        onlineChangedListener.onLine(uid);
                    } else {
                        onlineChangedListener.offLine(uid);
                    }
                }
            }
        }
    }

    public interface OnlineChangedListener {
        void offLine(String uid);

        void onLine(String uid);
    }
}
