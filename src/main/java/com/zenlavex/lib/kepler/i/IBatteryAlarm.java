package com.zenlavex.lib.kepler.i;

/**
 * 低电量报警接口
 */
public interface IBatteryAlarm {
}
