package com.zenlavex.kepler.event;

import com.zenlavex.lib.kepler.bo.GasConcentration;

import java.util.List;

/**
 * 刷新30天历史记录
 */
public class Refresh30DayHistoryEvent {
	private String uid;
	private List<GasConcentration> gasConcentrations;

	/**
	 * The list is held by reference, so subscribers see later changes made to it. uid names the
	 * device whose 30 days these are, also when the list is empty.
	 */
	public Refresh30DayHistoryEvent(String uid, List<GasConcentration> gasConcentrations) {
		super();
		this.uid = uid;
		this.gasConcentrations = gasConcentrations;
	}

	public String getUid() {
		return uid;
	}

	public List<GasConcentration> getGasConcentrations() {
		return gasConcentrations;
	}

}
