/*
 * Plain holder of a uid, a value and a level, with getters, setters and a toString such as
 * "SimpleGas [uid=a1, gas=-1, level=1]".
 */
package com.zenlavex.kepler.bo;

/**
 * One point of a history chart: a gas or CO value of a device with its level.
 * Conf.EMPTY_GAS (-1) as the value means there is no reading for that slot.
 */
public class SimpleGas {

	private String uid;

	private int gas;

	/**
	 * 1 normal, 2 abnormal, 3 danger
	 */
	private int level;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public int getGas() {
		return gas;
	}

	public void setGas(int gas) {
		this.gas = gas;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	@Override
	public String toString() {
		return "SimpleGas [uid=" + uid + ", gas=" + gas + ", level=" + level + "]";
	}

}
