/*
 * Process-wide singleton that receives "ca" broadcasts carrying a JSON concentration report and
 * passes each report to the registered KConcentration listeners. The receiver hands the JSON to
 * progress, which parses it in an AsyncTask background step. Then, on the main thread, it calls
 * onGasConcentration, an alarm callback for each gas whose level is not NORMAL, and onSafety when
 * neither level raised an alarm. Listeners are held in a set guarded by LOCK_REPORT, and every
 * add, remove and callback loop takes that lock.
 */
package com.zenlavex.lib.kepler.model.unit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.zenlavex.lib.kepler.bo.GasConcentration;
import com.zenlavex.lib.kepler.constant.GasType;
import com.zenlavex.lib.kepler.constant.KLevel;
import com.zenlavex.lib.kepler.util.BroadcastUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ConcentrationReport {
    /**
     * String constant used as the monitor for every add, remove and iteration of mListeners.
     */
    private static final String LOCK_REPORT = "report";
    /**
     * HashSet of listeners: adding one that is already present has no effect, and callbacks run in
     * no defined order.
     */
    private final Set<KConcentration> mListeners;

    /**
     * 自身单例
     */
    private static ConcentrationReport sConcentrationAlarm;

    /**
     * This null check is unsynchronized, but init repeats it under the class lock, so concurrent
     * first calls still create a single instance.
     */
    public static ConcentrationReport getInstance(Context context) {
        if (sConcentrationAlarm == null) {
            init(context);
        }
        return sConcentrationAlarm;
    }

    private static synchronized void init(Context context) {
        if (sConcentrationAlarm == null) {
            sConcentrationAlarm = new ConcentrationReport(context);
        }
    }

    /**
     * The receiver is registered with the context given on first use; later getInstance calls
     * ignore their context.
     */
    private ConcentrationReport(Context context) {
        // mReceiver is set by its field initializer, which runs before this constructor body. The
        // receiver is unregistered first, then registered for the "ca" action built with a null
        // uid.
        BroadcastUtil.unregisterBroadcast(mReceiver, context);
        BroadcastUtil.recBroadcast(mReceiver, context, BroadcastUtil.getAction(null, "ca"));
        mListeners = new HashSet<>();
    }

    /**
     * 设置监听回调
     *
     * @param kConcentration
     */
    public void setKConcentrationListener(KConcentration kConcentration) {
        // Add and remove take the same lock as the callback loops, so another thread cannot change
        // the set while it is being iterated.
        synchronized (LOCK_REPORT) {
            mListeners.add(kConcentration);
        }
    }

    /**
     * 移除监听回调
     */
    public void removeKConcentrationListener(KConcentration kConcentration) {
        synchronized (LOCK_REPORT) {
            mListeners.remove(kConcentration);
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String json = intent.getStringExtra("json");
            progress(json);
        }
    };

    /**
     * 浓度处理
     *
     * @param json 浓度广播里面的json
     */
    private void progress(final String json) {
        // Each broadcast starts its own AsyncTask: parsing happens in the background and the
        // callbacks run in onPostExecute.
        new AsyncTask<Void, Void, GasConcentration>() {
            @Override
            protected GasConcentration doInBackground(Void... params) {
                GasConcentration gasConcentration = null;
                try {
                    // All six keys are required. A missing key or malformed JSON throws, the
                    // result stays null, and no listener is called for this report.
                    JSONObject jsonObject = new JSONObject(json);
                    String uid = jsonObject.getString("UID");
                    int gasValue = jsonObject.getInt("GASValue");
                    int gasLevel = jsonObject.getInt("GASLevel");
                    int coValue = jsonObject.getInt("COValue");
                    int coLevel = jsonObject.getInt("COLevel");
                    int time = jsonObject.getInt("Time");
                    gasConcentration = new GasConcentration();
                    gasConcentration.setUid(uid);
                    gasConcentration.setGasValue(gasValue);
                    gasConcentration.setGasLevel(gasLevel);
                    gasConcentration.setCoValue(coValue);
                    gasConcentration.setCoLevel(coLevel);
                    gasConcentration.setTime(time);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return gasConcentration;
            }

            protected void onPostExecute(GasConcentration gasConcentration) {
                // Callbacks come in a fixed order: the full reading first, then the gas alarm,
                // then the CO alarm, then the safety check. For example, a gas level that is not
                // NORMAL with a NORMAL CO level gives onGasConcentration, then onGasAlarm, and no
                // onSafety.
                if (gasConcentration != null && mListeners != null) {
                    callBackGasConcentration(gasConcentration);
                    /**报警也分可燃气体报警和一氧化碳报警*/
                    int gasLevel = gasConcentration.getGasLevel();
                    int coLevel = gasConcentration.getCoLevel();
                    String uid = gasConcentration.getUid();
                    long time = gasConcentration.getTime();
                    // Each alarm carries the value and level of that one gas, plus the report's
                    // UID and time.
                    if (gasLevel != KLevel.NORMAL) {
                        callBackAlarm(uid, GasType.GAS, gasConcentration.getGasValue(), gasLevel, time);
                    }
                    if (coLevel != KLevel.NORMAL) {
                        callBackAlarm(uid, GasType.CO, gasConcentration.getCoValue(), coLevel, time);
                    }
                    checkAlarm(gasConcentration);
                }
            }
        }.execute();
    }

    /**
     * 检测是否要回调安全
     *
     * @param gasConcentration 浓度实例
     */
    private void checkAlarm(GasConcentration gasConcentration) {
        if (gasConcentration != null) {
            // Safety is reported only when both levels are 1, as any other level has raised its
            // alarm. Example: gas 1 and CO 2 give 2, so only the CO alarm fires. Levels 1 and 0
            // raise the alarm for the 0 and no safety.
            int status = Math.max(gasConcentration.getCoLevel(), gasConcentration.getGasLevel());
            if (status == KLevel.NORMAL && Math.min(gasConcentration.getCoLevel(), gasConcentration.getGasLevel()) == KLevel.NORMAL) {
                callBackSafety(gasConcentration.getUid());
            }
        }
    }

    /**
     * 回调安全状态
     */
    private void callBackSafety(String uid) {
        // Listeners are called while the lock is held, so a listener that blocks also holds up
        // adding, removing and the next report's callbacks.
        synchronized (LOCK_REPORT) {
            Iterator<KConcentration> iterator = mListeners.iterator();
            KConcentration next;
            while (iterator.hasNext()) {
                next = iterator.next();
                next.onSafety(uid);
            }
        }
    }

    /**
     * 回调浓度信息
     *
     * @param gasConcentration 浓度实例
     */
    private void callBackGasConcentration(GasConcentration gasConcentration) {
        synchronized (LOCK_REPORT) {
            KConcentration next;
            Iterator<KConcentration> iterator = mListeners.iterator();
            while (iterator.hasNext()) {
                next = iterator.next();
                next.onGasConcentration(gasConcentration);
            }
        }
    }

    /**
     * 回调报警信息
     *
     * @param gasType 气体类型
     * @param gas     被检测的气体
     * @param status  状态
     */
    private void callBackAlarm(String uid, int gasType, int gas, int status, long time) {
        synchronized (LOCK_REPORT) {
            KConcentration next;
            Iterator<KConcentration> iterator = mListeners.iterator();
            while (iterator.hasNext()) {
                next = iterator.next();

                // Any gas type other than GasType.CO is reported through onGasAlarm.
                if (gasType == GasType.CO) {
                    next.onCoAlarm(uid, gas, status, time);
                } else {
                    next.onGasAlarm(uid, gas, status, time);
                }
            }
        }
    }

    /**
     * 浓度广播接口
     */
    public interface KConcentration {

        /**
         * 浓度安全回调接口
         */
        void onSafety(String uid);

        /**
         * 浓度信息
         *
         * @param gasConcentration 可燃气体和一氧化碳的浓度信息
         */
        void onGasConcentration(GasConcentration gasConcentration);

        /**
         * 一氧化碳报警信息
         *
         * @param coValue 一氧化碳浓度
         * @param coLevel 一氧化碳报警等级
         */
        void onCoAlarm(String uid, int coValue, int coLevel, long time);

        /**
         * 可燃气体报警信息
         *
         * @param gasValue 可燃气体浓度
         * @param gasLevel 可燃气体报警等级
         */
        void onGasAlarm(String uid, int gasValue, int gasLevel, long time);
    }
}
