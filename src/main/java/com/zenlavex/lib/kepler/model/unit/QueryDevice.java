/*
 * Looks for units on the same local network that are not yet stored in KeplerInfoDao. query()
 * requires NetUtil.checkNet to return 1. It then resets the try counter and stop flag, creates a
 * main-looper handler and sends a "qd" command through the inherited BaseControl send. Each reply
 * comes back through onSuccess or onError. An empty result or a timeout schedules another send
 * after mIntervalTime, until mTryTotalCount sends have been made, and onQueryResult reports the
 * outcome. stopQuery() drops the pending retry and makes late replies be ignored. The counter,
 * handler and inherited fields are shared, so only one query runs per instance.
 */
package com.zenlavex.lib.kepler.model.unit;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.zenlavex.lib.kepler.bo.Command;
import com.zenlavex.lib.kepler.bo.QueryDeviceBo;
import com.zenlavex.lib.kepler.constant.KError;
import com.zenlavex.lib.kepler.core.CmdManage;
import com.zenlavex.lib.kepler.dao.KeplerInfoDao;
import com.zenlavex.lib.kepler.data.KOnline;
import com.zenlavex.lib.kepler.net.KSocket;
import com.zenlavex.lib.kepler.util.AppTool;
import com.zenlavex.lib.kepler.util.LibLog;
import com.zenlavex.lib.kepler.util.NetUtil;
import com.zenlavex.lib.kepler.util.StringUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * 查询Kepler。
 * 同一时间只能存在一个查询，要开启新的查询请先调用stopQuery()结束当前的查询。
 * </pre>
 */
public abstract class QueryDevice extends BaseControl {
    private static final String TAG = QueryDevice.class.getSimpleName();

    private static final int WHAT_QUERY = 0;

    private KeplerInfoDao mKeplerInfoDao;
    private Handler mHandler;

    /*尝试总次数*/
    private int mTryTotalCount = 5;
    /** 间隔时间 */
    private int mIntervalTime = 5 * 1000;
    /*查询次数*/
    private int mTryCount = 0;
    /** Set by stopQuery(); replies of the stopped query are then dropped. */
    private volatile boolean mIsStopped = false;

    /**
     * <pre>
     * 查询kepler，每mIntervalTime毫秒查询一次，最多尝试mTryTotalCount次。
     * </pre>
     *
     * @param context Context对象.
     */
    public void query(Context context) {
        int result = NetUtil.checkNet(context);
        // Any value other than 1 from NetUtil.checkNet ends the query at once with
        // KError.NET_NOT_WIFI.
        if (result != 1) {
            onQueryResult(KError.NET_NOT_WIFI, null);
            return;
        }
        // Reset before the first send so that a restarted query gets all its tries again and is
        // not ignored as stopped.
        mTryCount = 0;
        mIsStopped = false;
        mKeplerInfoDao = new KeplerInfoDao(context);
        mContext = context;
        initHandler();
        doQuery(context);
    }

    /**
     * Ends the query: cancels the pending retry, and a reply still on its way is dropped.
     */
    public void stopQuery() {
        // Removing the message only stops a retry not yet sent. The flag covers a reply to a send
        // already made.
        mIsStopped = true;
        if (mHandler != null) {
            mHandler.removeMessages(WHAT_QUERY);
        }
    }

