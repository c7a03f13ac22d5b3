/*
 * Event holding one boolean, set in the constructor and read through its getter.
 */
package com.zenlavex.kepler.event;

/**
 * 刷新凯普勒设备事件
 */
public class RefreshKeplersEvent {
	
	/** 是否切换到添加凯普勒Fragment*/
	private boolean isSwitchToAddFragment;

	public RefreshKeplersEvent(boolean isSwitchToAddFragment) {
		this.isSwitchToAddFragment = isSwitchToAddFragment;
	}

	public boolean isSwitchToAddFragment() {
		return isSwitchToAddFragment;
	}
}
