/*
 * Keeps one account's email, password and login state in a private SharedPreferences file named by
 * getKey(), so they survive restarts. saveUser writes all three in one commit and marks the user
 * logged in, setLoginStatus changes only the state, and the getters read back whatever was last
 * committed.
 */
package com.zenlavex.lib.kepler.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenlavex.lib.kepler.util.LibLog;

public class UserCache {

    private static final String EMAIL = "k_email";
    private static final String PASSWORD = "k_password";
    private static final String LOGIN = "k_login";
    private static final String TAG = UserCache.class.getSimpleName();
    /**
     * The three values stored under LOGIN; a missing entry reads back as USER_NOT_LOGIN.
     */
    public static final int USER_NOT_LOGIN = 0;//未登录
    public static final int USER_LOGINED = 1;//已登录
    public static final int USER_RECORD_NAME_PASSWORD = 2;//登录过后，记录用户名和密码。

    /**
     * A null context makes this a silent no-op. commit() writes synchronously, so a getEmail right
     * after returns the new value, and any earlier status such as USER_RECORD_NAME_PASSWORD is
     * replaced by USER_LOGINED.
     */
    public static void saveUser(Context context, String eamil, String password) {
        if (context != null) {
            LibLog.d(TAG, "saveUser()-eamil=" + eamil);
            SharedPreferences sp = context.getSharedPreferences(getKey(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(EMAIL, eamil);
            editor.putString(PASSWORD, password);
            editor.putInt(LOGIN, USER_LOGINED);
            editor.commit();
        }
    }

    /**
     * Returns null until saveUser has run once; unlike the setters, it dereferences context
     * without a check.
     */
    public static String getEmail(Context context) {
        return context.getSharedPreferences(getKey(), Context.MODE_PRIVATE).getString(EMAIL, null);
    }

    public static String getPassword(Context context) {
        return context.getSharedPreferences(getKey(), Context.MODE_PRIVATE).getString(PASSWORD, null);
    }

    private static String getKey() {
        return "zenlavex_lib_kepler";
    }

    /**
     * 设置登录状态
     *
     * @param context
     * @param loginStatus 登录状态,{@link #USER_NOT_LOGIN}
     *                    {@link #USER_LOGINED}
     *                    {@link #USER_RECORD_NAME_PASSWORD}
     */
    public static void setLoginStatus(Context context, int loginStatus) {
        // Any int is stored exactly as given; the value is not checked against the three
        // constants.
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(getKey(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(LOGIN, loginStatus);
            editor.commit();
        }
    }

    /**
     * Only status 1 counts: a stored USER_RECORD_NAME_PASSWORD (2) gives false here, while
     * getLoginStatus returns 2.
     */
    public static boolean isLogined(Context context) {
        int login = context.getSharedPreferences(getKey(), Context.MODE_PRIVATE).getInt(LOGIN,
                USER_NOT_LOGIN);
        return login == USER_LOGINED;
    }

    public static int getLoginStatus(Context context) {
        int login = context.getSharedPreferences(getKey(), Context.MODE_PRIVATE).getInt(LOGIN,
                USER_NOT_LOGIN);
        return login;
    }
}
