/*
 * Long-running started service that owns the library's network side. The first onStartCommand
 * calls initKepler, which gets a DatagramChannel from KSocket.setSocket, starts a NioReceiveThread
 * on it and starts the heartbeat. It also registers two receivers: one for app broadcasts carrying
 * a flag, and a KReceiver for screen changes. Screen-on and network-change callbacks both call
 * reconnect, which runs a new LoginKepler login. Each start command also marks the key status free
 * and starts network checking; onDestroy unregisters the receivers and stops the receive thread,
 * log capture and heartbeat.
 */
package com.zenlavex.lib.kepler.core;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.zenlavex.lib.kepler.data.KStatus;
import com.zenlavex.lib.kepler.model.CheckOnline;
import com.zenlavex.lib.kepler.model.HeartbeetTask;
import com.zenlavex.lib.kepler.model.LoginKepler;
import com.zenlavex.lib.kepler.model.NetChangeHelper;
import com.zenlavex.lib.kepler.net.KSocket;
import com.zenlavex.lib.kepler.net.NioReceiveThread;
import com.zenlavex.lib.kepler.util.BroadcastUtil;
import com.zenlavex.lib.kepler.util.LibLog;

import java.nio.channels.DatagramChannel;
import java.util.HashMap;
import java.util.Map;

public class KService extends Service implements KReceiver.ScreenChangedListener, NetChangeHelper.OnNetChangedListener {
    @SuppressLint("StaticFieldLeak")
    public static volatile DatagramChannel sReceiveChannel = null;
    public static final String ME = "KService";
    private static final int WHAT_START_HEARTBEAT = 1;

    /**
     * Static and reassigned on each initKepler; onDestroy interrupts it and sets it to null.
     */
    private static NioReceiveThread sNioReceiveThread;
    @SuppressLint("StaticFieldLeak")
    public Context context;
    public static final String TAG = "KService";
    /**
     * Non-null while a heartbeat runs; onStartCommand uses it to tell whether setup has run.
     */
    private HeartbeetTask heartbeetTask;
    private KReceiver kReceiver;
    public static final int START_HEARTBEET_FLAG = 1;
    public static final int EXIT_APP_FLAG = 2;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_START_HEARTBEAT:
                    LibLog.e(TAG, "onReceive()-start heartbeet");
                    // Starts a heartbeat only if none exists, so repeated start broadcasts don't
                    // create a second task.
                    if (heartbeetTask == null) {
                        heartbeetTask = new HeartbeetTask(context);
                        heartbeetTask.startHeartBeat();
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * Runs on the first onStartCommand after create or onDestroy and creates the channel, receive
     * thread and heartbeat.
     */
    private void initKepler(Context context) {
        this.context = context;
        // Stops any running log capture first; an exception there is ignored so the restart below
        // still runs.
        try {
            LogcatHelper.getInstance(this).stop();
        } catch (Exception e) {
        }
        LogcatHelper.getInstance(this).start();
        sReceiveChannel=KSocket.setSocket();
        sNioReceiveThread = new NioReceiveThread(context.getApplicationContext(), sReceiveChannel);
        sNioReceiveThread.start();

        // KSocket gets back the same channel the receive thread reads, so both work on one socket.
        KSocket.setSocketChannel(sReceiveChannel);
        heartbeetTask = new HeartbeetTask(this);
        heartbeetTask.startHeartBeat();

        /*
         * 接收到的APP返回启动心跳的广播。
         */
        BroadcastUtil.recBroadcast(mReceiver, context, ME);
        kReceiver = new KReceiver();
        kReceiver.setOnScreenChangedListener(this);
        /*
         * 亮屏和暗屏广播。
         */
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.setPriority(1000);
        registerReceiver(kReceiver, intentFilter);

        CheckOnline.getInstance(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Restarts under START_STICKY may pass a null intent. Init uses only the application
        // context, not the intent. A started service is set up once; onDestroy clears the heartbeat.
        if (heartbeetTask == null) {
            initKepler(getApplicationContext());
        }
        // Runs after initKepler so context is set; it resets the key status on every start
        // command, not only the first.
        KStatus.setKeyStatus(context, KStatus.KEY_FREE);
        /*
         * 提高进程的优先级。
         */
        startForeground(0, null);
        // Passes this service as the OnNetChangedListener, so network changes end in onNetChanged
        // and a new login.
        NetChangeHelper.getInstance(this).doCheck(this);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        /*
         * 注销来自APP端启动心跳的广播和屏幕广播。
         */
        BroadcastUtil.unregisterBroadcast(mReceiver, context);
        BroadcastUtil.unregisterBroadcast(kReceiver, context);
        NetChangeHelper.getInstance(this).cancelCheck();

        super.onDestroy();
        KStatus.setKeyStatus(context, KStatus.KEY_FREE);

        if (sNioReceiveThread != null) {
            try {
                sNioReceiveThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
            sNioReceiveThread = null;
        }
        try {
            LogcatHelper.getInstance(this).stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (heartbeetTask != null) {
            heartbeetTask.cancel();
            heartbeetTask = null;
        }

    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    /**
     * 来自初始化broadcast。
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing flag reads as -1 and matches neither branch; the heartbeat start is posted
            // to mHandler rather than done here.
            int flag = intent.getIntExtra("flag", -1);
            if (flag == START_HEARTBEET_FLAG) {
                mHandler.sendEmptyMessage(WHAT_START_HEARTBEAT);
                LibLog.e(TAG, "onReceive()-start hb");
            } else if (flag == EXIT_APP_FLAG) {
                LibLog.e(TAG, "onReceive()-exit app");
                // Stops the service, whose onDestroy runs the teardown.
                stopSelf();
            }
        }
    };

    @Override
    public void onScreenOpen() {
        reconnect();
    }

    @Override
    public void onScreenClose() {

    }

    @Override
    public void onNetChanged() {
        reconnect();
    }

    private void reconnect() {
        // A new LoginKepler is made for each screen-on or network change.
        new LoginKepler(this).login();
    }

    public static final Map<String, Integer> ONLINE_STATUS = new HashMap<String, Integer>();
}
