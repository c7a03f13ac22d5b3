/*
 * Gives the app's PopupWindows one behaviour. initPopup sets the background, focus, outside touch
 * and animation. showPopup wraps a content view with that set-up and no window animation, then
 * shows it over the activity's decor view. disPopup closes a popup.
 */
package com.zenlavex.kepler.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.zenlavex.kepler.R;

/**
 * Common set-up for the app's PopupWindows.
 */
public class PopupWindowUtil {

	/**
	 * No window animation: the caller animates its own content.
	 */
	private static final int ANIM_NONE = -1;
	/**
	 * R.style.scal_anim (scale in and out)
	 */
	private static final int ANIM_SCALE = 1;
	/**
	 * R.style.bottom_to_top_anim (slide in from below)
	 */
	private static final int ANIM_BOTTOM_TO_TOP = 2;

	/**
	 * Sets the background (a transparent one when null), makes the popup focusable (so it gets
	 * the keyboard and Back closes it) and outside touchable (so a tap outside closes it), and
	 * sets the window animation.
	 *
	 * @param anim ANIM_NONE (-1), ANIM_SCALE (1) or ANIM_BOTTOM_TO_TOP (2)
	 */
	public static void initPopup(PopupWindow popup, Drawable background, int anim) {
		if (popup == null) {
			return;
		}
		// PopupWindow uses its background to handle outside touches and Back on older platform
		// versions, so a background is always set.
		popup.setBackgroundDrawable(background != null ? background : new ColorDrawable(Color.TRANSPARENT));
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);
		switch (anim) {
		case ANIM_SCALE:
			popup.setAnimationStyle(R.style.scal_anim);
			break;
		case ANIM_BOTTOM_TO_TOP:
			popup.setAnimationStyle(R.style.bottom_to_top_anim);
			break;
		default:
			// Style 0 means no animation; ANIM_NONE and any unknown value end up here.
			popup.setAnimationStyle(0);
			break;
		}
	}

	/**
	 * Wraps content in a PopupWindow and shows it over the window of the Activity that inflated
	 * it. The popup is as wide as the screen, except at CENTER where it wraps its content; a tap
	 * outside it or Back closes it.
	 *
	 * @param content a view inflated with an Activity's inflater
	 * @return the popup, already showing
	 */
	public static PopupWindow showPopup(View content, int gravity) {
		int width = gravity == Gravity.CENTER ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
		PopupWindow popup = new PopupWindow(content, width, LayoutParams.WRAP_CONTENT);
		initPopup(popup, null, ANIM_NONE);
		// The view's context must be an Activity; a view inflated from any other context makes
		// this cast throw.
		View parent = ((Activity) content.getContext()).getWindow().getDecorView();
		// Zero offsets place the popup by gravity alone.
		popup.showAtLocation(parent, gravity, 0, 0);
		return popup;
	}

	/**
	 * Dismisses the popup if it is showing; null is ignored.
	 */
	public static void disPopup(PopupWindow popup) {
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
		}
	}
}
