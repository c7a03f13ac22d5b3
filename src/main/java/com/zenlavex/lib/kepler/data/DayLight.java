/*
 * Stores one device-wide daylight level in the shared zenlavex_lib_kepler preferences. Unlike the
 * per-uid level classes, its key has no uid part.
 */
package com.zenlavex.lib.kepler.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存日光等级
 */
public class DayLight {

    private static final String KEY = "DayLight";

    public static void setDayLight(Context context, int level) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("zenlavex_lib_kepler", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(KEY, level);
            edit.commit();
        }
    }

    public static int getDayLight(Context context) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("zenlavex_lib_kepler", Context.MODE_PRIVATE);
            // Defaults to 1 when nothing has been saved; a null context also gives 1.
            return sp.getInt(KEY, 1);
        }
        return 1;
    }
}
