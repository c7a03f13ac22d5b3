package com.zenlavex.lib.kepler.constant;

/**
 * KEPLER的运行状态
 */
public class KStatus {
    /** 在线 */
    public static final int ONLINE = 0;
    /** 离线 */
    public static final int OFFLINE = 1;

}
