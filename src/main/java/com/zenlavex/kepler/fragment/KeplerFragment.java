/*
 * Shows the selected Kepler's status image, title and current gas and CO readings, plus a
 * slide-out right menu listing all Keplers. refreshKeplers reads the Kepler list on a worker
 * thread and posts it to mHandler. The handler picks the current Kepler, fills the list adapter
 * and calls refreshKepler, which loads the newest reading in the background. The CheckOnline,
 * ConcentrationReport and BatteryReport singletons and EventBus push online changes, alarms,
 * readings and battery reports in; they are registered in onCreate and removed in onDestroy.
 * mKeplerInfo is the shared selection that every incoming update is matched against by uid.
 */
package com.zenlavex.kepler.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavex.kepler.HistoryRecordActivity;
import com.zenlavex.kepler.MainActivity;
import com.zenlavex.kepler.R;
import com.zenlavex.kepler.adapter.KeplerRightAdapter;
import com.zenlavex.kepler.event.RefreshKeplersEvent;
import com.zenlavex.kepler.ui.SearchPopup;
import com.zenlavex.kepler.util.ToastUtil;
import com.zenlavex.kepler.view.KeplerLayout;
import com.zenlavex.kepler.view.RefreshableView;
import com.zenlavex.lib.kepler.bo.GasConcentration;
import com.zenlavex.lib.kepler.bo.KeplerInfo;
import com.zenlavex.lib.kepler.constant.KLevel;
import com.zenlavex.lib.kepler.constant.KStatus;
import com.zenlavex.lib.kepler.dao.KeplerInfoDao;
import com.zenlavex.lib.kepler.model.CheckOnline;
import com.zenlavex.lib.kepler.model.GasConcentrationManage;
import com.zenlavex.lib.kepler.model.KeplerManage;
import com.zenlavex.lib.kepler.model.unit.BatteryReport;
import com.zenlavex.lib.kepler.model.unit.ConcentrationReport;
import com.zenlavex.lib.kepler.util.LibLog;
import com.zenlavex.lib.kepler.util.StringUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * @Description: Kepler首页显示
 */
public class KeplerFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, KeplerLayout.OnRightMenuListener, CheckOnline.OnlineChangedListener, KeplerRightAdapter.OnModifyListener, ConcentrationReport.KConcentration, BatteryReport.KBatteryListener {
    /**
     * Message codes for mHandler: refreshKeplers' worker thread posts WHAT_REFRESH_KEPLERS with
     * the latest concentrations first, then WHAT_REFRESH_KEPLERS_RIGHT with the Kepler list.
     */
    private static final int WHAT_REFRESH_KEPLERS = 0;
    private static final int WHAT_REFRESH_KEPLERS_RIGHT = WHAT_REFRESH_KEPLERS + 1;
	/**
	 * Value placed in arg1 when refreshKeplers(true) runs; any other call sends 1 instead.
	 */
	private static final  int FIRST_ENTER_KEPLERFRAGMENT = 0;
    private static final String TAG = KeplerFragment.class.getSimpleName();
    private TextView mTitle_tv;
    private ImageButton mRightMenu_iv;
    private ListView mKeplers_rightLv;
    /**
     * Null until the first list arrives, or when no Kepler exists; isCurrentKepler and the
     * listener callbacks compare uids against it.
     */
    private KeplerInfo mKeplerInfo;//选中的Kepler
    private KeplerRightAdapter mKeplerRightAdapter;
    private KeplerManage mKeplerManage;
    private GasConcentrationManage mGasConcentrationManage;
    private SwipeRefreshLayout mRefreshLayout;
    private SearchPopup mSearchPopup;

