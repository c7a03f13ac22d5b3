package com.zenlavex.lib.kepler.bo;

/**
 * 倒计时
 */
public class CountDown {
    private String uid;
    /**
     * 开始时间(秒)
     */
    private long startTime;
    /**
     * 时长(秒)
     */
    private int duration;

    public CountDown() {
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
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
}
