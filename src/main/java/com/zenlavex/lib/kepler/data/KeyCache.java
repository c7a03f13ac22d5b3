/*
 * Saves one key string, not tied to any uid, in the shared zenlavex_lib_kepler preferences and
 * reads it back.
 */
package com.zenlavex.lib.kepler.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenlavex.lib.kepler.util.LibLog;

/**
 * 保存请求得的key
 */
public class KeyCache {
    private static final String KEY = "keplerKey";
    private static final String TAG = KeyCache.class.getSimpleName();

    public static void saveKey(Context context, String key) {
        LibLog.d(TAG, "saveKey()");
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("zenlavex_lib_kepler",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            // Saving null removes the entry, after which getKey returns null again.
            edit.putString(KEY, key);
            edit.commit();
        }
    }

    public static String getKey(Context context) {
        // Returns null when there is no context or nothing has been saved.
        if (context == null) {
            return null;
        }
        SharedPreferences sp = context.getSharedPreferences("zenlavex_lib_kepler",
                Context.MODE_PRIVATE);
        String key = sp.getString(KEY,  null);
        return key;
    }
}
