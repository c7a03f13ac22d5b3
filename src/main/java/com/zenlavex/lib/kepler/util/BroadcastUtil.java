package com.zenlavex.lib.kepler.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zenlavex.lib.kepler.constant.Constant;

/**
 * 广播工具类(Context级广播)
 */
public class BroadcastUtil {
    private static final String TAG = BroadcastUtil.class.getSimpleName();

    /**
     * 根据uid和命令生成广播Action; uid为null与""相同.
     */
    public static String getAction(String uid, String cmd) {
        return Constant.BROADCAST_ACTION + "|" + (uid == null ? "" : uid) + "|" + cmd;
    }

    /**
     * 注册广播.
     */
    public static void recBroadcast(BroadcastReceiver receiver, Context context, String action) {
        context.registerReceiver(receiver, new IntentFilter(action));
    }

    /**
     * 注销广播; 未注册或为null时忽略.
     */
    public static void unregisterBroadcast(BroadcastReceiver receiver, Context context) {
        if (receiver == null || context == null) {
            return;
        }
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            LibLog.d(TAG, "unregisterBroadcast()-receiver not registered");
        }
    }

    /**
     * 发送广播.
     */
    public static void sendBroadcast(Context context, Intent intent) {
        context.sendBroadcast(intent);
    }

    /**
     * 发送回复广播, extras: crc, status, json, cmd.
     */
    public static void sendBroadcast(Context context, String action, String crc, int status,
                                     String json, String cmd) {
        Intent intent = new Intent(action);
        intent.putExtra("crc", crc);
        intent.putExtra("status", status);
        intent.putExtra("json", json);
        intent.putExtra("cmd", cmd);
        sendBroadcast(context, intent);
    }
}
