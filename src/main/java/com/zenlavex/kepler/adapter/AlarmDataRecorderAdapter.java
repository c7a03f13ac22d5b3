/*
 * Backs a list of alarm records that mixes year header rows with alarm entries, and tells them
 * apart only by the size of each record's time value. getView asks getItemViewType for the row
 * kind, then inflates or reuses a layout with a matching holder and fills it. Entries get a value
 * text formatted for the gas type, a colour and icon for the level, and hour and date strings;
 * headers get a formatted year. Row heights are fixed once in the constructor as fractions of the
 * screen height, and refresh swaps the list and redraws.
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
import com.zenlavex.kepler.util.DateUtil;
import com.zenlavex.kepler.util.ScreenUtil;
import com.zenlavex.lib.kepler.bo.AlarmRecord;
import com.zenlavex.lib.kepler.constant.GasType;
import com.zenlavex.lib.kepler.constant.KLevel;

import java.util.List;

public class AlarmDataRecorderAdapter extends BaseAdapter {

    /**
     * Row kinds returned by getItemViewType; they must stay between 0 and getViewTypeCount() - 1
     * so the list can recycle views separately per kind.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_YEAR = 1;

    /**
     * Two kinds, so getViewTypeCount reports 2.
     */
    private static final int TYPE_MAX_COUNT = TYPE_YEAR + 1;

    private List<AlarmRecord> alarmRecords;
    private Context context;
    private LayoutInflater layoutInflater;

    /**
     * Shared heights for entry and header rows; getView applies them again on every bind,
     * including to recycled views.
     */
    private final AbsListView.LayoutParams normalLp;
    private final AbsListView.LayoutParams yearLp;


    public AlarmDataRecorderAdapter(Context context, List<AlarmRecord> alarmRecords) {
        this.alarmRecords = alarmRecords;
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        // The context must be an Activity, or this cast throws ClassCastException.
        int[] result = ScreenUtil.getScreenPixels((Activity) context);
        int screenHeight = result[1];
        // Heights scale from a 1136-pixel reference: on a 1920-pixel-high screen an entry is
        // 1920*145/1136 = 245 px and a header is 1920*90/1136 = 152 px, since integer division
        // truncates.
        int normalViewHeight = screenHeight * 145 / 1136;
        int yearViewHeight = screenHeight * 90 / 1136;
        normalLp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, normalViewHeight);
        yearLp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, yearViewHeight);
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

    /**
     * Returns -1 only for a null or empty list, when getCount reports no rows anyway.
     */
    @Override
    public int getItemViewType(int position) {
        if (alarmRecords == null || alarmRecords.size() == 0) {
            return -1;
        }
        // Small time values are year headers, larger ones are record timestamps in seconds
        return alarmRecords.get(position).getTime() > 9999 ? TYPE_ITEM : TYPE_YEAR;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        // The record is read before the switch, which relies on a non-null list because getCount
        // returned a positive size.
        final AlarmRecord alarmRecord = alarmRecords.get(position);
        long time = alarmRecord.getTime();
        switch (type) {
            case TYPE_ITEM:
                final ItemViewHolder itemholder;
                // A recycled view always matches this row's kind because the list reuses views per
                // view type, so its tag is an ItemViewHolder.
                if (convertView == null) {
                    itemholder = new ItemViewHolder();
                    // Inflated without a parent, so the view gets no layout params from the list;
                    // they are set explicitly below.
                    convertView = layoutInflater.inflate(R.layout.alarm_data_recorder_list_item, null);
                    itemholder.alarm_data_recorder_hour_tv
                            = (TextView) convertView.findViewById(R.id.time_tv);
                    itemholder.alarm_data_recorder_concentration_value_tv
                            = (TextView) convertView.findViewById(R.id.value_tv);
                    itemholder.alarm_data_recorder_day_tv
                            = (TextView) convertView.findViewById(R.id.date_tv);
                    itemholder.alarm_data_recorder_level_iv
                            = (ImageView) convertView.findViewById(R.id.level_iv);
                    itemholder.tip_tv = (TextView) convertView.findViewById(R.id.tip_tv);
                    convertView.setTag(itemholder);
                } else {
                    itemholder = (ItemViewHolder) convertView.getTag();
                }
                // Applied on every bind, new or recycled, giving entries their scaled height.
                convertView.setLayoutParams(normalLp);
                int level = alarmRecord.getLevel();
                int levelColor = getLevelFontColor(level);
                int gasType = alarmRecord.getType();
                // CO records use the CO value format and CO unit; every other gas type falls to
                // the gas format and unit. The value text and the tip text share the level colour.
                String recordFormat = gasType == GasType.CO ? context.getString(R.string.alarm_record_co_value) : context.getString(R.string.alarm_record_gas_value);
                String format = String.format(recordFormat, alarmRecord.getValue());
                int unit = gasType == GasType.CO ? R.string.unit_co : R.string.unit_gas;
                itemholder.alarm_data_recorder_concentration_value_tv.setText(format + context.getString(unit));
                itemholder.alarm_data_recorder_concentration_value_tv.setTextColor(levelColor);
                itemholder.tip_tv.setTextColor(levelColor);
                itemholder.alarm_data_recorder_hour_tv.setText(getHour(time));
                itemholder.alarm_data_recorder_day_tv.setText(getDay(time));
                itemholder.alarm_data_recorder_level_iv.setImageResource(getLevelResourceId(level));
                break;
            case TYPE_YEAR:
                final YearViewHolder yearholder;
                if (convertView == null) {
                    yearholder = new YearViewHolder();
                    convertView = layoutInflater.inflate(R.layout.alarm_data_recorder_year_list_item, null);
                    yearholder.alarm_data_recorder_year_tv = (TextView) convertView.findViewById(R.id.alarm_data_recorder_year_tv);
                    convertView.setTag(yearholder);
                } else {
                    yearholder = (YearViewHolder) convertView.getTag();
                }
                convertView.setLayoutParams(yearLp);
                // For a header the time field holds the year itself, which is formatted straight
                // into the year string.
                yearholder.alarm_data_recorder_year_tv.setText(String.format(context.getString(R.string.alarm_record_year), time));
                break;
            default:
                break;
        }
        return convertView;
    }

    /**
     * Record times are in seconds; multiplying by 1000 gives milliseconds for DateUtil, so 60
     * becomes 60000.
     */
    private String getHour(long time) {
        return DateUtil.millisecondToHour(time * 1000);
    }

    /**
     * Builds the date line from the month and day of the same millisecond time, passed to the date
     * format in that order.
     */
    private String getDay(long time) {
        time *= 1000;
        String month = DateUtil.getMonth(time);
        String day = DateUtil.getDay(time);
        return String.format(context.getString(R.string.alarm_record_date), month, day);
    }

    /**
     * DANGER maps to the danger icon; ABNORMAL and any other level fall back to the warning icon.
     */
    private int getLevelResourceId(int level) {
        int res = R.drawable.warning;
        switch (level) {
            case KLevel.ABNORMAL:
                res = R.drawable.warning;
                break;
            case KLevel.DANGER:
                res = R.drawable.danger;
                break;
        }
        return res;
    }

    /**
     * Mirrors the icon mapping: DANGER gets the danger colour, and every other level gets the
     * abnormal colour.
     */
    private int getLevelFontColor(int level) {
        int color = context.getResources().getColor(R.color.font_level_abnormal);
        switch (level) {
            case KLevel.ABNORMAL:
                color = context.getResources().getColor(R.color.font_level_abnormal);
                break;
            case KLevel.DANGER:
                color = context.getResources().getColor(R.color.font_level_danger);
                break;
        }
        return color;
    }


    /**
     * Caches the entry row's views on its tag so that binding a row skips findViewById.
     */
    private static class ItemViewHolder {
        private TextView alarm_data_recorder_hour_tv;
        private TextView alarm_data_recorder_day_tv;
        private TextView alarm_data_recorder_concentration_value_tv;
        private ImageView alarm_data_recorder_level_iv;
        private TextView tip_tv;
    }

    private static class YearViewHolder {
        private TextView alarm_data_recorder_year_tv;
    }


    /**
     * Redraws the rows from the current records without replacing the list.
     */
    public void refresh(String tzId) {
        notifyDataSetChanged();
    }

    /**
     * Replaces the backing list and redraws; a null list shows no rows because getCount then
     * returns 0.
     */
    public void refresh(List<AlarmRecord> alarmRecords) {
        this.alarmRecords = alarmRecords;
        notifyDataSetChanged();
    }

}
