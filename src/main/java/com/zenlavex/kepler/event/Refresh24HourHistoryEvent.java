/*
 * Event wrapping a list of gas concentration readings for the 24-hour history; it stores the list
 * reference as given and returns that same reference.
 */
package com.zenlavex.kepler.event;

import com.zenlavex.lib.kepler.bo.GasConcentration;

import java.util.List;

/**
 * 刷新24小时历史记录
 */
public class Refresh24HourHistoryEvent {
	private List<GasConcentration> gasConcentrations;

	public Refresh24HourHistoryEvent(List<GasConcentration> gasConcentrations) {
		super();
		this.gasConcentrations = gasConcentrations;
	}

	public List<GasConcentration> getGasConcentrations() {
		return gasConcentrations;
	}

}
