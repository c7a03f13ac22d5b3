/*
 * Runs the flow that puts a device on Wi-Fi. config stores the SSID and password, checks that the
 * phone is on Wi-Fi, starts FTC_Service transmitting the credentials, and repeats that check every
 * 10 s through WHAT_CONFIG. Eighteen seconds after config, WHAT_DO_QA starts two searches, Search
 * and SearchDevice; this class listens to both and reports through doResult only after both have
 * finished. Every result goes through callBack, which clears all pending messages and calls the
 * AddKeplerListener unless cancel() has run.
 */
package com.zenlavex.lib.kepler.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenlavex.config.EasyLinkConstants;
import com.zenlavex.config.EasyLinkWifiManager;
import com.zenlavex.config.service.FTC_Listener;
import com.zenlavex.config.service.FTC_Service;
import com.zenlavex.lib.kepler.bo.KeplerInfo;
import com.zenlavex.lib.kepler.constant.KError;
import com.zenlavex.lib.kepler.util.LibLog;
import com.zenlavex.lib.kepler.util.NetUtil;

import java.net.Socket;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @category 配置Kepler
 */
public class ConfigKepler implements Search.OnSearchListener, SearchDevice.OnSearchKeplerListener {
    /**
     * A String literal is one shared object, so LOCK is a single monitor across all instances,
     * guarding bSearch and bSearchDevice.
     */
    private static final String LOCK = "configLock";
    private final static String TAG = ConfigKepler.class.getSimpleName();
    private static final int WHAT_DO_QA = 1;//开始QA配置
    /**
     * Measured from config(): the checks run at about 0 s and 10 s, the search starts at 18 s, and
     * the checks keep repeating every 10 s until a result clears the handler.
     */
    private static final int TIME_SEARCH_AFTER_CONFIG = 18 * 1000;//QA配置之后开始搜索的时间
    private static final int WHAT_STOP_QA = 2;
    private static final int WHAT_CONFIG = 3;
    private static final int TIME_CONFIG = 10 * 1000;
    private FTC_Service ftcService = null;
    private EasyLinkWifiManager mWifiManager = null;
    /**
     * Static, and overwritten by each new instance's constructor with the current Wi-Fi IP; it is
     * passed to every transmission.
     */
    public static int ipAddr = 0;
    public volatile boolean isCalled2 = false;
    private Context mContext;
    private volatile boolean mIsCancelConfig = false;
    private AddKeplerListener mAddKeplerListener;
    private volatile String ssid;
    private volatile String wifiPassword;
    /**
     * Both flags are set false by doSearch. Each search's finish callback sets its own flag back
     * to true, and doResult runs only in the callback that finds the other flag already true.
     */
    private volatile boolean bSearch = true;
    private volatile boolean bSearchDevice = true;
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // After cancel(), nothing queued is acted on, including messages posted before the
            // flag was set.
            if (mHandler != null && (!mIsCancelConfig)) {
                switch (msg.what) {
                    case WHAT_DO_QA:
                        doSearch();
                        break;
                    case WHAT_STOP_QA:
                        stopQa();
                        break;
                    case WHAT_CONFIG:
                        try {
                            doConfig();
                        } catch (Exception e) {
                            e.printStackTrace();
                            callBack(-1, null);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };
    private FTC_Listener ftc_Listener = new FTC_Listener() {

        @Override
        public void isSmallMTU(int MTU) {
        }

        @Override
        public void onFTCfinished(Socket s, String data) {
            LibLog.i(TAG, "onFTCfinished()-data:" + data);
            // A reply whose JSON lacks N throws JSONException and is only logged; a valid reply is
            // stored by device name, replacing any earlier entry with the same name.
            if (data != null && (!"".equals(data))) {
                try {
                    JSONObject dataJson = new JSONObject(data);
                    String deviceName = dataJson.getString("N");
                    EasyLinkConstants.findedDevicesList.put(deviceName,
                            data);
                    EasyLinkConstants.findedDevicesSocketList.put(deviceName, s);
                    //成功进行wifi配对
                    Message msg = new Message();
                    msg.what = 11;
                    mHandler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public ConfigKepler(Context context) {
        mContext = context;
        getWiFiManagerInstance();
    }

    /**
     * 配置Kepler.
     *
     * @param ssid           wifi的SSID
     * @param wifiPassword   wifi的密码
     * @param addKeplerListener 回调
     */
    public void config(String ssid, String wifiPassword, AddKeplerListener addKeplerListener) {
        this.ssid = ssid;
        this.wifiPassword = wifiPassword;
        mAddKeplerListener = addKeplerListener;
        LibLog.d(TAG, "config()-ssid:" + ssid);
        if (mHandler != null) {
            // Clears an earlier config's timers, so a second call restarts the 18 s and 10 s
            // schedules.
            mHandler.removeCallbacksAndMessages(null);
        }
        mIsCancelConfig = false;
        if (ssid != null && ssid.length() != 0) {
            try {
                // Scheduled first, so that a failed doConfig's callBack removes it again.
                mHandler.sendEmptyMessageDelayed(WHAT_DO_QA, TIME_SEARCH_AFTER_CONFIG);
                doConfig();
            } catch (Exception e1) {
                e1.printStackTrace();
                callBack(-1, null);
            }
        } else {
            LibLog.e(TAG, "config()-ssid:" + ssid);
            callBack(KError.SSID_EMPTY, null);
        }
    }

    private void doConfig() throws Exception {
        int netStatus = NetUtil.checkNet(mContext);
        // A checkNet result of 1 passes; -1 maps to NET_NOT_CONNECT and anything else to
        // NET_NOT_WIFI. Either failure ends the whole config through callBack, which also drops
        // the queued search.
        if (netStatus != 1) {
            LibLog.e(TAG, "config()-Current net is not wifi.please connect wifi.");
            int result;
            if (netStatus == -1) {
                result = KError.NET_NOT_CONNECT;
            } else {
                result = KError.NET_NOT_WIFI;
            }
            callBack(result, null);
        } else {
            sendPacketData2();
            // Each pass queues the next one 10 s later, replacing any that is queued. Because
            // sendPacketData2 flips the transmission, it is on for one pass and stopped for the
            // next.
            mHandler.removeMessages(WHAT_CONFIG);
            mHandler.sendEmptyMessageDelayed(WHAT_CONFIG, TIME_CONFIG);
        }
    }

    /**
     * QA配置当前连接的Wifi
     *
     * @param wifiPassword   wifi的密码
     * @param addKeplerListener 回调
     */
    public void configCurrentWifi(String wifiPassword, AddKeplerListener addKeplerListener) {
        // Uses a fresh EasyLinkWifiManager; a null or empty SSID from it ends in KError.SSID_EMPTY
        // through config.
        String ssid = new EasyLinkWifiManager(mContext).getCurrentSSID();
        config(ssid, wifiPassword, addKeplerListener);
    }

    /**
     * 取消配置
     */
    public void cancel() {
        // While the flag is set, neither doResult nor callBack reaches the listener; the next
        // config() clears the flag again.
        mIsCancelConfig = true;
        stopPacketData2();
        stopQa();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        Search.getInstance(mContext).removeSearchListener(this);
        LibLog.d(TAG, "cancel()-mIsCancelConfig:" + mIsCancelConfig);
    }


    @Override
    public void onSearchFinish(List<KeplerInfo> keplerInfos, int errorCode) {
        LibLog.d(TAG, "onSearchFinish()-keplerInfos:" + keplerInfos + ",errorCode:" + errorCode);
        // While Search reports isSearchAgain, this result is ignored and bSearch stays false, so
        // only the last run can complete the pair.
        if (!Search.getInstance(mContext).isSearchAgain()) {
            setSearchStatus(true);
            if (isSearchDeviceFinish()) {
                doResult(keplerInfos, errorCode);
            }
        } else {
            LibLog.d(TAG, "onSearchFinish()-搜索结束，再进行搜索，本次搜索结果不处理。");
        }
    }

    @Override
    public void onSearchFinish(List<KeplerInfo> keplerInfos) {
        setSearchDeviceStatus(true);
        if (isSearchFinish()) {
            // A null list from SearchDevice becomes KError.QUERY_NO_DEVICE; an empty list still
            // reports 0.
            doResult(keplerInfos, keplerInfos == null ? KError.QUERY_NO_DEVICE : 0);
        }
    }

    private void setSearchStatus(boolean status) {
        synchronized (LOCK) {
            bSearch = status;
        }
    }

    private boolean isSearchFinish() {
        synchronized (LOCK) {
            return bSearch;
        }
    }

    private void setSearchDeviceStatus(boolean status) {
        synchronized (LOCK) {
            bSearchDevice = status;
        }
    }

    private boolean isSearchDeviceFinish() {
        synchronized (LOCK) {
            return bSearchDevice;
        }
    }

    private void doResult(List<KeplerInfo> keplerInfos, int errorCode) {
        // Stops the 10 s config loop before reporting, and the transmission is then stopped as
        // well.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        try {
            stopPacketData2();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mIsCancelConfig) {
            LibLog.e(TAG, "doResult()-cancel config");
        } else {
            callBack(errorCode, keplerInfos);
        }
    }

    private void doSearch() {
        boolean isSearching = Search.getInstance(mContext).isSearching();
        LibLog.d(TAG, "doSearch()-isSearching:" + isSearching);
        // Both flags go false before either search starts, so a finish callback from this round
        // waits for the other one.
        setSearchDeviceStatus(false);
        setSearchStatus(false);
        Search.getInstance(mContext).stopSearch();
        Search.getInstance(mContext).search();
        Search.getInstance(mContext).setOnSearchListener(this);
        SearchDevice searchDevice = SearchDevice.getInstance(mContext);
        searchDevice.setSearchListener(this);
        // SearchDevice is restarted only when it is idle; if it is already running, its pending
        // finish still completes the pair.
        if (!searchDevice.isSearching()) {
            searchDevice.stopSearch();
            searchDevice.startSearch();
        } else {
            LibLog.w(TAG, "doSearch()-Doing qa...");
        }
    }


    private void stopQa() {
    }

    /**
     * 开始QA配置wifi
     *
     * @throws Exception
     */
    private void sendPacketData2() throws Exception {
        // The first call starts transmitting, and a call while transmitting stops it instead. Any
        // Exception from FTC_Service is caught here and the flag reset, so no Exception reaches
        // doConfig's caller.
        if (!isCalled2) {
            isCalled2 = true;
            try {
                ftcService = FTC_Service.getInstence();
                ftcService.transmitSettings(ssid, wifiPassword, ipAddr, ftc_Listener);
            } catch (Exception e) {
                e.printStackTrace();
                stopPacketData2();
            }
        } else {
            stopPacketData2();
        }
    }

    private void stopPacketData2() {
        // The isCalled2 check means repeated stops from doResult and cancel call stopTransmitting
        // at most once per start; failures there are only logged.
        if (isCalled2) {
            isCalled2 = false;
            try {
                ftcService.stopTransmitting();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private EasyLinkWifiManager getWiFiManagerInstance() {
        if (mWifiManager == null) {
            mWifiManager = new EasyLinkWifiManager(mContext);
            ipAddr = mWifiManager.getCurrentIpAddressConnectedInt();
        }
        return mWifiManager;
    }

    /**
     * Clearing every message makes the result final, so no further config pass or search start
     * follows; a later config() starts again from scratch.
     */
    private void callBack(int result, List<KeplerInfo> keplerInfos) {
        LibLog.d(TAG, "callBack()-mIsCancelConfig:" + mIsCancelConfig);
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mAddKeplerListener != null && (!mIsCancelConfig)) {
            mAddKeplerListener.onConfigKeplerResult(result, keplerInfos);
        }
    }

    public interface AddKeplerListener {
        void onConfigKeplerResult(int result, List<KeplerInfo> keplerInfos);
    }
}
