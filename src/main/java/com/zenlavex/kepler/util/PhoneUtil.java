/*
 * Reads the display size in pixels and converts dp to pixels with the display density.
 */
package com.zenlavex.kepler.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size and density helpers.
 */
public class PhoneUtil {

	/**
	 * @return {width, height} of the activity's display in pixels
	 */
	public static int[] getScreenPixels(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	/**
	 * Converts dp to pixels, rounded to the nearest pixel.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds up from half: 5 dp at density 1.5 gives 7.5 + 0.5
		// = 8.
		return (int) (dpValue * scale + 0.5f);
	}
}
