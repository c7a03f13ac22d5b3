/*
 * Logs in a set of keplers in stages and reports once all of them are done. login() reads the uids
 * in the background, or login(uids) takes them directly; startLogin resets the counters and
 * Requestkey fetches a key. Each uid is then bound with DeviceBind and, if binding succeeds,
 * logged in with ClientLogin. Every uid that ends, by a failed bind or by any login result, raises
 * mFinishCount, and when that reaches mUidsCount the listener gets onLoginFinish and then
 * onLoginSuccess with the collected KeplerInfos. Callbacks that arrive after cancel() return
 * before touching the counters or the listener.
 */
package com.zenlavex.lib.kepler.model;

import android.content.Context;
import android.os.AsyncTask;

import com.zenlavex.lib.kepler.bo.KeplerInfo;
import com.zenlavex.lib.kepler.dao.KeplerInfoDao;
import com.zenlavex.lib.kepler.model.unit.ClientLogin;
import com.zenlavex.lib.kepler.model.unit.DeviceBind;
import com.zenlavex.lib.kepler.model.unit.Requestkey;
import com.zenlavex.lib.kepler.util.LibLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 登录keplers
 */
public class LoginKepler {

    private static final String TAG = LoginKepler.class.getSimpleName();
    /**
     * A string literal, so the lock is one interned object shared by every LoginKepler; it guards
     * the mFinishCount updates and the finish comparison.
     */
    private static final String LOCK = "loginLock";

    private Context mContext;
    private Requestkey mRequestkey;
    private List<String> mUids;
    private LoginListener mLoginListener;

    private volatile
    int mUidsCount;

    private boolean isCancel = false;

    private volatile int mFinishCount = 0;

    /**
     * Successful logins keyed by uid, so a uid listed twice keeps one entry while still counting
     * twice toward the finish.
     */
    private Map<String, KeplerInfo> mKeplerInfos = new HashMap<>();

    public LoginKepler(Context context) {
        mContext = context;
        if (context == null) {
            LibLog.e(TAG, "Login()-Can't obtain context at login");
        }
    }

    public void login() {
        isCancel = false;
        queryUids();
    }

    /**
     * 调用此方法登录的要特别注意登录状态
     */
    public void login(List<String> uids) {
        isCancel = false;
        // uids must not be null, since startLogin reads its size; the list is held by reference.
        mUids = uids;
        startLogin(true);
    }

    public void cancel() {
        isCancel = true;
    }

    private void queryUids() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mUids = new KeplerInfoDao(mContext).selUids();
                return null;
            }

            protected void onPostExecute(Void result) {
                // A cancel() during the database read stops the login before any key request.
                if (!isCancel) {
                    startLogin(true);
                }
            }

            ;
        }.execute();
    }

    private void startLogin(boolean isRK) {
        synchronized (LOCK) {
            mFinishCount = 0;
        }
        // The run finishes when mFinishCount equals this value: with 3 uids, the third bind
        // failure or login result triggers the finish.
        mUidsCount = mUids.size();
        mKeplerInfos.clear();
        // Both public login methods pass true; with false, an empty uid list ends without any
        // listener call.
        if (isRK) {
            requestKey();
        } else {
            if (mUidsCount > 0) {
                doDbs();
            }
        }
    }

    private void addFinishCount() {
        synchronized (LOCK) {
            ++mFinishCount;
        }
    }

    private void requestKey() {
        mRequestkey = new Requestkey() {
            @Override
            public void onRequestKeyFinish(String key) {
                if (isCancel) {
                    LibLog.e(TAG, "onRequestResult()-cancel");
                    return;
                }
                LibLog.d(TAG, "onRequestResult()-key:" + key);
                // A null key ends the run with onLoginFinish alone, so onLoginSuccess is not
                // called. An empty uid list gives onKeplerEmpty and then onLoginFinish.
                if (key != null) {
                    if (mUidsCount == 0) {
                        if (mLoginListener != null) {
                            mLoginListener.onKeplerEmpty();
                            mLoginListener.onLoginFinish();
                        }
                    } else {
                        doDbs();
                    }
                } else {
                    if (mLoginListener != null) {
                        mLoginListener.onLoginFinish();
                    }
                }
            }
        };
        mRequestkey.startRequest(mContext);
    }

    private void doDbs() {
        for (String uid : mUids) {
            doDb(uid);
        }
    }

    private void doDb(final String uid) {
        new DeviceBind() {

            @Override
            public void onBindResult(String uid, int result, String password, String model) {
                LibLog.d(TAG, "onBindResult()-uid:" + uid + ",result:" + result
                        + ",model:" + model);
                if (isCancel) {
                    LibLog.e(TAG, "onBindResult()-uid:" + uid + " cancel");
                    return;
                }
                // Result 0 is taken as a successful bind and moves on to login; any other result
                // counts the uid as finished with no KeplerInfo.
                if (result == 0) {
                    doCl(uid);
                } else {
                    addFinishCount();
                    checkFinish();
                }
            }
        }.bind(mContext, uid);
    }

    private void doCl(final String uid) {
        new ClientLogin() {
            @Override
            public void onLoginResult(String uid, int result, KeplerInfo keplerInfo) {
                LibLog.d(TAG,
                        "onLoginResult()-uid:" + uid + ",result:" + result
                                + ",keplerInfo: " + keplerInfo);
                if (isCancel) {
                    LibLog.e(TAG, "onLoginResult()-uid:" + uid + " canceled");
                    return;
                }
                // A failed login still counts as finished, so one kepler that fails cannot keep
                // the run from ending.
                if (result == 0 && keplerInfo != null) {
                    mKeplerInfos.put(uid, keplerInfo);
                }
                addFinishCount();
                checkFinish();
            }
        }.login(mContext, uid);
    }

    private void checkFinish() {
        boolean isFinish;
        synchronized (LOCK) {
            // onLoginFinish runs before onLoginSuccess, and HeartbeetTask schedules its next beat
            // from onLoginFinish. The success list is copied from a HashMap, so its order is
            // unspecified.
            isFinish = (mFinishCount == mUidsCount);
        }
        if (isFinish) {
            if (mLoginListener != null) {
                mLoginListener.onLoginFinish();
                List<KeplerInfo> keplerInfos = new ArrayList<>(mKeplerInfos.values());
                mLoginListener.onLoginSuccess(keplerInfos);
            }
        }
    }

    /**
     * Must be set before the results arrive; with no listener, the results are collected but never
     * reported.
     */
    public void setOnLoginListener(LoginListener loginListener) {
        mLoginListener = loginListener;
    }

    public interface LoginListener {
        /**
         * 返回登录成功的keplerInfo
         */
        void onLoginSuccess(List<KeplerInfo> keplerInfos);

        /**
         * 没有kepler时调用
         */
        void onKeplerEmpty();

        /**
         * 结束时调用,之后开始心跳
         */
        void onLoginFinish();

    }
}
