/*
 * Renames one unit. modify() checks the new name first and reports KError.WORD_EMPTY,
 * WORD_LENGTH_ERROR or WORD_ERROR through onModifyResult without sending anything. If the name
 * passes, it builds an "mn" command through CmdManage and sends it with the inherited BaseControl
 * send. The reply arrives in onSuccess or onError. onSuccess stores the name from the reply
 * through KeplerInfoDao on a background thread and then reports 0. Each modify() call overwrites
 * mContext, mUid and mNewName, so an instance should have only one rename in flight at a time.
 */
package com.zenlavex.lib.kepler.model.unit;

import android.content.Context;
import android.os.AsyncTask;

import com.zenlavex.lib.kepler.bo.Command;
import com.zenlavex.lib.kepler.constant.KError;
import com.zenlavex.lib.kepler.core.CmdManage;
import com.zenlavex.lib.kepler.dao.KeplerInfoDao;
import com.zenlavex.lib.kepler.util.AppTool;
import com.zenlavex.lib.kepler.util.LibLog;
import com.zenlavex.lib.kepler.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Modify kepler name.
 */
public abstract class ModifyName extends BaseControl {
    private static final String TAG = ModifyName.class.getSimpleName();

    private String mNewName;

    /**
     * Modify uid's name.
     *
     * @param context Context is used for save kepler name.
     * @param newName new name for uid.
     */
    public void modify(Context context, String uid, String newName) {
        // These are stored before validation so that onSuccess and onError, which run later, see
        // this call's context, uid and name.
        mContext = context;
        mUid = uid;
        mNewName = newName;

        if (StringUtil.isEmpty(newName)) {
            LibLog.e(TAG, "modify()-newName is empty.");
            onModifyResult(mUid, KError.WORD_EMPTY, newName);
            return;
        }

        if (!StringUtil.isNameLengthOk(newName)) {
            LibLog.e(TAG, "modify()-newName's length is wrong.");
            onModifyResult(mUid, KError.WORD_LENGTH_ERROR, newName);
            return;
        }

        if (!StringUtil.checkInvalidChars(newName)) {
            LibLog.e(TAG, "modify()-newName contain invalid chars.");
            onModifyResult(mUid, KError.WORD_ERROR, newName);
            return;
        }
        CmdManage cm = new CmdManage();
        Command command = cm.mnCmd(context, AppTool.getSerial(), uid, newName);
        // A command that CmdManage cannot build is reported as -1.
        if (command == null) {
            onModifyResult(mUid, -1, newName);
        } else {
            // baseSendAsync takes no arguments, so these inherited fields must hold this command's
            // bytes and CRC before it runs.
            mOut = command.getCmd();
            mCrc = command.getCrc();
            setBroadcastAction(mUid, "mn");
            baseSendAsync();
        }
    }

    @Override
    protected void onSuccess(final String uid, final JSONObject jsonObject) {
        LibLog.i(TAG, "onSuccess()-uid:" + uid + ",jsonObject:" + jsonObject);
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String newName = null;
                try {
                    // A reply without newName throws here and leaves newName null, which ends as
                    // result -1.
                    newName = jsonObject.getString("newName");
                    // 修改数据库kepler name
                    new KeplerInfoDao(mContext).updKeplerName(uid, newName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return newName;
            }

            protected void onPostExecute(String newName) {
                if (newName != null) {
                    // Reports the name taken from the reply, not mNewName.
                    onModifyResult(mUid, 0, newName);
                } else {
                    onModifyResult(mUid, -1, newName);
                }
            }
        }.execute();
    }

    @Override
    protected void onError(String uid, int errorCode) {
        LibLog.e(TAG, "onError()-uid:" + uid + ",errorCode:" + errorCode);
        // The uid comes from the caller, but the name is the one stored by the last modify().
        onModifyResult(uid, errorCode, mNewName);
    }

    /**
     * Modify uid's name result.
     *
     * @param uid                  Kepler uid.
     * @param modifyErrorCode      Modify result code.
     * @param newName Kepler newName.
     */
    public abstract void onModifyResult(String uid, int modifyErrorCode, String newName);
}
