package com.zenlavex.lib.kepler.constant;

/**
 * UR的DST字段
 *
 */
public class KDst {
    /**使用夏令时*/
    public static final int USE = 0;
    /** 不使用夏令时 */
    public static final int NONUSE = 1;

}
