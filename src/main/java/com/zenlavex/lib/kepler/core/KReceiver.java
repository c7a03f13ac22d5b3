/*
 * Forwards screen broadcasts to a single ScreenChangedListener. KService registers it for both
 * screen on and screen off, but only screen-on is passed on, as onScreenOpen.
 */
package com.zenlavex.lib.kepler.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenlavex.lib.kepler.util.LibLog;

/**
 * 屏幕广播:
 * 屏幕亮屏:android.intent.action.SCREEN_ON
 * 屏幕暗屏:android.intent.action.SCREEN_OFF
 */
public class KReceiver extends BroadcastReceiver {
    public static final String TAG = "KReceiver";

    private ScreenChangedListener screenChangedListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LibLog.d(TAG, "onReceive()action:" + action);
        if (action != null) {
            // Any other action, screen-off included, is only logged; with no listener set,
            // screen-on is ignored too.
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                if (screenChangedListener != null) {
                    screenChangedListener.onScreenOpen();
                }
            }
        }
    }

    public void setOnScreenChangedListener(ScreenChangedListener screenChangedListener) {
        this.screenChangedListener = screenChangedListener;
    }

    public interface ScreenChangedListener {
        /**
         * 亮屏。
         */
        void onScreenOpen();

        /**
         * 暗屏
         */
        void onScreenClose();
    }

    public interface NetChangedListener {
        /**
         * 网络改变。
         */
        void onNetworkChanged();
    }
}
