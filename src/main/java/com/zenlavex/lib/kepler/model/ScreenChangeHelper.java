/*
 * Delivers screen-on and screen-off events to registered listeners on the main thread. A single
 * instance, built from the first context given to getInstance, registers a receiver for the two
 * system screen actions while it is constructed. The receiver turns each action into a handler
 * message, and the main-looper handler calls onScreenOn or onScreenOff on every listener.
 * Listeners are added with doCheck and are not removed; cancelCheck only unregisters the receiver.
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
import com.zenlavex.lib.kepler.util.LibLog;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 该类不推荐使用
 * 屏幕亮灭监听类
 */

@Deprecated
public class ScreenChangeHelper {
    private static final String TAG = ScreenChangeHelper.class.getSimpleName();

    /**
     * Message codes that carry the screen state from the receiver to the handler.
     */
    private static final int WHAT_SCREEN_ON = 0;
    private static final int WHAT_SCREEN_OFF = 1;

    private static ScreenChangeHelper sScreenChangeHelper;

    /**
     * 监听器
     */
    public interface OnScreenChangedListener {
        /**
         * 屏幕点亮
         */
        void onScreenOn();

        /**
         * 屏幕熄灭
         */
        void onScreenOff();
    }

    private final Set<OnScreenChangedListener> mListeners;

    private Handler mHandler;
    private Context mContext;

    /**
     * Field initializers run before this body, so mScreenReceiver already exists when initReceiver
     * registers it.
     */
    private ScreenChangeHelper(Context context) {
        mContext = context;
        initReceiver();
        initHandeler();
        mListeners = new HashSet<>();
    }

    /**
     * Only the first call's context is kept. The null check is repeated inside the synchronized
     * init, so two simultaneous first calls still create a single instance.
     */
    public static ScreenChangeHelper getInstance(Context context) {
        if (sScreenChangeHelper == null) {
            init(context);
        }
        return sScreenChangeHelper;
    }

    private static synchronized void init(Context context) {
        if (sScreenChangeHelper == null) {
            sScreenChangeHelper = new ScreenChangeHelper(context);
        }
    }

    /**
     * Listeners are kept in a HashSet, so adding the same listener twice keeps one entry, and the
     * order of calls is unspecified.
     */
    public void doCheck(OnScreenChangedListener l) {
        mListeners.add(l);
    }

    private void initReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // A failed registration is only logged; the helper is still returned but receives no
        // screen events.
        try {
            mContext.registerReceiver(mScreenReceiver, filter);
        } catch (IllegalArgumentException e) {
            LibLog.e(TAG, "e = " + e);
        } catch (Exception e) {
            LibLog.e(TAG, "e = " + e);
        }
    }

    /**
     * Listeners stay in the set and the instance stays cached, so a later getInstance call does
     * not register the receiver again.
     */
    public void cancelCheck() {
        BroadcastUtil.unregisterBroadcast(mScreenReceiver, mContext);
    }

    BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                mHandler.sendEmptyMessage(WHAT_SCREEN_ON);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                mHandler.sendEmptyMessage(WHAT_SCREEN_OFF);
            }
        }
    };

    private void initHandeler() {
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == WHAT_SCREEN_ON) {
                    handle(true);
                } else if (msg.what == WHAT_SCREEN_OFF) {
                    handle(false);
                }
            }
        };
    }

    private void handle(boolean screenOn) {
        callBack(screenOn);
    }

    /**
     * doCheck accepts null, so null entries are skipped here.
     */
    private void callBack(boolean screenOn) {
        Iterator<OnScreenChangedListener> i = mListeners.iterator();
        OnScreenChangedListener listener = null;
        while (i.hasNext()) {
            listener = i.next();
            if (listener != null) {
                if (screenOn) {
                    listener.onScreenOn();
                } else {
                    listener.onScreenOff();
                }

            }
        }
    }
}
