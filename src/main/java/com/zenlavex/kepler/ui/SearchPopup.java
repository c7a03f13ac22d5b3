/*
 * Shows a bottom "searching" popup while two searches run at the same time: one through Search and
 * one through SearchDevice. The constructor registers this object as the listener on both
 * instances returned by getInstance, so search() is meant to be called after construction. Each
 * finish callback stores its list and sets its own done flag, and searchTotal only merges once
 * both flags are true. It then shows a success or failure popup for one second and passes the
 * merged list to the OnSearchResultListener with code 0. The stop button instead stops both
 * searches, closes the popup and reports null with code 1.
 */
package com.zenlavex.kepler.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenlavex.kepler.R;
import com.zenlavex.kepler.event.RefreshKeplersEvent;
import com.zenlavex.kepler.util.PopupWindowUtil;
import com.zenlavex.lib.kepler.bo.KeplerInfo;
import com.zenlavex.lib.kepler.model.Search;
import com.zenlavex.lib.kepler.model.SearchDevice;
import com.zenlavex.lib.kepler.util.LibLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class SearchPopup implements Search.OnSearchListener,
		SearchDevice.OnSearchKeplerListener {
	private static final String TAG = SearchPopup.class.getSimpleName();

	private Activity mContext;

	private Search mSearch;

	private SearchDevice searchDevice;

	private PopupWindow searchingPopup;

	private PopupWindow resultPopup;

	private OnSearchResultListener mOnSearchResultListener;

	/** "停止搜索"按钮 */
	private Button stopButton;

	/**
	 * Both flags are true while idle; search() clears them and each finish callback sets its own
	 * back. volatile makes a write from one thread visible to the others.
	 */
	private volatile boolean searchDone = true;

	private volatile boolean deviceSearchDone = true;

	private List<KeplerInfo> searchResults;

	private List<KeplerInfo> deviceSearchResults;

	/**
	 * Starts as the same list object as searchResults, so device results are appended into that
	 * list rather than into a copy.
	 */
	private List<KeplerInfo> totalKeplerInfos;

	public SearchPopup(Activity context) {
		LibLog.d(TAG, "SearchPopup()");
		mContext = context;
		mSearch = Search.getInstance(context);
		searchDevice = SearchDevice.getInstance(mContext);
		mSearch.setOnSearchListener(this);
		searchDevice.setSearchListener(this);
	}

	public void search() {
		LibLog.d(TAG, "search");
		View content = mContext.getLayoutInflater().inflate(
				R.layout.searching, null);
		content.setFocusable(true);
		content.setFocusableInTouchMode(true);
		searchingPopup = PopupWindowUtil.showPopup(content, Gravity.BOTTOM);

		// 同时启动两种搜索，两者都结束后再汇总结果
		searchDone = false;
		deviceSearchDone = false;
		// A search already in progress is stopped first, so each one starts again for this popup.
		if (mSearch.isSearching()) {
			mSearch.stopSearch();
		}
		
		mSearch.search();
		
		if (searchDevice.isSearching()) {
			searchDevice.stopSearch();
		}
		searchDevice.startSearch();

		stopButton = (Button) content.findViewById(R.id.stop_searching);
		stopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Reports null with result 1 right away, without waiting for either search; the
				// done flags are left false.
				mSearch.stopSearch();
				if (searchDevice.isSearching()) {
					searchDevice.stopSearch();
				}

				PopupWindowUtil.disPopup(searchingPopup);
				callback(null, 1);
			}
		});
	}

	/**
	 * 搜索完成后回调
	 */
	@Override
	public void onSearchFinish(List<KeplerInfo> keplerInfos, final int errorCode) {
		LibLog.i(TAG, "onSearchFinish()-keplerInfos:" + keplerInfos
				+ ",errorCode:" + errorCode);
		searchDone = true;
		searchResults = keplerInfos;
		searchTotal();
	}

	/**
	 * With no listener set, the result is dropped without notice.
	 */
	private void callback(final List<KeplerInfo> keplerInfos, final int result) {
		if (mOnSearchResultListener != null) {
			mOnSearchResultListener.onSearchResult(keplerInfos, result);
		}
	}

	/**
	 * 显示搜索结果
	 */
	private void showResultPopup(final List<KeplerInfo> keplerInfos,
			final int result) {
		PopupWindowUtil.disPopup(searchingPopup);

		View content = mContext.getLayoutInflater().inflate(
				R.layout.searching_result, null);
		ImageView searchIcon = (ImageView) content
				.findViewById(R.id.search_icon);
		TextView searchText = (TextView) content.findViewById(R.id.search_text);

		if (keplerInfos == null || keplerInfos.size() == 0) {
			searchIcon.setImageResource(R.drawable.icon_error);
			searchText.setText(R.string.search_failed);
		} else {
			EventBus.getDefault().post(new RefreshKeplersEvent(false));
			searchIcon.setImageResource(R.drawable.icon_right);
			searchText.setText(R.string.search_success);
		}

		resultPopup = PopupWindowUtil.showPopup(content, Gravity.BOTTOM);

		// The result popup stays for 1000 ms, and only then does the listener get the list, on the
		// view's thread.
		content.postDelayed(new Runnable() {
			@Override
			public void run() {
				PopupWindowUtil.disPopup(resultPopup);
				callback(keplerInfos, result);
			}
		}, 1000);
	}

	public void setOnSearchResultListener(
			OnSearchResultListener onSearchResultListener) {
		mOnSearchResultListener = onSearchResultListener;
	}

	@Override
	public void onSearchFinish(List<KeplerInfo> keplerInfos) {
		LibLog.i(TAG, "onSearchFinish()-keplerInfos:" + keplerInfos);
		if (searchDevice.isSearching()) {
			searchDevice.stopSearch();
		}
		deviceSearchDone = true;
		deviceSearchResults = keplerInfos;
		searchTotal();
	}

	/**
	 * Merge step. For example, Search gives [A, B] and the device search gives [B, C]: B is
	 * skipped by contains, which uses KeplerInfo.equals, and the result is [A, B, C]. If Search
	 * gave null and the device gave [C], a new list [C] is made. If both are null or the device
	 * list is empty, the Search list is passed on unchanged, possibly null.
	 */
	private void searchTotal() {
		if (searchDone && deviceSearchDone) {
			LibLog.i(TAG, "onSearchFinish()-searchTotal");
			totalKeplerInfos = searchResults;
			LibLog.d(TAG, "searchTotal:sKeplerInfos = " + deviceSearchResults);
			if (deviceSearchResults != null && deviceSearchResults.size() != 0) {
				for (KeplerInfo keplerInfo : deviceSearchResults) {
					if (totalKeplerInfos == null) {
						totalKeplerInfos = new ArrayList<>();
					}
					if (!totalKeplerInfos.contains(keplerInfo)) {
						totalKeplerInfos.add(keplerInfo);
					}
				}
			}
			showResultPopup(totalKeplerInfos, 0);

		}
	}

	/**
	 * errorCode is 0 after a finished merge and 1 after the stop button.
	 */
	public interface OnSearchResultListener {

		void onSearchResult(List<KeplerInfo> keplerInfos, int errorCode);
	}

}
