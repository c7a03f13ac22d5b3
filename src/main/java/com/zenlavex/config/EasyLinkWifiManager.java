/*
 * Reads the current Wi-Fi connection through the application's WifiManager: the SSID without its
 * quotes and the IP address as an int. Every construction also stores its WifiManager in a static
 * field, so code without a Context, such as FTC_Service when it works out the broadcast address,
 * can reach it later.
 */
package com.zenlavex.config;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * 当前Wi-Fi连接信息
 */
public class EasyLinkWifiManager {
    /**
     * 最近一次构造时取得的WifiManager(application context), FTC_Service用它计算广播地址.
     */
    private static volatile WifiManager sWifiManager = null;
    private final WifiManager mWifiManager;

    public EasyLinkWifiManager(Context context) {
        // The application context ties the manager kept in the static field to the application
        // rather than to the caller's Activity.
        mWifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (mWifiManager != null) {
            sWifiManager = mWifiManager;
        }
    }

    /**
     * @return 最近一次构造时取得的WifiManager, 未构造过时为null.
     */
    public static WifiManager getWifiManager() {
        return sWifiManager;
    }

    /**
     * @return 当前连接的SSID(去掉引号), 取不到时为null.
     */
    public String getCurrentSSID() {
        WifiInfo info = getConnectionInfo();
        if (info == null) {
            return null;
        }
        String ssid = info.getSSID();
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            // For example "\"Home\"" (6 chars) becomes Home; an unquoted SSID is returned as it
            // is.
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * @return WifiInfo.getIpAddress()(低字节为IP的第一段), 取不到时为0.
     */
    public int getCurrentIpAddressConnectedInt() {
        WifiInfo info = getConnectionInfo();
        return info == null ? 0 : info.getIpAddress();
    }

    private WifiInfo getConnectionInfo() {
        return mWifiManager == null ? null : mWifiManager.getConnectionInfo();
    }
}
