/*
 * Holds the gas and carbon monoxide alarm thresholds, their maximum values and the battery warning
 * level; all but the debug device ID are non-final, so code can change them at runtime.
 */
package com.zenlavex.lib.kepler.constant;

/**
 * 配置信息。
 */
public class Conf {

    /** 调试用设备ID */
    public static final String UID_DEBUG = "ACCF232AD890202020202020";
    
    /** 甲烷超出安全值时，提醒警告 */
    public static int GAS_ALARM_ABNORMAL = 6;
    /** 甲烷浓度危险时提醒 */
    public static int GAS_ALARM_DANGER = 50;
    /** 甲烷最大值 */
    public static int GAS_MAX = 100;
    /** 一氧化碳浓度超出安全值时提醒 */
    public static int CO_ALARM_ABNORMAL = 150;
    /** 一氧化碳浓度超出危险值时提醒 */
    public static int CO_ALARM_DANGER = 500;
    /** 一氧化碳最大值 */
    public static int CO_MAX = 1000;
    /** 电池低于20%提醒 */
    public static int BATTERY_ALARM = 20;
    
    public static int EMPTY_GAS = -1;
}
