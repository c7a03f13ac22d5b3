/*
 * Runs as a background service that turns device reports into user-facing alerts and keeps the
 * devices' clocks in step with the phone. onCreate registers the service as a listener with the
 * concentration, battery and countdown reporters. Their callbacks go to NotificationHelper and
 * post EventBus events so open screens refresh. Each start command and each screen-open logs in to
 * the devices; only after a start command does a successful login trigger timeSetting, which looks
 * up the phone's time zone and sends it to the devices. onDestroy unregisters and immediately
 * starts the service again.
 */
package com.zenlavex.kepler.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import com.zenlavex.kepler.bo.MyTimeZone;
import com.zenlavex.kepler.event.MessageEvent;
import com.zenlavex.kepler.event.RefreshAlarmEvent;
import com.zenlavex.kepler.notification.NotificationHelper;
import com.zenlavex.kepler.util.DateUtil;
import com.zenlavex.kepler.util.TimeZoneUtil;
import com.zenlavex.lib.kepler.bo.GasConcentration;
import com.zenlavex.lib.kepler.bo.KeplerInfo;
import com.zenlavex.lib.kepler.constant.GasType;
import com.zenlavex.lib.kepler.constant.KLevel;
import com.zenlavex.lib.kepler.core.KService;
import com.zenlavex.lib.kepler.data.NotiCoLevel;
import com.zenlavex.lib.kepler.data.NotiGasLevel;
import com.zenlavex.lib.kepler.model.LoginKepler;
import com.zenlavex.lib.kepler.model.TimeSettings;
import com.zenlavex.lib.kepler.model.unit.BatteryReport;
import com.zenlavex.lib.kepler.model.unit.ConcentrationReport;
import com.zenlavex.lib.kepler.model.unit.Countdown;
import com.zenlavex.lib.kepler.util.BroadcastUtil;
import com.zenlavex.lib.kepler.util.LibLog;
import com.zenlavex.lib.kepler.util.StringUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

public class KeplerService extends KService implements ConcentrationReport.KConcentration, BatteryReport.KBatteryListener, Countdown.OnCountDownListener {

