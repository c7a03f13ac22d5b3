/*
 * Persists a gas level for each uid that is separate from GasLevel. It is kept under the
 * NotiGasLevel prefix, so the two values for one uid never share a key.
 */
package com.zenlavex.lib.kepler.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存气等级
 */
public class NotiGasLevel {

    private static final String KEY = "NotiGasLevel";

    public static void setNotiGasLevel(Context context, String uid, int level) {
        // A null context or uid makes the write a no-op.
        if (context != null && uid != null) {
            SharedPreferences sp = context.getSharedPreferences("zenlavex_lib_kepler", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(getKey(uid, KEY), level);
            edit.commit();
        }
    }

    public static int getNotiGasLevel(Context context, String uid) {
        if (context != null && uid != null) {
            SharedPreferences sp = context.getSharedPreferences("zenlavex_lib_kepler", Context.MODE_PRIVATE);
            // -1 means no level is stored for this uid.
            return sp.getInt(getKey(uid, KEY), -1);
        }
        return -1;
    }

    private static String getKey(String uid, String key) {
        StringBuilder sb = new StringBuilder();
        // For uid "A1" this gives "NotiGasLevel_A1".
        sb.append(key).append("_").append(uid);
        return sb.toString();
    }
}