    /**
     * 初始化Handler
     */
    private void initHandler() {
        mHandler = new Handler(mContext.getMainLooper()) {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case WHAT_QUERY:
                        // Clears any other pending retry so that one handled message yields
                        // exactly one send.
                        removeMessages(WHAT_QUERY);
                        doQuery(mContext);
                        break;
                    default:
                        break;
                }
            }
        };
    }


    /**
     * 执行查询操作。
     *
     * @param context Context对象
     */
    private void doQuery(Context context) {
        CmdManage cm = new CmdManage();
        Command command = cm.qdCmd(context, AppTool.getSerial(), "Kepler");
        if (command != null) {
            mOut = command.getCmd();
            mCrc = command.getCrc();
            setBroadcastAction(null, "qd");
            baseSendAsync();
            // Counted only when a command was built and sent. A null command ends the query with
            // -1 without counting.
            mTryCount++;
        } else {
            onQueryResult(-1, null);
        }
    }

    @Override
    protected void onSuccess(final String uid, final JSONObject jsonObject) {
        LibLog.i(TAG, "onSuccess()-uid:" + uid + ",jsonObject:" + jsonObject);
        new AsyncTask<Void, Void, List<QueryDeviceBo>>() {

            @Override
            protected List<QueryDeviceBo> doInBackground(Void... params) {
                // Returns null when there is no deviceList, no broadcast address, a malformed
                // address or a JSON error. Any bad entry discards the whole list, since the catch
                // is outside the loop. onPostExecute handles null and an empty list alike.
                List<QueryDeviceBo> queryDeviceBos = new ArrayList<QueryDeviceBo>();
                boolean isHaveDeviceList = jsonObject.has("deviceList");
                try {
                    if (isHaveDeviceList) {
                        String deviceList = jsonObject.getString("deviceList");
                        JSONArray jsonArray = new JSONArray(deviceList);
                        int length = jsonArray.length();
                        WifiManager mWifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                        String ip = null;
                        try {
                            InetAddress address = KSocket.getBroadcastAddress(mWifi);
                            // 获取局域网广播地址，格式为“xxx.xxx.xxx.xxx”
                            ip = address.getHostAddress();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (StringUtil.isEmpty(ip)) {
                            LibLog.e(TAG, "Can't obtain ip.");
                            return null;
                        }
                        // Keeps the first three octets of the broadcast address, so A.B.C.255
                        // becomes A.B.C. A device then passes only if its localIp starts with
                        // A.B.C. including the dot, so A.B.CD.x does not match.
                        String[] strings = ip.split("\\.");
                        if (strings != null && strings.length == 4) {
                            // 用户所处局域网ip，格式为“xxx.xxx.xxx”
                            // 防止扫描到其他网段的设备
                            ip = strings[0] + "." + strings[1] + "."
                                    + strings[2];
                        } else {
                            LibLog.e(TAG, "onSuccess()-ip format error.ip:" + ip);
                            return null;
                        }
                        for (int i = 0; i < length; i++) {
                            JSONObject jo = jsonArray.getJSONObject(i);
                            String uid = jo.getString("UID");
                            // Units already stored in the app are skipped, so only new ones are
                            // offered.
                            if (mKeplerInfoDao.isExistUid(uid)) {
                                LibLog.e(TAG, "onSuccess()-App 已存在uid:"
                                        + uid + "的kepler");
                            } else {
                                String localIp = jo.getString("localIp");
                                int localPort = jo.getInt("LocalPort");
                                String model = jo.getString("Model");
                                if (!StringUtil.isEmpty(localIp) && localIp.indexOf(ip + ".") == 0) {
                                    QueryDeviceBo queryDeviceBo = new QueryDeviceBo();

                                    queryDeviceBo.setUid(uid);
                                    queryDeviceBo.setLocalIp(localIp);
                                    queryDeviceBo.setLocalPort(localPort);
                                    queryDeviceBo.setModel(model);

                                    queryDeviceBos.add(queryDeviceBo);
                                    // 添加kepler到在线表，默认是在线
                                    KOnline.setOnline(mContext, uid);
                                }
                            }
                        }
                        return queryDeviceBos;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            protected void onPostExecute(List<QueryDeviceBo> queryDeviceBos) {
                // A reply that arrives after stopQuery() is dropped without reporting or retrying.
                if (mIsStopped) {
                    return;
                }
                // Drops any retry already queued so that this reply does not cause a second send
                // alongside the one scheduled below.
                mHandler.removeMessages(WHAT_QUERY);
                if (queryDeviceBos != null && !queryDeviceBos.isEmpty()) {
                    onQueryResult(0, queryDeviceBos);
                } else {
                    if (isFinish()) {
                        onQueryResult(KError.QUERY_NO_DEVICE, null);
                    } else {
                        mHandler.sendEmptyMessageDelayed(WHAT_QUERY, mIntervalTime);
                    }
                }
            }
        }.execute();

    }

    @Override
    protected void onError(String uid, int errorCode) {
        LibLog.e(TAG, "onError()-uid:" + uid + ",errorCode:" + errorCode);
        if (mIsStopped) {
            return;
        }
        // Only a timeout is retried. Any other error code ends the query at once.
        if (errorCode == KError.TIMEOUT) {
            if (isFinish()) {
                onQueryResult(errorCode, null);
            } else {
                mHandler.sendEmptyMessageDelayed(WHAT_QUERY, mIntervalTime);
            }
        } else {
            onQueryResult(errorCode, null);
        }
    }

    /**
     * Query finished.
     *
     * @return true or false
     */
    private boolean isFinish() {
        // mTryCount rises once per send, so with mTryTotalCount 5 the fifth empty reply or timeout
        // ends the query. With mIntervalTime 5000, that is five sends, each 5 s after the previous
        // reply or timeout.
        if (mTryCount >= mTryTotalCount) {
            return true;
        }
        return false;
    }

    /**
     * <pre>
     * 查询结果.当resultCode=0时，返回扫描到的Kepler列表。
     * resultCode:
     * 0：查询成功
     * </pre>
     *
     * @param resultCode        操作结果码
     * @param queryDeviceBos 扫描到的Kepler列表
     */
    public abstract void onQueryResult(int resultCode,
                                       List<QueryDeviceBo> queryDeviceBos);

}
