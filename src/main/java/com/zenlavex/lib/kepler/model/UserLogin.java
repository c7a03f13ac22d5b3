/*
 * Logs a user in over HTTP and reports the result to one OnUserLoginListener. The public login
 * hashes the plain password with MD5 on a worker thread, while loginForMD5 takes a password that
 * is already hashed. Both store the email and listener, then call the private login, which stores
 * the hash and builds, encrypts and sends the "ul" request through BaseHttpRequest. The base class
 * hands the reply back on the main thread through onPayload or onError. Both paths end in
 * callBack, which on status 0 saves the email and hash to UserCache before calling onSuccess.
 * These fields are shared by every call on one instance, so the values from the latest call are
 * the ones callBack uses.
 */
package com.zenlavex.lib.kepler.model;

import android.content.Context;
import android.os.AsyncTask;

import com.zenlavex.lib.kepler.constant.KError;
import com.zenlavex.lib.kepler.core.AESCoder;
import com.zenlavex.lib.kepler.data.UserCache;
import com.zenlavex.lib.kepler.exception.EncryptException;
import com.zenlavex.lib.kepler.model.unit.BaseHttpRequest;
import com.zenlavex.lib.kepler.util.AppTool;
import com.zenlavex.lib.kepler.util.LibLog;
import com.zenlavex.lib.kepler.util.MD5;
import com.zenlavex.lib.kepler.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录类
 * 根据账号和密码进行登录，密码需要加密
 */
public class UserLogin extends BaseHttpRequest {
    private static final String TAG = UserLogin.class.getSimpleName();
    /**
     * 登录监听器
     */
    private OnUserLoginListener mUserLoginListener;
    /**
     * 用户帐号
     */
    private String mEmail;
    /**
     * 用户密码 加密后的
     */
    private volatile String mPassword;

    public UserLogin(Context context) {
        super(context);
    }


    /**
     * 根据账号密码登录账号
     *
     * @param email              用户帐号
     * @param password           没有加密的密码
     * @param onUserLoginListener 登录回调
     */
    public void login(String email, String password, OnUserLoginListener onUserLoginListener) {
        // The email is kept in a field because callBack needs it to save the user once the
        // response arrives, long after this method has returned.
        mEmail = email;
        mUserLoginListener = onUserLoginListener;
        // Hashing runs on its own thread, and the private login then starts another thread for the
        // request, so this method returns at once.
        new Thread() {
            @Override
            public void run() {
                //密码MD5加密
                String md5Pwd = MD5.encryptMD5(password);
                login(email, md5Pwd);
            }
        }.start();
    }

    /**
     * 根据账号密码（Md5加密过的密码）登录账号
     *
     * @param email              用户帐号
     * @param md5Password        加密后的密码
     * @param onUserLoginListener 登录回调
     */
    public void loginForMD5(String email, String md5Password, OnUserLoginListener onUserLoginListener) {
        mEmail = email;
        mUserLoginListener = onUserLoginListener;
        // No extra thread is started here because no hashing is needed; the private login still
        // does the network work off the caller's thread.
        login(email, md5Password);
    }

    /**
     * 用户登录
     * 1.调用服务器接口做登录，如果失败则调用登录回调（OnUserLoginListener）的onFailure方法
     * 2.如果成功则调用保存账号密码，并调用登录回调（OnUserLoginListener）的onSuccess方法
     */
    private void login(final String email, final String md5Pwd) {
        // The hash is written here and read later by callBack on the main thread, which is why the
        // field is volatile; it is the value saved to UserCache on success.
        mPassword = md5Pwd;
        new Thread() {
            @Override
            public void run() {
                try {
                    // The base query already holds Cmd "ul" and the device Serial; the email and
                    // hashed password are added next.
                    JSONObject jsonObject = getBaseQueryJson("ul");
                    jsonObject.put("Email", email);
                    jsonObject.put("Password", md5Pwd);
                    String jsonString = jsonObject.toString();
                    //加密JSON字符串
                    byte[] json = AESCoder.encrypt(jsonString.getBytes(), null, true);
                    jsonString = StringUtil.bytes2HexString(json);
                    //生产CRC
                    String crc = AppTool.getCrc32(jsonString.getBytes());
                    //到服务器链接
                    String url = getUrl("userLogin", "pk", crc, jsonString);
                    request(url);
                } catch (JSONException e) {
                    // sendErrorCode posts to the main-thread handler, so the listener learns of a
                    // build failure through onError just as it would a network error.
                    e.printStackTrace();
                    //解析错误
                    sendErrorCode(KError.JSON_ERROR);
                } catch (EncryptException e) {
                    e.printStackTrace();
                    // A failure inside AESCoder is reported with the same JSON_ERROR code as a
                    // JSON failure, so a listener cannot tell the two apart.
                    sendErrorCode(KError.JSON_ERROR);
                }
            }
        }.start();
    }

    /**
     * 取消登录
     */
    public void cancelLogin() {
        // After this, the base handler drops any queued reply, and callBack also checks
        // mIsCanceled for the case where a payload is already being parsed in the AsyncTask.
        cancelRequest();
    }

    @Override
    protected final void onPayload(final String payload) {
        LibLog.i(TAG, "onResponse()");
        // parseStatus runs in doInBackground, off the main thread; onPostExecute brings the status
        // back to the main thread before callBack.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // A payload that cannot be parsed yields KError.JSON_ERROR, so callBack always
                // receives a number and reports it as a failure.
                return parseStatus(payload);
            }

            @Override
            protected void onPostExecute(Integer result) {
                callBack(result);
            }
        }.execute();
    }

    @Override
    protected final void onError(int errorCode) {
        LibLog.e(TAG, "onError()-errorCode:" + errorCode);
        // Codes arriving here come from the base class, for example SOCKET_ERROR after a network
        // failure or JSON_ERROR from the request build.
        callBack(errorCode);
    }

    /**
     * 登录回调.
     *
     * @param result 其值为0表示成功,其他表示失败
     */
    private void callBack(int result) {
        // Nothing is reported when there is no listener or the login was canceled; for example, a
        // cancelLogin between doInBackground and onPostExecute silences the result.
        if (mUserLoginListener != null && !mIsCanceled) {
            if (result == 0) {//成功
                // Only a status of 0 stores the credentials, and what is stored is the MD5 hash
                // held in mPassword, never the plain password.
                UserCache.saveUser(mContext, mEmail, mPassword);
                mUserLoginListener.onSuccess();
            } else {
                mUserLoginListener.onFailure(result);
            }
        }
    }

    /**
     * 用户登录监听器
     */
    public interface OnUserLoginListener {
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
