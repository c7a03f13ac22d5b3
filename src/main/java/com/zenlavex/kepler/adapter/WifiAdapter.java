/*
 * Feeds a list view with one row per SSID string and highlights the row whose text equals the
 * selected SSID. The owner passes the list in through the constructor or refreshSsids, and picks a
 * row through selectWifi. Both calls trigger notifyDataSetChanged, so getView redraws the visible
 * rows. Row height is fixed once, from the screen height, and each row's background depends on
 * whether it is first, last or in between, with its own drawables for the selected row.
 */
package com.zenlavex.kepler.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenlavex.kepler.R;
import com.zenlavex.kepler.util.PhoneUtil;

import java.util.List;

public class WifiAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Held by reference, and may be null, in which case the adapter reports no rows.
	 */
	private List<String> mSsids;
	/**
	 * Compared by string equality in getView; null matches no row.
	 */
	private String mSelectedSsid;
	private final int color_normal;
	private final int color_selected;
	/**
	 * One instance shared by every row view this adapter inflates.
	 */
	private final AbsListView.LayoutParams lp;
	
	public WifiAdapter(Context context, List<String> ssids) {
		mInflater = LayoutInflater.from(context);
		mSsids = ssids;
		color_normal = context.getResources().getColor(R.color.font_black);
		color_selected = context.getResources().getColor(R.color.font_white);
		// item height scaled from a 1136px-high design
		int height = PhoneUtil.getScreenPixels((Activity)context)[1] * 90 / 1136;
		// A 1920-pixel-high screen gives 1920 * 90 / 1136 = 152 pixels, since integer division
		// drops the remainder.
		lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
	}

	/**
	 * The selection is kept, so it stays highlighted only if the new list still holds an equal
	 * string.
	 */
	public void refreshSsids(List<String> ssids) {
		mSsids = ssids;
		notifyDataSetChanged();
	}

	/**
	 * If the list holds the same SSID twice, both rows are highlighted.
	 */
	public void selectWifi(String ssid) {
		mSelectedSsid = ssid;
		notifyDataSetChanged();
	}
	
	public String getSelectedSsid() {
		return mSelectedSsid;
	}

	@Override
	public int getCount() {
		return mSsids == null ? 0 : mSsids.size();
	}

	@Override
	public Object getItem(int position) {
		return mSsids == null ? null : mSsids.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an id stops naming the same SSID once the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only a newly inflated row gets the layout params and a holder; a recycled row reuses the
		// holder stored in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.wifi_item, parent, false);
			convertView.setLayoutParams(lp);
			holder.ssid_tv = (TextView) convertView.findViewById(R.id.ssid_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String ssid = mSsids.get(position);
		holder.ssid_tv.setText(ssid);
		convertView.setContentDescription(ssid);
		
		// The background and text colour are set on every path, so a recycled row keeps nothing
		// from its last position. A one-item list takes the first branch and gets the top
		// background.
		if (position == 0) {
			convertView.setBackgroundResource(R.drawable.wifi_item_top_selector);
		} else  if (position == getCount() - 1) {
			convertView.setBackgroundResource(R.drawable.wifi_item_bottom_selector);
		} else {
			convertView.setBackgroundResource(R.drawable.wifi_item_middle_selector);
		}
		// The selected row has its selector replaced by a shape drawable for the same position.
		if (ssid.equals(mSelectedSsid)) {
			if (position == 0) {
				convertView.setBackgroundResource(R.drawable.wifi_item_top_shape);
			} else  if (position == getCount() - 1) {
				convertView.setBackgroundResource(R.drawable.wifi_item_bottom_shape);
			} else {
				convertView.setBackgroundResource(R.drawable.wifi_item_middle_shape);
			}
			holder.ssid_tv.setTextColor(color_selected);
		} else {
			holder.ssid_tv.setTextColor(color_normal);
		}
		return convertView;
	}
	
	private class ViewHolder {

		private TextView ssid_tv;
	}

}
