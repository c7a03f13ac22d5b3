package com.zenlavex.lib.kepler.bo;

/**
 * qd查询到的设备
 */
public class QueryDeviceBo {
    private String uid;
    private String localIp;
    private int localPort;
    private String model;

    public QueryDeviceBo() {
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getLocalIp() {
        return localIp;
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
