package com.zenlavex.lib.kepler.constant;

/**
 * 报警已读未读状态
 */
public class ReadStatus {
    /** 未读 */
    public static final int NOT_READ = 0;
    /** 已读 */
    public static final int READ = 1;
}
