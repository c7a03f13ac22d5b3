package com.zenlavex.lib.kepler.bo;

import java.io.Serializable;

/**
 * Kepler设备信息
 */
public class KeplerInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String uid;
    private String name;
    private String password;
    private String model;
    private String softwareVersion;
    private String hardwareVersion;
    /**
     * 电量
     */
    private String battary;
    /**
     * 电量上报时间(秒)
     */
    private long battaryTime;
    private int timeZone;
    private int dst;
    /**
     * 设备时间(秒)
     */
    private long time;
    /**
     * 倒计时开始时间(秒)
     */
    private long startTime;
    /**
     * 倒计时时长(秒)
     */
    private int duration;

    public KeplerInfo() {
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    /**
     * 获取电量(调用方使用此名称).
     */
    public String getBarrary() {
        return battary;
    }

    /**
     * 同getBarrary().
     */
    public String getBattary() {
        return battary;
    }

    public void setBattary(String battary) {
        this.battary = battary;
    }

    public long getBattaryTime() {
        return battaryTime;
    }

    public void setBattaryTime(long battaryTime) {
        this.battaryTime = battaryTime;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }

    public int getDst() {
        return dst;
    }

    public void setDst(int dst) {
        this.dst = dst;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof KeplerInfo)) {
            return false;
        }
        String otherUid = ((KeplerInfo) o).uid;
        return uid == null ? otherUid == null : uid.equals(otherUid);
    }

    @Override
    public int hashCode() {
        return uid == null ? 0 : uid.hashCode();
    }

    @Override
    public String toString() {
        return "KeplerInfo{uid=" + uid + ", name=" + name + ", model=" + model
                + ", softwareVersion=" + softwareVersion + ", hardwareVersion=" + hardwareVersion
                + ", battary=" + battary + ", battaryTime=" + battaryTime + ", timeZone=" + timeZone
                + ", dst=" + dst + ", time=" + time + ", startTime=" + startTime
                + ", duration=" + duration + "}";
    }
}
