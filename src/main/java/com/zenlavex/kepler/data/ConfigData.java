/*
 * Reads a one-shot show-WiFi-list flag, clearing it on the first read; AppData reads and clears
 * the same key in the same store.
 */
package com.zenlavex.kepler.data;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigData extends BaseData {

	/** 键：是否展现WIFI列表 */
	private static final String KEY_SHOW_WIFIS = "showWifis";

	public static boolean isShowWifis(Context context) {
		if (context == null) {
			return false;
		}
		boolean isShowWifis = false;
		SharedPreferences sp = getSharedPreferences(context);

		// True on the first call, false after the commit below.
		isShowWifis = sp.getBoolean(KEY_SHOW_WIFIS, true);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(KEY_SHOW_WIFIS, false);
		editor.commit();

		return isShowWifis;
	}
}
