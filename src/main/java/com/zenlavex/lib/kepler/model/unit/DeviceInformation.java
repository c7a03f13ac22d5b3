/*
 * Queries a device's settings with the "di" command and reports them through onQueryResult. The
 * reply is parsed and written to the device record in an AsyncTask background step. The updated
 * KeplerInfo is then reported with 0 on the main thread, or -1 with null when parsing failed or no
 * record came back. Errors from the base class are passed on unchanged with null info.
 */
package com.zenlavex.lib.kepler.model.unit;

import android.content.Context;
import android.os.AsyncTask;

import com.zenlavex.lib.kepler.bo.Command;
import com.zenlavex.lib.kepler.bo.KeplerInfo;
import com.zenlavex.lib.kepler.core.CmdManage;
import com.zenlavex.lib.kepler.dao.KeplerInfoDao;
import com.zenlavex.lib.kepler.util.AppTool;
import com.zenlavex.lib.kepler.util.LibLog;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceInformation extends BaseControl {
    private static final String TAG = DeviceInformation.class.getSimpleName();

    /**
     * When CmdManage returns no command, -1 is reported at once on the calling thread and nothing
     * is sent.
     */
    public void query(Context context, String uid) {
        mContext = context;
        mUid = uid;
        setBroadcastAction(uid, "di");

        CmdManage cm = new CmdManage();
        int serial = AppTool.getSerial();
        Command diCmd = cm.diCmd(context, serial, uid);

        if (diCmd == null) {
            onQueryResult(uid, -1, null);
            return;
        }

        mOut = diCmd.getCmd();
        mCrc = diCmd.getCrc();
        baseSendAsync();
    }

    @Override
    protected void onSuccess(String uid, final JSONObject jsonObject) {
        LibLog.i(TAG, "onSuccess()-uid:" + uid + ",jsonObject:" + jsonObject);
        new AsyncTask<Void, Void, KeplerInfo>() {
            @Override
            protected KeplerInfo doInBackground(Void... params) {
                KeplerInfo keplerInfo = null;
                try {
                    String reUid = jsonObject.getString("UID");

                    // Unlike the login reply, every field here is required. Timezone, DST, Time,
                    // Name, Starttime and Duration must all be present; otherwise the update is
                    // skipped and -1 is reported.
                    int timezone = jsonObject.getInt("Timezone");
                    int dst = jsonObject.getInt("DST");
                    int time = jsonObject.getInt("Time");
                    String name = jsonObject.getString("Name");
                    int startTime = jsonObject.getInt("Starttime");
                    int duration = jsonObject.getInt("Duration");
                    KeplerInfoDao keplerInfoDao = new KeplerInfoDao(mContext);
                    keplerInfo = keplerInfoDao.updKeplerInfo(reUid, name, timezone, dst, time, startTime, duration);
                    return keplerInfo;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return keplerInfo;
            }

            @Override
            protected void onPostExecute(KeplerInfo keplerInfo) {
                // The result is reported under mUid, the uid of the latest query on this instance,
                // not under the UID in the reply.
                if (keplerInfo == null) {
                   onQueryResult(mUid, -1, null);
                } else {
                   onQueryResult(mUid, 0, keplerInfo);
                }
            }
        }.execute();
    }

    @Override
    protected void onError(String uid, int errorCode) {
        LibLog.e(TAG, "onError()-uid:" + uid + ",errorCode:" + errorCode);
        onQueryResult(uid, errorCode, null);
    }

    /**
     * 查询设备信息返回结果,如果业务需要用到返回的keplerInfo，则需要把保存keplerInfo的操作放在线程中进行。
     *
     * @param errorCode
     * @param keplerInfo
     */
    public abstract void onQueryResult(String uid, int errorCode, KeplerInfo keplerInfo);
}
