/*
 * Persists the session id as one string in the shared zenlavex_lib_kepler preferences. AppGlobal
 * reads it back when its in-memory copy is null.
 */
package com.zenlavex.lib.kepler.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存SessionId
 */
public class SessionIdCache {
    private static final String SESSIONID = "kSessionId";

    public static void saveSessionId(Context context, String sessionId) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("zenlavex_lib_kepler", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            // commit writes synchronously, so the stored id is in place when this method returns.
            edit.putString(SESSIONID, sessionId);
            edit.commit();
        }
    }

    public static String getSessionId(Context context) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("zenlavex_lib_kepler", Context.MODE_PRIVATE);
            // Returns null when nothing has been saved or the context is null.
            return sp.getString(SESSIONID, null);
        }
        return null;
    }
}
