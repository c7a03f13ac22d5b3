/*
 * Static helpers over the shared preferences store. One reads a one-shot show-WiFi-list flag; the
 * other two save and read the installed package's version code.
 */
package com.zenlavex.kepler.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppData extends BaseData {

	/** 键：应用程序版本号 */
	private static final String KEY_APP_VERSION_CODE = "appVersionCode";
	/** 键：是否展现WIFI列表 */
	private static final String KEY_SHOW_WIFIS = "showWifis";

	public static boolean isShowWifis(Context context) {
		if (context == null) {
			return false;
		}
		boolean isShowWifis = false;
		SharedPreferences sp = getSharedPreferences(context);

		// The default is true, so the first call on a fresh store returns true, and storing false
		// below makes every later call return false.
		isShowWifis = sp.getBoolean(KEY_SHOW_WIFIS, true);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(KEY_SHOW_WIFIS, false);
		// commit writes synchronously, so the flag is cleared before the method returns.
		// ConfigData reads and clears the same key in the same file, so a call on either class
		// consumes it for both.
		editor.commit();

		return isShowWifis;
	}

	/**
	 * 保存软件版本号
	 * 
	 * @param context
	 */
	public static void saveAppVersionCode(Context context) {
		if (context != null) {
			PackageManager pm = context.getPackageManager();
			// If the package cannot be found, the exception is swallowed and the stored code stays
			// as it was.
			try {
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				if (pi != null) {
					int curVersionCode = pi.versionCode;
					SharedPreferences sp = getSharedPreferences(context);
					SharedPreferences.Editor editor = sp.edit();
					editor.putInt(KEY_APP_VERSION_CODE, curVersionCode);
					editor.commit();
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}

	}

	public static int getAppVersionCode(Context context) {
		SharedPreferences sp = getSharedPreferences(context);
		// Returns 0 when no version code has been saved yet.
		return sp.getInt(KEY_APP_VERSION_CODE, 0);
	}
}
