package com.zenlavex.lib.kepler.bo;

/**
 * 命令报文
 */
public class Command {
    /**
     * 报文头加加密后的报文体
     */
    private byte[] cmd;
    private String crc;

    public Command() {
    }

    public byte[] getCmd() {
        return cmd;
    }

    public void setCmd(byte[] cmd) {
        this.cmd = cmd;
    }

    public String getCrc() {
        return crc;
    }

    public void setCrc(String crc) {
        this.crc = crc;
    }
}
