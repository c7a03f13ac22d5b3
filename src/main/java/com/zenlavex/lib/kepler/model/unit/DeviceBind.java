/*
 * Binds a device with the "db" command and reports through onBindResult. A successful reply must
 * carry UID, Password and Model; these are saved to the database and then returned to the caller.
 * If a reply lacks any of them, or the base class reports an error, the reconnect status is freed
 * and a failure is reported. An OFFLINE error also marks the device offline.
 */
package com.zenlavex.lib.kepler.model.unit;

import android.content.Context;

import com.zenlavex.lib.kepler.bo.Command;
import com.zenlavex.lib.kepler.constant.KError;
import com.zenlavex.lib.kepler.core.CmdManage;
import com.zenlavex.lib.kepler.dao.KeplerInfoDao;
import com.zenlavex.lib.kepler.data.KOnline;
import com.zenlavex.lib.kepler.data.KStatus;
import com.zenlavex.lib.kepler.util.AppTool;
import com.zenlavex.lib.kepler.util.LibLog;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceBind extends BaseControl {
    private static final String TAG = DeviceBind.class.getSimpleName();

    /**
     * 设备绑定
     *
     * @param context 上下文
     * @param uid     设备Id
     */
    public void bind(Context context, final String uid) {
        mContext = context;
        mUid = uid;
        setBroadcastAction(uid, "db");
        CmdManage cm = new CmdManage();
        int serial = AppTool.getSerial();
        Command dbCmd = cm.dbCmd(context, serial, uid);

        if (dbCmd == null) {
            onBindResult(uid, -1, null, null);
            return;
        }
        mOut = dbCmd.getCmd();
        mCrc = dbCmd.getCrc();
        baseSendAsync();
    }

    @Override
    protected void onSuccess(String uid, JSONObject jsonObject) {
        LibLog.i(TAG, "onSuccess()-uid:" + uid + ",jsonObject:" + jsonObject);
        try {
            // All three keys are required. If any is missing, nothing is saved and the catch
            // reports -1 under the requested uid.
            final String reUid = jsonObject.getString("UID");
            final String password = jsonObject.getString("Password");
            final String model = jsonObject.getString("Model");
            // Saved before reporting: ClientLogin reads the password back from the database.
            KeplerInfoDao keplerInfoDao = new KeplerInfoDao(mContext);
            keplerInfoDao.insPasswordAndModel(reUid, password, model);

            // Reports the reply's UID, not the requested one.
            onBindResult(reUid, 0, password, model);
        } catch (JSONException e) {
            e.printStackTrace();
            KStatus.setReconnectStatus(mContext, uid, KStatus.RECONNECT_FREE);
            onBindResult(uid, -1, null, null);
        }
    }

    @Override
    protected void onError(String uid, int errorCode) {
        LibLog.e(TAG, "onError()-uid:" + uid + ",errorCode:" + errorCode);
        // The result is reported before the offline flag and reconnect status are updated, so a
        // listener that reads them at once sees the earlier state.
        onBindResult(uid, errorCode, null, null);
        if (errorCode == KError.OFFLINE) {
            KOnline.setOffline(mContext, uid);
        }
        KStatus.setReconnectStatus(mContext, uid, KStatus.RECONNECT_FREE);
    }

    /**
     * 绑定结果
     *
     * @param errorCode 错误码
     * @param password  设备密码
     * @param model     设备型号
     */
    public abstract void onBindResult(String uid, int errorCode, String password, String model);
}
