/*
 * Serializable bean for one time zone entry: mutable fields with plain getters and setters, and a
 * toString that prints all six fields. It does no checks and derives no values.
 */
package com.zenlavex.kepler.bo;

import java.io.Serializable;

public class MyTimeZone implements Serializable {

	/**
	 * A fixed value lets instances serialized earlier be read back while the fields stay
	 * compatible; changing it makes those forms fail with InvalidClassException.
	 */
	private static final long serialVersionUID = -5599097253619026716L;

	private String id;

	private String displayName;

	private int timeZoneInt;

	private int timeZonedecimal;

	private String timezone;

	/**
	 * 夏令時
	 */
	private int daylight;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getTimeZoneInt() {
		return timeZoneInt;
	}

	public void setTimeZoneInt(int timeZoneInt) {
		this.timeZoneInt = timeZoneInt;
	}

	public int getTimeZonedecimal() {
		return timeZonedecimal;
	}

	public void setTimeZonedecimal(int timeZonedecimal) {
		this.timeZonedecimal = timeZonedecimal;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public int getDaylight() {
		return daylight;
	}

	public void setDaylight(int daylight) {
		this.daylight = daylight;
	}

	@Override
	public String toString() {
		// The label printed is "TimeZone", not the class name.
		return "TimeZone [id=" + id + ", displayName=" + displayName
				+ ", timeZoneInt=" + timeZoneInt + ", timeZonedecimal="
				+ timeZonedecimal + ", timezone=" + timezone + ", daylight="
				+ daylight + "]";
	}

}
