/*
 * Decodes a drawable resource straight from its raw stream at 16 bits per pixel.
 */
package com.zenlavex.kepler.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenlavex.lib.kepler.util.LibLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers.
 */
public class BitmapUtil {
	private static final String TAG = BitmapUtil.class.getSimpleName();

	/**
	 * Decodes a drawable resource at its file size with RGB_565, which takes half the memory of
	 * ARGB_8888. The caller owns the bitmap and recycles it.
	 */
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		// openRawResource skips density scaling, so the bitmap's pixel size matches the image
		// file.
		InputStream is = context.getResources().openRawResource(resId);
		try {
			// decodeStream returns null for data it cannot decode; the finally block closes the
			// stream on either path.
			return BitmapFactory.decodeStream(is, null, opt);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// A failed close is only logged; the decoded bitmap is still returned.
				LibLog.w(TAG, "readBitMap()-close:" + e);
			}
		}
	}
}
