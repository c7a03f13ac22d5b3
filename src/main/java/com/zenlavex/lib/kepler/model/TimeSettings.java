/*
 * Sends a time-zone and daylight-saving setting to every stored device that is online, and reports
 * one combined result to a subclass. timeSetting reads all uids from KeplerInfoDao on a background
 * thread and keeps the online ones in mUids. Back on the main thread, it sends the setting to each
 * of them with the same timestamp. Each device result records any success and removes that uid
 * from mUids; when mUids is empty, the success count is compared with the total to choose the
 * result.
 */
package com.zenlavex.lib.kepler.model;

import android.content.Context;
import android.os.AsyncTask;

import com.zenlavex.lib.kepler.constant.KError;
import com.zenlavex.lib.kepler.dao.KeplerInfoDao;
import com.zenlavex.lib.kepler.data.KOnline;
import com.zenlavex.lib.kepler.model.unit.TimeSetting;
import com.zenlavex.lib.kepler.util.LibLog;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class TimeSettings {
    private static final String TAG = TimeSettings.class.getSimpleName();

    /**
     * Uids still waiting for a result. The set empties as results arrive, so its size at send time
     * is saved in mTotalCount.
     */
    private volatile Set<String> mUids = new HashSet<String>(); //需要同步的uid集合
    private volatile int mTotalCount; //本次需要同步的uid总数
    private Context mContext;

    public TimeSettings(Context context) {
        this.mContext = context;
    }

    /**
     * Uids whose setting returned 0.
     */
    private volatile Set<String> mSuccessUids = new HashSet<String>();

    /**
     * 同步设备时区
     */
    public void timeSetting(final int timeZone, final int dst) {
        LibLog.i(TAG, "timeSetting()-start timeSetting.timeZone:" + timeZone + ",dst:" + dst);
        new AsyncTask<Void, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(Void... params) {
                // Both sets are cleared on the background thread before the new uid list is read.
                mUids.clear();
                mSuccessUids.clear();
                KeplerInfoDao keplerInfoDao = new KeplerInfoDao(mContext);
                List<String> uids = keplerInfoDao.selAllUids();
                if (uids == null || uids.isEmpty()) {
                    return uids;
                }
                int size = uids.size();
                for (int i = 0; i < size; i++) {
                    String uid = uids.get(i);
                    // 根据在线状态
                    if (KOnline.isOnline(mContext, uid)) {
                        // mUids is a set, so a uid listed twice is sent once and counted once.
                        mUids.add(uid);
                    } else {
                        LibLog.w(TAG, "timeSetting()-uid:" + uid + " is offline,cannot sync timezone.");
                    }
                }
                return uids;
            }

            @Override
            protected void onPostExecute(List<String> uids) {
                // With no online device nothing is sent: the result is 0 if no device is stored at
                // all, and OFFLINE if devices are stored but none is online.
                if (mUids == null || mUids.isEmpty()) {
                    if (uids == null || uids.isEmpty()) {
                        // 该用户原本没有网关设备
                        onTimeSettingResult(0);
                    } else {
                        // 没有网关设备在线
                        onTimeSettingResult(KError.OFFLINE);
                    }
                } else {
                    // Seconds since the epoch, taken once so that every device gets the same time.
                    long time = System.currentTimeMillis() / 1000;
                    mTotalCount = mUids.size();
                    Iterator<String> it = mUids.iterator();
                    String uid;
                    while (it.hasNext()) {
                        uid = it.next();
                        // The zone is sent doubled; for example, 8 becomes 16.
                        setTime(uid, timeZone * 2, dst, time);
                    }
                }

            }
        }.execute();
    }

    /**
     * 发送时区dst
     *
     * @param time 本次修改的时间
     */
    private void setTime(String uid, int timeZone, int dst, long time) {
        new TimeSetting() {

            @Override
            public void onResult(String uid, int result) {
                LibLog.d(TAG, "onResult()-uid:" + uid + ",result:" + result);
                if (result == 0) {
                    mSuccessUids.add(uid);
                }
                if (isFinish(uid)) {
                    int successCount = mSuccessUids.size();
                    int totalCount = mTotalCount;
                    // With 3 devices, 2 successes give PARTIAL_SUCCESS, 3 successes give 0, and
                    // none gives TIMESETTING_FAIL.
                    if (successCount < totalCount && successCount > 0) {
                        onTimeSettingResult(KError.PARTIAL_SUCCESS);
                    } else if (successCount >= totalCount) {
                        onTimeSettingResult(0);
                    } else {
                        onTimeSettingResult(KError.TIMESETTING_FAIL);
                    }
                }
            }

        }.syncTimeZone(mContext, uid, timeZone, dst, time);
    }

    /**
     * 判断是否完成
     */
    private boolean isFinish(String completeUid) {
        // The uid is removed whether or not it succeeded, so a failure also moves the run toward
        // its end.
        mUids.remove(completeUid);
        return mUids.isEmpty();
    }

    /**
     * 结果回调
     */
    public abstract void onTimeSettingResult(int result);
}
