/*
 * Turns a MotionEvent action code into a short name; DOWN, UP, MOVE and CANCEL are named, and any
 * other code gives null.
 */
package com.zenlavex.kepler.util;

import android.view.MotionEvent;

public class ViewUtil {

	public static String getAction(int actionIn) {
		// 触摸动作
		String action = null;
		switch (actionIn) {
		case MotionEvent.ACTION_DOWN:
			action = "DOWN";
			break;
		case MotionEvent.ACTION_UP:
			action = "UP";
			break;
		case MotionEvent.ACTION_MOVE:
			action = "MOVE";
			break;
		case MotionEvent.ACTION_CANCEL:
			action = "CANCEL";
			break;
		default:
			break;
		}
		return action;
	}
}
