/*
 * Keeps one shared, non-blocking UDP DatagramChannel in a static field, bound to
 * Constant.SOCKET_PORT with broadcast and address reuse turned on. Datagrams go out through it
 * either to the gateway address stored in IpCache or to the Wi-Fi subnet broadcast address. Before
 * sending, each public send method re-creates the channel through setSocket when it is null or
 * closed. If a send fails with ClosedByInterruptException, the channel is rebuilt and the send is
 * retried once. setSocketChannel lets a caller install its own channel instead.
 */
package com.zenlavex.lib.kepler.net;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.zenlavex.lib.kepler.constant.Constant;
import com.zenlavex.lib.kepler.data.IpCache;
import com.zenlavex.lib.kepler.util.LibLog;
import com.zenlavex.lib.kepler.util.StringUtil;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.DatagramChannel;

/**
 * @Description: 封装Udp socket
 */
public class KSocket {
    private static final String TAG = KSocket.class.getSimpleName();
    /**
     * 用来发送和接收的通道
     */
    private static DatagramChannel sReceiveChannel = null;

    /**
     * Replaces the shared channel without closing the previous one.
     */
    public static void setSocketChannel(DatagramChannel channel) {
        sReceiveChannel = channel;
    }

    /**
     * 设置socket
     */
    public static DatagramChannel setSocket() {
        // An open existing channel is returned unchanged, while a closed one is disconnected and
        // closed before a new one is opened. setSocket never assigns the static field itself, so
        // callers must store the result.
        DatagramChannel receiveChannel = sReceiveChannel;
        if (receiveChannel != null) {
            if (receiveChannel.isOpen()) {
                return receiveChannel;
            } else {
                try {
                    receiveChannel.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    receiveChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            receiveChannel = DatagramChannel.open();
            // In non-blocking mode, send can return without writing anything instead of waiting
            // for buffer space.
            receiveChannel.configureBlocking(false);
            DatagramSocket datagramSocket = receiveChannel.socket();
            if (datagramSocket != null) {
                datagramSocket.setReuseAddress(true);
                datagramSocket.setBroadcast(true);
                datagramSocket.bind(new InetSocketAddress(Constant.SOCKET_PORT));
            }
        } catch (java.net.SocketException socketException) {
            //端口占用
            socketException.printStackTrace();
            // Opens a fresh channel only if receiveChannel is still null, which happens when no
            // earlier channel existed and open itself threw. Otherwise the existing channel is
            // reused for a second bind attempt.
            if (receiveChannel == null) {
                try {
                    receiveChannel = DatagramChannel.open();
                    receiveChannel.configureBlocking(false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (receiveChannel != null) {
                DatagramSocket datagramSocket = receiveChannel.socket();
                try {
                    datagramSocket.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This retries binding to the same port. If it fails again, the channel is still
                // returned unbound, and Java binds it to a system-chosen local port on its first
                // send.
                try {
                    datagramSocket.setReuseAddress(true);
                    datagramSocket.setBroadcast(true);
                    datagramSocket.bind(new InetSocketAddress(Constant.SOCKET_PORT));
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // May be null when no channel could be opened.
        return receiveChannel;
    }

    /**
     * (将mOut发送到网关).
     *
     * @param rawOut the m out
     * @return 0-正常 -1 无socket -2参数为空
     */
    public static int mSend(Context context, final byte[] rawOut) {
        // Return codes are 0 when sent, -1 when there is no channel or the send failed (via
        // udpSend), and -2 for null data. The channel is rebuilt before the null check, so even a
        // null call can open the socket.
        int ret = 0;
        if (sReceiveChannel == null || !sReceiveChannel.isOpen()) {
            sReceiveChannel = setSocket();
        }
        if (rawOut == null) {
            ret = -2;
            LibLog.e(TAG, "mSend()-mOut[" + rawOut + "]");
        } else {
            ret = udpSend(context, rawOut);
        }
        return ret;
    }

    /**
     * (从用户手机发送广播包到网关) 从Socket选择对相应IP端口进行UDP协议发送.
     *
     * @param rawOut the m out
     * @return 0-正常 -1 无socket或发送失败
     */
    public static int mSendBroadcast(WifiManager mWifi, final byte[] rawOut) {
        int ret = 0;
        if (sReceiveChannel == null || !sReceiveChannel.isOpen()) {
            sReceiveChannel = setSocket();
        }
        // This fallback is used when getBroadcastAddress throws or returns null. A null return
        // makes getHostAddress throw NullPointerException, which the inner catch absorbs.
        String ip = "255.255.255.255";
        try {
            //获取不到广播地址时使用255.255.255.255
            if (sReceiveChannel != null) {
                try {
                    InetAddress broadcastAddress = getBroadcastAddress(mWifi);
                    ip = broadcastAddress.getHostAddress();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ret = doSend(rawOut, ip);
                LibLog.i(TAG, "mSendBroadcast()-" + StringUtil.bytes2HexString(rawOut) + ",udpHost=" + ip.trim() + ",udpPort=9999");
            } else {
                ret = -1;
                LibLog.e(TAG, "mSendBroadcast()-receiveChannel is null");
            }
        } catch (ClosedByInterruptException e) {
            e.printStackTrace();
            // Rebuilds the interrupted channel and retries the same datagram exactly once. A
            // second IOException gives -1.
            sReceiveChannel = setSocket();
            try {
                ret = doSend(rawOut, ip);
            } catch (IOException e1) {
                e1.printStackTrace();
                ret = -1;
            }
        } catch (IOException e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }

    /**
     * (UDP发送到socket).
     *
     * @param context the context
     * @param rawOut  the m out
     * @return the int 0-正常 -1 无socket或发送失败
     * @title udpSend
     */
    private static int udpSend(Context context, final byte[] rawOut) {
        int ret = 0;
        String ip = null;
        // The gateway address comes from the cache, not from DHCP.
        ip = IpCache.getIp(context);
        try {
            if (sReceiveChannel != null) {
                ret = doSend(rawOut, ip);
            } else {
                ret = -1;
                LibLog.e(TAG, "udpSend()-receiveChannel is empty");
            }
        } catch (ClosedByInterruptException e) {
            e.printStackTrace();
            // 通道被中断关闭，重建后重发
            sReceiveChannel = setSocket();
            try {
                ret = doSend(rawOut, ip);
            } catch (IOException e1) {
                e1.printStackTrace();
                ret = -1;
            }
        } catch (IOException e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }

    /**
     * 执行发送 并打印log
     */
    private static int doSend(final byte[] rawOut, String ip) throws IOException {
        // The target port is the same Constant.SOCKET_PORT the local socket binds to. A string
        // host is resolved by InetSocketAddress.
        SocketAddress target = new InetSocketAddress(ip, Constant.SOCKET_PORT);
        sReceiveChannel.send(ByteBuffer.wrap(rawOut), target);
        LibLog.i(TAG, "send:" + StringUtil.bytes2HexString(rawOut) + ",ip:" + ip);
        LibLog.log(TAG, rawOut, false);
        // Returns 0 whenever send does not throw, whatever byte count send reports.
        return 0;
    }

    /**
     * Broadcast address.
     *
     * @return the inet address
     */
    public static InetAddress getBroadcastAddress(WifiManager mWifi)
            throws IOException {
        DhcpInfo mDhcpInfo = mWifi.getDhcpInfo();
        if (mDhcpInfo != null) {
            int broadcast = (mDhcpInfo.ipAddress & mDhcpInfo.netmask)
                    | ~mDhcpInfo.netmask;
            byte[] quads = new byte[4];
            int k = 0;
            for (; k < 4; k++)
                quads[k] = (byte) (broadcast >> k * 8 & 0xFF);
            return InetAddress.getByAddress(quads);
        }
        LibLog.e(TAG, "Could not get dhcp info");
        // A null here makes mSendBroadcast fall back to 255.255.255.255.
        return null;
    }
}
