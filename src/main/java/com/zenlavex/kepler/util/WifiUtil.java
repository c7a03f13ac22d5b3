/*
 * Tells open Wi-Fi networks from secured ones by searching a scan result's capabilities text.
 */
package com.zenlavex.kepler.util;

import android.net.wifi.ScanResult;

/**
 * Wi-Fi helpers.
 */
public class WifiUtil {

	private static final String[] SECURITY_MODES = { "WEP", "PSK", "EAP", "SAE" };

	/**
	 * @return true for an open network, whose capabilities name none of WEP, PSK, EAP or SAE
	 */
	public static boolean isEmptyWifiPassword(ScanResult scanResult) {
		String capabilities = scanResult.capabilities;
		if (capabilities == null) {
			return true;
		}
		// For example "[WPA2-PSK-CCMP][ESS]" contains PSK and gives false, while "[ESS]" gives
		// true; upper-casing also catches lower-case text.
		capabilities = capabilities.toUpperCase();
		for (String mode : SECURITY_MODES) {
			if (capabilities.contains(mode)) {
				return false;
			}
		}
		return true;
	}
}
