package com.zenlavex.config;

import java.net.Socket;
import java.util.Map;
import java.util.Collections;
import java.util.HashMap;

/**
 * 配置过程中发现的设备
 */
public class EasyLinkConstants {
    /**
     * 设备名 -> 设备上报的JSON
     */
    public static Map<String, String> findedDevicesList = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * 设备名 -> 设备连接的Socket
     */
    public static Map<String, Socket> findedDevicesSocketList = Collections.synchronizedMap(new HashMap<String, Socket>());
}
