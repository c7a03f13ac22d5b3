/*
 * Static helpers with no call order: a zero-padded CRC-32 hex string, a serial derived from the
 * millisecond clock, the running app's version code and name read through PackageManager, and
 * prefix and equality tests on model and protocol strings. The only shared state is the string
 * constant that getSerial synchronizes on.
 */
package com.zenlavex.lib.kepler.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.zip.CRC32;

/**
 * App工具类
 */
public class AppTool {
    /**
     * SERIAL锁.
     */
    private static final String SERIAL_LOCK = "Serial";

    /**
     * 计算CRC-32，不足8位时在前面补0.
     *
     * @param buf 要计算的字节
     * @return 8位大写十六进制CRC-32字符串，buf为null时返回null
     */
    public static String getCrc32(byte[] buf) {
        if (buf != null) {
            CRC32 crc32 = new CRC32();
            crc32.update(buf);
            // CRC32.getValue holds the unsigned 32-bit value in a long, so the hex string is
            // between one and eight digits.
            String crc = Long.toHexString(crc32.getValue()).toUpperCase();
            StringBuffer crcStringBuffer = new StringBuffer();
            // The loop pads to eight digits. For example, a CRC of 0x1A2B gives "1A2B", four zeros
            // are added, and the result is "00001A2B".
            for (int i = 0, length = 8 - crc.length(); i < length; i++) {
                crcStringBuffer.append("0");
            }
            crcStringBuffer.append(crc);
            return crcStringBuffer.toString();
        }
        return null;
    }

    /**
     * 获取NextID
     * NextID为当前毫秒时间戳去掉前4位后的数字.
     *
     * @return int
     */
    public static int getSerial() {
        int serial = 0;
        try {
            // Callers of this method take turns on the shared literal, and the 1 ms sleep inside
            // the lock moves the clock forward between consecutive callers.
            synchronized (SERIAL_LOCK) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The 13-digit millisecond string drops its first four digits. For example,
                // "1234567890123" becomes "567890123". At most nine digits remain, so the value
                // fits in an int.
                serial = Integer.valueOf((System
                        .currentTimeMillis() + "").substring(4));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            // If parsing fails, the fallback is epoch seconds cast to int.
            serial = (int) (System.currentTimeMillis() / 1000);
        }
        return serial;
    }

    /**
     * 获取App的版本号.
     *
     * @param mContext
     * @return
     */
    public static String getAppVersionCode(Context mContext) {

        PackageManager pm = null;
        PackageInfo pi = null;
        // pm and pi are set to null just above, so both checks always pass and the package info is
        // fetched on every call.
        if (pm == null) {
            pm = mContext.getPackageManager();
        }
        if (pi == null) {
            try {
                pi = pm.getPackageInfo(mContext.getPackageName(),
                        PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Concatenating with an empty string turns the int version code into its decimal string.
        return pi.versionCode + "";
    }

    /**
     * 获取App的版本名.
     *
     * @param mContext
     * @return
     */
    public static String getAppVersionName(Context mContext) {
        PackageManager pm = null;
        PackageInfo pi = null;
        if (pm == null) {
            pm = mContext.getPackageManager();
        }
        if (pi == null) {
            try {
                pi = pm.getPackageInfo(mContext.getPackageName(),
                        PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return pi.versionName;
    }

    /**
     * 判断model是否Kepler的型号，判断方式为model.length()>3且以KEP起始.
     *
     * @param model
     * @return true为kepler的型号，false则为非Kepler的型号
     */
    public static boolean isKepler(String model) {
        // The test needs more than three characters, so "KEP" alone gives false and "KEP1" gives
        // true.
        return model != null && model.length() > 3 && model.indexOf("KEP") == 0;
    }

    /**
     * 判断protocolType是否pk.
     *
     * @param protocolType
     * @return 是pk返回true，否则返回false
     */
    public static boolean isPk(String protocolType) {
        // Putting the literal first makes a null protocolType give false without dereferencing it.
        return "pk".equals(protocolType);
    }
}
