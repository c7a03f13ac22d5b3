/*
 * Runs one Wi-Fi provisioning round at a time as a process-wide singleton. transmitSettings stops
 * any earlier Session, opens a TCP listener and a broadcast UDP socket, and then starts a Session.
 * The Session's send thread repeats the JSON payload, while its accept thread gives each incoming
 * device connection a thread of its own. That thread reads one line and passes the still-open
 * socket to the listener. stopTransmitting closes the sockets, which ends both loops. mSession is
 * the only state kept between calls, and it is read and written only under the instance lock.
 */
package com.zenlavex.config.service;

import android.net.wifi.WifiManager;

import com.zenlavex.config.EasyLinkWifiManager;
import com.zenlavex.lib.kepler.net.KSocket;
import com.zenlavex.lib.kepler.util.LibLog;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Wi-Fi配网服务.
 * <p>
 * 协议: 每500ms向广播地址的UDP 8001端口发送{"ssid","key","ip","port":8000};
 * 设备连到本机TCP 8000端口后发送一行JSON, 通过FTC_Listener.onFTCfinished回调.
 */
public class FTC_Service {
    private static final String TAG = FTC_Service.class.getSimpleName();
    private static final int TCP_PORT = 8000;
    private static final int UDP_PORT = 8001;
    private static final int SEND_INTERVAL = 500;
    /**
     * Bounds the wait for a device's first line; a device that connects and stays silent for
     * longer than 10 s is dropped.
     */
    private static final int READ_TIMEOUT = 10 * 1000;
    /**
     * Upper bound on how long close() waits for the accept thread, so stopping never blocks the
     * caller for long.
     */
    private static final int JOIN_TIMEOUT = 1000;
    /**
     * Limited broadcast, used when no WifiManager is known or KSocket cannot work out the subnet's
     * address.
     */
    private static final String DEFAULT_BROADCAST = "255.255.255.255";
    private static FTC_Service sInstance = null;
    /**
     * Null while idle; set only after a Session has both sockets open and its threads running.
     */
    private Session mSession = null;

    private FTC_Service() {
    }

    public static synchronized FTC_Service getInstence() {
        if (sInstance == null) {
            sInstance = new FTC_Service();
        }
        return sInstance;
    }

    /**
     * 开始发送配网信息; 正在发送时先停止再重新开始.
     *
     * @param ssid     wifi的SSID
     * @param key      wifi的密码
     * @param ipAddr   本机IP(WifiInfo.getIpAddress()形式)
     * @param listener 回调
     * @throws Exception TCP端口监听或UDP socket创建失败
     */
    public synchronized void transmitSettings(String ssid, String key, int ipAddr,
                                              FTC_Listener listener) throws Exception {
        // The old Session's ServerSocket holds TCP_PORT until it is closed, so it must be stopped
        // before the new bind.
        stopTransmitting();
        JSONObject json = new JSONObject();
        // Null becomes an empty string, so the device always receives both keys.
        json.put("ssid", ssid == null ? "" : ssid);
        json.put("key", key == null ? "" : key);
        json.put("ip", ipAddr);
        json.put("port", TCP_PORT);
        // UTF-8 keeps non-ASCII SSIDs and keys intact on the wire.
        byte[] payload = json.toString().getBytes("UTF-8");

        Session session = new Session(listener);
        try {
            session.serverSocket = new ServerSocket();
            // Must be set before bind; it lets a port left in TIME_WAIT by the previous round be
            // bound again straight away.
            session.serverSocket.setReuseAddress(true);
            session.serverSocket.bind(new InetSocketAddress(TCP_PORT));
            session.udpSocket = new DatagramSocket();
            // Without this flag, sending to a broadcast address fails.
            session.udpSocket.setBroadcast(true);
        } catch (Exception e) {
            // Releases whatever was opened, so a failed start holds no port; mSession is already
            // null from stopTransmitting.
            session.close();
            throw e;
        }
        InetAddress broadcast = getBroadcastAddress();
        LibLog.i(TAG, "transmitSettings()-ssid:" + ssid + ",ip:" + ipAddr + ",broadcast:"
                + broadcast.getHostAddress());
        session.start(payload, broadcast);
        mSession = session;
    }

    /**
     * 停止发送并关闭TCP监听; 已建立的设备连接保持打开. 可重复调用.
     */
    public synchronized void stopTransmitting() {
        // Clearing the field first makes a repeated call a no-op.
        Session session = mSession;
        mSession = null;
        if (session != null) {
            LibLog.i(TAG, "stopTransmitting()");
            session.close();
        }
    }

