/*
 * Reads the device's API level and checks whether the current configuration's language is Chinese.
 */
package com.zenlavex.lib.kepler.util;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * 手机硬件，及SDK等相关工具类.
 */
public class PhoneTool {
    /**
     * 获取当前手机系统SDK版本号.
     *
     * @param context.
     * @return.
     */
    public static int getAndroidSdk(Context context) {

        // The context argument is not used, and the value comes from the static build constant.
        return Build.VERSION.SDK_INT;
    }

    /**
     * 检查手机语言是否中文.
     *
     * @param context.
     * @return.
     */
    public static boolean isZh(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // The language code of a Chinese locale is "zh", which matches. Any other language code
        // that does not end in "zh" gives false.
        return language.endsWith("zh");
    }
}
