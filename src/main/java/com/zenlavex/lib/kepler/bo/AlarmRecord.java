package com.zenlavex.lib.kepler.bo;

/**
 * 报警记录
 */
public class AlarmRecord {
    private String uid;
    /**
     * 时间(秒); 年份标题行存放年份
     */
    private long time;
    private int value;
    private int level;
    private int type;
    private int read;
    /**
     * 1 推送, 0 HTTP查询
     */
    private int push;

    public AlarmRecord() {
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public int getPush() {
        return push;
    }

    public void setPush(int push) {
        this.push = push;
    }
}
