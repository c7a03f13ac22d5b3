/*
 * Numbers notification message kinds; CO and GAS match GasType but are swapped relative to
 * AlarmType.
 */
package com.zenlavex.lib.kepler.constant;

public class MessageType {
    /** 一氧化碳 */
    public static final int CO = 0;
    /** 天燃气 */
    public static final int GAS = 1;
    /** 电池低电量 */
    public static final int BATTERY = 2;
    /** 倒计时结束 */
    public static final int COUNTDOWN = 3;
}
