/*
 * Holds process-wide state in static fields: an exit flag and the session id. The session id is
 * kept in memory and also persisted through SessionIdCache. When the field is null, the getters
 * fall back to the stored copy.
 */
package com.zenlavex.lib.kepler.data;

import android.content.Context;

import com.zenlavex.lib.kepler.util.LibLog;

public class AppGlobal {
    /**
     * 标识app退出
     */
    public static volatile boolean isExitApp = false;

    private static final String TAG = AppGlobal.class.getSimpleName();

    public static String sessionId;

    public static void setSessinoId(Context context, String newSessionId) {
        LibLog.i(TAG, "setSessinoId()");
        sessionId = newSessionId;
        SessionIdCache.saveSessionId(context, sessionId);
    }

    public static String getSessionId(Context context) {
        // The stored fallback is not copied into the field, so while the field stays null each
        // call reads preferences again.
        String result = sessionId;
        if (result == null) {
            result = SessionIdCache.getSessionId(context);
        }
        return result;
    }

    public static String getEmptySessionId() {
        StringBuffer stringBuffer = new StringBuffer();
        // Builds a string of 32 spaces.
        for (int i = 0; i < 32; i++) {
            stringBuffer.append(" ");
        }
        return stringBuffer.toString();
    }

    /**
     * 把sessionId当做key保存
     *
     * @param context
     * @param key
     */
    public static void setKey(Context context, String key) {
        LibLog.i(TAG, "setSessinoId()");
        // Writes to the same stored slot as the session id but leaves the static field unchanged.
        // getKey therefore returns this key only while sessionId is null.
        SessionIdCache.saveSessionId(context, key);
    }

    public static String getKey(Context context) {
        String result = sessionId;
        if (result == null) {
            result = SessionIdCache.getSessionId(context);
        }
        return result;
    }
}
