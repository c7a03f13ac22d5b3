/*
 * Event naming a device uid, a gas type code and a battery-alarm flag, all fixed at construction;
 * AlarmHistoryRecordFragment reloads one gas list when the uid matches and the battery flag is
 * false.
 */
package com.zenlavex.kepler.event;

/**
 * 刷新报警事件
 */
public class RefreshAlarmEvent {
	
	private String uid;
	private int gasType;
	/** 电池报警*/
	private boolean isBatteryAlarm;
	
	public RefreshAlarmEvent(String uid, int gasType, boolean isBatteryAlarm) {
		this.uid = uid;
		this.gasType = gasType;
		this.isBatteryAlarm = isBatteryAlarm;
	}
	public String getUid() {
		return uid;
	}
	public int getGasType() {
		return gasType;
	}
	public boolean isBatteryAlarm() {
		return isBatteryAlarm;
	}

	
}
