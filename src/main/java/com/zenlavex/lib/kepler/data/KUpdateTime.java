/*
 * Records for each device uid the wall-clock time of its last update, in milliseconds since the
 * epoch, in the shared preferences.
 */
package com.zenlavex.lib.kepler.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存最后更新时间
 *
 */
public class KUpdateTime {

    private static final String KEY = "KUpdateTime";

    public static void setKeplerUpdateTime(Context context, String uid) {
        if (context != null && uid != null) {
            SharedPreferences sp = context.getSharedPreferences("zenlavex_lib_kepler", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            // Stamps the time of this call; the caller supplies no timestamp.
            edit.putLong(getKey(uid), System.currentTimeMillis());
            edit.commit();
        }
    }

    public static void resetKeplerUpdateTime(Context context, String uid) {
        if (context != null && uid != null) {
            SharedPreferences sp = context.getSharedPreferences("zenlavex_lib_kepler", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            // Resetting stores 0, the same value the getter returns for an unsaved uid, so 0 reads
            // as never updated.
            edit.putLong(getKey(uid), 0);
            edit.commit();
        }
    }

    public static long getKeplerUpdateTime(Context context, String uid) {
        if (context != null && uid != null) {
            SharedPreferences sp = context.getSharedPreferences("zenlavex_lib_kepler", Context.MODE_PRIVATE);
            return sp.getLong(getKey(uid), 0);
        }
        return 0;
    }

    private static String getKey(String uid) {
        StringBuilder sb = new StringBuilder();
        // Joined with a vertical bar: uid "A1" gives "KUpdateTime|A1".
        sb.append(KEY).append("|").append(uid);
        return sb.toString();
    }
}
