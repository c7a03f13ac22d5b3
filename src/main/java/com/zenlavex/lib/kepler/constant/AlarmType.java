package com.zenlavex.lib.kepler.constant;

/**
 * 报警类型
 */
public class AlarmType {
    /** 天燃气 */
    public static final int GAS = 0;
    /** 一氧化碳 */
    public static final int CO = 1;
    /** 电池电量 */
    public static final int BATTERY = 2;
}
