/*
 * Singleton that listens for connectivity-change broadcasts and reports each burst of them as one
 * event. The receiver skips the first broadcast after construction, then starts or restarts a 2800
 * ms timer on a main-looper handler. When the timer fires, every listener added through doCheck
 * gets onNetChanged. reCheck swaps in a fresh receiver, and cancelCheck unregisters the current
 * one.
 */
package com.zenlavex.lib.kepler.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenlavex.lib.kepler.util.BroadcastUtil;
import com.zenlavex.lib.kepler.util.NetUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * 检查网络变化帮助类
 *
 */
public class NetChangeHelper {

    private static final String RECEIVER_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * 网络变化的时间
     */
    private static final int TIME_NET_CHANGED = 2800;
    /**
     * 网络变化消息
     */
    private static final int WHAT_NET_CHANGED = 0;

    private static NetChangeHelper sCheckNetChangeHelper;

    private BroadcastReceiver mNetReceiver;
    /**
     * Set to true only at construction, so after reCheck the first broadcast to the new receiver
     * is not skipped.
     */
    private boolean mIsFirstReceive = true;
    private Context mContext;
    /**
     * Network state last recorded by the receiver, compared by value with what NetUtil.checkNet
     * returns.
     */
    private int mPreNetStatus;
    private Handler mHandler;

    private final Set<OnNetChangedListener> mListeners;

    public interface OnNetChangedListener {
        void onNetChanged();
    }

    /**
     * The unsynchronized null check is repeated inside the synchronized init, so at most one
     * instance is built. The context from the first call is kept, and the contexts from later
     * calls are ignored.
     */
    public static NetChangeHelper getInstance(Context context) {
        if (sCheckNetChangeHelper == null) {
            init(context);
        }
        return sCheckNetChangeHelper;
    }

    private static synchronized void init(Context context) {
        if (sCheckNetChangeHelper == null) {
            sCheckNetChangeHelper = new NetChangeHelper(context);
        }
    }

    private NetChangeHelper(Context context) {
        mContext = context;
        // The handler is created before the receiver is registered, because onReceive posts to it.
        initHandeler();
        initReceiver();
        mListeners = new HashSet<>();
    }

    /**
     * Adds a listener to the set, which ignores duplicates; the receiver itself was already
     * registered by the constructor.
     */
    public void doCheck(OnNetChangedListener onNetChangedListener) {
        mListeners.add(onNetChangedListener);
    }

    /**
     * Replaces the receiver; a pending timer and mPreNetStatus carry over.
     */
    public void reCheck() {
        cancelCheck();
        initReceiver();
    }

    /**
     * Unregisters the current receiver. A timer that was already posted stays in place, so
     * listeners may still get one call.
     */
    public void cancelCheck() {
        //取消监听
        BroadcastUtil.unregisterBroadcast(mNetReceiver, mContext);
    }

    private void initReceiver() {
        mNetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (RECEIVER_ACTION.equals(action)) {
                    if (mIsFirstReceive) {
                        mIsFirstReceive = false;
                    } else {
                        // While a timer is pending, it restarts only when the network state
                        // differs from the one last recorded. Otherwise it keeps running.
                        if (mHandler.hasMessages(WHAT_NET_CHANGED)) {
                            // For example, Wi-Fi drops and mobile data comes up within 2800 ms:
                            // the second broadcast sees a new state and moves the callback to 2800
                            // ms after that broadcast.
                            int curNet = NetUtil.checkNet(context);
                            if (curNet != mPreNetStatus) {
                                // 网络发生变化,重启定时器
                                mPreNetStatus = curNet;
                                mHandler.removeMessages(WHAT_NET_CHANGED);
                                mHandler.sendEmptyMessageDelayed(WHAT_NET_CHANGED,
                                        TIME_NET_CHANGED);
                            }
                        } else {
                            // Records the state when a burst begins; each change in it records the
                            // new state, so later broadcasts compare against the latest.
                            mPreNetStatus = NetUtil.checkNet(context);
                            mHandler.sendEmptyMessageDelayed(WHAT_NET_CHANGED,
                                    TIME_NET_CHANGED);
                        }
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(RECEIVER_ACTION);
        mContext.registerReceiver(mNetReceiver, filter);
    }

    private void initHandeler() {
        // Bound to the main looper, so listeners run on the main thread whichever thread created
        // the helper.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == WHAT_NET_CHANGED) {
                    handle();
                }
            }
        };
    }

    private void handle() {
        callBack();
    }

    private void callBack() {
        // HashSet order is unspecified, so listeners are called in no fixed order.
        for (OnNetChangedListener netChangedListener : mListeners) {
            if (netChangedListener != null) {
                netChangedListener.onNetChanged();
            }
        }
    }

}