    /**
     * Any exception or null result from KSocket is logged and falls back to DEFAULT_BROADCAST;
     * only the fallback lookup can throw.
     */
    private static InetAddress getBroadcastAddress() throws IOException {
        WifiManager wifiManager = EasyLinkWifiManager.getWifiManager();
        InetAddress address = null;
        if (wifiManager != null) {
            try {
                address = KSocket.getBroadcastAddress(wifiManager);
            } catch (Exception e) {
                LibLog.e(TAG, "getBroadcastAddress()-" + e);
            }
        }
        if (address == null) {
            address = InetAddress.getByName(DEFAULT_BROADCAST);
        }
        return address;
    }

    /**
     * 一次配网的socket和线程
     */
    private static class Session {
        private final FTC_Listener mListener;
        /**
         * Written by close() on the caller's thread and read by the send and accept threads, hence
         * volatile.
         */
        private volatile boolean mRunning = true;
        private ServerSocket serverSocket;
        private DatagramSocket udpSocket;
        private Thread mAcceptThread;
        private Thread mSendThread;

        Session(FTC_Listener listener) {
            mListener = listener;
        }

        void start(final byte[] payload, final InetAddress broadcast) {
            mAcceptThread = new Thread("FTC_Accept") {
                @Override
                public void run() {
                    acceptLoop();
                }
            };
            mSendThread = new Thread("FTC_Send") {
                @Override
                public void run() {
                    sendLoop(payload, broadcast);
                }
            };
            mAcceptThread.start();
            mSendThread.start();
        }

        private void sendLoop(byte[] payload, InetAddress broadcast) {
            // The payload is fixed for the session, so one packet is built and re-sent.
            DatagramPacket packet = new DatagramPacket(payload, payload.length, broadcast, UDP_PORT);
            while (mRunning) {
                try {
                    udpSocket.send(packet);
                } catch (IOException e) {
                    // close() closes udpSocket, which makes send throw; a false mRunning tells
                    // that apart from a passing error, which is logged and retried after the
                    // interval.
                    if (!mRunning) {
                        break;
                    }
                    LibLog.e(TAG, "sendLoop()-" + e);
                }
                try {
                    // The interrupt from close() wakes this sleep, so the thread ends without
                    // waiting out the 500 ms.
                    Thread.sleep(SEND_INTERVAL);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        private void acceptLoop() {
            while (mRunning) {
                final Socket socket;
                try {
                    // Blocks until a device connects; close() closing serverSocket makes accept
                    // throw, and that ends the loop without a log line.
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    if (mRunning) {
                        LibLog.e(TAG, "acceptLoop()-" + e);
                    }
                    break;
                }
                // One thread per device, so a slow sender never holds up the next accept; these
                // threads are not tracked and may outlive the Session.
                new Thread("FTC_Client") {
                    @Override
                    public void run() {
                        readDevice(socket);
                    }
                }.start();
            }
        }

        private void readDevice(Socket socket) {
            String line;
            try {
                socket.setSoTimeout(READ_TIMEOUT);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), "UTF-8"));
                line = reader.readLine();
                // Removes the read timeout, because the socket passed to the listener stays open
                // for later use.
                socket.setSoTimeout(0);
            } catch (IOException e) {
                LibLog.e(TAG, "readDevice()-" + e);
                try {
                    socket.close();
                } catch (IOException e1) {
                }
                return;
            }
            LibLog.i(TAG, "readDevice()-" + socket.getInetAddress() + ":" + line);
            // Null means the device closed the connection before sending a full line.
            if (line == null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
                return;
            }
            if (mListener != null) {
                try {
                    // Exceptions from the listener are caught here so they do not escape the
                    // client thread; the socket is handed over as it is.
                    mListener.onFTCfinished(socket, line.trim());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        void close() {
            mRunning = false;
            if (udpSocket != null) {
                udpSocket.close();
            }
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                }
            }
            if (mSendThread != null) {
                mSendThread.interrupt();
            }
            // 等待监听线程退出, 使端口释放后可立即重新监听
            Thread acceptThread = mAcceptThread;
            // When close() runs on the accept thread itself, joining would only stall for
            // JOIN_TIMEOUT, so the wait is skipped.
            if (acceptThread != null && acceptThread != Thread.currentThread()) {
                try {
                    acceptThread.join(JOIN_TIMEOUT);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the caller can still see it.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
