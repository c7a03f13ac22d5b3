/*
 * Builds and posts Android status-bar alerts for gas, carbon monoxide, low-battery and countdown
 * reports from known devices, and cancels them again when conditions clear. A single lazily
 * created instance holds one shared Notification.Builder. Each public notify method checks the uid
 * with KeplerInfoDao, fills in localized texts, sets the builder's content intent via getIntent,
 * then hands over to showNotification. showNotification posts under a fresh id from an increasing
 * counter and records that id under a key built from uid and notification type, which the cancel
 * methods later look up. Callers must set the content intent before calling showNotification,
 * because the build happens there.
 */
package com.zenlavex.kepler.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.zenlavex.kepler.MainActivity;
import com.zenlavex.kepler.R;
import com.zenlavex.lib.kepler.constant.GasType;
import com.zenlavex.lib.kepler.constant.KLevel;
import com.zenlavex.lib.kepler.dao.KeplerInfoDao;
import com.zenlavex.lib.kepler.util.LibLog;
import com.zenlavex.lib.kepler.util.PhoneTool;

import java.util.HashMap;
import java.util.Map;

/**
 * 报警通知帮手。
 */
public class NotificationHelper {
    private static final String TAG = NotificationHelper.class.getSimpleName();
    /**
     * Type codes that form the second half of each tracking key and are sent to MainActivity as
     * the alarmType extra; one live notification is kept per uid and code.
     */
    public static final int NOTIFY_GAS = 0;// 可燃气
    public static final int NOTIFY_CO = 1;// 一氧化碳
    public static final int NOTIFY_BATTERY = 2;// 电池监测
    public static final int NOTIFY_COUNTDOWN = 3;// 定时监测
    /**
     * Kept from the first getInstance call; contexts passed to later calls are ignored.
     */
    private Context mContext;
    private static NotificationHelper sNotificationHelper;
    private final KeplerInfoDao mKeplerInfoDao;
    /**
     * One builder is reused for every notification, so each field set on it (ticker, text, content
     * intent, time) carries over until the next call overwrites it.
     */
    private Notification.Builder mBuilder;
    /**
     * 最近创建的通知Id
     */
    private int mNotifyId = 0;
    /**
     * Both maps are keyed by getKey(uid, type); mIds holds the id last posted for that key, which
     * showNotification cancels before reposting and the cancel methods pass to
     * NotificationManager.
     */
    private final Map<String, Notification> mNotifications = new HashMap<String, Notification>();
    private final Map<String, Integer> mIds = new HashMap<String, Integer>();

    private NotificationHelper(Context context) {
        mContext = context;
        mKeplerInfoDao = new KeplerInfoDao(context);
        initNotify();
    }

    /**
     * The fast path skips locking once the instance exists; init re-checks under the class lock,
     * so two threads racing on first use still create only one helper.
     */
    public static NotificationHelper getInstance(Context context) {
        if (sNotificationHelper == null) {
            init(context);
        }
        return sNotificationHelper;
    }

    private static synchronized void init(Context context) {
        if (sNotificationHelper == null) {
            sNotificationHelper = new NotificationHelper(context);
        }
    }

    /**
     * 定时监测。
     *
     * @param startTime 定时开始的时间 单位s
     * @param duration  定时的工作时长，0为结束
     * @param isStart   true 为开始，false为结束
     */
    public void notifyCountdown(String uid, long startTime, int duration, boolean isStart) {
        LibLog.d(TAG, "notifyCountdown()-uid:" + uid + ",time:" + startTime + ",duration:" + duration
                + ",isStart:" + isStart);
        // Uids that KeplerInfoDao does not report as existing produce no notification.
        if (mKeplerInfoDao.isExistUid(uid)) {
            String tickerText;
            if (isStart) {
                tickerText = mContext.getString(R.string.kepler_notify_ticker_cd_set);
            } else {
                tickerText = mContext.getString(R.string.kepler_notify_ticker_cd_finish);
            }
            // The content combines the stored device name with a set or finish phrase; duration is
            // only logged.
            String content = mContext.getString(R.string.kepler_notify_cd_content,
                    getkeplerName(uid),
                    isStart ? mContext.getString(R.string.kepler_notify_cd_set) : mContext.getString(R.string.kepler_notify_cd_finish));
            mBuilder.setAutoCancel(true);
            mBuilder.setContentIntent(getIntent(uid, mNotifyId, 16, NOTIFY_COUNTDOWN));
            // startTime is in seconds, so it is multiplied by 1000 for the builder's millisecond
            // timestamp, e.g. 90 becomes 90000.
            showNotification(uid, tickerText, content, startTime * 1000L, 16, NOTIFY_COUNTDOWN);
        }
    }

