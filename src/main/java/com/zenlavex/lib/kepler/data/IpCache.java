/*
 * Keeps the server IP address in the shared zenlavex_lib_kepler preferences under KServerIp.
 */
package com.zenlavex.lib.kepler.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存IP
 */
public class IpCache {
    private static final String SERVER_IP = "KServerIp";

    public static void saveIp(Context context, String ip) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("zenlavex_lib_kepler", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(SERVER_IP, ip);
            edit.commit();
        }
    }

    public static String getIp(Context context) {
        if (context == null) {
            // A built-in default address is returned when there is no context and also when
            // nothing is saved. Saving null removes the entry, so callers always get an address.
            return "203.0.113.87";
        }
        SharedPreferences sp = context.getSharedPreferences("zenlavex_lib_kepler", Context.MODE_PRIVATE);
        return sp.getString(SERVER_IP, "203.0.113.87");
    }
}
