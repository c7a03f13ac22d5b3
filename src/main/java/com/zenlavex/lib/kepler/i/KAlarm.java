package com.zenlavex.lib.kepler.i;

/**
 * 报警接口
 */
public interface KAlarm {

}
