/*
 * Runs a single HTTP POST off the main thread and delivers the outcome back on it. A subclass
 * builds the URL with getBaseQueryJson and getUrl and calls request. request clears mIsCanceled
 * and runs startRequest on a new thread, which reads the body, passes it through
 * JsonHelper.parseBaseQueryJson and posts either the payload or an error code to mHandler.
 * mHandler runs on the main looper and calls the subclass's onPayload or onError unless the
 * request was canceled. cancelRequest sets the flag and disconnects the connection held in
 * mUrlConnection, which is shared by all requests on one instance.
 */
package com.zenlavex.lib.kepler.model.unit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenlavex.lib.kepler.constant.KError;
import com.zenlavex.lib.kepler.data.IpCache;
import com.zenlavex.lib.kepler.net.JsonHelper;
import com.zenlavex.lib.kepler.util.AppTool;
import com.zenlavex.lib.kepler.util.LibLog;
import com.zenlavex.lib.kepler.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseHttpRequest {
    private static final String TAG = BaseHttpRequest.class.getSimpleName();
    /**
     * Both payloads and error codes are posted as WHAT_RESPONSE, and arg1 tells them apart; a
     * freshly obtained Message has arg1 0, so a payload message counts as success.
     */
    private static final int WHAT_RESPONSE = 0;
    private static final int WHAT_ERROR = 1;
    /**
     * Connecting and reading each give up after 5 seconds, ending in SOCKET_ERROR through the
     * IOException branch.
     */
    private static final int TIMEOUT_CONNECT = 5 * 1000;
    private static final int TIMEOUT_READ = 5 * 1000;
    protected final Context mContext;
    /**
     * 已经取消
     */
    protected volatile boolean mIsCanceled = false;
    /**
     * The connection is kept in a field so cancelRequest, called from another thread, can
     * disconnect it mid-read.
     */
    private HttpURLConnection mUrlConnection;
    /**
     * Handle错误处理
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // After cancelRequest, queued results are dropped here, so neither onPayload nor
            // onError is called.
            if (mHandler == null || mIsCanceled) {
                return;
            }
            if (msg.what == WHAT_RESPONSE) {
                int errorCode = msg.arg1;
                // For example, sendErrorCode(KError.SOCKET_ERROR) arrives with arg1 set to
                // SOCKET_ERROR and ends in onError(SOCKET_ERROR), while sendPayload leaves arg1 at
                // 0 and ends in onPayload.
                if (errorCode == 0) {
                    String payload = (String) msg.obj;
                    onPayload(payload);
                } else {
                    onError(errorCode);
                }
            } else if (msg.what == WHAT_ERROR) {
                int errorCode = msg.arg1;
                onError(errorCode);
            }
        }
    };

    public BaseHttpRequest(Context context) {
        mContext = context;
    }

    protected void request(final String url) {
        // Clearing the flag lets an instance be used again after a cancel.
        mIsCanceled = false;
        new Thread() {
            @Override
            public void run() {
                startRequest(url);
            }
        }.start();
    }

    /**
     * 开始http请求
     *
     * @param requestUrl
     */
    private void startRequest(String requestUrl) {
        try {
            URL url = new URL(requestUrl);
            mUrlConnection = (HttpURLConnection) url.openConnection();
            mUrlConnection.setRequestMethod("POST");
            mUrlConnection.setConnectTimeout(TIMEOUT_CONNECT);
            mUrlConnection.setReadTimeout(TIMEOUT_READ);
            mUrlConnection.connect();
            // Lines are joined without separators, so line breaks in the body are dropped before
            // parsing.
            StringBuffer stringBuffer = new StringBuffer();
            BufferedReader br = new BufferedReader(new InputStreamReader(mUrlConnection.getInputStream()));
            String temp;
            while ((temp = br.readLine()) != null) {
                stringBuffer.append(temp);
            }
            br.close();
            // A cancel that happens while the body is being read suppresses every message,
            // including errors.
            if (mIsCanceled) {
                LibLog.e(TAG, "startRequest()-cancel request");
            } else {
                // An empty result from parseBaseQueryJson is treated as a network failure,
                // SOCKET_ERROR, not as a JSON error.
                String payload = JsonHelper.parseBaseQueryJson(mContext, stringBuffer.toString());
                if (StringUtil.isEmpty(payload)) {
                    sendErrorCode(KError.SOCKET_ERROR);
                } else {
                    sendPayload(payload);
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // Every transport failure, whether a bad URL, protocol or I/O error, is reported as
            // the same SOCKET_ERROR code.
            sendErrorCode(KError.SOCKET_ERROR);
        } catch (ProtocolException e) {
            e.printStackTrace();
            sendErrorCode(KError.SOCKET_ERROR);
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorCode(KError.SOCKET_ERROR);
        } finally {
            // Also closes the response stream when reading it failed.
            if (mUrlConnection != null) {
                mUrlConnection.disconnect();
            }
        }
    }

    /**
     * 发送数据到handler处理
     *
     * @param payload
     */
    private void sendPayload(String payload) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = WHAT_RESPONSE;
            // The caller already rejects empty payloads, so obj always holds the text when this
            // message is sent.
            if (!StringUtil.isEmpty(payload)) {
                msg.obj = payload;
            }
            mHandler.sendMessage(msg);
        }
    }

    protected void sendErrorCode(int errorCode) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = WHAT_RESPONSE;
            msg.arg1 = errorCode;
            mHandler.sendMessage(msg);
        }
    }

    protected void cancelRequest() {
        // The flag is set before disconnecting so the reading thread, if it finishes anyway, sees
        // the cancel and posts nothing.
        mIsCanceled = true;
        if (mUrlConnection != null) {
            mUrlConnection.disconnect();
        }
    }

    /**
     * @param cmd 设定命令
     * @return
     */
    protected JSONObject getBaseQueryJson(String cmd) throws JSONException {
        // Every request starts with Cmd and the device Serial; subclasses add their own fields
        // before encrypting.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("Cmd", cmd);
        jsonObject.put("Serial", AppTool.getSerial());
        return jsonObject;
    }

    /**
     * 组建URL
     *
     * @param action
     * @param protocolType
     * @param crc
     * @param sessionId
     * @param data
     * @return
     */
    protected String getUrl(String action, String protocolType, String crc, String sessionId, String data) {
        StringBuffer stringBuffer = new StringBuffer();
        // The host comes from IpCache on port 80; for example, action "userLogin" with type "pk"
        // gives .../kepler/userLogin.action?Protocoltype=pk&CRC=...&sessionId=...&data=....
        stringBuffer.append(" http://" + IpCache.getIp(mContext) + ":80/kepler/" + action + ".action?");
        stringBuffer.append("Protocoltype=" + protocolType);
        stringBuffer.append("&CRC=" + crc);
        stringBuffer.append("&sessionId=" + sessionId);
        stringBuffer.append("&data=" + data);
        return stringBuffer.toString();

    }

    /**
     * 组建URL
     *
     * @param action
     * @param protocolType
     * @param crc
     * @param data
     * @return
     */
    protected String getUrl(String action, String protocolType, String crc, String data) {
        // This is the same layout without the sessionId parameter, for requests made before a
        // session exists.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(" http://" + IpCache.getIp(mContext) + ":80/kepler/" + action + ".action?");
        stringBuffer.append("Protocoltype=" + protocolType);
        stringBuffer.append("&CRC=" + crc);
        stringBuffer.append("&data=" + data);
        return stringBuffer.toString();

    }

    /**
     * 解析返回JSON，获取其中的Status。
     * 解析失败时返回-16。
     */
    protected int parseStatus(String payload) {
        // JSON_ERROR is returned when the payload is not JSON or has no integer Status, so callers
        // always get a code.
        int status = KError.JSON_ERROR;
        try {
            JSONObject jsonObject = new JSONObject(payload);
            jsonObject.has("SessionId");
            status = jsonObject.getInt("Status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Called on the main thread through mHandler with a non-zero error code.
     */
    protected abstract void onError(int errorCode);

    /**
     * Called on the main thread with the non-empty text returned by JsonHelper.parseBaseQueryJson.
     */
    protected abstract void onPayload(String payload);
}
