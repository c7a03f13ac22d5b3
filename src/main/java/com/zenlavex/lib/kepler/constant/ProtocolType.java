package com.zenlavex.lib.kepler.constant;

/**
 * <li> 手机与KEPLER通信协议类型:json或byte[]</li>
 * <ul>
 * <li>PK: 键值对</li>
 * <li>DK: 字节数组</li>
 * </ul>
 */ 
public class ProtocolType {
	
	/**
	 * Lowercase two-letter codes. Java string comparison is case sensitive, so "PK" would not
	 * match.
	 */
	public static final String PK="pk";
	public static final String DK="dk";

}
