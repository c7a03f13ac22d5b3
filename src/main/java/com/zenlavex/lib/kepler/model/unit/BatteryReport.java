/*
 * Delivers low-battery reports to registered listeners through one process-wide instance. The
 * constructor registers mReceiver for the "lb" action, and the receiver handles two kinds of
 * broadcast on that same action. A raw broadcast carrying "json" is parsed on a new thread by
 * progress, which rebroadcasts on the same action with the lbResult marker plus uid, battery and
 * time extras. A broadcast carrying the marker is passed to every listener by callBack, so each
 * report goes through the receiver twice. isLowBattery is a separate static check on a power
 * string.
 */
package com.zenlavex.lib.kepler.model.unit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenlavex.lib.kepler.constant.Conf;
import com.zenlavex.lib.kepler.util.BroadcastUtil;
import com.zenlavex.lib.kepler.util.LibLog;
import com.zenlavex.lib.kepler.util.StringUtil;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kepler OVO功能接口
 * 低电报警接口处理类
 */

public class BatteryReport {
    private static final String TAG = BatteryReport.class.getSimpleName();
    /**
     * Used as both key and value of the marker extra; its presence tells a parsed report apart
     * from a raw one.
     */
    private static final String PROGRESS_RESULT = "lbResult";
    /**
     * 第一步:获取单例
     */
    private static BatteryReport sLowBattery;
    /**
     * KBatteryListener集合
     */
    private final Set<KBatteryListener> mListeners = new HashSet<>();

    /**
     * 第二步:通过构造函数创建实例
     *
     * @param context
     */
    private BatteryReport(Context context) {
        // mReceiver is declared further down, but field initializers run before the constructor
        // body, so it is already set here; any earlier registration is cleared before registering.
        BroadcastUtil.unregisterBroadcast(mReceiver, context);
        // The action is built with a null uid, so a single receiver hears reports for every
        // device.
        BroadcastUtil.recBroadcast(mReceiver, context, BroadcastUtil.getAction(null, "lb"));
    }

    /**
     * 获取实例
     *
     * @return sLowBattery
     */
    public static BatteryReport getInstance(Context context) {
        // The check here is unsynchronized; init checks again under the lock, so only one instance
        // is ever created.
        if (sLowBattery == null) {
            init(context);
        }
        return sLowBattery;
    }


    /**
     * 初始化
     *
     * @param context
     */
    private static synchronized void init(Context context) {
        if (sLowBattery == null) {
            sLowBattery = new BatteryReport(context);
        }
    }

    /**
     * 设置电池状态监听
     *
     * @param kLowBattery
     */
    public void setKBatteryListener(KBatteryListener kLowBattery) {
        // A HashSet keeps each listener once, so adding the same listener twice still gives one
        // callback per report.
        mListeners.add(kLowBattery);
    }

    /**
     * 移除电池状态监听
     */
    public void removeKBatteryListener(KBatteryListener kLowBattery) {
        mListeners.remove(kLowBattery);
    }

    /**
     * 电池电量是否低于设定值
     */
    public static boolean isLowBattery(String power) {
        // A null or empty power string counts as not low; for example, "15%" becomes 15 and is low
        // when 15 is below Conf.BATTERY_ALARM.
        if (!StringUtil.isEmpty(power)) {
            int powerValue;
            if (power.indexOf("%") >= 0) {
                power = power.replace("%", "");
            }
            // Text that is not an integer once "%" is removed makes Integer.valueOf throw
            // NumberFormatException to the caller.
            powerValue = Integer.valueOf(power);
            if (powerValue < Conf.BATTERY_ALARM) {
                return true;
            }
        }
        return false;
    }

    /**
     * 广播接受器 接收返回结果
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra(PROGRESS_RESULT);
            // A marked broadcast is already parsed and goes straight to the listeners; an unmarked
            // one still needs its JSON parsed.
            if (!StringUtil.isEmpty(result)) {
                String uid = intent.getStringExtra("uid");
                String power = intent.getStringExtra("battery");
                // A report without a time extra reaches listeners with time 0.
                long time = intent.getLongExtra("time", 0);
                callBack(uid, power, time);
            } else {
                final String json = intent.getStringExtra("json");
                // Parsing and rebroadcasting happen on a new thread, off the thread that delivered
                // the broadcast.
                new Thread() {
                    @Override
                    public void run() {
                        progress(context, json);
                    }
                }.start();
            }
        }
    };

    /**
     * 解析json
     *
     * @param json
     */
    private synchronized void progress(Context context, String json) {
        // The method is synchronized so reports arriving together are parsed and rebroadcast one
        // at a time; a missing UID, Power or Time throws JSONException, and that report never
        // reaches listeners.
        try {
            JSONObject jsonObject = new JSONObject(json);
            String power;
            String uid = jsonObject.getString("UID");
            power = jsonObject.getString("Power");
            // For example, a Power of "20" is sent on as "20%", the form isLowBattery accepts.
            power += "%";
            long time = jsonObject.getLong("Time");
            LibLog.d(TAG, "onReceive()-" + "uid:" + uid + ",power:" + power + ",time:" + time);
            Intent intent = new Intent(BroadcastUtil.getAction(null, "lb"));
            // The marker makes the receiver take the listener branch when this broadcast comes
            // back.
            intent.putExtra(PROGRESS_RESULT, PROGRESS_RESULT);
            intent.putExtra("uid", uid);
            intent.putExtra("battery", power);
            intent.putExtra("time", time);
            BroadcastUtil.sendBroadcast(context, intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void callBack(String uid, String power, long time) {
        // Listeners are called on the thread that delivers the marked broadcast, in no fixed
        // order.
        for (KBatteryListener kBatteryListener : mListeners) {
            kBatteryListener.onBattery(uid, power, time);
        }
    }

    public interface KBatteryListener {
        /**
         * 电池电量变化回调
         *
         * @param uid   uid
         * @param power 当前电量
         * @param time  返回当前时间戳
         */
        void onBattery(String uid, String power, long time);
    }
}
