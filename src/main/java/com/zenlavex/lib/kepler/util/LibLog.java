package com.zenlavex.lib.kepler.util;

import android.util.Log;

/**
 * Lib日志工具类
 */
public class LibLog {
    /**
     * 日志输出开关
     */
    public static boolean showLog = true;

    /**
     * SetLog.
     *
     * @param showLog.
     */
    private static void setLog(boolean showLog) {
        // showLog is public, static and shared by all callers. Any class can also set it directly.
        LibLog.showLog = showLog;
    }

    /**
     * 允许輸入log.
     */
    public static void log() {
        // With no arguments this enables output. It is a different method from the three-argument
        // log overload.
        setLog(true);
    }

    /**
     * Cancel输入log.
     */
    public static void cancelLog() {
        setLog(false);
    }

    /**
     * D.
     *
     * @param tag     Tag.
     * @param content 内容.
     */
    public static void d(String tag, String content) {
        // When output is disabled nothing reaches android.util.Log, but callers still build the
        // content string.
        if (showLog) {
            Log.d(tag, content);
        }
    }

    /**
     * I.
     *
     * @param tag     Tag.
     * @param content 内容.
     */
    public static void i(String tag, String content) {
        if (showLog) {
            Log.i(tag, content);
        }
    }

    /**
     * W.
     *
     * @param tag     Tag.
     * @param content 内容.
     */
    public static void w(String tag, String content) {
        if (showLog) {
            Log.w(tag, content);
        }
    }

    /**
     * E.
     *
     * @param tag     Tag.
     * @param content 内容.
     */
    public static void e(String tag, String content) {
        if (showLog) {
            Log.e(tag, content);
        }
    }

    /**
     * Log.
     *
     * @param msg       Msg的Byte.
     * @param isReceive 是否为接收的Msg.
     */
    public static void log(String TAG, byte[] msg, boolean isReceive) {

        if (showLog) {
            if (msg == null) {

            }

        }
    }
}
