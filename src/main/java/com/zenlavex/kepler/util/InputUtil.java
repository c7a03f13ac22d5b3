/*
 * Hides the soft keyboard using whichever view of the activity can give a window token.
 */
package com.zenlavex.kepler.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard helpers.
 */
public class InputUtil {

	/**
	 * Hides the soft keyboard of the activity's window. Does nothing when context is not an
	 * Activity or the window has no view yet.
	 */
	public static void closeInput(Context context) {
		if (!(context instanceof Activity)) {
			return;
		}
		Activity activity = (Activity) context;
		// The focused view comes first; the decor view stands in because every view of the window
		// has the same token, and peekDecorView never creates one.
		View view = activity.getCurrentFocus();
		if (view == null && activity.getWindow() != null) {
			view = activity.getWindow().peekDecorView();
		}
		if (view == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Flags 0 hide the keyboard however it was shown.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
