/*
 * Builds outgoing protocol packets. Each public builder puts a command code, the caller's serial
 * and its own fields into a JSON object, then hands it to getCommand. getCommand encrypts the JSON
 * text with AESCoder, takes a CRC32 of the ciphertext and prefixes the 42-byte header made by
 * getHead. The builders share instance state with getCommand and getHead: each builder sets
 * protocolType, cmd and (except rkCmd) sessionId, and getCommand sets len just before getHead
 * reads all of them, so one instance must not build two packets at once. A builder returns null
 * when JSON building, key lookup or encryption fails.
 */
package com.zenlavex.lib.kepler.core;

import android.content.Context;

import com.zenlavex.lib.kepler.bo.Command;
import com.zenlavex.lib.kepler.data.AppGlobal;
import com.zenlavex.lib.kepler.data.KeyCache;
import com.zenlavex.lib.kepler.util.AppTool;
import com.zenlavex.lib.kepler.util.LibLog;
import com.zenlavex.lib.kepler.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 生成报文相关类。
 */
public class CmdManage {
    private static final String TAG = CmdManage.class.getSimpleName();
    /**
     * Two-character marker written as the first two header bytes; the (byte) cast keeps only the
     * low byte of each char.
     */
    private String head = "hd";
    /**
     * Two-character protocol type, "pk" or "dk" in the builders below, written to header bytes 4
     * and 5.
     */
    private String protocolType;
    /**
     * Total packet length, header plus encrypted body; getCommand sets it and getHead writes it
     * into the header at offset 2.
     */
    private int len;
    private String cmd;
    /**
     * Session id copied into header bytes 10 to 41 when non-empty; rkCmd leaves it as the previous
     * builder set it, or null on a fresh instance.
     */
    private String sessionId;
    /**
     * Header layout as filled by getHead: bytes 0-1 marker, length from offset 2, bytes 4-5
     * protocol type, the CRC from byte 6, and bytes 10-41 the session id when one is set.
     */
    public static final int HEAD_LENGTH = 42;
    public static final String STATUS = "Status";
    public static final String CMD = "Cmd";
    public static final String CRC = "CRC";
    public static final String SERIAL = "Serial";
    public static final String SESSIONID = "SessionId";
    public static final String UID = "UID";

    /**
     * 获取报文头。
     */
    private byte[] getHead(String crc) {
        // The array starts zeroed, so any byte not written below, such as the session area when no
        // session id is set, stays 0.
        byte[] head = new byte[HEAD_LENGTH];

        char[] headC = this.head.toCharArray();
        head[0] = (byte) headC[0];
        head[1] = (byte) headC[1];
        // StringUtil.intTobyte writes len starting at index 2; the protocol type then takes
        // indices 4 and 5.
        StringUtil.intTobyte(head, len, 2);

        char[] cmdC = protocolType.toCharArray();
        head[4] = (byte) cmdC[0];
        head[5] = (byte) cmdC[1];

        // The CRC arrives as a hex string and is turned back into raw bytes, e.g. eight hex digits
        // give four bytes at indices 6-9.
        byte[] crccToByte = StringUtil.hexStringToBytes(crc);

        int crcLen = crccToByte.length;
        for (int i = 6; i < crcLen + 6; i++) {
            head[i] = crccToByte[i - 6];
        }

        /*
         * 写入会话id。
         */
        if (!StringUtil.isEmpty(sessionId)) {
            // The fresh array keeps only bytes 0-9 (marker, length, type and a CRC of up to four
            // bytes), then takes the first 32 bytes of the session id at 10-41; sessionId must
            // encode to at least 32 bytes or arraycopy throws IndexOutOfBoundsException.
            byte[] headWithSessionId = new byte[HEAD_LENGTH];
            System.arraycopy(head, 0, headWithSessionId, 0, 10);
            System.arraycopy(sessionId.getBytes(), 0, headWithSessionId, 10, 32);
            head = headWithSessionId;
        }
        return head;
    }

