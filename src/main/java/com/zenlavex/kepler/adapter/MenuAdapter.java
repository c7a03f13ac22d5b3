/*
 * Supplies the rows of a fixed menu whose labels come from the menuNames string array, each row
 * sized to the screen height and given an icon by its position.
 */
package com.zenlavex.kepler.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavex.kepler.R;
import com.zenlavex.kepler.util.PhoneUtil;

public class MenuAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private final String[] mMenuNames;
	private final int mItemHeight;
	private final AbsListView.LayoutParams lp;

	public MenuAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mMenuNames = context.getResources().getStringArray(R.array.menuNames);
        // Row height is 100 units of a 1136-pixel reference height, so a 1920-pixel screen gives
        // 100*1920/1136 = 169. The context must be an Activity.
        mItemHeight = 100 * PhoneUtil.getScreenPixels((Activity) context)[1] / 1136;
		lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mItemHeight);
	}

	@Override
	public int getCount() {
		return mMenuNames.length;
	}

	@Override
	public Object getItem(int position) {
		return mMenuNames[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = mInflater.inflate(R.layout.menu_item, parent, false);
		convertView.setLayoutParams(lp);
		ImageView icon_iv = (ImageView) convertView
				.findViewById(R.id.menu_icon_iv);
		TextView menuName_tv = (TextView) convertView
				.findViewById(R.id.menu_name_tv);
		menuName_tv.setText(mMenuNames[position]);

		// Icons are matched by position, so the order of menuNames has to follow these cases;
		// positions past 3 keep whatever icon the layout defines.
		switch (position) {
		case 0:
			icon_iv.setImageResource(R.drawable.menu_kepler);
			break;
		case 1:
			icon_iv.setImageResource(R.drawable.menu_setting);
			break;
		case 2:
			icon_iv.setImageResource(R.drawable.menu_add_device);
			break;
		case 3:
			icon_iv.setImageResource(R.drawable.menu_help);
			break;
		}
		return convertView;
	}

}
