/*
 * Lists time zones with area name, zone text and a radio button checked on the entry whose id
 * equals the current tzId. refresh swaps tzId and redraws so the check moves, and each bind of the
 * checked row stores its position through TimeZoneUtil.
 */
package com.zenlavex.kepler.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenlavex.kepler.R;
import com.zenlavex.kepler.bo.MyTimeZone;
import com.zenlavex.kepler.util.TimeZoneUtil;

import java.util.HashMap;
import java.util.List;

public class TimeZoneAdapter extends BaseAdapter {
    private int size;
    private LayoutInflater layoutInflater;

    private List<MyTimeZone> timezone_list;

    HashMap<String, Boolean> states = new HashMap<>();
    private String tzId;
    private Context context;

    public TimeZoneAdapter(Activity context, List<MyTimeZone> timezone_list,
                           String tzId) {
        super();
        this.timezone_list = timezone_list;
        this.context = context;
        this.tzId = tzId;
        this.layoutInflater = LayoutInflater.from(context);
        // Captured once here; later changes to the list size do not update it.
        size = timezone_list.size();
    }

    public int getCount() {
        return timezone_list.size();
    }

    public Object getItem(int position) {
        return timezone_list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated without a parent, so layout parameters on the item layout's root are not
            // applied.
            convertView = layoutInflater.inflate(R.layout.timezone_lv_item, null);
            holder.area_tv = (TextView) convertView.findViewById(R.id.area_tv);
            holder.timezone_tv = (TextView) convertView.findViewById(R.id.timezone_tv);
            holder.onOff_rb = (RadioButton) convertView.findViewById(R.id.onOff_rb);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final MyTimeZone cTimeZone = timezone_list.get(position);
        if (size == 0) {
            return null;
        }

        holder.area_tv.setText(cTimeZone.getDisplayName());
        holder.timezone_tv.setText(cTimeZone.getTimezone());

        // Radio state is set on every bind because holders are reused; otherwise a recycled row
        // checked for another zone would stay checked.
        if (cTimeZone.getId().equals(tzId)) {
            holder.onOff_rb.setChecked(true);
            // The position is saved each time this row is drawn, not only when the selection
            // changes.
            TimeZoneUtil.savePosition(context, position);
        } else {
            holder.onOff_rb.setChecked(false);
        }
        return convertView;
    }

    public void refresh(String tzId) {
        this.tzId = tzId;
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        private TextView area_tv;
        private TextView timezone_tv;
        private RadioButton onOff_rb;
    }

}
