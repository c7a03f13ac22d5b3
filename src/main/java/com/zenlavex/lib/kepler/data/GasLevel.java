/*
 * Persists the last gas level for each device uid in the shared preferences, keyed as
 * GasLevel_<uid>. NotiGasLevel keeps its own value for the same uid under a different prefix.
 */
package com.zenlavex.lib.kepler.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存气等级
 */
public class GasLevel {

    private static final String KEY = "GasLevel";

    public static void setGasLevel(Context context, String uid, int level) {
        // A null context or uid makes the write a no-op.
        if (context != null && uid != null) {
            SharedPreferences sp = context.getSharedPreferences("zenlavex_lib_kepler", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(getKey(uid, KEY), level);
            edit.commit();
        }
    }

    public static int getGasLevel(Context context, String uid) {
        if (context != null && uid != null) {
            SharedPreferences sp = context.getSharedPreferences("zenlavex_lib_kepler", Context.MODE_PRIVATE);
            // -1 means no level is stored for this uid.
            return sp.getInt(getKey(uid, KEY), -1);
        }
        return -1;
    }

    private static String getKey(String uid, String key) {
        StringBuilder sb = new StringBuilder();
        sb.append(key).append("_").append(uid);
        return sb.toString();
    }
}
