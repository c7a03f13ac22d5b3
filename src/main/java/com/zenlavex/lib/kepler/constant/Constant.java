/*
 * Collects connection defaults, timing values, preference and broadcast names, name length limits
 * and history sample counts shared across the library; isDebug and GAS_CO_VALUE_EMPTY are the only
 * mutable fields.
 */
package com.zenlavex.lib.kepler.constant;

public class Constant {
    /**
     * 是否输出调试信息
     */
    public static boolean isDebug = true;
    /**
     * 默认TCP连接的IP地址
     */
    public static final String DEFAULT_TCP_HOST = "203.0.113.10";
    /**
     * 默认TCP连接的端口
     */
    public static final int TCP_PORT = 80;

    public static final int SOCKET_PORT = 9999;


    /** 表示退出操作 */
    public static final int EXIT = 0x100;
    /**
     * 超时时间(单位：ms)
     */
    public static final int TIMEOUT = 3000;
    public static final int SEND_COUNT = 4;
    public static final int INTERVAL_TIME = 500;

    public static final int INTERVAL_TIME_LONG=1000;
    public static final long TIMING_MAX = 10;

    public static final String BROADCAST_ACTION = "KLib";

    /**
     * The name is lower-case, but Java charset lookup ignores case, so it resolves as UTF-8.
     */
    public static final String CHARSET = "utf-8";

    public static final String SPF_NAME = "zenlavex_lib_kepler";
    /**
     * 1900.01.01 00:00:00到1970.01.01 00:00:00的秒数，用于同步时间
     */
    public static final long  ADD_SYNC_CLOCK = 2208988800L;

    /**
     * Bounds of 1 and 16 for a name's length; whether characters or bytes are counted is up to the
     * calling code.
     */
    public static final int NAME_MIN_LENGTH = 1;
    public static final int NAME_MAX_LENGTH = 16;

    /**
     * 查询天燃气值24小时存储个数
     */
    public static final int GAS_HOUR_COUNT = 24;
    /**
     * 查询天燃气值30天存储个数
     */
    public static final int GAS_DAY_COUNT = 30;
    /**
     * 查询天燃气值当前存储个数
     */
    public static final int GAS_NOW_COUNT = 15;
    /** 空气质量值默认值 -1 */
    public static int GAS_CO_VALUE_EMPTY = -1;
}
