package com.zenlavex.lib.kepler.constant;

/**
 * 天燃气和一氧化碳不同等级的定义
 */
public class KLevel {
	
    /** 正常状态*/
    public static final int NORMAL = 1;
    /** 异常状态 */
    public static final int ABNORMAL = 2;
    /** 危险状态 */
    public static final int DANGER = 3;

}
