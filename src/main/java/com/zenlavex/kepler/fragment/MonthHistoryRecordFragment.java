/*
 * Shows 30-day gas and CO concentration graphs for one device, picked by uid. onCreateView sets up
 * two 30-slot graphs and starts a background DAO query. That query's result, and any
 * Refresh30DayHistoryEvent posted on the EventBus, both end up in onEventMainThread. There,
 * records for other uids are dropped, and each record is split into a gas point and a CO point.
 * The largest value seen for each gas sets the vertical scale, and three date labels come from the
 * first record. The fragment registers on the bus in onCreate and unregisters in onDestroy.
 */
package com.zenlavex.kepler.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlavex.kepler.R;
import com.zenlavex.kepler.bo.SimpleGas;
import com.zenlavex.kepler.event.Refresh30DayHistoryEvent;
import com.zenlavex.kepler.view.GraphLayout;
import com.zenlavex.lib.kepler.bo.GasConcentration;
import com.zenlavex.lib.kepler.constant.GasType;
import com.zenlavex.lib.kepler.constant.TimeType;
import com.zenlavex.lib.kepler.dao.GasConcentrationDao;
import com.zenlavex.lib.kepler.util.DateTool;
import com.zenlavex.lib.kepler.util.LibLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 1个月(30天)历史记录
 */
public class MonthHistoryRecordFragment extends BaseHistoryRecordFragment {

    private static final String TAG = MonthHistoryRecordFragment.class.getSimpleName();
    /**
     * Device uid, set by the uid constructor or restored from the "uid" argument in onCreate;
     * events whose uid differs from it are ignored.
     */
    private String mUid;

    private GraphLayout mGasLayout;
    private GraphLayout mCoLayout;
    private View mView;

    public MonthHistoryRecordFragment() {
    }

    public MonthHistoryRecordFragment(String uid) {
        this.mUid = uid;
        // Also kept in the arguments: a fragment restored after a restart is built by the empty
        // constructor.
        Bundle arguments = new Bundle();
        arguments.putString("uid", uid);
        setArguments(arguments);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUid = getArguments().getString("uid");
        }
        // The isRegistered check keeps the same instance from being registered on the default bus
        // a second time.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_month_history, container, false);
        mGasLayout = (GraphLayout) mView.findViewById(R.id.gasGraph);
        // Each graph gets 30 x-axis slots, one per day, and is bound to a single gas type (GAS
        // here, CO below).
        mGasLayout.setGasType(GasType.GAS).setXCount(30);
        mCoLayout = (GraphLayout) mView.findViewById(R.id.coGraph);
        mCoLayout.setGasType(GasType.CO).setXCount(30);
        showOldData();
        return mView;
    }

    private void showOldData() {
        // The DAO query runs off the main thread. onPostExecute hands the result to this
        // fragment's onEventMainThread on the UI thread; on the bus it would reach the 30-day page
        // of every other device's history too.
        new AsyncTask<Void, Void, Refresh30DayHistoryEvent>() {

            @Override
            protected Refresh30DayHistoryEvent doInBackground(Void... params) {
                GasConcentrationDao concentrationDao = new GasConcentrationDao(getActivity());
                // Loads the stored daily concentrations for mUid; the list is wrapped in an event
                // carrying the same uid so it passes the uid filter in onEventMainThread.
                List<GasConcentration> gasConcentrations = concentrationDao.selDayGasConcentration(mUid);
                return new Refresh30DayHistoryEvent(mUid, gasConcentrations);
            }

            @Override
            protected void onPostExecute(Refresh30DayHistoryEvent refresh30DayHistoryEvent) {
                onEventMainThread(refresh30DayHistoryEvent);
            }

        }.execute();
    }

    /**
     * Reached two ways, both on the main thread: by EventBus for posted events, through
     * greenrobot's onEventMainThread naming, and by a direct call from showOldData's
     * onPostExecute.
     */
    public void onEventMainThread(Refresh30DayHistoryEvent event) {
        List<GasConcentration> gasConcentrations = event.getGasConcentrations();
        LibLog.d(TAG, "onEventMainThread(Refresh30DayHistoryEvent)-gasConcentrations:" + gasConcentrations);
        // The query result of another device's history screen is not drawn here, not even an
        // empty one.
        if (!event.getUid().equals(mUid)) {
            return;
        }
        List<SimpleGas> listGas = new ArrayList<SimpleGas>();
        List<SimpleGas> listCo = new ArrayList<SimpleGas>();
        // On an empty list the loop does nothing, so both graphs get empty lists, a maximum of 0
        // and the three titles left at their initial values.
        int lenght = gasConcentrations.size();
        int maxGas = 0;
        int maxCo = 0;
        String xTitle1 = "";
        String xTitle2 = "";
        String xTitle3 = "";
        for (int i = 0; i < lenght; i++) {
            GasConcentration gasConcentration = gasConcentrations.get(i);
            String uid = gasConcentration.getUid();
            long time = gasConcentration.getTime();
            // 构造燃气值
            SimpleGas gas = new SimpleGas();
            gas.setUid(uid);
            int gasValue = gasConcentration.getGasValue();
            gas.setGas(gasValue);
            gas.setLevel(gasConcentration.getGasLevel());
            listGas.add(gas);
            // The maxima start at 0, so the scale passed to setGasValue is never below 0 even if
            // every value is negative.
            maxGas = Math.max(maxGas, gasValue);

            SimpleGas simpleGas = new SimpleGas();
            int coValue = gasConcentration.getCoValue();
            simpleGas.setUid(uid);
            simpleGas.setGas(coValue);
            simpleGas.setLevel(gasConcentration.getCoLevel());
            listCo.add(simpleGas);
            maxCo = Math.max(maxCo, coValue);

            // Only the first record's time is used for labels: it becomes the third title, and the
            // other two are 15 and 30 days earlier. For example, 15 days is 1,296,000 s, so time =
            // 2,592,000 gives time2 = 1,296,000 and time1 = 0.
            if (i == 0) {
                // Ox轴刻度间隔15天(秒为单位)
                long time2 = time - 15 * 24 * 3600L;
                long time1 = time2 - 15 * 24 * 3600L;
                // 转换为毫秒
                xTitle1 = DateTool.getMonthAndDay(time1 * 1000);
                xTitle2 = DateTool.getMonthAndDay(time2 * 1000);
                xTitle3 = DateTool.getMonthAndDay(time * 1000);
            }

        }
        // Applies the per-gas point list, the DAY scale from its maximum, and the shared date
        // titles in one chain; setXCount(30) is applied again along with them.
        mGasLayout.setXCount(30).setGas(listGas).setGasValue(TimeType.DAY, maxGas).setXTitle(xTitle1, xTitle2,xTitle3);
        mCoLayout.setXCount(30).setGas(listCo).setGasValue(TimeType.DAY, maxCo).setXTitle(xTitle1, xTitle2,xTitle3);
        LibLog.d(TAG, "onEventMainThread()-gases:" + listGas + ",cos:" + listCo);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the bus stops delivering events to a
        // destroyed fragment.
        EventBus.getDefault().unregister(this);
    }
}
