/*
 * Callbacks for FTC_Service; onFTCfinished is called on a per-device worker thread.
 */
package com.zenlavex.config.service;

import java.net.Socket;

/**
 * 配网回调
 */
public interface FTC_Listener {
    /**
     * 设备连回并上报一行JSON(如{"N":"设备名","UID":"…"}); socket保持打开.
     */
    void onFTCfinished(Socket s, String data);

    void isSmallMTU(int mtu);
}
