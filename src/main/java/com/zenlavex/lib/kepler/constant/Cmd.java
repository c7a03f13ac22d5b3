package com.zenlavex.lib.kepler.constant;

/**
 * <li>设备命令标识符</li>
 * <ul>
 * <li>pk -- PK(键值对)</li>
 * <li>dk -- DK(字节数组)</li>
 * <li>ca -- 一氧化碳和甲烷报警</li>
 * <li>cd -- 倒计时</li>
 * <li>gq -- 查询甲烷和一氧化碳浓度</li>
 * <li>cs -- 返回一氧化碳、甲烷浓度，电量，设备工作状态</li>
 * <li>di -- 数据交流命令</li>
 * <li>db -- 设定第一次日志上传通知主页</li>
 * <li>lb -- 第一次日志上传通知45页</li>
 * <li>ul -- 上传配置内容</li>
 * <li>rk -- KT要求上传天然气昨天的数据</li>
 * <li>hb -- 心跳包</li>
 * <li>mn -- 返回医院平台是否在线</li>
 * <li>qd -- 查询倒计时</li>
 * <li>cf -- 控制风机或蜂鸣器，以参数控制，1，风机。2.蜂鸣器</li>
 * <li>cm -- 返回风机或蜂鸣器，工作情况。</li>
 * <li>qa -- 查询当前报警值</li>
 * <li>cl -- 控制LED强度</li>
 * <li>ts -- 同步时间</li>
 * <li>aq -- 用来回复远端查询历史数据APP</li>
 * <li>ur -- App告诉%端KEPLER是否使用50、DST时间</li>
 * </ul>
 * exit -- 返回为1或0，1代表KEPLER在线，0代表，KEPLER异常或下线
 */ 
public class Cmd {
	
	/**
	 * PK and DK hold the same strings as ProtocolType.PK and ProtocolType.DK. If one pair changes,
	 * change the other to match.
	 */
	public static final String PK="pk"; //pk(键值对)
	public static final String DK="dk"; //DK(字节数组)
    public static final String CA="ca"; //一氧化碳和甲烷报警
    public static final String CD="cd"; //倒计时
    public static final String GQ="gq"; //查询甲烷和一氧化碳浓度
    public static final String CS="cs"; //返回一氧化碳、甲烷浓度，电量，设备工作状态
    public static final String DI="di"; //数据交流命令
    public static final String DB="db"; //设定第一次日志上传通知主页
    public static final String LB="lb"; //第一次日志上传通知45页
    public static final String UL="ul"; //上传配置内容
    public static final String RK="rk"; //KT要求上传天然气昨天的数据
    public static final String HB="hb"; //心跳包
    public static final String MN="mn"; //返回医院平台是否在线
    public static final String QD="qd"; //查询倒计时
    public static final String CF="cf"; //控制风机或蜂鸣器，以参数控制，1，风机。2.蜂鸣器
    public static final String CM="cm"; //返回风机或蜂鸣器，工作情况。
    public static final String CL="cl"; //控制LED强度
    public static final String QA="qa"; //查询当前报警值
    public static final String TS="ts"; //同步时间
    public static final String AQ="aq"; //用来回复远端查询历史数据APP
    public static final String UR="ur"; //APP告诉%端KEPLER是否使用50、DST时间
    
    /**
     * Unlike the two-letter device codes above, this is a full word. It must not collide with any
     * device code.
     */
    public static final String RECONNECT = "reconnect";
   
    /**
     * Holds the string "exit", while Constant.EXIT is the int 0x100. Do not treat the two as
     * interchangeable.
     */
    public static final String EXIT="exit"; //退出
}
