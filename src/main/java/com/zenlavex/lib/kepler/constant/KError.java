/*
 * Defines the integer result codes reported by library calls: 0 means success, positive values
 * cover device, session, login and socket outcomes, and negative values include network, password,
 * JSON and setting failures.
 */
package com.zenlavex.lib.kepler.constant;

/**
 * 错误码
 */
public class KError {
    /** 系统异常 */
    public static final int SYSTEM_ERROR = -1;
    /** 成功 */
    public static final int SUCCESS = 0;
    /** 失败 */
    public static final int FAILED = 1;
    /** 没有登录 */
    public static final int NO_LOGIN = 2;
    /** 设备不在线 */
    public static final int OFFLINE = 8;
    /** APP并未连接到kepler(需要连接到上才能设置) */
    public static final int APP_KEPLER_NOT_LOCAL = 9;
    /** 发送失败 */
    public static final int SEND_FAIL = -10;
    /** 未设置ssid */
    public static final int SSID_EMPTY = -11;
    /** 网络未连接 */
    public static final int NET_NOT_CONNECT = -12;
    /** 当前的网络不是WIFI */
    public static final int NET_NOT_WIFI = -13;
    /**密码不对**/
    public static final int WORD_ERROR = -14;
    /**密码长度错误**/
    public static final int WORD_LENGTH_ERROR = -15;
    /** 解析Json异常*/
    public static final int JSON_ERROR = -16;
    /**KEPLER空字段**/
    public static final int WORD_EMPTY = -17;
    /** 查询没有历史列表*/
    public static final int QUERY_NO_DEVICE = -18;
    /** 会话无效 */
    public static final int SESSIONID_INVALID = 17;
    
    /**部分成功,部分失败*/
    public static final int PARTIAL_SUCCESS = -19;
    /**时间设置失败*/
    public static final int TIMESETTING_FAIL = -20;
    /**密码长度不符合要求*/
    public static final int PASSWORD_LENGTH_ERROR = -21;

    

    /** socket通信异常 */
    public static final int SOCKET_ERROR = 252;
    /** 校验错误 */
    public static final int CRC_WRONG = 253;
    /** 超时 */
    public static final int TIMEOUT = 254;
    
    /**
     * Codes 12 and 13 sit between the device codes and SESSIONID_INVALID (17); callers compare by
     * number, so any new code must avoid every value already used here.
     */
    public static final int LOGIN_USERNAME_OR_PASSWORD_ERROR = 12;
    public static final int REGISTER_EMAIL_USED = 13;
}
