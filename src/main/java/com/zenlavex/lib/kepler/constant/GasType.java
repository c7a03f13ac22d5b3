package com.zenlavex.lib.kepler.constant;

/**
 * 数据类型
 */
public class GasType {
    /** 天燃气 */
    public static final int GAS = 1;
    /** 一氧化碳 */
    public static final int CO = 0;
}
