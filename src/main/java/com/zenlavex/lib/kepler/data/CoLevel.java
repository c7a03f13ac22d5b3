/*
 * Persists the last CO level for each device uid in the shared zenlavex_lib_kepler preferences,
 * under a key that joins a prefix and the uid with an underscore.
 */
package com.zenlavex.lib.kepler.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存CO气体上一次Level
 */
public class CoLevel {

    private static final String KEY = "CoLevel";

    public static void setCoLevel(Context context, String uid, int coLevel) {
        // A null context or uid makes the write a no-op.
        if (context != null && uid != null) {
            SharedPreferences sp = context.getSharedPreferences("zenlavex_lib_kepler", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(getKey(uid, KEY), coLevel);
            edit.commit();
        }
    }

    public static int getCoLevel(Context context, String uid) {
        if (context != null && uid != null) {
            SharedPreferences sp = context.getSharedPreferences("zenlavex_lib_kepler", Context.MODE_PRIVATE);
            // -1 means no level has been saved for this uid, or the context or uid is null.
            return sp.getInt(getKey(uid, KEY), -1);
        }
        return -1;
    }

    private static String getKey(String uid, String key) {
        StringBuilder sb = new StringBuilder();
        // For uid "A1" this gives "CoLevel_A1".
        sb.append(key).append("_").append(uid);
        return sb.toString();
    }
}
