/*
 * Shows one device's gas or carbon-monoxide alarm history in a pull-to-refresh list, newest first,
 * with year marker rows inserted wherever the year changes. On creation it reads the uid and gas
 * type from the launching Intent and shows the records AlarmRecordManage returns at once. It then
 * asks QueryAlarmRecord for the latest 20 records. Pull-down and RefreshAlarmEvent broadcasts lead
 * to loadLatestAlarmRecord, and pull-up leads to loadOlderAlarmRecord. The two listener classes
 * merge each result into the shared mAlarmRecords list through addYear, refresh the adapter, and
 * reset the list's loading state in onLoad.
 */
package com.zenlavex.kepler;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.zenlavex.kepler.adapter.AlarmDataRecorderAdapter;
import com.zenlavex.kepler.event.RefreshAlarmEvent;
import com.zenlavex.kepler.util.DateUtil;
import com.zenlavex.kepler.util.ToastUtil;
import com.zenlavex.kepler.view.pullrefreshlistview.XListView;
import com.zenlavex.lib.kepler.bo.AlarmRecord;
import com.zenlavex.lib.kepler.constant.GasType;
import com.zenlavex.lib.kepler.model.AlarmRecordManage;
import com.zenlavex.lib.kepler.model.unit.QueryAlarmRecord;
import com.zenlavex.lib.kepler.util.LibLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own XListView listener, so pull-down arrives at onRefresh and pull-up at onLoadMore.
 */
