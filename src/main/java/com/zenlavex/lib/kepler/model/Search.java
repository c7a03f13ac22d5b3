/*
 * Finds the devices for this client and reports their information through one listener. A single
 * cached instance runs search: a device query lists uids, and each uid then goes through bind,
 * login and a device-information query, with each step started from the previous step's callback.
 * A uid counts as finished on a failed bind, a failed login or an information result. When the
 * finished count reaches the total, the collected infos are reported and any search queued during
 * the run starts. A main-looper handler can also start a search after a delay, but only when
 * isCanSearch holds.
 */
package com.zenlavex.lib.kepler.model;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.zenlavex.lib.kepler.bo.KeplerInfo;
import com.zenlavex.lib.kepler.bo.QueryDeviceBo;
import com.zenlavex.lib.kepler.constant.KError;
import com.zenlavex.lib.kepler.model.unit.ClientLogin;
import com.zenlavex.lib.kepler.model.unit.DeviceBind;
import com.zenlavex.lib.kepler.model.unit.DeviceInformation;
import com.zenlavex.lib.kepler.model.unit.QueryDevice;
import com.zenlavex.lib.kepler.util.LibLog;
import com.zenlavex.lib.kepler.util.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Search {
    private static final String TAG = Search.class.getSimpleName();
    private static final String LOCK_SEARCH = "searchLock";
    private static final int WHAT_SEARCH = 1;
    /**
     * Delay before a delayed search message fires: 5 × 60 × 1000 = 300000 ms, that is, five
     * minutes.
     */
    private static final int INTERVAL_TIME = 5 * 60 * 1000;

    /**
     * Number of uids the query returned. A search is finished when mFinishCount equals it; for
     * example, 3 uids need 3 counted finishes.
     */
    private volatile int mTotalCount = 0;
    /**
     * Reset and incremented under LOCK_SEARCH.
     */
    private volatile int mFinishCount = 0;
    private volatile boolean isSearching = false;
    private volatile boolean isSearchAgain = false; //在search过程中收到search语句，进行再次查询
    private OnSearchListener mOnSearchListener;
    private Context mContext;


    private static Search sSearch;
    /**
     * Keyed by uid, so a uid listed twice by the query keeps one entry while still counting twice
     * toward mTotalCount.
     */
    private Map<String, KeplerInfo> mSearchedKeplerInfos = new HashMap<>();

    private QueryDevice mQueryDevice = new QueryDevice() {
        @Override
        public void onQueryResult(int result, List<QueryDeviceBo> queryDevices) {
            // If the network check is not 1, report -13 and clear both flags, so a queued repeat
            // search is dropped as well. Search's context: the query's own is still unset when it
            // ends off Wi-Fi.
            if (NetUtil.checkNet(Search.this.mContext) != 1) {
                callBack(null, KError.NET_NOT_WIFI);
                isSearching = false;
                isSearchAgain = false;
                return;
            }
            // No devices ends the search at once with QUERY_NO_DEVICE, and starts a queued search
            // if one is waiting.
            if (queryDevices == null || queryDevices.isEmpty()) {
                LibLog.e(TAG, "onQueryResult()-result:" + result + ",Search finish.isSearchAgain:" + isSearchAgain);
                callBack(null, KError.QUERY_NO_DEVICE);
                isSearching = false;
                synchronized (Search.this) {
                    if (isSearchAgain) {
                        isSearchAgain = false;
                        search();
                    }
                }
                return;
            }
            // The total is set before any bind starts, so every finish compares against the full
            // count.
            mTotalCount = queryDevices.size();
            for (QueryDeviceBo queryDeviceBo : queryDevices) {
                String uid = queryDeviceBo.getUid();
                db(uid);
            }
        }
    };

    /**
     * Only the first call's context is kept; later contexts are ignored.
     */
    public static Search getInstance(Context context) {
        if (sSearch == null) {
            init(context);
        }
        return sSearch;
    }

    private static synchronized void init(Context context) {
        if (sSearch == null) {
            sSearch = new Search(context);
        }
    }

    private Search(Context context) {
        mContext = context;
    }

    /**
     * A delayed WHAT_SEARCH message runs a search only if the screen, network and foreground
     * checks still pass when it arrives.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_SEARCH) {
                if (isCanSearch()) {
                    search();
                }
            }
        }

    };

    /**
     * 开始搜索符合规定的网关
     */
    public void search() {
        LibLog.i(TAG, "search-start");
        // A call made while a search is running is queued: the search runs again when it ends.
        if (isSearching) {
            LibLog.e(TAG, "search()-正在进行search操作");
            isSearchAgain = true;
            return;
        }
        // Counters, results and any pending delayed search are reset before the query, so an
        // earlier run leaves nothing behind in this one.
        mTotalCount = 0;
        synchronized (LOCK_SEARCH) {
            mFinishCount = 0;
        }
        isSearching = true;
        mSearchedKeplerInfos.clear();
        mHandler.removeMessages(WHAT_SEARCH);
        mQueryDevice.query(mContext);
    }

    /**
     * 是否正在搜索
     */
    public boolean isSearching() {
        return isSearching;
    }

    /**
     * 停止搜索 停止搜索，isSearching值的改变待search finish后
     */
    public void stopSearch() {
        // Only the pending delayed message is removed; a query or device chain already under way
        // is not touched.
        mHandler.removeMessages(WHAT_SEARCH);
    }

    /**
     * 退出搜索
     */
    public void exitSearch() {
        stopSearch();
        isSearching = false;
    }


    /**
     * 判断是否能搜索 不能搜索的情况：屏幕不亮/网络断开/程序未在运行
     */
    public boolean isCanSearch() {
        // Searching needs three things: the screen on, a network check result of 1, and
        // "com.zenlavex.kepler" as the package of the top task.
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        String runningActivity = "";
        boolean isRunningKepler = false;
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
        if (runningTaskInfos != null && runningTaskInfos.size() > 0) {
            ActivityManager.RunningTaskInfo runningTaskInfo = manager.getRunningTasks(1).get(0); // 得到运行栈最顶层的一个activity
            if (runningTaskInfo != null) {
                runningActivity = runningTaskInfo.topActivity
                        .getPackageName();
                if ("com.zenlavex.kepler".equals(runningActivity)) {
                    isRunningKepler = true;
                }
            }
        }

        return isScreenOn && NetUtil.checkNet(mContext) == 1 && isRunningKepler;
    }

    /**
     * 判断是否需要再次搜索
     */
    public boolean isSearchAgain() {
        return isSearchAgain;
    }


    /**
     * deviceBind
     */
    private void db(final String uid) {
        new DeviceBind() {

            @Override
            public void onBindResult(String uid, int result, String password, String model) {
                // Results that arrive after exitSearch, or after the search has finished, are
                // dropped.
                if (!isSearching()) {
                    return;
                }
                if (result == 0) {
                    cl(uid, password);
                } else {
                    addFinishCount();
                    if (isFinish()) {
                        callbackSearchFinish();
                        isSearching = false;
                        // The queue check and reset run under the instance lock, so at most one
                        // finishing callback starts the queued search.
                        synchronized (Search.this) {

                            if (isSearchAgain) {
                                isSearchAgain = false;
                                search();
                            }
                        }
                    }
                }

            }
        }.bind(mContext, uid);
    }

    /**
     * 完成任务数量+1
     */
    private void addFinishCount() {
        synchronized (LOCK_SEARCH) {
            mFinishCount++;
        }

    }

    /**
     * clientLogin
     */
    private void cl(final String uid, String password) {
        new ClientLogin() {
            @Override
            public void onLoginResult(String uid, int result, KeplerInfo keplerInfo) {
                if (!isSearching()) {
                    return;
                }
                // Only a successful login goes on to the information query; a failed login counts
                // as finished.
                if (result == 0) {
                    // 登录成功，进行deviceInfo获取
                    di(uid);
                } else {
                    addFinishCount();
                    if (isFinish()) {
                        callbackSearchFinish();
                        isSearching = false;
                        synchronized (Search.this) {
                            if (isSearchAgain) {
                                isSearchAgain = false;
                                search();
                            }
                        }
                    }
                }

            }
        }.login(mContext, uid, password);
    }

    /**
     * query deviceInformation
     */
    private void di(String uid) {
        new DeviceInformation() {

            @Override
            public void onQueryResult(String uid, int result, KeplerInfo keplerInfo) {
                // Every information result is counted and stored whatever its result code, and the
                // info is stored as given, null included.
                addFinishCount();
                mSearchedKeplerInfos.put(uid, keplerInfo);
                if (isFinish()) {
                    callbackSearchFinish();
                    isSearching = false;
                    synchronized (Search.this) {
                        if (isSearchAgain) {
                            isSearchAgain = false;
                            search();
                        }
                    }
                }

            }
        }.query(mContext, uid);
    }


    /**
     * 判断是否搜索结束
     */
    private synchronized boolean isFinish() {
        // Also clears isSearching once the counts match. With 3 uids, 2 == 3 is false and the
        // search keeps running; the third finish gives 3 == 3 and ends it.
        LibLog.d(TAG, "isFinish()-mTotalCount:" + mTotalCount + ",mFinishCount:" + mFinishCount);
        boolean isFinish = mTotalCount == mFinishCount;
        isSearching = !isFinish;
        if (isFinish) {
            LibLog.i(TAG, "search-end");
        }
        return isFinish;
    }


    /**
     * 发送搜索请求
     */
    private void sendSearchMessage() {
        // Removing first keeps at most one delayed search pending; the new message fires after
        // INTERVAL_TIME.
        mHandler.removeMessages(WHAT_SEARCH);
        mHandler.sendEmptyMessageDelayed(WHAT_SEARCH, INTERVAL_TIME);
    }

    // ************************************listener********************************************************************//

    /**
     * 搜索完成的回调
     */
    private void callbackSearchFinish() {
        List<KeplerInfo> keplerInfoList;
        int errorCode;
        // An empty map, for example when every bind failed, is reported as QUERY_NO_DEVICE with an
        // empty list. Otherwise the code is 0 and the infos come in HashMap order.
        int size = mSearchedKeplerInfos.size();
        keplerInfoList = new ArrayList<>(mSearchedKeplerInfos.values());
        errorCode = size == 0 ? KError.QUERY_NO_DEVICE : 0;

        callBack(keplerInfoList, errorCode);
    }

    /**
     * 回调
     */
    private void callBack(List<KeplerInfo> keplerInfoList, int errorCode) {
        // Runs under LOCK_SEARCH, the lock the listener setters also take, so the listener cannot
        // be swapped during the call.
        synchronized (LOCK_SEARCH) {
            if (mOnSearchListener != null) {
                mOnSearchListener.onSearchFinish(keplerInfoList, errorCode);
            }
        }
    }


    /**
     * 注销搜索结果回调监听器
     */
    public void removeSearchListener(OnSearchListener onSearchListener) {
        synchronized (LOCK_SEARCH) {
            // Only the listener currently set is cleared; passing a different one leaves it in
            // place.
            if (mOnSearchListener == onSearchListener) {
                mOnSearchListener = null;
            }
        }

    }

    /**
     * 设置搜索结果回调监听器
     */
    public void setOnSearchListener(OnSearchListener onSearchListener) {
        // A null listener is ignored, so clearing must go through removeSearchListener.
        if (onSearchListener != null) {
            synchronized (LOCK_SEARCH) {
                this.mOnSearchListener = onSearchListener;
            }
        }

    }

    /**
     * 搜索结果回调
     */
    public interface OnSearchListener {

        /**
         * 搜索结束
         *
         * @param keplerInfos KeplerInfo（若error有错误，该列表返回
         *                    null；若无该uid的设备，对应的设备信息为null）
         * @param error       错误码
         */
        void onSearchFinish(List<KeplerInfo> keplerInfos, int error);

    }
}