    /**
     * 设备电量预警。
     */
    public void notifyLowBattery(String uid, String power, long time) {
        LibLog.d(TAG, "notifyLowBattery()-uid:" + uid + ",power:" + power + ",time:" + time);
        if (mKeplerInfoDao.isExistUid(uid)) {
            String tickerText = mContext.getString(R.string.kepler_notify_ticker_low_battery);
            String content = mContext.getString(R.string.kepler_notify_low_battery_content,
                    getkeplerName(uid),
                    power);
            mBuilder.setAutoCancel(true);
            mBuilder.setContentIntent(getIntent(uid, mNotifyId, 16, NOTIFY_BATTERY));
            showNotification(uid, tickerText, content, time * 1000L, 16, NOTIFY_BATTERY);
        }
    }

    /**
     * 取消低电量提示。
     */
    public void cancelLowBatteryNotification(String uid) {
        // Cancels only when showNotification has recorded this uid and type in both maps;
        // otherwise nothing happens.
        String tag = getKey(uid, NOTIFY_BATTERY);
        if (mNotifications.get(tag) != null && mIds.get(tag) != null) {
            int id = mIds.get(tag);
            cancelNotify(id);
        }
    }


    /**
     * 气体报警。gasType为0时是一氧化碳，否则是可燃气；level为3时是危险。
     */
    public void notifyGas(String uid, int gasType, int value, int level, long time) {
        LibLog.d(TAG, "notifyGas()-uid:" + uid + ",gasType:" + gasType + ",value:" + value
                + ",level:" + level + ",time:" + time);
        if (mKeplerInfoDao.isExistUid(uid)) {
            // Any gasType other than GasType.CO is treated as combustible gas, so the tracking key
            // and alarm type fall back to NOTIFY_GAS.
            int what = gasType == GasType.CO ? NOTIFY_CO : NOTIFY_GAS;
            String desc;
            if (gasType == GasType.CO) {
                desc = level == KLevel.DANGER ? mContext.getString(R.string.kepler_notify_co_danger) : mContext.getString(R.string.kepler_notify_co_abnormal);
            } else {
                desc = level == KLevel.DANGER ? mContext.getString(R.string.kepler_notify_gas_danger) : mContext.getString(R.string.kepler_notify_gas_abnormal);
            }
            // The ticker depends only on whether level equals KLevel.DANGER, while the description
            // also depends on gas type, giving four possible texts.
            String tickerText = level == KLevel.DANGER ? mContext.getString(R.string.kepler_notify_ticker_gas_danger) : mContext.getString(R.string.kepler_notify_ticker_gas_abnormal);
            String content = mContext.getString(R.string.kepler_notify_gas_content,
                    getkeplerName(uid),
                    desc);
            mBuilder.setContentIntent(getIntent(uid, mNotifyId, 32, gasType == GasType.CO ? NOTIFY_CO : NOTIFY_GAS));
            mBuilder.setAutoCancel(true);
            showNotification(uid, tickerText, content, time * 1000L, PendingIntent.FLAG_UPDATE_CURRENT,
                    what);
        }
    }

    /**
     * 取消可燃气提示。
     */
    public void cancelGasNotification(String uid) {
        String tag = getKey(uid, NOTIFY_GAS);
        if (mNotifications.get(tag) != null && mIds.get(tag) != null) {
            int id = mIds.get(tag);
            cancelNotify(id);
        }
    }

    /**
     * 取消一氧化碳提示。
     */
    public void cancelCoNotification(String uid) {
        String tag = getKey(uid, NOTIFY_CO);
        if (mNotifications.get(tag) != null && mIds.get(tag) != null) {
            int id = mIds.get(tag);
            cancelNotify(id);
        }
    }

