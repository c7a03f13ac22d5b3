/*
 * Base Fragment that keeps the host activity both as a Context and as a SwitchFragmentI, and lets
 * subclasses show or hide an optional SwipeRefreshLayout spinner.
 */
package com.zenlavex.kepler.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.zenlavex.kepler.i.SwitchFragmentI;

public class BaseFragment extends Fragment implements View.OnClickListener{
	protected SwipeRefreshLayout mProgressLayout;
	protected Context mContext;
	protected SwitchFragmentI mSwitchFragmentI;

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		try {
			// A host that does not implement SwitchFragmentI throws ClassCastException here; the
			// exception is caught and mSwitchFragmentI stays null, so callers must check it before
			// use.
			mSwitchFragmentI = (SwitchFragmentI) activity;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 当fragment切换显示时被调用。
	 */
	public void onVisible(){};
	
	@Override
	public void onClick(View view) {
	};

	/**
	 * Both progress methods do nothing until a subclass assigns mProgressLayout.
	 */
	protected void showProgress() {
		if (mProgressLayout != null) {
			mProgressLayout.setVisibility(View.VISIBLE);
			mProgressLayout.setRefreshing(true);
		}
	}

	protected void stopProgress() {
		if (mProgressLayout != null) {
			mProgressLayout.setRefreshing(false);
			mProgressLayout.setVisibility(View.GONE);
		}
	}
	
}
