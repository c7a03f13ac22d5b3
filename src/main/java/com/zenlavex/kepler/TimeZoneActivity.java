/*
 * Lets the user pick a time zone from TimeZoneUtil's list and set a daylight-saving flag. The
 * choice is sent through TimeSettings and saved locally only on SUCCESS or PARTIAL_SUCCESS.
 * initTimeZoneList preselects the saved zone id, or DateUtil's default id when none is saved, or
 * else the first entry in the list. List taps and the checkbox update the tzId, timeZoneInt and
 * daylight fields that confirm sends. The refresh layout's progress state blocks a second confirm
 * while one is running.
 */
package com.zenlavex.kepler;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.zenlavex.kepler.adapter.TimeZoneAdapter;
import com.zenlavex.kepler.bo.MyTimeZone;
import com.zenlavex.kepler.util.DateUtil;
import com.zenlavex.kepler.util.TimeZoneUtil;
import com.zenlavex.kepler.util.ToastUtil;
import com.zenlavex.lib.kepler.constant.KDst;
import com.zenlavex.lib.kepler.constant.KError;
import com.zenlavex.lib.kepler.data.DayLight;
import com.zenlavex.lib.kepler.model.TimeSettings;
import com.zenlavex.lib.kepler.util.LibLog;
import com.zenlavex.lib.kepler.util.NetUtil;
import com.zenlavex.lib.kepler.util.StringUtil;

import java.util.List;

public class TimeZoneActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    ListView timezone_lView;
    private String TAG = "TimeZoneActivity";

    private CheckBox daylight_cb;

    private MyTimeZone selectedTimeZone;
    /**
     * Because this field is static, its value outlives this activity and is shared by every
     * instance. It is overwritten on each tap and whenever initTimeZoneList finds a zone.
     */
    private static int timeZoneInt = 0;
    /**
     * The daylight flag sent with the zone, either KDst.USE or KDst.NONUSE.
     */
    private int daylight = KDst.NONUSE;
    private TimeZoneAdapter timezoneAdapter;

    private List<MyTimeZone> timezone_list;
    private String tzId;
    private Context context;

    /**
     * Index of the selected row in timezone_list, or -1 when the current id is not in the list.
     */
    private int position = -1;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_timezone);
        context = this;
        initSwipBackLayout();

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.progress_srl);
        mRefreshLayout.setColorSchemeResources(
                R.color.refresh_color_1,
                R.color.refresh_color_2,
                R.color.refresh_color_3,
                R.color.refresh_color_4);
        // The screen starts with no progress shown, because confirm uses isShowingProgress to
        // decide whether to run.
        stopProgress();

        daylight_cb = (CheckBox) findViewById(R.id.daylight_cb);

        // A checkbox change only sets the field, and nothing is sent until confirm.
        daylight_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    daylight = KDst.USE;
                } else {
                    daylight = KDst.NONUSE;
                }
            }
        });
        initTimeZoneList();
    }


    private void initTimeZoneList() {

        timezone_list = TimeZoneUtil.getZones(this);
        // A saved id takes priority. When it is empty, DateUtil's default id is used instead.
        tzId = TimeZoneUtil.getTzId(context);

        if (StringUtil.isEmpty(tzId)) {
            tzId = DateUtil.getTimeZoneIdDefault();
        }

        int len = timezone_list.size();
        // Linear search by id, where the first matching entry wins.
        for (int i = 0; i < len; i++) {
            MyTimeZone timeZoneTemp = timezone_list.get(i);
            if (timeZoneTemp.getId().equals(tzId)) {
                position = i;
                break;
            }
        }
        // no match leaves position at -1; fall back to the first zone below, whose id is then
        // the one saved with its value
        selectedTimeZone = position >= 0 ? timezone_list.get(position) : null;
        if (selectedTimeZone == null && len > 0) {
            selectedTimeZone = timezone_list.get(0);
            tzId = selectedTimeZone.getId();
        }
        timezoneAdapter = new TimeZoneAdapter(this, timezone_list, tzId);
        // On a repeat call, the old list view reference is dropped before the view is looked up
        // again.
        if (timezone_lView != null) {
            timezone_lView.destroyDrawingCache();
            timezone_lView = null;
        }
        timezone_lView = (ListView) findViewById(R.id.timezoneList_lv);
        timezone_lView.setVisibility(View.VISIBLE);
        timezone_lView.setAdapter(timezoneAdapter);
        timezone_lView.setOnItemClickListener(this);
        timezone_lView.setSelection(position);
        LibLog.d(TAG, "initTimeZoneList()-selectedTimeZone:" + selectedTimeZone);
        if (selectedTimeZone != null) {
            timeZoneInt = selectedTimeZone.getTimeZoneInt();

        }
        // The daylight state comes from the stored setting rather than from the selected zone, so
        // the checkbox shows the last saved choice.
        daylight = DayLight.getDayLight(this);
        daylight_cb.setChecked(daylight == KDst.USE);
    }


    public void confirm(View v) {

        // While a sync is running, a further tap only logs a warning.
        if (isShowingProgress()) {

            LibLog.w(TAG, "confirm()-Doing sync clock");
        } else {
            if (NetUtil.checkNet(context) == -1) {
                ToastUtil.showToast(context, R.string.net_not_connect);
                return;
            }

            showProgress();
            // The toast appears for every result. The zone id and daylight flag are saved, and the
            // screen closes, only on SUCCESS or PARTIAL_SUCCESS. Any other result leaves the
            // screen open for another try.
            new TimeSettings(this) {
                @Override
                public void onTimeSettingResult(int result) {
                    ToastUtil.show(TimeZoneActivity.this.context, R.string.timeZone_synchronization_completed,
                            Toast.LENGTH_LONG);
                    TimeZoneActivity.this.stopProgress();
                    LibLog.i(TimeZoneActivity.this.TAG, "onTimeSettingResult()-TimeSetting finish.result:" + result);
                    if (result == KError.SUCCESS || result == KError.PARTIAL_SUCCESS) {

                        // tzId and daylight are read from the fields when the callback runs, not
                        // captured when the request was sent.
                        TimeZoneUtil.saveTzId(TimeZoneActivity.this.context, TimeZoneActivity.this.tzId);


                        DayLight.setDayLight(TimeZoneActivity.this, TimeZoneActivity.this.daylight);
                        TimeZoneActivity.this.finish();

                    }
                }

            }.timeSetting(timeZoneInt, daylight);

        }
    }


    /**
     * A tap replaces the id, the offset and the daylight flag with the tapped zone's own values,
     * which overrides the checkbox. The adapter redraws its highlight from the new tzId.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.position = position;
        selectedTimeZone = timezone_list.get(position);
        tzId = selectedTimeZone.getId();
        timeZoneInt = selectedTimeZone.getTimeZoneInt();
        daylight = selectedTimeZone.getDaylight();
        timezoneAdapter.refresh(tzId);
        daylight_cb.setChecked(daylight == KDst.USE);
        LibLog.d(TAG, "onItemClick()-selectedTimeZone:" + selectedTimeZone);
    }

    @Override
    protected void onDestroy() {
        // The spinner is cleared before the activity is destroyed.
        stopProgress();
        super.onDestroy();
    }

}
