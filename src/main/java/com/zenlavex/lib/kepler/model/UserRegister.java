/*
 * Registers a new account over HTTP using the same request pipeline as UserLogin. On a single
 * worker thread, register builds a "ur" query holding the email and the MD5 hash of the password.
 * It then AES-encrypts and hex-encodes the query, adds a CRC32 of the hex text, and hands the URL
 * to BaseHttpRequest.request. The reply reaches the main thread through onPayload, where the
 * Status is parsed on an AsyncTask, or through onError. Both paths end in callBack, which treats 0
 * as success and any other value as a failure code unless the request was canceled; unlike login,
 * nothing is cached on success.
 */
package com.zenlavex.lib.kepler.model;

import android.content.Context;
import android.os.AsyncTask;

import com.zenlavex.lib.kepler.constant.KError;
import com.zenlavex.lib.kepler.core.AESCoder;
import com.zenlavex.lib.kepler.exception.EncryptException;
import com.zenlavex.lib.kepler.model.unit.BaseHttpRequest;
import com.zenlavex.lib.kepler.util.AppTool;
import com.zenlavex.lib.kepler.util.LibLog;
import com.zenlavex.lib.kepler.util.MD5;
import com.zenlavex.lib.kepler.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegister extends BaseHttpRequest {
    private static final String TAG = UserRegister.class.getSimpleName();

    /**
     * 注册回调
     */
    private OnUserRegisterListener mUserRegisterListener;

    public UserRegister(Context context) {
        super(context);
    }

    /**
     * 注册账号
     *
     * @param email                 用户帐号
     * @param password              用户密码
     * @param onUserRegisterListener 监听器
     */
    public void register(final String email, final String password, OnUserRegisterListener onUserRegisterListener) {
        // Only one listener is held per instance, so a second register call replaces the listener
        // of the first.
        mUserRegisterListener = onUserRegisterListener;
        new Thread() {
            @Override
            public void run() {
                try {
                    // Building the JSON, hashing and encrypting all run on this worker thread, so
                    // the caller's thread never blocks on them.
                    JSONObject jsonObject = getBaseQueryJson("ur");
                    jsonObject.put("Email", email);
                    // 密码加密
                    String md5Pwd = MD5.encryptMD5(password);
                    // 加入md5加密过的密码
                    jsonObject.put("Password", md5Pwd);
                    String jsonString = jsonObject.toString();
                    byte[] json = AESCoder.encrypt(jsonString.getBytes(), null, true);
                    jsonString = StringUtil.bytes2HexString(json);
                    String crc = AppTool.getCrc32(jsonString.getBytes());
                    // The sessionId-free overload of getUrl is used, with action "userRegister"
                    // and protocol type "pk".
                    String url = getUrl("userRegister", "pk", crc, jsonString);
                    request(url);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Both a JSON failure and an encryption failure reach the listener as
                    // KError.JSON_ERROR through the main-thread handler.
                    sendErrorCode(KError.JSON_ERROR);
                } catch (EncryptException e) {
                    e.printStackTrace();
                    sendErrorCode(KError.JSON_ERROR);
                }
            }
        }.start();
    }

    /**
     * 取消注册
     */
    public void cancel() {
        // This sets mIsCanceled and disconnects the connection; queued or later replies are then
        // dropped by the base handler and by callBack.
        cancelRequest();
    }

    @Override
    protected final void onPayload(final String payload) {
        // The whole payload text is written to the log, not just the status.
        LibLog.i(TAG, "onResponse()-payload:" + payload);
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return parseStatus(payload);
            }

            @Override
            protected void onPostExecute(Integer result) {
                //注册返回的状态值
                if (result != null) {
                    callBack(result);
                } else {
                    callBack(-1);
                }
            }
        }.execute();
    }

    @Override
    protected final void onError(int errorCode) {
        LibLog.e(TAG, "onError()-errorCode:" + errorCode);
        callBack(errorCode);
    }

    /**
     * 注册回调.
     *
     * @param result 其值为0表示成功,其他表示失败
     */
    private void callBack(int result) {
        // A missing listener or a canceled request means no callback at all, neither success nor
        // failure.
        if (mUserRegisterListener != null && !mIsCanceled) {
            if (result == 0) {//成功
                mUserRegisterListener.onSuccess();
            } else {
                mUserRegisterListener.onFailure(result);
            }
        }
    }

    /**
     * 用户注册监听器
     */
    public interface OnUserRegisterListener {
        /**
         * 成功
         */
        void onSuccess();

        /**
         * 失败
         *
         * @param errorCode 错误类型
         */
        void onFailure(int errorCode);
    }

}
