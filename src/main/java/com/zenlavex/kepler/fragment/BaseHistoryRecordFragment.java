/*
 * Support-library Fragment base that DayHistoryRecordFragment extends; onCreate only calls the
 * superclass.
 */
package com.zenlavex.kepler.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class BaseHistoryRecordFragment extends Fragment{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
