/*
 * Shows the gas history of one device, which arrives in the intent as a serializable "keplerInfo",
 * on three pager pages (day, month, alarm) that stay in step with a row of radio buttons. onCreate
 * reads the device, sets the title, wires the buttons, builds the pager and then starts one query.
 * Query results are not handed to the fragments directly. They are posted on the default EventBus
 * as a 24-hour event and a 30-day event. Button clicks move the pager, and page changes check the
 * matching button, so either control drives the other.
 */
package com.zenlavex.kepler;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zenlavex.kepler.adapter.HistoryAdapter;
import com.zenlavex.kepler.event.Refresh24HourHistoryEvent;
import com.zenlavex.kepler.event.Refresh30DayHistoryEvent;
import com.zenlavex.kepler.fragment.AlarmHistoryRecordFragment;
import com.zenlavex.kepler.fragment.DayHistoryRecordFragment;
import com.zenlavex.kepler.fragment.MonthHistoryRecordFragment;
import com.zenlavex.lib.kepler.bo.GasConcentration;
import com.zenlavex.lib.kepler.bo.KeplerInfo;
import com.zenlavex.lib.kepler.model.unit.QueryGas;
import com.zenlavex.lib.kepler.util.LibLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 历史记录界面
 *
 */
public class HistoryRecordActivity extends BaseActivity {

    private static final String TAG = HistoryRecordActivity.class.getSimpleName();

    /**
     * Device whose history is shown; its uid is passed to all three fragments and to the query.
     */
    private KeplerInfo mKeplerInfo;
    private RadioGroup mRadioGroup;
    private RadioButton mDay_rb, mMonth_rb,mAlarm_rb;
    private ViewPager mPager;
    private HistoryAdapter mHistoryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_record);
        initSwipBackLayout();
        // Must be read before initViewPager and loadData, since both take the uid from it.
        mKeplerInfo = (KeplerInfo) getIntent().getSerializableExtra("keplerInfo");
        String name = mKeplerInfo.getName();
        // The device name fills the title format, and an empty string is used when the name is
        // null.
        setCustomTitle(String.format(getString(R.string.kepler_data_recorder_history), name != null ? name : ""));

        mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        mDay_rb = (RadioButton) findViewById(R.id.day_rb);
        mMonth_rb = (RadioButton) findViewById(R.id.month_rb);
        mAlarm_rb = (RadioButton) findViewById(R.id.alarm_rb);

        // Clicks from all three buttons go to this activity's onClick, which maps each one to a
        // page index.
        mDay_rb.setOnClickListener(this);
        mMonth_rb.setOnClickListener(this);
        mAlarm_rb.setOnClickListener(this);
        // The pager and its fragments are created before the query starts, so the pages already
        // exist when refresh events are posted.
        initViewPager();
        loadData();
    }

    private void loadData() {
        QueryGas queryGas = new QueryGas(this);
        // Each list is posted only when it is non-null, so one list can refresh its page even if
        // the other is missing.
        queryGas.query(mKeplerInfo.getUid(), new QueryGas.QueryGasListener() {
            @Override
            public void onQuerySuccess(String uid, List<GasConcentration> dayGasConcentrations, List<GasConcentration> hourConcentrations) {
                if (hourConcentrations != null) {
                    Refresh24HourHistoryEvent refresh24HourHistoryEvent = new Refresh24HourHistoryEvent(hourConcentrations);
                    EventBus.getDefault().post(refresh24HourHistoryEvent);
                }
                if (dayGasConcentrations != null) {
                    Refresh30DayHistoryEvent refresh30DayHistoryEvent = new Refresh30DayHistoryEvent(uid, dayGasConcentrations);
                    EventBus.getDefault().post(refresh30DayHistoryEvent);
                }
            }

            // On failure no event is posted, so the pages keep whatever they already show.
            @Override
            public void onQueryFailure(String uid, int errorCode) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        int curItem = mPager.getCurrentItem();
        LibLog.d(TAG, "onCheckedChanged()-curItem:" + curItem);
        // Mapping day_rb to 0, month_rb to 1 and alarm_rb to 2 must match the fragment order in
        // initViewPager; the pager is moved only when it is not already on that page.
        if (id == R.id.day_rb) {
            if (curItem != 0) {
                mPager.setCurrentItem(0);
            }
        } else if (id == R.id.month_rb) {
            if (curItem != 1) {
                mPager.setCurrentItem(1);
            }
        } else if (id == R.id.alarm_rb) {
            if (curItem != 2) {
                mPager.setCurrentItem(2);
            }
        }
    }

    /**
     * 初始化ViewPager
     */
    public void initViewPager() {
        mPager = (ViewPager) findViewById(R.id.viewpager);
        // With three pages and a limit of 2, every page stays within range of any other page (page
        // 2 is two away from page 0), so no page is torn down when switching.
        mPager.setOffscreenPageLimit(2);
        mPager.setOnPageChangeListener(new FragmentPagerChangedListener());
        String uid = mKeplerInfo.getUid();
        // The order of these adds fixes the page indexes that onClick and onPageSelected rely on;
        // reordering them means updating both.
        List<Fragment> fragmentList = new ArrayList<Fragment>();
        fragmentList.add(new DayHistoryRecordFragment(uid));
        fragmentList.add(new MonthHistoryRecordFragment(uid));
        fragmentList.add(new AlarmHistoryRecordFragment(uid));
        mHistoryAdapter = new HistoryAdapter(this.getSupportFragmentManager(), fragmentList);
        mPager.setAdapter(mHistoryAdapter);
        mPager.setCurrentItem(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPager != null) {
            mPager.removeAllViews();
            mPager.destroyDrawingCache();
        }
    }

    /**
     * ViewPager切换监听
     *
     */
    private class FragmentPagerChangedListener implements
            ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int page, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int page) {
            LibLog.d(TAG, "onPageSelected()-position:" + page);
            // RadioGroup.check only sets the checked state and fires no click, so this does not
            // re-enter onClick and move the pager again.
            switch (page) {
                case 0:
                    mRadioGroup.check(R.id.day_rb);
                    break;
                case 1:
                    mRadioGroup.check(R.id.month_rb);
                    break;
                case 2:
                    mRadioGroup.check(R.id.alarm_rb);
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int position) {
        }
    }

}
