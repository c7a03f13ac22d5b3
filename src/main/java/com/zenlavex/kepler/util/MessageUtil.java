/*
 * Builds the texts of a message row from resource patterns: the time, the alarm tip and the
 * battery tip.
 */
package com.zenlavex.kepler.util;

import android.content.res.Resources;

import com.zenlavex.kepler.R;
import com.zenlavex.lib.kepler.constant.KLevel;
import com.zenlavex.lib.kepler.constant.MessageType;

/**
 * Texts of the message list rows, formatted as MessageDetailActivity formats its title and time.
 */
public class MessageUtil {

	/**
	 * @param time stored time in seconds
	 * @return R.string.msg_item_time filled with year, month, day and "HH:mm"
	 */
	public static String getTime(Resources res, long time) {
		// Seconds to milliseconds, for example 1436227200 becomes 1436227200000.
		time = time * 1000;
		String year = DateUtil.getYear(time);
		String month = DateUtil.getMonth(time);
		String day = DateUtil.getDay(time);
		String timeStr = DateUtil.getTime(time);
		// The pattern gets four arguments, in the order year, month, day, time.
		return String.format(res.getString(R.string.msg_item_time), year, month, day, timeStr);
	}

	/**
	 * @param messageType 0 means CO; any other value means gas
	 * @param level 1 normal, 2 abnormal, 3 danger; other values read as normal
	 * @return R.string.msg_item_tip filled with the name, the gas and the level
	 */
	public static String getTip(Resources res, String name, int messageType, int level) {
		String type = res.getString(messageType == MessageType.CO ? R.string.co : R.string.gas);
		String le;
		// Only ABNORMAL and DANGER have cases, so NORMAL and any unknown level share the default.
		switch (level) {
		case KLevel.ABNORMAL:
			le = res.getString(R.string.abnormal);
			break;
		case KLevel.DANGER:
			le = res.getString(R.string.danger);
			break;
		default:
			le = res.getString(R.string.normal);
			break;
		}
		return String.format(res.getString(R.string.msg_item_tip), name, type, le);
	}

	/**
	 * @param value battery percentage, shown as "80%"
	 * @return R.string.msg_item_battery filled with the name and the percentage
	 */
	public static String getBatteryTip(Resources res, String name, int value) {
		// The percent sign is added here, so the pattern gets "80%" as a string argument.
		return String.format(res.getString(R.string.msg_item_battery), name, value + "%");
	}
}
