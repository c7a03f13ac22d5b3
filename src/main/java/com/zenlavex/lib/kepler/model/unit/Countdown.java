/*
 * Singleton that receives "cd" broadcasts and turns each JSON payload into a start or finish call
 * on one OnCountDownListener. The receiver hands the JSON straight to progress, which parses it on
 * the receiver's thread. A payload that fails to parse is dropped after its stack trace is
 * printed.
 */
package com.zenlavex.lib.kepler.model.unit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenlavex.lib.kepler.bo.CountDown;
import com.zenlavex.lib.kepler.util.BroadcastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Countdown {
    private OnCountDownListener mCountDownListener;
    private static Countdown sCountdown;

    /**
     * getInstance and init are both synchronized on the class, so the instance is created once,
     * with the context of the first call.
     */
    public static synchronized Countdown getInstance(Context context) {
        if (sCountdown == null) {
            init(context);
        }
        return sCountdown;
    }

    private static synchronized void init(Context context) {
        if (sCountdown == null) {
            sCountdown = new Countdown(context);
        }
    }

    private Countdown(Context context) {
        BroadcastUtil.unregisterBroadcast(mReceiver, context);
        BroadcastUtil.recBroadcast(mReceiver, context, BroadcastUtil.getAction(null, "cd"));
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String json = intent.getStringExtra("json");
            progress(json);
        }
    };

    public CountDown getCountDown(Context context, String uid) {
        return null;
    }

    /**
     * 添加倒计时回调
     *
     * @param kCountDown
     */
    public void addCountDownListener(OnCountDownListener kCountDown) {
        // Holds a single listener: each call replaces the previous one, and passing null stops all
        // callbacks.
        mCountDownListener = kCountDown;
    }

    private void progress(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Cmd, UID, Starttime and Duration are all required. A missing key throws before any
            // callback, even when no listener is set.
            String cmd = jsonObject.getString("Cmd");
            String uid = jsonObject.getString("UID");
            int startTime = jsonObject.getInt("Starttime");
            int duration = jsonObject.getInt("Duration");
            if (mCountDownListener != null) {
                // A Cmd of "cd" means the countdown started; any other Cmd value is reported as
                // finished.
                if ("cd".equals(cmd)) {
                    mCountDownListener.onCountDownStart(uid, startTime, duration);
                } else {
                    mCountDownListener.onCountDownFinish(uid, startTime, duration);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 倒计时结果回调
     */
    public interface OnCountDownListener {
        /**
         * 倒计时开始
         *
         * @param startTime
         * @param duration
         */
        void onCountDownStart(String uid, long startTime, int duration);

        /**
         * 倒计时完成
         *
         * @param startTime
         * @param duration
         */
        void onCountDownFinish(String uid, long startTime, int duration);

    }

}
