/*
 * Builds the web addresses the app uses: query endpoints on the cached server IP, help pages
 * chosen by phone language, and a fixed address for fetching server IPs.
 */
package com.zenlavex.lib.kepler.constant;

import android.content.Context;

import com.zenlavex.lib.kepler.data.IpCache;
import com.zenlavex.lib.kepler.util.PhoneTool;

public class KUrl {
	private static final String URL_GUIDE_CN = "http://service.example/kepler/page/kitchen/page/guide_cn.html";
	private static final String URL_GUIDE_EN = "http://service.example/kepler/page/kitchen/page/guide.html";
	private static final String URL_FAQ_CN = "http://service.example/kepler/page/kitchen/page/faq_cn.html";
	private static final String URL_FAQ_EN = "http://service.example/kepler/page/kitchen/page/faq.html";
	
	/**
	 * Reads the IP from IpCache on each call, so a changed cached address takes effect at once;
	 * the result ends in '?' so callers append query parameters directly.
	 */
	public static String getQueryAlarmUrl(Context context) {
		return "http://"+IpCache.getIp(context)+":80/kepler/queryAlarm.action?";
	}
	
	public static String getQueryGasUrl(Context context) {
		return "http://"+IpCache.getIp(context)+":80/kepler/queryGas.action?";
	}
	
	public static String getFAQUrl(Context context) {
		String url = URL_FAQ_EN;
		if (PhoneTool.isZh(context)) {
			url = URL_FAQ_CN;
		}
		return url;
	}
	
	public static String getGuideUrl(Context context) {
		String url = URL_GUIDE_EN;
		if (PhoneTool.isZh(context)) {
			url = URL_GUIDE_CN;
		}
		return url;
	}
	
	public static final String ObTAIN_SERVER_IPS_URL = "http://service.example/kepler/getServer.action";
}