    private NotificationHelper mNotificationHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        LibLog.log();
        mNotificationHelper = NotificationHelper.getInstance(this);
        ConcentrationReport.getInstance(this).setKConcentrationListener(this);
        BatteryReport.getInstance(this).setKBatteryListener(this);
        Countdown.getInstance(this).addCountDownListener(this);
    }

    /**
     * 登陆Kepler。
     */
    private void login(final Context context, final boolean onStartService) {
        LoginKepler login = new LoginKepler(context);
        login.setOnLoginListener(new LoginKepler.LoginListener() {

            @Override
            public void onLoginSuccess(List<KeplerInfo> keplerInfos) {
                BroadcastUtil.sendBroadcast(context, new Intent("loginSuccess"));
                if (onStartService) {
                    timeSetting();
                }
            }

            @Override
            public void onLoginFinish() {

            }

            @Override
            public void onKeplerEmpty() {

            }
        });
        login.login();
    }

    private void timeSetting() {
        // The zone lookup runs off the main thread in doInBackground; onPostExecute, on the main
        // thread, sends the result through TimeSettings.
        new AsyncTask<Void, Void, MyTimeZone>() {

            @Override
            protected MyTimeZone doInBackground(Void... voids) {
                List<MyTimeZone> myTimeZone = TimeZoneUtil.getZones(KeplerService.this);
                //手机当前的时区id
                String phoneId = TimeZoneUtil.getTzId(context);
                // An empty id from TimeZoneUtil falls back to DateUtil's default id, so a match is
                // still attempted.
                if (StringUtil.isEmpty(phoneId)) {
                    phoneId = DateUtil.getTimeZoneIdDefault();
                }
                int timeZoneSize = myTimeZone.size();
                MyTimeZone phoneTimeZone = null;
                // Takes the first entry whose id equals the phone id exactly; with no match, null
                // is returned.
                for (int i = 0; i < timeZoneSize; i++) {
                    MyTimeZone timeZoneTemp = myTimeZone.get(i);
                    if (timeZoneTemp.getId().equals(phoneId)) {
                        phoneTimeZone = timeZoneTemp;
                        break;
                    }
                }
                return phoneTimeZone;
            }

            @Override
            protected void onPostExecute(MyTimeZone timeZone) {
                // Without a matching zone, nothing is sent to the devices and only an error is
                // logged.
                if (timeZone == null) {
                    LibLog.e("KService", "timeSetting()-timeZone == null");
                    return;
                }
                new TimeSettings(KeplerService.this) {

                    @Override
                    public void onTimeSettingResult(int result) {
                        LibLog.i("KService", "onTimeSettingResult()-TimeSetting finish.result:" + result);
                    }
                }.timeSetting(timeZone.getTimeZoneInt(), timeZone.getDaylight());
            }
        }.execute();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        login(this, true);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public final void onBattery(String uid, String power, long time) {
        // An empty power string is ignored; otherwise BatteryReport.isLowBattery decides between
        // posting the warning plus a MessageEvent and clearing any existing warning.
        if (!StringUtil.isEmpty(power)) {
            if (BatteryReport.isLowBattery(power)) {
                mNotificationHelper.notifyLowBattery(uid, power, time);
                noticeRefreshMessage();//刷新电量提示
            } else {//停止提醒
                mNotificationHelper.cancelLowBatteryNotification(uid);
            }
        }
    }

    /**
     * 可燃气报警回调，等级变化时才通知。
     */
    @Override
    public final void onGasAlarm(String uid, int gasValue, int gasLevel, long time) {
        // Compares against the level last notified for this uid: stored 2 and reported 2 stays
        // silent, while reported 3 notifies and then stores 3. The level is saved only after the
        // notification and events are sent.
        boolean isChange = gasLevel != NotiGasLevel.getNotiGasLevel(context, uid);
        if (isChange) {
            mNotificationHelper.notifyGas(uid, GasType.GAS, gasValue, gasLevel, time);
            noticeRefreshAlarm(uid, GasType.GAS);
            noticeRefreshMessage();
            NotiGasLevel.setNotiGasLevel(context, uid, gasLevel);
        }
    }

    /**
     * 一氧化碳报警回调，等级变化时才通知。
     */
    @Override
    public final void onCoAlarm(String uid, int coValue, int coLevel, long time) {
        // Same change check as onGasAlarm, but against the separately stored CO level, so gas and
        // CO alarms for one uid do not suppress each other.
        boolean isChange = coLevel != NotiCoLevel.getNotiCoLevel(context, uid);
        if (isChange) {
            mNotificationHelper.notifyGas(uid, GasType.CO, coValue, coLevel, time);
            noticeRefreshAlarm(uid, GasType.CO);
            noticeRefreshMessage();
            NotiCoLevel.setNotiCoLevel(context, uid, coLevel);
        }
    }

    @Override
    public final void onSafety(String uid) {
    }

    @Override
    public final void onGasConcentration(GasConcentration gasConcentration) {
//        level: 1-正常   2-异常   3-危险
        if (gasConcentration != null) {
            String uid = gasConcentration.getUid();
            // Each gas type clears its own notification independently once its level returns to
            // KLevel.NORMAL.
            if (gasConcentration.getCoLevel() == KLevel.NORMAL) {
                mNotificationHelper.cancelCoNotification(uid);
            }
            if (gasConcentration.getGasLevel() == KLevel.NORMAL) {
                mNotificationHelper.cancelGasNotification(uid);
            }
        }
    }

    @Override
    public void onScreenOpen() {
        login(this, false);
    }

    /**
     * 定时开始回调。
     *
     * @param uid       KId。
     * @param startTime 定时开始的时间 单位s
     * @param duration  定时的工作时长
     */
    @Override
    public void onCountDownStart(String uid, long startTime, int duration) {
        // The start callback posts only the notification, while onCountDownFinish also posts a
        // MessageEvent.
        mNotificationHelper.notifyCountdown(uid, startTime, duration, true);
    }

    /**
     * 定时结束回调。
     *
     * @param uid       KId。
     * @param startTime 定时开始的时间 单位s
     * @param duration  定时的工作时长
     */
    @Override
    public void onCountDownFinish(String uid, long startTime, int duration) {
        mNotificationHelper.notifyCountdown(uid, startTime, duration, false);
        noticeRefreshMessage();
    }

    private void noticeRefreshMessage() {
        EventBus.getDefault().post(new MessageEvent());
    }

    private void noticeRefreshAlarm(String uid, int gasType) {
        // The event carries the uid and gas type so subscribers can refresh that alarm; its third
        // argument is always false here.
        EventBus.getDefault().post(new RefreshAlarmEvent(uid, gasType, false));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LoginBinder whose getKeplerService hands the client this service
        // instance directly.
        return new LoginBinder();
    }

    /**
     * After unregistering, startService requests a fresh instance, whose onCreate registers the
     * listeners again and whose onStartCommand logs in again.
     */
    @Override
    public void onDestroy() {
        // The reporters from onCreate stop calling this instance; the restarted one registers.
        ConcentrationReport.getInstance(this).removeKConcentrationListener(this);
        BatteryReport.getInstance(this).removeKBatteryListener(this);
        super.onDestroy();
        //重启
        startService(new Intent(this, KeplerService.class));
    }

    public class LoginBinder extends Binder {

        public KeplerService getKeplerService() {
            return KeplerService.this;
        }
    }
}
