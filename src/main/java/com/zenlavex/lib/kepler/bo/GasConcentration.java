package com.zenlavex.lib.kepler.bo;

/**
 * 气体浓度
 */
public class GasConcentration {
    private String uid;
    /**
     * 0 实时, 1 小时, 2 天, 100 最新
     */
    private int timeType;
    private int gasValue;
    private int gasLevel;
    private int coValue;
    private int coLevel;
    /**
     * 时间(秒)
     */
    private long time;

    public GasConcentration() {
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getTimeType() {
        return timeType;
    }

    public void setTimeType(int timeType) {
        this.timeType = timeType;
    }

    public int getGasValue() {
        return gasValue;
    }

    public void setGasValue(int gasValue) {
        this.gasValue = gasValue;
    }

    public int getGasLevel() {
        return gasLevel;
    }

    public void setGasLevel(int gasLevel) {
        this.gasLevel = gasLevel;
    }

    public int getCoValue() {
        return coValue;
    }

    public void setCoValue(int coValue) {
        this.coValue = coValue;
    }

    public int getCoLevel() {
        return coLevel;
    }

    public void setCoLevel(int coLevel) {
        this.coLevel = coLevel;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "GasConcentration{uid=" + uid + ", timeType=" + timeType + ", gasValue=" + gasValue
                + ", gasLevel=" + gasLevel + ", coValue=" + coValue + ", coLevel=" + coLevel
                + ", time=" + time + "}";
    }
}
