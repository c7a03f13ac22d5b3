/*
 * Passes getScreenPixels straight to PhoneUtil and returns its {width, height} array.
 */
package com.zenlavex.kepler.util;

import android.app.Activity;

/**
 * Kept for the adapters that call it; the work is done by PhoneUtil.
 */
public class ScreenUtil {

	/**
	 * @return {width, height} of the activity's display in pixels
	 */
	public static int[] getScreenPixels(Activity activity) {
		return PhoneUtil.getScreenPixels(activity);
	}
}
