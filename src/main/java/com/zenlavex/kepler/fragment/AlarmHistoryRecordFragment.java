/*
 * Shows two short alarm lists for one device, gas and CO, each capped at three records read from
 * AlarmRecordManage in a background task. Creating the view asks QueryAlarmRecord to load the
 * latest 20 records for each gas type, and a successful load re-reads the stored records for that
 * list. onResume re-reads both lists, and a RefreshAlarmEvent for this uid that is not a battery
 * alarm queries one type again. Tapping any row opens AlarmDataRecorderActivity for that list's
 * gas type.
 */
package com.zenlavex.kepler.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenlavex.kepler.AlarmDataRecorderActivity;
import com.zenlavex.kepler.R;
import com.zenlavex.kepler.adapter.GasDataAdapter;
import com.zenlavex.kepler.event.RefreshAlarmEvent;
import com.zenlavex.lib.kepler.bo.AlarmRecord;
import com.zenlavex.lib.kepler.constant.GasType;
import com.zenlavex.lib.kepler.model.AlarmRecordManage;
import com.zenlavex.lib.kepler.model.unit.QueryAlarmRecord;
import com.zenlavex.lib.kepler.util.LibLog;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * 报警历史记录
 */
public class AlarmHistoryRecordFragment extends BaseHistoryRecordFragment {

	private final static String TAG = AlarmHistoryRecordFragment.class.getSimpleName();
	/**
	 * Set in onAttach, so it is null before the fragment is attached.
	 */
	private Context mContext;
	private ListView gas_recorder_lv;
	private ListView co_recorder_lv;
	private GasDataAdapter coDataAdapter;
	private GasDataAdapter gasDataAdapter;
	private AlarmRecordManage alarmRecordManage;
	/**
	 * Written by background tasks and read in onPostExecute on the main thread.
	 */
	private volatile List<AlarmRecord> mCoAlarmRecords;
	private volatile List<AlarmRecord> mGasAlarmRecords;
	private String mUid;
	private View mView;

	/**
	 * A fragment restored after a restart is built by this constructor; onCreate then reads mUid
	 * from its arguments.
	 */
	public AlarmHistoryRecordFragment() {
	}

	/**
	 * Also stores the uid in the arguments, so a fragment rebuilt by the no-argument constructor
	 * still finds it in onCreate.
	 */
	public AlarmHistoryRecordFragment(String uid) {
		mUid = uid;
		Bundle arguments = new Bundle();
		arguments.putString("uid", uid);
		setArguments(arguments);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mUid = getArguments().getString("uid");
		}
		// EventBus throws if a subscriber registers twice, so registration is checked first.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		// A fresh manager is built on each attach.
		alarmRecordManage = new AlarmRecordManage(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_alarm_history, container, false);
		gas_recorder_lv = (ListView) mView.findViewById(R.id.gas_lv);
		co_recorder_lv = (ListView) mView.findViewById(R.id.co_lv);
		// The row position is ignored: any row opens the same screen for the whole gas list.
		gas_recorder_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(mContext, AlarmDataRecorderActivity.class);
				intent.putExtra("uid", mUid);
				intent.putExtra("gasType", GasType.GAS);
				startActivity(intent);
			}
		});
		co_recorder_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(mContext, AlarmDataRecorderActivity.class);
				intent.putExtra("uid", mUid);
				intent.putExtra("gasType", GasType.CO);
				startActivity(intent);
			}
		});

		// gas type 1: gas, 0: co
		queryALarms(GasType.GAS);
		// When the view is first shown, each list is read in onResume and read again when its
		// query succeeds.
		queryALarms(GasType.CO);

		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshGasAlarms();
		refreshCoAlarms();
	}

	/**
	 * EventBus delivers this method on the main thread because of its name.
	 */
	public void onEventMainThread(RefreshAlarmEvent event) {
		// Battery alarms and other devices' alarms are ignored.
		if (event.getUid().equals(mUid) && !event.isBatteryAlarm()) {
			queryALarms(event.getGasType());
		}
	}

	private void queryALarms(final int gasType) {
		QueryAlarmRecord queryAlarmRecord = new QueryAlarmRecord(mContext);
		// Asks for the latest 20 records of one gas type.
		queryAlarmRecord.loadLatestAlarmRecord(mUid, gasType, 20, new QueryAlarmRecord.QueryAlarmRecordListener() {

			@Override
			public void onQuerySuccess(String uid, List<AlarmRecord> alarmRecords) {
				// This label is used only in the log line.
				String gas = gasType == GasType.GAS ? "gas" : "co";
				LibLog.d(TAG, "queryALarms(" + gas + ")-uid:" + uid + ",alarmRecords:"
						+ alarmRecords);
				// The list shown is re-read from AlarmRecordManage, not taken from the
				// alarmRecords passed in.
				if (gasType == GasType.GAS) {
					refreshGasAlarms();
				} else {
					refreshCoAlarms();
				}
			}

			@Override
			public void onQueryFailure(String uid, int error) {

			}
		});
	}

	private void refreshGasAlarms() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				List<AlarmRecord> gasAlarmRecords = alarmRecordManage.getGasAlarmRecords(mUid);
				// Five stored records give subList(0, 3), the first three (indices 0 to 2);
				// subList is a view backed by the list it came from.
				if (gasAlarmRecords != null && gasAlarmRecords.size() > 3) {
					mGasAlarmRecords = gasAlarmRecords.subList(0, 3);
				} else {
					mGasAlarmRecords = gasAlarmRecords;
				}
				LibLog.d(TAG, "refreshGasAlarms()-mGasAlarmRecords:" + mGasAlarmRecords);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// The adapter is built on the first result, and later results refresh it. A list
				// inflated again after its view was destroyed gets a new adapter.
				if (gasDataAdapter == null || gas_recorder_lv.getAdapter() == null) {
					gasDataAdapter = new GasDataAdapter(mContext, mGasAlarmRecords);
					gas_recorder_lv.setAdapter(gasDataAdapter);
				} else {
					gasDataAdapter.refresh(mGasAlarmRecords);
				}
			};

		}.execute();
	}

	private void refreshCoAlarms() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				List<AlarmRecord> coAlarmRecords = alarmRecordManage.getCoAlarmRecords(mUid);
				if (coAlarmRecords != null && coAlarmRecords.size() > 3) {
					mCoAlarmRecords = coAlarmRecords.subList(0, 3);
				} else {
					mCoAlarmRecords = coAlarmRecords;
				}
				LibLog.d(TAG, "refreshCoAlarms()-mCoAlarmRecords:" + mCoAlarmRecords);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Same rule as the gas list: a new adapter on the first result or after the list
				// view was inflated again, otherwise a refresh.
				if (coDataAdapter == null || co_recorder_lv.getAdapter() == null) {
					coDataAdapter = new GasDataAdapter(mContext, mCoAlarmRecords);
					co_recorder_lv.setAdapter(coDataAdapter);
				} else {
					coDataAdapter.refresh(mCoAlarmRecords);
				}
			};

		}.execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		EventBus.getDefault().unregister(this);
	}
}
