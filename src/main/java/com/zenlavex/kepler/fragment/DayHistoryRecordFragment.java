/*
 * Draws the last 24 hourly gas and CO readings of one Kepler as two graphs. The uid comes from the
 * constructor or the arguments. onCreateView sets both GraphLayouts to 24 x slots and calls
 * showOldData, which queries GasConcentrationDao on a background thread and hands the rows to
 * refresh on the main thread. refresh splits each row into a gas and a CO SimpleGas, tracks each
 * maximum and builds the x-axis labels. A Refresh24HourHistoryEvent repeats the load, and EventBus
 * registration lasts from onCreate to onDestroy.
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
import com.zenlavex.kepler.event.Refresh24HourHistoryEvent;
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

public class DayHistoryRecordFragment extends BaseHistoryRecordFragment {
    private static final String TAG = DayHistoryRecordFragment.class.getSimpleName();
    private View mView;
    private GraphLayout mGasLayout;
    private GraphLayout mCoLayout;
    private String mUid;

    /**
     * Used when the framework re-creates the fragment; mUid is then read back from the arguments
     * in onCreate.
     */
    public DayHistoryRecordFragment() {
    }

    public DayHistoryRecordFragment(String uid) {
        mUid = uid;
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
        // With no arguments, mUid keeps whatever the constructor set, which is null for the empty
        // constructor.
        if (getArguments() != null) {
            mUid = getArguments().getString("uid");
        }
        // The isRegistered check stops a second onCreate from registering the same subscriber
        // twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_day_history, container, false);
        mGasLayout = (GraphLayout) mView.findViewById(R.id.gasGraph);
        // setXCount returns the layout, so the calls chain; 24 slots match the at most 24 rows
        // that refresh uses.
        mGasLayout.setGasType(GasType.GAS).setXCount(24);
        mCoLayout = (GraphLayout) mView.findViewById(R.id.coGraph);
        mCoLayout.setGasType(GasType.CO).setXCount(24);
        // The graphs are filled asynchronously, so the view is returned before any data is shown.
        showOldData();
        return mView;
    }

    private void showOldData() {

        // The DAO query runs off the main thread, while onPostExecute runs on the main thread and
        // can safely update the GraphLayouts.
        new AsyncTask<Void, Void, List<GasConcentration>>() {

            @Override
            protected List<GasConcentration> doInBackground(Void... params) {
                // mUid comes from the one-argument constructor or, after a restore, from the
                // arguments.
                return new GasConcentrationDao(getActivity()).selHourGasConcentration(mUid);
            }

            @Override
            protected void onPostExecute(List<GasConcentration> gasConcentrations) {
                LibLog.d(TAG, "showOldData()-gasConcentrations:" + gasConcentrations);
                refresh(gasConcentrations);

            }
        }.execute();

    }

    /**
     * The list carried by the event is only logged; the graphs are redrawn from a fresh DAO query
     * rather than from that list.
     */
    public void onEventMainThread(Refresh24HourHistoryEvent event) {
        List<GasConcentration> gasConcentrations = event.getGasConcentrations();
        LibLog.d(TAG, "onEventMainThread()-gasConcentrations:" + gasConcentrations);
        showOldData();
    }

    private void refresh(List<GasConcentration> gasConcentrations) {
        int size = gasConcentrations.size();
        List<SimpleGas> gases = new ArrayList<SimpleGas>();
        List<SimpleGas> cos = new ArrayList<SimpleGas>();

        // Maxima start at 0, so an empty list, or one with only negative values, passes 0 to
        // setGasValue.
        int gasMaxValue = 0;
        int coMaxValue = 0;
        // The titles stay empty strings when the list is empty.
        String xTitle1 = "", xTitle2 = "", xTitle3 = "";
        // At most 24 rows are used, one per x slot; any rows beyond that are skipped.
        for (int i = 0; i < size && i < 24; i++) {
            GasConcentration gasConcentration = gasConcentrations.get(i);
            String uid = gasConcentration.getUid();
            long time = gasConcentration.getTime();
            SimpleGas gas = new SimpleGas();
            gas.setUid(uid);
            int gasValue = gasConcentration.getGasValue();
            gas.setGas(gasValue);
            int gasLevel = gasConcentration.getGasLevel();
            gas.setLevel(gasLevel);
            gases.add(gas);
            gasMaxValue = Math.max(gasMaxValue, gasValue);

            SimpleGas co = new SimpleGas();
            co.setUid(uid);
            int coValue = gasConcentration.getCoValue();
            co.setGas(coValue);
            int coLevel = gasConcentration.getCoLevel();
            co.setLevel(coLevel);
            cos.add(co);
            coMaxValue = Math.max(coMaxValue, coValue);
            // Only the first row's time sets the axis labels: it marks the right end, with two
            // earlier marks derived from it.
            if (i == 0) {
                // time is in seconds, and integer division floors it to the hour, e.g. 7265
                // becomes 3600 × 2 = 7200. Multiplying by 1000 gives milliseconds; the middle
                // label is 12 h earlier and the left label 24 h earlier.
                time = 3600 * (time / 3600);//取整到整点
                xTitle3 = DateTool.getHourAndMinute(time * 1000);
                xTitle2 = DateTool.getHourAndMinute(time * 1000 - 12 * 3600 * 1000);
                xTitle1 = DateTool.getHourAndMinute(time * 1000 - 24 * 3600 * 1000);
            }

        }
        // Each graph gets its own maximum with TimeType.HOUR, and both share the same three
        // labels.
        mGasLayout.setXCount(24).setGas(gases).setGasValue(TimeType.HOUR,gasMaxValue).setXTitle(xTitle1,xTitle2,xTitle3);
        mCoLayout.setXCount(24).setGas(cos).setGasValue(TimeType.HOUR,coMaxValue).setXTitle(xTitle1,xTitle2,xTitle3);
        LibLog.d(TAG, "refresh()-gases:" + gases + ",cos:" + cos);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so no further refresh events reach a destroyed
        // fragment.
        EventBus.getDefault().unregister(this);
    }
}
