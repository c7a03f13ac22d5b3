package com.zenlavex.lib.kepler.bo;

import java.io.Serializable;

/**
 * 消息
 */
public class MyMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    private String uid;
    /**
     * 时间(秒)
     */
    private long time;
    private int value;
    private int level;
    private int read;
    /**
     * MessageType: 0 CO, 1 燃气, 2 电量, 3 倒计时
     */
    private int messageType;

    public MyMessage() {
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

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }
}
