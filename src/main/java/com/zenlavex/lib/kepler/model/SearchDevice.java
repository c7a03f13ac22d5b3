/*
 * Wraps a LAN device search with screen, network and foreground checks, and reports the results to
 * one listener. The single instance, built from the first context given to getInstance, creates
 * its SearchLanKepler and registers itself for network changes. startSearch cancels any running
 * search, then either starts the LAN search with this object as its listener or reports null at
 * once. onSearchResult passes the list on. On a network change, a running search is restarted when
 * the checks pass.
 */
package com.zenlavex.lib.kepler.model;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.zenlavex.lib.kepler.bo.KeplerInfo;
import com.zenlavex.lib.kepler.model.unit.SearchLanKepler;
import com.zenlavex.lib.kepler.util.LibLog;
import com.zenlavex.lib.kepler.util.NetUtil;

import java.util.List;

@Deprecated
public class SearchDevice implements SearchLanKepler.SearchListener, NetChangeHelper.OnNetChangedListener {
    private static final String TAG = SearchDevice.class.getSimpleName();
    private static SearchDevice sSearchDevice;
    private static final int WHAT_SEARCH = 0;
    private Context mContext;
    private final SearchLanKepler mSearchLanKepler;
    private OnSearchKeplerListener mOnSearchKeplerListener;
    /**
     * Main-looper handler that starts a search when it receives WHAT_SEARCH.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_SEARCH){
                LibLog.d(TAG,"handleMessage()-start search");
                startSearch();
            }
        }
    };

    public static final SearchDevice getInstance(Context context) {
        if (sSearchDevice == null) {
            init(context);
        }
        return sSearchDevice;
    }

    private static synchronized void init(Context context) {
        if (sSearchDevice == null) {
            sSearchDevice = new SearchDevice(context);
        }
    }

    private SearchDevice(Context context) {
        mContext=context;
        mSearchLanKepler = new SearchLanKepler(context);
        // Registration happens once, while the instance is built, and this class never undoes it.
        NetChangeHelper.getInstance(context).doCheck(this);
    }

    /**
     * 开始查找符合条件的网关设备
     */
    public void startSearch() {
        // Cancelling first means a new search replaces one already running rather than running
        // beside it.
        stopSearch();
        if (isCanSearch()) {
            mSearchLanKepler.search(this);
        }else{
            // When the checks fail, the listener gets null rather than an empty list.
            callBack(null);
        }
    }

    /**
     * Same three conditions as Search.isCanSearch: screen on, network check of 1, and
     * "com.zenlavex.kepler" on top.
     */
    private boolean isCanSearch() {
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
     * 停止查找符合条件的网关设备
     */
    public void stopSearch() {
        if (mHandler!=null){
            mHandler.removeMessages(WHAT_SEARCH);
        }
        mSearchLanKepler.cancel();
    }

    /**
     * 是否正在搜索
     */
    public boolean isSearching(){
        // Reports SearchLanKepler's own state; this class keeps no searching flag of its own.
        return mSearchLanKepler!=null&&mSearchLanKepler.isSearching();
    }

    /**
     * 搜索到的network设备信息列表
     *
     * @param keplerInfos 网关设备信息列表
     */
    @Override
    public final void onSearchResult(List<KeplerInfo> keplerInfos) {
        LibLog.d(TAG, "onSearchResult()-keplerInfos:" + keplerInfos);
        callBack(keplerInfos);
        // Any pending search message is dropped once a result arrives.
        mHandler.removeMessages(WHAT_SEARCH);

    }


    @Override
    public void onNetChanged() {
        LibLog.d(TAG,"onNetChanged()");
        // Only a search that is already running is restarted; with none running, a network change
        // starts nothing.
        if (isCanSearch()&&isSearching()){
            startSearch();
        }
    }

    /**
     * Replaces any earlier listener, since only one is held.
     */
    public synchronized void setSearchListener(OnSearchKeplerListener searchSuccessListener) {
        LibLog.d(TAG, "setSearchListener()-searchSuccessListener:" + searchSuccessListener);
        mOnSearchKeplerListener = searchSuccessListener;
    }

    public synchronized void removeSearchListener(OnSearchKeplerListener searchSuccessListener) {
    }

    public interface OnSearchKeplerListener {
        void onSearchFinish(List<KeplerInfo> keplerInfos);
    }

    private void callBack(List<KeplerInfo> keplerInfos) {
        LibLog.d(TAG, "callBack()-mOnSearchKeplerListener:" + mOnSearchKeplerListener);
        if (mOnSearchKeplerListener != null) {
            mOnSearchKeplerListener.onSearchFinish(keplerInfos);
        }
    }
}