    /**
     * 由于更新keplerList的时候有既更新Kepler右边的ListView又更新主界面，
     * 所以用这个变量控制Kepler右边的ListView变化时刷新keplerInfo主界面，
     * 以免出现不同步。
     */
    private Handler mHandler = new Handler() {
        // Handler() binds to the Looper of the thread that constructs the fragment, so this method
        // runs there, while the lists come from the worker thread in refreshKeplers.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_REFRESH_KEPLERS_RIGHT) {
                List<KeplerInfo> keplerInfos = (List<KeplerInfo>) msg.obj;
                boolean isFirst = msg.arg1 == FIRST_ENTER_KEPLERFRAGMENT;
                if (null != keplerInfos) {
                    if (keplerInfos.size() > 0) {
                        // An existing selection is kept across refreshes; the first Kepler in the
                        // list is chosen only when nothing is selected yet. An empty or null list
                        // clears the selection.
                        if (mKeplerInfo == null) {
                            mKeplerInfo = keplerInfos.get(0);
                        }
                    } else {
                        mKeplerInfo = null;
                    }
                    // The adapter is created on the first non-null list and reused afterwards;
                    // notifyOnline and the menu callbacks check it for null because it may not
                    // exist yet.
                    if (mKeplerRightAdapter == null) {
                        mKeplerRightAdapter = new KeplerRightAdapter(getActivity(), keplerInfos, KeplerFragment.this);
                        mKeplers_rightLv.setAdapter(mKeplerRightAdapter);
                    } else {
                        mKeplerRightAdapter.refreshList(keplerInfos);
                    }
                } else {
                    mKeplerInfo = null;
                }
                // Runs even when the list is null, so the main screen falls back to the default
                // title and the normal status image.
                refreshKepler(mKeplerInfo);//刷新Kepler首页
                // Stops the spinner that refreshKeplers starts only while the menu is open.
                if (mKeplerLayout.isOpen()) {
                    mRefreshLayout.setRefreshing(false);
                }
                // On first entry with no Kepler at all, the host is asked to show the add-device
                // fragment. This is skipped when the activity does not implement SwitchFragmentI.
                if (isFirst && mKeplerInfo == null) {
                    if (mSwitchFragmentI != null) {
                        mSwitchFragmentI.switchToFragment(MainActivity.FLAG_ADDDEVICE);//跳转到"添加kepler"
                    }
                }

            } else if (msg.what == WHAT_REFRESH_KEPLERS) {
            }
        }
    };

    private KeplerInfoDao mKeplerInfoDao;
    private ImageView mKeplerStatus_iv;
    private TextView mGas_tv;
    private TextView mCo_tv;
    public KeplerLayout mKeplerLayout;
    private RefreshableView refreshableView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with unregister in onDestroy; RefreshKeplersEvent arrives in onEventMainThread.
        EventBus.getDefault().register(this);
        mKeplerManage = new KeplerManage(getActivity());
        mKeplerInfoDao = new KeplerInfoDao(getActivity());
        mGasConcentrationManage = new GasConcentrationManage(getActivity());
        // These singletons keep this fragment as a listener until onDestroy removes it.
        // CheckOnline reports onLine and offLine, ConcentrationReport reports alarms, safety and
        // readings, and BatteryReport reports battery changes.
        CheckOnline.getInstance(getActivity().getApplicationContext()).startCheck(this);
        ConcentrationReport.getInstance(getActivity()).setKConcentrationListener(this);
        BatteryReport.getInstance(getActivity()).setKBatteryListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_kepler_container, container, false);
        mKeplerLayout = (KeplerLayout) mView.findViewById(R.id.keplerLayout);
        mKeplerLayout.setOnRightMenuListener(KeplerFragment.this);
        // Clicks inside KeplerLayout lead to the same actions as the menu button and the
        // lookMore_ll view in onClick.
        mKeplerLayout.setOnSeeMoreInfoListener(new KeplerLayout.OnKeplerClickListener() {
            @Override
            public void onKeplerClick(boolean isClickRightMenu) {
                if (isClickRightMenu) {
                    rightMenuClick();//右邊菜单被点击，展现菜单
                } else {
                    seeMore();
                }
            }
        });
        mRightMenu_iv = (ImageButton) mView.findViewById(R.id.kepler_menu_right_iv);
        mTitle_tv = (TextView) mView.findViewById(R.id.kepler_title_tv);
        mKeplerStatus_iv = (ImageView) mView.findViewById(R.id.keplerStatus_iv);
        mGas_tv = (TextView) mView.findViewById(R.id.kepler_gas_tv);
        mCo_tv = (TextView) mView.findViewById(R.id.kepler_co_tv);
        mRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.progress_srl);
        mRefreshLayout.setColorSchemeResources(R.color.refresh_color_1, R.color.refresh_color_2, R.color.refresh_color_3, R.color.refresh_color_4);
        mRightMenu_iv.setOnClickListener(this);
        mKeplers_rightLv = (ListView) mView.findViewById(R.id.kepler_lv);
        mKeplers_rightLv.requestFocus();//防止ListView第一条自动获取焦点，影响删除Popup布局。
        mKeplers_rightLv.setOnItemClickListener(this);
        mKeplers_rightLv.setOnScrollListener(new ScrollChangeListener());//监听ListView的滑动
        mView.findViewById(R.id.lookMore_ll).setOnClickListener(this);

        //刷新
        refreshableView = (RefreshableView) mView.findViewById(R.id.kepler_ll);
        // Each pull-to-refresh builds a new SearchPopup and starts a device search; the popup's
        // result callback ends the pulled state.
        refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
            @Override
            public void onRefresh() {
                initSearchPopup();
                mSearchPopup.search();
            }
        });
        // The first load passes the first-entry flag, so an empty database sends the user to the
        // add-device fragment.
        refreshKeplers(true);
        return mView;
    }

    private void initSearchPopup() {
        mSearchPopup = new SearchPopup(getActivity());
        mSearchPopup.setOnSearchResultListener(new SearchPopup.OnSearchResultListener() {
            @Override
            public void onSearchResult(List<KeplerInfo> keplerInfos, int result) {

                // The search results are not applied here; this only resets the pull-to-refresh
                // view.
                refreshableView.updateState();
            }
        });
    }

    /**
     * 根据等级和浓度设置状态和数据。
     */
    private void setKeplerStatus() {
        // uid is captured before the background query so that onPostExecute can drop a result that
        // arrives after the user has switched Kepler.
        final String uid = getCurrentKeplerUid();
        if(!StringUtil.isEmpty(uid)){
            new AsyncTask<Void, Void, GasConcentration>() {

                @Override
                protected GasConcentration doInBackground(Void... params) {

                    return mGasConcentrationManage.getNowGasConcentration(uid);
                }
                @Override
                protected void onPostExecute(GasConcentration latestGasConcentration) {
                    LibLog.d(TAG, "setKeplerStatus()-latestGasConcentration:" + latestGasConcentration);
                    if (latestGasConcentration != null && isCurrentKepler(uid)) {
                        int gasLevel = latestGasConcentration.getGasLevel();
                        int coLevel = latestGasConcentration.getCoLevel();
                        // The status image shows the higher of the two levels, e.g. gas level 1
                        // and CO level 2 give 2.
                        int level = Math.max(gasLevel, coLevel);
                        setKeplerStatus(level);
                        // Neither level nor values are shown if another Kepler has become current
                        // in the meantime.
                        setCurrentValue(latestGasConcentration);
                    }

                }
            }.execute();
        }


    }

    /**
     * 刷新Kepler主界面
     *
     * @param keplerInfo Kepler
     */
    public void refreshKepler(KeplerInfo keplerInfo) {
        LibLog.d(TAG, "refreshKepler()-keplerInfo:" + keplerInfo);
        // The selection is set first because setKeplerStatus and setCurrentValue read it through
        // getCurrentKeplerUid.
        mKeplerInfo = keplerInfo;
        if(keplerInfo != null){
            mTitle_tv.setText(keplerInfo.getName());
            //设置当前值和状态。
            setKeplerStatus();
        }else {
            //设置状态
            setKeplerStatus(KLevel.NORMAL);
            mTitle_tv.setText(R.string.kepler_title_default);
        }

    }

    public void onEventMainThread(RefreshKeplersEvent refreshKeplersEvent) {
        if (refreshKeplersEvent != null) {
            // The event's flag decides whether an empty Kepler list sends the user to the
            // add-device fragment.
            boolean isFirstEnterFragment = refreshKeplersEvent.isSwitchToAddFragment();
            refreshKeplers(isFirstEnterFragment);
        }
    }

    /**
     * 获取keplers，并更新mKeplerRightAdapter。
     * 刷新Kepler右边的ListView，和最新的值。
     */
    public void refreshKeplers(final boolean isFirstEnterFragment) {
        // The spinner shows only while the right menu is open; mHandler and onRightMenuClosed stop
        // it.
        if (mKeplerLayout.isOpen()) {
            mRefreshLayout.setRefreshing(true);//右边菜单打开时才转动。
        }
        LibLog.d(TAG, "refreshKeplers()-Start to refresh keplers.");
        // The database reads run on a plain worker thread; their results reach the UI only through
        // mHandler, in posting order.
        new Thread(){
            @Override
            public void run() {
                List<GasConcentration> gasConcentrations = mGasConcentrationManage.getLatestGasConcentrations();
                Message gasMsg = mHandler.obtainMessage();
                gasMsg.what = WHAT_REFRESH_KEPLERS;
                gasMsg.obj = gasConcentrations;
                mHandler.sendMessage(gasMsg);

                List<KeplerInfo> keplerInfos = mKeplerManage.getAllKeplerInfos();
                Message msg = mHandler.obtainMessage();
                msg.what = WHAT_REFRESH_KEPLERS_RIGHT;
                msg.obj = keplerInfos;
                // For example, refreshKeplers(true) sends arg1 0, which the handler reads as first
                // entry; refreshKeplers(false) sends 1.
                msg.arg1 = isFirstEnterFragment? FIRST_ENTER_KEPLERFRAGMENT:1;
                mHandler.sendMessage(msg);
            }
        }.start();
    }

    private void setKeplerStatus(int level) {
        int resId;

        // Any level other than the three named ones falls back to the safe image.
        switch (level) {
            case KLevel.NORMAL:
                resId = R.drawable.kepler_safe;
                break;
            case KLevel.ABNORMAL:
                resId = R.drawable.kepler_warn;
                break;
            case KLevel.DANGER:
                resId = R.drawable.kepler_danger;
                break;
            default:
                resId = R.drawable.kepler_safe;
                break;
        }
        mKeplerStatus_iv.setImageResource(resId);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.kepler_menu_right_iv:
                LibLog.d(TAG, "onClick()-open right menu");
                rightMenuClick();//右邊菜单被点击，展现菜单
                break;
            case R.id.lookMore_ll:
                seeMore();
                break;
            default:
                break;
        }
    }

    private void rightMenuClick() {//右邊菜单被点击，展现菜单
        if (mKeplerLayout.isOpen()) {
            mKeplerLayout.close();
        } else {
            mKeplerLayout.open();
        }
    }

    private void seeMore() {//查看更多
        // With nothing selected, a toast asks the user to add a Kepler instead of opening the
        // history. putExtra requires KeplerInfo to be Parcelable or Serializable.
        if (mKeplerInfo != null) {
            Intent intent = new Intent(getActivity(), HistoryRecordActivity.class);
            intent.putExtra("keplerInfo", mKeplerInfo);
            startActivity(intent);
        } else {
            ToastUtil.show(mContext, mContext.getString(R.string.add_kepler_string), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The menu closes on every tap, even when the tapped Kepler is already the current one.
        mKeplerLayout.close();//点击ListView中的Kepler关闭菜单

        KeplerInfo keplerInfo = (KeplerInfo) view.getTag(R.id.tag_keplerInfo);
        // A switch needs a KeplerInfo tag on the row and an existing selection with a different
        // uid; when nothing is selected yet, a tap changes nothing.
        if (keplerInfo != null && mKeplerInfo != null && !keplerInfo.getUid().equals(mKeplerInfo.getUid())) {//选着的kepler和当前的kepler不是同一个才更新
            if (mKeplerInfoDao != null) {//从数据库读取完整的Kepler信息
                // The row's tag is replaced by the full record from the database; refreshKepler
                // accepts a null result and then shows the defaults.
                keplerInfo = mKeplerInfoDao.selKeplerInfo(keplerInfo.getUid());
            }
            refreshKepler(keplerInfo);
        }
    }

    /**
     * 获得当前的Kepler的uid
     *
     * @return
     */
    public String getCurrentKeplerUid() {
        // Returns null when nothing is selected, which makes isCurrentKepler false for every uid.
        return mKeplerInfo != null ? mKeplerInfo.getUid() : null;
    }

    /**
     * 开始关闭Kepler右边菜单。
     */
    @Override
    public void onstartCloseMenu() {
        if (mKeplerRightAdapter != null) {
            mKeplerRightAdapter.clearAllFocus(true);//跳出Kepler右边菜单前,先取消删除按钮。
        }
    }

    @Override
    public void onRightMenuOpened() {
        refreshKeplers(false);//Kepler右边菜单被打开时，刷新Kepler的在线状态
    }

    @Override
    public void onRightMenuClosed() {
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onLine(String uid) {
        // Only a change is forwarded, e.g. an onLine for a uid the adapter already shows as online
        // is dropped. Without an adapter the check passes, but notifyOnline then does nothing.
        if (mKeplerRightAdapter == null || !mKeplerRightAdapter.isOnline(uid)) {//防止反复刷新
            LibLog.i(TAG, "onLine()-uid:" + uid);

            notifyOnline(uid, KStatus.ONLINE);

        }
    }


    @Override
    public void offLine(String uid) {
        // The mirror of onLine: it acts only when the adapter still shows the uid as online.
        if (mKeplerRightAdapter == null || (mKeplerRightAdapter.isOnline(uid))) {//防止反复刷新
            LibLog.w(TAG, "offLine()-uid:" + uid);

            notifyOnline(uid, KStatus.OFFLINE);

        }
    }

    /**
     * 右边菜单是否打开
     *
     * @return true-右边菜单打开, false-右边菜单关闭。
     */
    public boolean isRightMenuOpen() {
        return mKeplerLayout != null && mKeplerLayout.isOpen();
    }

    @Override
    public void onDeleteKepler(String uid, KeplerInfo keplerInfo, boolean closeRightMenu) {
        // Deleting a Kepler that is not current leaves the main screen alone. Otherwise keplerInfo
        // becomes the new selection, and refreshKepler shows defaults if it is null.
        if (isCurrentKepler(uid)) {
            mKeplerInfo = keplerInfo;
            refreshKepler(mKeplerInfo);
            if (closeRightMenu) {
                mKeplerLayout.close();
            }
        }
    }

    @Override
    public void onStartModifyName() {
        // The spinner started here is stopped by onModifyName or onModifyFailure.
        mRefreshLayout.setRefreshing(true);
    }

    @Override
    public void onModifyName(KeplerInfo keplerInfo) {
        mRefreshLayout.setRefreshing(false);
        ToastUtil.show(mContext, R.string.success, Toast.LENGTH_SHORT);
        // A rename of any other Kepler only shows the toast; the main screen updates only for the
        // current one.
        if (isCurrentKepler(keplerInfo.getUid())) {
            mKeplerInfo = keplerInfo;
            refreshKepler(mKeplerInfo);
        }
    }

    @Override
    public void onModifyFailure(int errorCode) {
        if (mKeplerRightAdapter != null) {
            mKeplerRightAdapter.clearAllFocus(true);//跳出Kepler右边菜单前,先取消删除按钮。
        }
        mRefreshLayout.setRefreshing(false);
        ToastUtil.showError(mContext, errorCode);
    }

    /**
     * Any change of scroll state, including the start of a drag, clears the row focus that exposes
     * delete buttons.
     */
    private class ScrollChangeListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (mKeplerRightAdapter != null) {
                mKeplerRightAdapter.clearAllFocus(true);//滑动Kepler右边菜单时,先取消删除按钮。
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    }

    private void notifyOnline(String uid, int isOnline) {
        if (mKeplerRightAdapter != null) {
            mKeplerRightAdapter.notifyOnline(uid, isOnline);
        }
    }

    @Override
    public void onBattery(String uid, String deviceStatus, long time) {
        LibLog.d(TAG, "onBattery()-uid:" + uid + ",power:" + deviceStatus + ",time:" + time);
        // Battery reports trigger a full list reload only while the right menu is open.
        if (mKeplerLayout != null && mKeplerLayout.isOpen()) {
            refreshKeplers(false);//Kepler右边菜单被打开时，刷新Kepler的电池状态。
        }
    }

    @Override
    public void onGasAlarm(String uid, int gasValue, int gasLevel, long time) {
        LibLog.e(TAG, "onGasAlarm()-uid:" + uid + ",gasValue:" + gasValue + ",gasLevel:" + gasLevel + ",time:" + time);
        // Alarms for other Keplers are ignored here. For the current one, the menu and delete
        // popup are dismissed and the status is reloaded from the latest stored reading, not from
        // the pushed level.
        if (isCurrentKepler(uid)) {
            returnKeplerStatusView(gasLevel);
            setKeplerStatus();
        }
    }

    @Override
    public void onCoAlarm(String uid, int coValue, int coLevel, long time) {
        LibLog.e(TAG, "onCoAlarm()-uid:" + uid + ",coValue:" + coValue + ",coLevel:" + coLevel + ",time:" + time);
        if (isCurrentKepler(uid)) {
            returnKeplerStatusView(coLevel);
            setKeplerStatus();
        }
    }

    /**
     * 是否是当前Kepler
     *
     * @param uid
     * @return true-是, false-否
     */
    private boolean isCurrentKepler(String uid) {
        return !StringUtil.isEmpty(uid) && uid.equals(getCurrentKeplerUid());
    }

    /**
     * Focus is cleared and the delete popup dismissed at every level; the open menu closes only
     * for levels above KLevel.NORMAL.
     */
    private void returnKeplerStatusView(int gasLevel) {
        if (mKeplerRightAdapter != null) {
            mKeplerRightAdapter.clearAllFocus(true);
            mKeplerRightAdapter.dismissDeletePopup();
        }
        if (gasLevel > KLevel.NORMAL && mKeplerLayout != null && mKeplerLayout.isOpen()) {
            mKeplerLayout.close();
        }
    }

    @Override
    public void onSafety(String uid) {
        LibLog.d(TAG, "onSafety()-uid:" + uid);
        // A safety report for the current Kepler reloads the newest reading, which resets the
        // status image through setKeplerStatus.
        if (isCurrentKepler(uid)) {
            setKeplerStatus();
        }
    }

    @Override
    public void onGasConcentration(GasConcentration gasConcentration) {
        LibLog.i(TAG, "onGasConcentration()-gasConcentration:" + gasConcentration);
        // Readings for every Kepler arrive here; setCurrentValue drops all but the current one.
        setCurrentValue(gasConcentration);
    }


    /**
     * 显示当前值。
     *
     * @param gasConcentration 当前值
     */
    private void setCurrentValue(GasConcentration gasConcentration) {
        // Only the text values change here; the status image changes only through setKeplerStatus.
        if (gasConcentration != null && isCurrentKepler(gasConcentration.getUid())) {
            mGas_tv.setText(gasConcentration.getGasValue() + mContext.getString(R.string.unit_gas));
            mCo_tv.setText(gasConcentration.getCoValue() + mContext.getString(R.string.unit_co));
        }
    }

    @Override
    public void onDestroy() {
        // Mirrors the registration in onCreate, so no further RefreshKeplersEvent reaches this
        // fragment.
        EventBus.getDefault().unregister(this);
        // The process-wide checker and reporters from onCreate stop calling this fragment.
        CheckOnline.getInstance(getActivity().getApplicationContext()).exitCheck(this);
        ConcentrationReport.getInstance(getActivity()).removeKConcentrationListener(this);
        BatteryReport.getInstance(getActivity()).removeKBatteryListener(this);
        super.onDestroy();
    }
}