    /**
     * 用于对密钥进行再次校验。
     */
    public Command rkCmd(Context context, int Serial, String softwareVersion) {
        // Key re-check (rk) under protocol pk: sends Source 2, the software version and
        // hardwareVersion 0, and passes true to getCommand so encryption is attempted even with no
        // cached key.
        protocolType = "pk";
        cmd = "rk";
        Command command = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(CMD, cmd);
            jsonObject.put(SERIAL, Serial);
            jsonObject.put("Source", 2);
            jsonObject.put("SoftwareVersion", softwareVersion);
            jsonObject.put("hardwareVersion", 0);
            command = getCommand(context, jsonObject.toString(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return command;
    }

    /**
     * 用于获取密钥。
     */
    public Command qaCmd(Context context, int Serial) {
        // Key request (qa) under protocol pk: puts AppGlobal's empty session id in the header and,
        // like rkCmd, passes true so no cached key is required.
        protocolType = "pk";
        cmd = "qa";
        sessionId=AppGlobal.getEmptySessionId();
        Command command = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(CMD, cmd);
            jsonObject.put(SERIAL, Serial);
            command = getCommand(context, jsonObject.toString(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return command;
    }

    /**
     * 用于设备注册。
     */
    public Command dbCmd(Context context, int Serial, String UID) {
        // From here on every builder uses protocol dk and the session id AppGlobal holds for this
        // context, and passes false, so getCommand returns null until KeyCache holds a non-empty
        // key.
        protocolType = "dk";
        cmd = "db";
        sessionId=AppGlobal.getSessionId(context);
        Command command = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(CMD, cmd);
            jsonObject.put(SERIAL, Serial);
            jsonObject.put(CmdManage.UID, UID);
            command = getCommand(context, jsonObject.toString(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return command;
    }

    /**
     * 用于密码更改。
     */
    public Command clCmd(Context context, int Serial, String UID, String newPassword) {
        // Adds the new password under the key "Password" next to the UID.
        protocolType = "dk";
        cmd = "cl";
        sessionId=AppGlobal.getSessionId(context);
        Command command = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(CMD, cmd);
            jsonObject.put(SERIAL, Serial);
            jsonObject.put(CmdManage.UID, UID);
            jsonObject.put("Password", newPassword);
            command = getCommand(context, jsonObject.toString(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return command;
    }

    /**
     * 用于获取设备信息。
     */
    public Command diCmd(Context context, int Serial, String UID) {
        protocolType = "dk";
        cmd = "di";
        sessionId=AppGlobal.getSessionId(context);
        Command command = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(CMD, cmd);
            jsonObject.put(SERIAL, Serial);
            jsonObject.put(CmdManage.UID, UID);
            command = getCommand(context, jsonObject.toString(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return command;
    }

    /**
     * 用于设置，与取消睡眠。
     */
    public Command csCmd(Context context, int Serial, String UID, int startTime, int duration) {
        // Starttime and Duration go into the JSON exactly as passed; nothing here checks their
        // ranges.
        protocolType = "dk";
        cmd = "cs";
        sessionId=AppGlobal.getSessionId(context);
        Command command = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(CMD, cmd);
            jsonObject.put(SERIAL, Serial);
            jsonObject.put("Starttime", startTime);
            jsonObject.put("Duration", duration);
            jsonObject.put(CmdManage.UID, UID);
            command = getCommand(context, jsonObject.toString(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return command;
    }

    /**
     * 用于删除绑定设备。
     */
    public Command cmCmd(Context context, int Serial, String UID) {
        protocolType = "dk";
        cmd = "cm";
        sessionId=AppGlobal.getSessionId(context);
        Command command = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(CMD, cmd);
            jsonObject.put(SERIAL, Serial);
            jsonObject.put(CmdManage.UID, UID);
            command = getCommand(context, jsonObject.toString(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return command;
    }

    /**
     * 用于设备更名。
     */
    public Command mnCmd(Context context, int Serial, String UID, String newName) {
        protocolType = "dk";
        cmd = "mn";
        sessionId=AppGlobal.getSessionId(context);
        Command command = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(CMD, cmd);
            jsonObject.put(SERIAL, Serial);
            jsonObject.put(CmdManage.UID, UID);
            jsonObject.put("newName", newName);
            command = getCommand(context, jsonObject.toString(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return command;
    }

    /**
     * 用于校時。
     */
    public Command tsCmd(Context context, int Serial, String UID, int Timezone, int DST, long Time) {
        // Timezone, DST and Time are sent as given, Time as a long.
        protocolType = "dk";
        cmd = "ts";
        sessionId=AppGlobal.getSessionId(context);
        Command command = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(CMD, cmd);
            jsonObject.put(SERIAL, Serial);
            jsonObject.put(CmdManage.UID, UID);
            jsonObject.put("Timezone", Timezone);
            jsonObject.put("DST", DST);
            jsonObject.put("Time", Time);
            command = getCommand(context, jsonObject.toString(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return command;
    }

    /**
     * 用于心跳。
     */
    public Command hbCmd(Context context, int Serial) {
        // The heartbeat payload carries only Cmd and Serial.
        protocolType = "dk";
        cmd = "hb";
        sessionId=AppGlobal.getSessionId(context);
        Command command = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(CMD, cmd);
            jsonObject.put(SERIAL, Serial);
            command = getCommand(context, jsonObject.toString(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return command;
    }

    /**
     * 用远程APP启动设备的同步。
     */
    public Command qdCmd(Context context, int Serial, String deviceType) {
        // Carries deviceType instead of a UID.
        protocolType = "dk";
        cmd = "qd";
        sessionId=AppGlobal.getSessionId(context);
        Command command = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(CMD, cmd);
            jsonObject.put(SERIAL, Serial);
            jsonObject.put("deviceType", deviceType);
            command = getCommand(context, jsonObject.toString(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return command;
    }

    /**
     * Encrypts the JSON and frames it. With isRKCmd true, the key from KeyCache goes to AESCoder
     * even if empty. With false, an empty key yields null at once. A null from encrypt or any
     * thrown exception also yields null. Otherwise the CRC32 hex of the ciphertext is placed in
     * the header and also stored on the returned Command with the packet bytes.
     */
    private Command getCommand(Context context, String json, boolean isRKCmd) {
        Command command = null;
        if (json != null) {
            // Encoded with the platform default charset.
            byte[] jsonByte = json.getBytes();
            // No packet is built if encryption fails.
            byte[] encryptByte;
            try {
                String key = KeyCache.getKey(context);
                if (isRKCmd || !StringUtil.isEmpty(key)) {
                    encryptByte = AESCoder.encrypt(jsonByte, key, isRKCmd);
                    if (encryptByte == null) {
                        return command;
                    }
                } else {
                    return command;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return command;
            }
            String crc = AppTool.getCrc32(encryptByte);
            byte[] head = null;
            byte[] bodyAndhead = null;
            // len must be set before getHead, which writes it into the header; e.g. a 48-byte
            // ciphertext gives 42 + 48 = 90.
            len = HEAD_LENGTH + encryptByte.length;
            LibLog.d(TAG, "getCommand()" + "-json(after encrypt):"
                    + StringUtil.bytesToHexString(encryptByte));
            head = getHead(crc);
            bodyAndhead = new byte[len];
            // The packet is the 42-byte header followed directly by the ciphertext.
            System.arraycopy(head, 0, bodyAndhead, 0, HEAD_LENGTH);
            System.arraycopy(encryptByte, 0, bodyAndhead, HEAD_LENGTH, encryptByte.length);
            command = new Command();
            command.setCmd(bodyAndhead);
            command.setCrc(crc);
        }
        return command;
    }
}
