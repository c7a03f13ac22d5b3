package com.zenlavex.lib.kepler.data;

/**
 * 告警信息的推送来源。
 */
public class Pusher {

    /**
     * from app
     */
    public static final int APP_GETDATA_FROM_SERVER = 0;
    /**
     * from server push
     */
    public static final int SERVER_PUSH = 1;

}
