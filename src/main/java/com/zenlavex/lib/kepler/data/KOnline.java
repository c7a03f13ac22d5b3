/*
 * Records per device uid whether it is online, as an int in the shared preferences. setOnline and
 * setOffline both delegate to setLine, and isOnline compares the stored value against ONLINE.
 */
package com.zenlavex.lib.kepler.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存是否在线
 */
public class KOnline {

    private static final String KEY = "kOnline";

    public static void setOnline(Context context, String uid) {
        setLine(context, uid, ONLINE);
    }

    public static void setOffline(Context context, String uid) {
        setLine(context, uid, OFFLINE);
    }

    private static void setLine(Context context, String uid, int state) {
        if (context != null && uid != null) {
            SharedPreferences sp = context.getSharedPreferences("zenlavex_lib_kepler", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(getKey(uid, KEY), state);
            edit.commit();
        }
    }

    public static boolean isOnline(Context context, String uid) {
        if (context != null && uid != null) {
            SharedPreferences sp = context.getSharedPreferences("zenlavex_lib_kepler", Context.MODE_PRIVATE);
            // An unsaved uid defaults to OFFLINE, so a device reads online only after setOnline
            // has stored it.
            int online = sp.getInt(getKey(uid, KEY), OFFLINE);
            return online == ONLINE;
        }
        return false;
    }

    /**
     * ONLINE is 0 and OFFLINE is 1. Only ONLINE is tested on read, so any other stored number
     * reads as offline.
     */
    public static final int ONLINE = 0;
    public static final int OFFLINE = 1;

    private static String getKey(String uid, String key) {
        StringBuilder sb = new StringBuilder();
        // Joined with a vertical bar: uid "A1" gives "kOnline|A1".
        sb.append(key).append("|").append(uid);
        return sb.toString();
    }
}