public class AlarmDataRecorderActivity extends BaseActivity implements
        XListView.IXListViewListener {

    private static final String TAG = AlarmDataRecorderActivity.class
            .getSimpleName();
    private Context context;
    private XListView alarm_data_recorder_lv;// 触发记录列表
    private AlarmDataRecorderAdapter alarmDataRecorderAdapter;
    private Handler mHandler;
    private long lastTime; // 上次刷新的时间
    private QueryAlarmRecord queryAlarmrecorder;
    private String uid;
    private TextView title_tv;
    private LoadLatestAlarmRecordListener mLatestAlarmRecordListener;
    private LoadOlderAlarmRecordListener mOlderAlarmRecordListener;
    private AlarmRecordManage mAlarmRecordManage;
    private int gasType;
    private static final int COUNT = 20;
    /**
     * Handed to the adapter on creation and again after each merge. It holds real records
     * interleaved with year markers, and a marker keeps the bare year in its time field, not
     * seconds.
     */
    private volatile List<AlarmRecord> mAlarmRecords;
    /**
     * These thresholds are in seconds for the last-refresh label; MONTH is a fixed 30 days, or
     * 2,592,000 seconds.
     */
    private static final int MINUTES = 60;
    private static final int HOUR = 60 * 60;
    private static final int DAY = 24 * 60 * 60;
    private static final int MONTH = 30 * 24 * 60 * 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_data_recorder);
        // Paired with the unregister in onDestroy, so alarm events stop reaching this activity
        // once it is destroyed.
        EventBus.getDefault().register(this);
        initSwipBackLayout();
        init();
        initData();
    }

    private void init() {
        context = this;
        mHandler = new Handler();
        uid = getIntent().getStringExtra("uid");
        // This is -1 when the extra is absent. Any value other than GasType.CO then takes the gas
        // branch below, and initData leaves the title unset.
        gasType = getIntent().getIntExtra("gasType", -1);
        queryAlarmrecorder = new QueryAlarmRecord(context);
        alarm_data_recorder_lv = (XListView) findViewById(R.id.alarm_data_recorder_lv);
        // 允许上拉加载更多
        alarm_data_recorder_lv.setPullLoadEnable(true);
        // 设置监听器
        alarm_data_recorder_lv.setXListViewListener(this);
        mAlarmRecordManage = new AlarmRecordManage(this);

        // 0为一氧化碳，其余为可燃气
        if (gasType == GasType.CO) {
            mAlarmRecords = mAlarmRecordManage.getCoAlarmRecords(uid);
        } else {
            mAlarmRecords = mAlarmRecordManage.getGasAlarmRecords(uid);
        }

        // This must run before the adapter is built, because it replaces mAlarmRecords with a new
        // list that includes year markers. An adapter created earlier would keep the list without
        // them.
        addYearAtOnCreate();// 数据显示年
        alarmDataRecorderAdapter = new AlarmDataRecorderAdapter(context,
                mAlarmRecords);
        alarm_data_recorder_lv.setAdapter(alarmDataRecorderAdapter);

        title_tv = (TextView) findViewById(R.id.title_tv);
        mLatestAlarmRecordListener = new LoadLatestAlarmRecordListener();
        mOlderAlarmRecordListener = new LoadOlderAlarmRecordListener();

        // Without a uid nothing is fetched, so the list shows only what AlarmRecordManage
        // returned.
        if (uid != null) {
            queryAlarmrecorder.loadLatestAlarmRecord(uid, gasType, COUNT,
                    mLatestAlarmRecordListener);

        }
    }

    private void initData() {
        if (gasType == GasType.GAS) {
            title_tv.setText(getResources().getString(
                    R.string.kepler_gas_alarm_record));
        } else if (gasType == GasType.CO) {
            title_tv.setText(getResources().getString(
                    R.string.kepler_co_alarm_record));
        }
    }

    /**
     * Both listeners call this after every query, success or failure, so the header spinner and
     * footer loader always stop. lastTime starts at 0, so the first call shows the
     * xlistview_header_last_just text.
     */
    private void onLoad() {
        alarm_data_recorder_lv.stopRefresh();
        alarm_data_recorder_lv.stopLoadMore();
        long newtime = new Date().getTime();
        getLastRefreshTime(lastTime, newtime);

        alarm_data_recorder_lv
                .setRefreshTime(getLastRefreshTime(lastTime, newtime));
        lastTime = newtime;

    }

    @Override
    public void onRefresh() {
        // The two-second delay runs on mHandler, which init created on the main thread, so the
        // query starts from the UI thread.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getLatestItem();

            }
        }, 2 * 1000);
    }

    /**
     * 当有报警记录时，需要更新列表
     *
     * @param event
     */
    public void onEventMainThread(RefreshAlarmEvent event) {
        // Battery alarms and events for other devices are ignored. With a null uid the equals
        // check is false, so nothing reloads.
        if (event.getUid().equals(uid) && !event.isBatteryAlarm()) {
            getLatestItem();
        }
    }

    @Override
    public void onLoadMore() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getOldItem();
            }
        }, 2 * 1000);
    }

    /**
     * Refresh或loadmore的时候设置刷新时间
     *
     * @param oldTime
     * @param newTime
     * @return
     */
    private String getLastRefreshTime(long oldTime, long newTime) {
        // Elapsed seconds pick the unit by integer division. For example, 150 s gives the minutes
        // text with "2", 7,200 s gives the hours text with "2", and 90,000 s gives the days text
        // with "1". From 30 days on, the for-long text is used, and under a minute, or when
        // oldTime is 0, the just text is returned.
        long time = (newTime - oldTime) / 1000;
        String lastTime = "";
        if (time >= MINUTES && oldTime != 0) {
            if (time >= MINUTES && time < HOUR) {
                lastTime = String.format(
                        ""
                                + getResources().getString(
                                R.string.xlistview_header_last_minutes),
                        time / MINUTES + "");
            } else if (time >= HOUR && time < DAY) {
                lastTime = String.format(
                        ""
                                + getResources().getString(
                                R.string.xlistview_header_last_hour),
                        time / HOUR + "");
            } else if (time >= DAY && time < MONTH) {
                lastTime = String.format(
                        ""
                                + getResources().getString(
                                R.string.xlistview_header_last_day),
                        time / DAY + "");
            } else {
                lastTime = getResources().getString(
                        R.string.xlistview_header_last_for_long);
            }

        } else {
            lastTime = getResources().getString(
                    R.string.xlistview_header_last_just);
        }
        return lastTime;
    }

    private void getLatestItem() {
        LibLog.d(TAG, "getLatestItem()");
        if (uid != null) {
            queryAlarmrecorder.loadLatestAlarmRecord(uid, gasType, COUNT,
                    mLatestAlarmRecordListener);

        }

    }

    private void getOldItem() {
        queryAlarmrecorder.loadOlderAlarmRecord(uid, gasType, COUNT,
                mOlderAlarmRecordListener);
    }

    /**
     * 首次加载的时候处理年
     */
    private void addYearAtOnCreate() {
        // Assumes mAlarmRecords is ordered newest first: the first record always gets a marker,
        // and later ones get one only when their year drops. Records from 2024, 2024, 2023 become
        // [2024 marker, r1, r2, 2023 marker, r3]. Record times are seconds, hence the
        // multiplication by 1000L before the year conversion.
        List<AlarmRecord> includeYearRecords;
        if (mAlarmRecords != null && mAlarmRecords.size() > 0) {

            int size = mAlarmRecords.size();

            AlarmRecord latestAlarmRecord = mAlarmRecords.get(0);
            int latestYear = Integer.valueOf(DateUtil
                    .millisecondToYear(latestAlarmRecord.getTime()
                            * 1000L));
            includeYearRecords = new ArrayList<AlarmRecord>();
            int year = latestYear;
            for (int i = 0; i < size; i++) {
                AlarmRecord alarmRecord = mAlarmRecords.get(i);
                long time = alarmRecord.getTime();
                int curYear = Integer.valueOf(DateUtil
                        .millisecondToYear(time
                                * 1000L));

                if (i == 0 || curYear < year) {
                    year = curYear;
                    AlarmRecord yearAlarmRecord = new AlarmRecord();
                    yearAlarmRecord.setTime(curYear);
                    includeYearRecords.add(yearAlarmRecord);
                }
                includeYearRecords.add(alarmRecord);
            }
            mAlarmRecords = includeYearRecords;
        }
    }

    /**
     * 如果之前的数据，最新数据为第一条，是年，则将其删除。 如果之前的数据,最旧数据为最后一条，是年，则将下载数据的第一条的年与最后一条比较。
     * 如果当前的年比较大，则在最后一条添加当前年。
     */
    private List<AlarmRecord> addYear(List<AlarmRecord> alarmRecords,
                                      boolean isLatestData) {
        // Merges a fetched batch, newest first, into mAlarmRecords in place and returns it. A null
        // or empty batch is returned untouched and mAlarmRecords is left alone.
        if (alarmRecords != null && alarmRecords.size() > 0) {
            int size = alarmRecords.size();
            AlarmRecord latestAlarmRecord = alarmRecords.get(0);
            AlarmRecord oldestAlarmRecord = alarmRecords.get(size - 1);
            int latestYear = Integer.valueOf(DateUtil
                    .millisecondToYear(latestAlarmRecord.getTime()
                            * 1000L));
            int oldestYear = Integer.valueOf(DateUtil
                    .millisecondToYear(oldestAlarmRecord.getTime()
                            * 1000L));
            List<AlarmRecord> includeYearRecords = new ArrayList<AlarmRecord>();
            // 新数据的第一条总带年份；加载更多时从已显示的最旧一年接着比较
            int year = Integer.MAX_VALUE;
            if (mAlarmRecords != null && mAlarmRecords.size() > 0) {

                // Example: the shown list is [2024 marker, a(2024)] and the fetched batch is
                // [b(2025), c(2024)]. The loop builds [2025 marker, b, 2024 marker, c], the old
                // 2024 marker is removed, and the result is [2025 marker, b, 2024 marker, c, a].
                if (isLatestData) {
                    AlarmRecord firstAlarmRecord = mAlarmRecords.get(0);
                    LibLog.d(TAG, "addYear(true)-oldestYear:" + oldestYear
                            + ",firstAlarmRecord:" + firstAlarmRecord);
                    // 第一条为年份且与新数据最旧的年相同时删除，避免重复显示
                    if (firstAlarmRecord.getUid() == null
                            && oldestYear == firstAlarmRecord.getTime()) {
                        mAlarmRecords.remove(0);
                    }
                } else {
                    // tYear is the year of the last shown row, so the loop adds a marker only when
                    // fetched records reach an earlier year. If the shown list ends in 2024 and
                    // the batch is [x(2024), y(2023)], the appended part is [x, 2023 marker, y].
                    int tSize = mAlarmRecords.size();
                    int tYear = Integer.valueOf(DateUtil
                            .millisecondToYear(mAlarmRecords.get(tSize - 1)
                                    .getTime()
                                    * 1000L));
                    LibLog.d(TAG, "addYear(false)-oldestYear:" + oldestYear
                            + ",tYear:" + tYear);
                    year = tYear;
                    // When the batch's oldest year is later than tYear, a marker holding tYear is
                    // appended to the batch itself, and size is widened so the loop below copies
                    // that marker too.
                    if (oldestYear > tYear) {
                        AlarmRecord yearAlarmRecord = new AlarmRecord();
                        yearAlarmRecord.setTime(tYear);
                        alarmRecords.add(yearAlarmRecord);
                        size = alarmRecords.size();
                    }
                }
            }
            for (int i = 0; i < size; i++) {
                AlarmRecord alarmRecord = alarmRecords.get(i);
                long time = alarmRecord.getTime();
                int curYear = Integer.valueOf(DateUtil
                        .millisecondToYear(time
                                * 1000L));
                if (curYear < year) {
                    year = curYear;
                    AlarmRecord yearAlarmRecord = new AlarmRecord();
                    yearAlarmRecord.setTime(curYear);
                    includeYearRecords.add(yearAlarmRecord);
                }
                includeYearRecords.add(alarmRecord);
            }
            // This is reached only when no list existed yet; the built list then becomes the
            // shared one.
            if (mAlarmRecords == null) {
                mAlarmRecords = includeYearRecords;
                return mAlarmRecords;
            }
            LibLog.d(TAG, "addYear()-alarmRecords:" + alarmRecords);
            LibLog.d(TAG, "addYear()-includeYearRecords:" + includeYearRecords);
            // Newer rows go to the front and older rows to the end, which keeps the list newest
            // first.
            if (isLatestData) {
                mAlarmRecords.addAll(0, includeYearRecords);
                LibLog.d(TAG, "addYear()-mAlarmRecords:" + mAlarmRecords);
            } else {
                mAlarmRecords.addAll(includeYearRecords);
            }
            return mAlarmRecords;
        }
        return alarmRecords;
    }

    @Override
    public void back(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Handles results of the initial load, of pull-down and of alarm events. The adapter is
     * refreshed with the merged mAlarmRecords, not with the fetched batch.
     */
    public class LoadLatestAlarmRecordListener implements
            QueryAlarmRecord.QueryAlarmRecordListener {

        @Override
        public void onQuerySuccess(String uid,
                                   List<AlarmRecord> alarmRecords_temp) {
            LibLog.i(TAG, "onQuerySuccess()-uid:" + uid
                    + ",alarmRecords_temp:" + alarmRecords_temp);
            // A null result skips the merge, but onLoad still runs so the refresh header stops.
            if (alarmRecords_temp != null) {
                addYear(alarmRecords_temp, true);
                alarmDataRecorderAdapter.refresh(mAlarmRecords);
            }
            onLoad();
        }

        @Override
        public void onQueryFailure(String uid, int errorCode) {
            // A failure only logs the text that ToastUtil.getError gives for the code; the shown
            // list stays as it was.
            LibLog.e(
                    TAG,
                    "onQueryFailure()-uid:"
                            + uid
                            + ",error:"
                            + ToastUtil.getError(context,
                            errorCode));
            onLoad();
        }
    }

    /**
     * Handles pull-up results, which addYear appends after the oldest shown row.
     */
    public class LoadOlderAlarmRecordListener implements
            QueryAlarmRecord.QueryAlarmRecordListener {

        @Override
        public void onQuerySuccess(String uid,
                                   List<AlarmRecord> alarmRecords_temp) {
            LibLog.i(TAG, "onQuerySuccess()-uid:" + uid
                    + ",alarmRecords_temp:" + alarmRecords_temp);
            if (alarmRecords_temp != null) {
                addYear(alarmRecords_temp, false);
                alarmDataRecorderAdapter.refresh(mAlarmRecords);

            }
            onLoad();
        }

        @Override
        public void onQueryFailure(String uid, int errorCode) {
            LibLog.e(
                    TAG,
                    "onQueryFailure()-uid:"
                            + uid
                            + ",errorCode:"
                            + ToastUtil.getError(context,
                            errorCode));
            onLoad();
        }
    }
}
