/*
 * Keeps the user's chosen time zone in the private preferences file "TimeZone" and builds the list
 * of zones the user can pick from. Five save/get pairs each write and read one key (tzId, DST,
 * timeZonedecimal, timeZoneInt, position), and each getter falls back to its own default when
 * nothing was saved. getZones picks a localized XML resource, reads every timezone element in it,
 * and fills each MyTimeZone with the offset and daylight values DateUtil derives from the
 * element's id.
 */
package com.zenlavex.kepler.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.zenlavex.kepler.R;
import com.zenlavex.kepler.bo.MyTimeZone;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TimeZoneUtil {

	public TimeZoneUtil() {
	}
	
	/**
	 * 保存tzId
	 * @param context
	 * @param tzId
	 */
	public static void saveTzId(Context context, String tzId) {
		// Each save uses commit(), which blocks until the value is written and returns whether it
		// succeeded, so a getter called right after sees the new value.
		SharedPreferences sp = context.getSharedPreferences("TimeZone",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor localEditor = sp.edit();
		localEditor.putString("tzId", tzId);
		localEditor.commit();
	}
	/**
	 * 保存是否开启夏令时
	 * @param context
	 * @param DST
	 */
	public static void saveDST(Context context, int DST) {
		SharedPreferences sp = context.getSharedPreferences("TimeZone",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor localEditor = sp.edit();
		localEditor.putInt("DST", DST);
		localEditor.commit();
	}
	/**
	 * 保存timeZonedecimal
	 * @param context
	 * @param timeZonedecimal
	 */
	public static void saveTimeZoneDecimal(Context context, int timeZonedecimal) {
		SharedPreferences sp = context.getSharedPreferences("TimeZone",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor localEditor = sp.edit();
		localEditor.putInt("timeZonedecimal", timeZonedecimal);
		localEditor.commit();
	}
	/**
	 * 保存timeZoneInt
	 * @param context
	 * @param timeZoneInt
	 */
	public static void saveTimeZoneInt(Context context, int timeZoneInt) {
		SharedPreferences sp = context.getSharedPreferences("TimeZone",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor localEditor = sp.edit();
		localEditor.putInt("timeZoneInt", timeZoneInt);
		localEditor.commit();
	}
	
	/**
	 * 保存position
	 * @param context
	 * @param position
	 */
	public static void savePosition(Context context, int position) {
		SharedPreferences sp = context.getSharedPreferences("TimeZone",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor localEditor = sp.edit();
		localEditor.putInt("position", position);
		localEditor.commit();
	}
	
	/**
	 * 获取tzId
	 * @param context
	 * @return
	 */
	public static String getTzId(Context context) {
		SharedPreferences sp = context.getSharedPreferences("TimeZone",
				Context.MODE_PRIVATE);
		// Returns an empty string when no id has been saved yet.
		String tzId = sp.getString("tzId", "");
		return tzId;
	}
	
	/**
	 * 获取夏令时状态
	 * @param context
	 * @return
	 */
	public static int getDST(Context context) {
		SharedPreferences sp = context.getSharedPreferences("TimeZone",
				Context.MODE_PRIVATE);
		// Defaults to 1 when saveDST was never called.
		int DST = sp.getInt("DST", 1);
		return DST;
	}
	
	/**
	 * 获取时区timeZonedecimal
	 * @param context
	 * @return
	 */
	public static int getTimeZonedecimal(Context context) {
		SharedPreferences sp = context.getSharedPreferences("TimeZone",
				Context.MODE_PRIVATE);
		// Defaults to -1 when nothing has been saved.
		int timeZonedecimal = sp.getInt("timeZonedecimal", -1);
		return timeZonedecimal;
	}
	
	/**
	 * 获取时区timeZoneInt
	 * @param context
	 * @return
	 */
	public static int getTimeZoneInt(Context context) {
		SharedPreferences sp = context.getSharedPreferences("TimeZone",
				Context.MODE_PRIVATE);
		// Defaults to -13 when nothing has been saved.
		int timeZoneInt = sp.getInt("timeZoneInt", -13);
		return timeZoneInt;
	}
	
	/**
	 * 获取position
	 * @param context
	 * @return
	 */
	public static int getPosition(Context context) {
		SharedPreferences sp = context.getSharedPreferences("TimeZone",
				Context.MODE_PRIVATE);
		// Defaults to 0 when nothing has been saved.
		int position = sp.getInt("position", 0);
		return position;
	}
	
	public static List<MyTimeZone> getZones(Context context) {
		String language;
		List<MyTimeZone> myData = new ArrayList<MyTimeZone>();
		Resources resources = context.getResources();
		
		try {
			// The language code read from R.string.en decides which XML list is read; "cn" and
			// "ru" pick localized lists, and any other code, including "en", reads timezones.
			language = resources.getString(R.string.en);
			XmlResourceParser xrp = null;
			if (language.equals("en")) {
				xrp = resources.getXml(R.xml.timezones);
			}else if (language.equals("cn")) {
				xrp = resources.getXml(R.xml.timezones_zh);
			}else if (language.equals("ru")) {
				xrp = resources.getXml(R.xml.timezones_ru);
			}else {
				xrp = resources.getXml(R.xml.timezones);
			}
			// read timezone entries from XML
			while (xrp.next() != XmlPullParser.START_TAG) {
				;
			}
			xrp.next();
			while (xrp.getEventType() != XmlPullParser.END_TAG) {
				while (xrp.getEventType() != XmlPullParser.START_TAG) {
					// A document that ends before the root closes returns the zones collected so
					// far.
					if (xrp.getEventType() == XmlPullParser.END_DOCUMENT) {
						return myData;
					}
					xrp.next();
				}
				if (xrp.getName().equals(XMLTAG_TIMEZONE)) {
					MyTimeZone cTimeZone = new MyTimeZone();
					// The id is taken from the element's first attribute by position, not by name,
					// and nextText reads the display name and leaves the parser on the element's
					// end tag.
					String id = xrp.getAttributeValue(0);
					String displayName = xrp.nextText();
					String timezone = DateUtil.getTimeZoneById(id);
					Map<String, Integer> timeZoneMap = DateUtil.getTimeZoneMapById(id);
					// DateUtil's map must hold the keys tzInteger, tzdecimal and daylight; each
					// Integer is unboxed to int here.
					int timeZoneInt = timeZoneMap.get("tzInteger");
					int timeZonedecimal = timeZoneMap.get("tzdecimal");
					int daylight = timeZoneMap.get("daylight");
					cTimeZone.setId(id);
					cTimeZone.setDisplayName(displayName);
					cTimeZone.setDaylight(daylight);
					cTimeZone.setTimezone(timezone);
					cTimeZone.setTimeZoneInt(timeZoneInt);
					cTimeZone.setTimeZonedecimal(timeZonedecimal);
					myData.add(cTimeZone);
				}
				// For a timezone element the parser already sits on its end tag; for any other
				// element this skips to the next end tag, and the next call steps past it to the
				// following sibling or the root's end.
				while (xrp.getEventType() != XmlPullParser.END_TAG) {
					xrp.next();
				}
				xrp.next();
			}
			xrp.close();
		} catch (XmlPullParserException xppe) {
			xppe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		return myData;
	}
	
	/**
	 * Element name getZones reads; elements with other names are skipped.
	 */
	private static final String XMLTAG_TIMEZONE = "timezone";
}
