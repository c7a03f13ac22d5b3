package com.zenlavex.kepler.event;

import com.zenlavex.lib.kepler.bo.GasConcentration;

import java.util.List;

/**
 * 刷新30天历史记录
 */
public class Refresh30DayHistoryEvent {
	private List<GasConcentration> gasConcentrations;

	/**
	 * The list is held by reference, so subscribers see later changes made to it.
	 */
	public Refresh30DayHistoryEvent(List<GasConcentration> gasConcentrations) {
		super();
		this.gasConcentrations = gasConcentrations;
	}

	public List<GasConcentration> getGasConcentrations() {
		return gasConcentrations;
	}

}
