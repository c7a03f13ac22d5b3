/*
 * Shows alarm records as compact rows of one fixed height, each with a full timestamp and a gas
 * value line. The constructor fixes the row height from the screen height. getView reuses rows
 * through a holder and formats each row's time and value with getTime and getValue. refresh swaps
 * in a new list.
 */
package com.zenlavex.kepler.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenlavex.kepler.R;
import com.zenlavex.kepler.util.DateUtil;
import com.zenlavex.kepler.util.ScreenUtil;
import com.zenlavex.lib.kepler.bo.AlarmRecord;
import com.zenlavex.lib.kepler.constant.GasType;

import java.util.List;

public class GasDataAdapter extends BaseAdapter {

    private List<AlarmRecord> alarmRecords;
    private final LayoutInflater layoutInflater;
    private final Resources mResources;
    private AbsListView.LayoutParams lp;

    public GasDataAdapter(Context context, List<AlarmRecord> alarmRecords) {
        this.alarmRecords = alarmRecords;
        layoutInflater = LayoutInflater.from(context);
        mResources = context.getResources();
        // The context must be an Activity for this cast. Row height is screenHeight*112/1136, so a
        // 1920-pixel-high screen gives 1920*112/1136 = 189 px.
        int[] result = ScreenUtil.getScreenPixels((Activity) context);
        int screenHeight = result[1];
        int normalViewHeight = screenHeight * 112 / 1136;
        lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, normalViewHeight);
    }

    @Override
    public int getCount() {
        return alarmRecords == null ? 0 : alarmRecords.size();
    }

    @Override
    public Object getItem(int position) {
        return alarmRecords == null ? null : alarmRecords.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.alarm_record_mini_item, null);
            // Layout params are set only when a row is first inflated; a recycled row keeps them,
            // since this adapter has one view type.
            convertView.setLayoutParams(lp);
            holder.time_tv = (TextView) convertView.findViewById(R.id.time_tv);
            holder.value_tv = (TextView) convertView.findViewById(R.id.value_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Relies on a non-null list, as getCount returned a positive size.
        AlarmRecord alarmRecord = alarmRecords.get(position);
        holder.time_tv.setText(getTime(alarmRecord.getTime()));
        holder.value_tv.setText(getValue(alarmRecord.getType(), alarmRecord.getValue()));
        return convertView;
    }

    /**
     * Converts seconds to milliseconds (5 becomes 5000); the year, month, day and clock text then
     * fill the format in that order.
     */
    private String getTime(long time) {
        time *= 1000;
        String year = DateUtil.getYear(time);
        String month = DateUtil.getMonth(time);
        String day = DateUtil.getDay(time);
        String hour = DateUtil.getTime(time);
        return String.format(mResources.getString(R.string.alarm_record_mini_time), year, month, day, hour);
    }

    /**
     * CO records use the CO format and CO unit; any other type uses the gas format and gas unit.
     */
    private String getValue(int type, int value) {
        return type == GasType.CO ? String.format(mResources.getString(R.string.alarm_record_mini_co_value), value) + mResources.getString(R.string.unit_co) :
                String.format(mResources.getString(R.string.alarm_record_mini_gas_value), value) + mResources.getString(R.string.unit_gas);
    }


    private static class ViewHolder {
        private TextView time_tv;
        private TextView value_tv;
    }


    /**
     * A null list shows no rows, since getCount then returns 0.
     */
    public void refresh(List<AlarmRecord> alarmRecords) {
        this.alarmRecords = alarmRecords;
        notifyDataSetChanged();
    }

}
