/*
 * Builds the outgoing query JSON and unpacks the reply to it. The reply's hex Payload is first
 * checked against its CRC field and only then decrypted with the key from KeyCache, with the
 * protocol type choosing the decrypt mode. Both methods are static and share no state.
 */
package com.zenlavex.lib.kepler.net;

import android.content.Context;

import com.zenlavex.lib.kepler.core.AESCoder;
import com.zenlavex.lib.kepler.data.KeyCache;
import com.zenlavex.lib.kepler.exception.DecryptException;
import com.zenlavex.lib.kepler.util.AppTool;
import com.zenlavex.lib.kepler.util.LibLog;
import com.zenlavex.lib.kepler.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
    private static final String TAG = JsonHelper.class.getSimpleName();

    /**
     * The request carries three fields: Cmd, Serial (taken from AppTool.getSerial) and UID. A
     * JSONException from put is passed to the caller.
     */
    public static JSONObject getBaseQueryJson(String uid, String cmd) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("Cmd", cmd);
        jsonObject.put("Serial", AppTool.getSerial());
        jsonObject.put("UID", uid);
        return jsonObject;
    }

    /**
     * 解析BaseQuery返回的JSON，CRC校验通过后解密Payload
     */
    public static String parseBaseQueryJson(Context context, String jsonString) {
        // Stays null on any failure: malformed JSON, a missing field (getString throws), a CRC
        // mismatch, or a DecryptException.
        String text = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String protocol = jsonObject.getString("Protocoltype");
            String crc = jsonObject.getString("CRC");
            String payload = jsonObject.getString("Payload");
            byte[] payloadBytes = StringUtil.hexStringToBytes(payload);
            // The CRC is computed over the decoded bytes, not the hex text. It is compared as a
            // string, so its text format must exactly match the server's CRC field.
            String crc2 = AppTool.getCrc32(payloadBytes);
            if (protocol != null && crc != null) {
                if (crc.equals(crc2)) {
                    payloadBytes = StringUtil.hexStringToBytes(payload);
                    String key = KeyCache.getKey(context);
                    LibLog.d(TAG, "parseJson()-key loaded");
                    try {
                        // AppTool.isPk(protocol) picks the decrypt mode from the protocol type.
                        // The decrypted bytes become text in the platform's default charset.
                        payloadBytes = AESCoder.decrypt(payloadBytes, key,
                                AppTool.isPk(protocol));
                        text = new String(payloadBytes);
                    } catch (DecryptException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return text;
    }
}
