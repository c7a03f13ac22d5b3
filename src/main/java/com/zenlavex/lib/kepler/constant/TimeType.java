package com.zenlavex.lib.kepler.constant;

/**
 * 查询数据类型
 */
public class TimeType {
    /** 当前 */
    public static final int NOW = 0;
    /** 24小时 */
    public static final int HOUR = 1;
    /** 30天 */
    public static final int DAY = 2;
    /** 最新 */
    public static final int LATEST = 100;
}
