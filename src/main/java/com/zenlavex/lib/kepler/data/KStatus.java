/*
 * Persists three progress flags in the shared preferences: reconnect and login for each device
 * uid, and one global key-request flag. Each flag is an int, with 1 meaning the operation is under
 * way and 0 meaning it is free. Each getter returns -1 when nothing is stored or an argument is
 * null, so callers can tell an unset flag from a free one. Setters log the new status before the
 * null checks.
 */
package com.zenlavex.lib.kepler.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenlavex.lib.kepler.util.LibLog;

/**
 * 保存kepler的状态
 */
public class KStatus {
    /**
     * The prefix is joined to the uid with no separator, so uid "A1" is stored under
     * "kReconnectA1".
     */
    private static final String RECONNECT_KEY = "kReconnect";
    private static final String LOGIN_KEY = "kLogin";
    /**
     * A single key without a uid, shared by all devices.
     */
    private static final String REQUEST_KEY_KEY = "kKey";
    public static final int LOGIN_DOING = 1;
    private static final String TAG = KStatus.class.getSimpleName();
    public static final int LOGIN_FREE = 0;

    public static final int RECONNECT_DOING = 1;
    public static final int RECONNECT_FREE = 0;

    public static final int KEY_REQUESTING = 1;
    public static final int KEY_FREE = 0;

    public static void setReconnectStatus(Context context, String uid, int status) {
        LibLog.d(TAG, "setReconnectStatus()-status=" + status);
        // A null context or uid skips the write, but the status has already been logged.
        if (context != null && uid != null) {
            SharedPreferences sp = context.getSharedPreferences("zenlavex_lib_kepler", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(RECONNECT_KEY + uid, status);
            edit.commit();
        }
    }

    /**
     * 返回-1表示没有保存过该状态
     *
     * @param context
     * @param uid
     * @return
     */
    public static int getReconnectStatus(Context context, String uid) {
        if (context != null && uid != null) {
            SharedPreferences sp = context.getSharedPreferences("zenlavex_lib_kepler", Context.MODE_PRIVATE);
            return sp.getInt(RECONNECT_KEY + uid, -1);
        }
        return -1;
    }

    public static void setLoginStatus(Context context, String uid, int status) {
        LibLog.d(TAG, "setLoginStatus()-status=" + status);
        if (context != null && uid != null) {
            SharedPreferences sp = context.getSharedPreferences("zenlavex_lib_kepler", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(LOGIN_KEY + uid, status);
            edit.commit();
        }
    }

    /**
     * Follows the same -1 convention as getReconnectStatus for an unsaved login status.
     */
    public static int getLoginStatus(Context context, String uid) {
        if (context != null && uid != null) {
            SharedPreferences sp = context.getSharedPreferences("zenlavex_lib_kepler", Context.MODE_PRIVATE);
            return sp.getInt(LOGIN_KEY + uid, -1);
        }
        return -1;
    }

    /**
     * @param context
     * @param status  KEY_REQUESTING or KEY_FREE
     */
    public static void setKeyStatus(Context context, int status) {
        LibLog.d(TAG, "setKeyStatus()-status=" + status);
        // Only the context is checked, because this flag is not tied to a uid.
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("zenlavex_lib_kepler", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(REQUEST_KEY_KEY, status);
            edit.commit();
        }
    }

    public static int getKeyStatus(Context context) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("zenlavex_lib_kepler", Context.MODE_PRIVATE);
            // -1 means the key-request flag was never saved.
            return sp.getInt(REQUEST_KEY_KEY, -1);
        }
        return -1;
    }
}
