/*
 * Persists a battery flag for each uid, BATTERY_LOW (0) or BATTERY_HIGH (1), in the shared
 * preferences under LowBattery_<uid>.
 */
package com.zenlavex.lib.kepler.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存电池电量等级
 */
public class LowBatteryLevel {

    public static final int BATTERY_LOW = 0;
    public static final int BATTERY_HIGH = 1;

    private static final String KEY = "LowBattery";

    public static void setBatteryLevel(Context context, String uid, int level) {
        // A null context or uid makes the write a no-op.
        if (context != null && uid != null) {
            SharedPreferences sp = context.getSharedPreferences("zenlavex_lib_kepler", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(getKey(uid, KEY), level);
            edit.commit();
        }
    }

    public static int getBatteryLevel(Context context, String uid) {
        if (context != null && uid != null) {
            SharedPreferences sp = context.getSharedPreferences("zenlavex_lib_kepler", Context.MODE_PRIVATE);
            // Unsaved uids read as BATTERY_HIGH, as do a null context or uid. A device therefore
            // counts as low only after BATTERY_LOW has been stored for it.
            return sp.getInt(getKey(uid, KEY), BATTERY_HIGH);
        }
        return BATTERY_HIGH;
    }

    private static String getKey(String uid, String key) {
        StringBuilder sb = new StringBuilder();
        sb.append(key).append("_").append(uid);
        return sb.toString();
    }
}