    /**
     * Runs the same lookup-and-cancel as the single-type methods for the CO, gas and battery keys
     * of one uid; countdown notifications are left in place.
     */
    public void cancelAllNotification(String uid) {
        //取消CO
        String tag = getKey(uid, NOTIFY_CO);
        if (mNotifications.get(tag) != null && mIds.get(tag) != null) {
            int id = mIds.get(tag);
            cancelNotify(id);
        }
        //取消可燃气
        tag = getKey(uid, NOTIFY_GAS);
        if (mNotifications.get(tag) != null && mIds.get(tag) != null) {
            int id = mIds.get(tag);
            cancelNotify(id);
        }
        //取消低电量
        tag = getKey(uid, NOTIFY_BATTERY);
        if (mNotifications.get(tag) != null && mIds.get(tag) != null) {
            int id = mIds.get(tag);
            cancelNotify(id);
        }
    }

    private String getkeplerName(String uid) {
        return mKeplerInfoDao.selKeplerName(uid);
    }

    /**
     * 显示一个通知，同类通知先取消旧的
     */
    private void showNotification(String uid, String tickerText, String content, long time, int flag, int what) {
        if (mContext == null) {
            return;
        }
        mBuilder.setTicker(tickerText);
        mBuilder.setContentTitle(mContext.getString(R.string.kepler_notify_title));
        mBuilder.setContentText(content);
        // DEFAULT_ALL turns on the default sound, vibration and lights for every notification
        // posted here.
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        mBuilder.setWhen(time);

        Notification notification;
        // From Jelly Bean on, build() is used with maximum priority; older platforms use
        // getNotification() with default priority.
        if (PhoneTool.getAndroidSdk(mContext) >= Build.VERSION_CODES.JELLY_BEAN) {
            mBuilder.setPriority(Notification.PRIORITY_MAX);
            notification = mBuilder.build();
        } else {
            mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            notification = mBuilder.getNotification();
        }
        notification.icon = R.drawable.logo;
        // Plain assignment replaces any flags the builder produced, leaving only auto-cancel.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        String tag = getKey(uid, what);
        // Any previous notification for the same uid and type is removed first: a second gas alarm
        // for uid "k1" cancels id 1 stored under key "k1_0", then posts as id 2.
        if (mIds.get(tag) != null) {
            int id = mIds.get(tag);
            nm.cancel(id);
        }
        nm.notify(++mNotifyId, notification);
        mNotifications.put(tag, notification);
        mIds.put(tag, mNotifyId);
    }

    private void showNotify(Notification notification, int id) {
        NotificationManager nm = (NotificationManager) mContext.getSystemService
                (Context.NOTIFICATION_SERVICE);
        nm.notify(id, notification);
    }

    private void cancelNotify(int id) {
        NotificationManager nm = (NotificationManager) mContext.getSystemService
                (Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }

    /**
     * Decodes the logo once as the large icon and marks notifications as not ongoing, so users can
     * swipe them away.
     */
    private void initNotify() {
        Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo);
        mBuilder = new Notification.Builder(mContext);
        mBuilder.setOngoing(false).setLargeIcon(bmp);
    }

    /**
     * Called by the notify methods before showNotification increments mNotifyId, so requestCode
     * and the "id" extra carry the counter value from before this notification is posted.
     */
    private PendingIntent getIntent(String uid, int requestCode, int flags, int alarmType) {
        Intent intent = new Intent(mContext, MainActivity.class);
        //设置标签，避免重复创建相同的 Activity
        //采用intent传递数据
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A time-based action makes each Intent differ under Intent.filterEquals, so
        // PendingIntent.getActivity creates a new entry with this call's extras instead of
        // matching an earlier one.
        intent.setAction("" + System.currentTimeMillis());
        intent.putExtra("uid", uid);
        intent.putExtra("alarmType", alarmType);
        intent.putExtra("id", mNotifyId);
        PendingIntent contentItent = PendingIntent.getActivity(mContext, requestCode, intent, flags);
        LibLog.d(TAG, "getIntent()-uid:" + uid + ",requestCode:" + requestCode + ",flag:" + flags + ",id:" + mNotifyId + ",contentItent:" + contentItent);
        return contentItent;
    }

    /**
     * Concatenates uid, underscore and type code, e.g. uid "k1" with NOTIFY_CO gives "k1_1"; a
     * null uid becomes "null_1".
     */
    private String getKey(String uid, int what) {
        return new StringBuilder(String.valueOf(uid)).append("_").append(what).toString();
    }
}
