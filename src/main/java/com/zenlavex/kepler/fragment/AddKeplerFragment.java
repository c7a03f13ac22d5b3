/*
 * Screen for adding devices, with two entry points. Pull-to-refresh builds a fresh SearchPopup and
 * searches; if any device comes back, it switches to the device fragment. Tapping the add icon
 * creates a ConfigPopup on first use, registers for network changes and shows the popup. Starting
 * a config requires WiFi, stops the shared Search and hands the SSID and password to one reused
 * ConfigKepler, whose result either closes the popup and switches fragments or shows the failure
 * view. onVisible sets the tip text from whether any device uid is stored.
 */
package com.zenlavex.kepler.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavex.kepler.FAQActivity;
import com.zenlavex.kepler.MainActivity;
import com.zenlavex.kepler.R;
import com.zenlavex.kepler.ui.ConfigPopup;
import com.zenlavex.kepler.ui.SearchPopup;
import com.zenlavex.kepler.util.ToastUtil;
import com.zenlavex.kepler.view.RefreshableView;
import com.zenlavex.lib.kepler.bo.KeplerInfo;
import com.zenlavex.lib.kepler.constant.KError;
import com.zenlavex.lib.kepler.model.ConfigKepler;
import com.zenlavex.lib.kepler.model.KeplerManage;
import com.zenlavex.lib.kepler.model.NetChangeHelper;
import com.zenlavex.lib.kepler.model.Search;
import com.zenlavex.lib.kepler.util.LibLog;
import com.zenlavex.lib.kepler.util.NetUtil;

import java.util.List;

public class AddKeplerFragment extends BaseFragment implements View.OnClickListener, ConfigKepler.AddKeplerListener,
		NetChangeHelper.OnNetChangedListener {

	private static final String TAG = AddKeplerFragment.class.getSimpleName();

	private ConfigPopup mConfigPopup;
	private ConfigKepler mConfigKepler;
	private SearchPopup mSearchPopup;
	private RefreshableView refreshableView;
	private TextView tip_tv;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated root is the pull-to-refresh container, so it doubles as the fragment view.
		refreshableView = (RefreshableView) inflater.inflate(R.layout.fragment_add_kepler, container, false);
		((TextView) refreshableView.findViewById(R.id.kepler_title_tv)).setText(R.string.add_kepler_title);
		tip_tv = (TextView) refreshableView.findViewById(R.id.tip_tv);
		refreshableView.findViewById(R.id.add_iv).setOnClickListener(this);
		refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {

			@Override
			public void onRefresh() {
				// 搜索Kepler
				LibLog.d(TAG, "onRefresh()");
				// A new popup and listener are built on every pull, replacing the previous one.
				initSearchPopup();
				mSearchPopup.search();
			}
		});
		onVisible();
		return refreshableView;
	}

	private void initSearchPopup() {
		mSearchPopup = new SearchPopup(getActivity());
		mSearchPopup.setOnSearchResultListener(new SearchPopup.OnSearchResultListener() {

			@Override
			public void onSearchResult(List<KeplerInfo> keplerInfos, int searchResult) {
				// Called on every search result, whether or not devices were found.
				refreshableView.updateState();
				// A null or empty result leaves the fragment in place.
				if (keplerInfos != null && keplerInfos.size() != 0) {
					// 已添加设备
					mSwitchFragmentI.switchToFragment(MainActivity.FLAG_MYDEVICE);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_iv:
			// The popup is built, and the net-change listener registered, only once per fragment
			// instance, on the first tap.
			if (mConfigPopup == null) {
				initConfig();
			}
			mConfigPopup.showConfigPopup();
			break;
		}
	}

	@Override
	public void onVisible() {
		// MainActivity calls this as it adds the fragment, before onCreateView has found tip_tv;
		// onCreateView calls it again.
		if (tip_tv == null) {
			return;
		}
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				KeplerManage keplerManage = new KeplerManage(mContext);
				List<String> uids = keplerManage.getAllUids();
				// True means no device uid is stored yet.
				return uids.size() <= 0 ? true : false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// A null result falls back to the no-device tip.
				if (result == null || result) {
					tip_tv.setText(R.string.add_kepler_tip);
				} else {
					tip_tv.setText(R.string.add_kepler_tip_added);
				}
			};

		}.execute();
	}

	private void initConfig() {
		mConfigPopup = new ConfigPopup(getActivity()) {

			@Override
			public void onStartConfig(String ssid, String password) {
				// 1: connected over wifi
				if (1 != NetUtil.checkNet(AddKeplerFragment.this.mContext)) {
					ToastUtil.showError(AddKeplerFragment.this.mContext, KError.NET_NOT_WIFI);
				} else {
					// The shared search is stopped before configuring starts.
					Search.getInstance(AddKeplerFragment.this.mContext).stopSearch();
					// One ConfigKepler is reused for every later config attempt.
					if (mConfigKepler == null) {
						mConfigKepler = new ConfigKepler(getActivity());
					}
					mConfigKepler.config(ssid, password, AddKeplerFragment.this);
				}
			}

			@Override
			public void onCancelConfig() {
				// Nothing to cancel if no config was ever started.
				if (mConfigKepler != null) {
					mConfigKepler.cancel();
				}
			}

			@Override
			public void onFAQ() {
				startActivity(new Intent(AddKeplerFragment.this.mContext, FAQActivity.class));
			}
		};
		NetChangeHelper.getInstance(mContext).doCheck(this);
	}

	@Override
	public void onConfigKeplerResult(int result, List<KeplerInfo> keplerInfos) {
		LibLog.d(TAG, "onConfigKeplerResult()-result:" + result + ",keplerInfos:" + keplerInfos);
		// On success the popup is closed first, then the fragment switches and the found devices
		// are handed to the owner.
		if (result == KError.SUCCESS) {
			mConfigPopup.dismiss();
			mSwitchFragmentI.switchToFragment(MainActivity.FLAG_MYDEVICE);
			mSwitchFragmentI.onSearchKeplerInfos(keplerInfos);
		} else {
			mConfigPopup.showConfigFailView();
		}
	}

	@Override
	public void onNetChanged() {
		// While the popup does not exist yet, every network change shows the disconnect toast,
		// whatever the state.
		if (mConfigPopup == null || NetUtil.checkNet(mContext) != 1) {
			ToastUtil.show(mContext, R.string.error_wifi_disconnect, Toast.LENGTH_LONG);
		} else {
			// On WiFi the popup reloads its network list.
			mConfigPopup.refreshWifi();
		}
	}

}
