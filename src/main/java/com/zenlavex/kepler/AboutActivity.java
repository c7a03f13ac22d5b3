/*
 * Shows the app name and the version that AppTool reports, with a tap on checkUpdate_tv starting
 * an update check. UpdateApkManager.checkVersion runs in an AsyncTask. Its result, handled on the
 * main thread, either opens the download dialog or shows a "latest version" toast. mIsChecking is
 * set from the tap until onPostExecute, so taps in between are ignored.
 */
package com.zenlavex.kepler;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenlavex.kepler.update.UpdateApkManager;
import com.zenlavex.kepler.util.ToastUtil;
import com.zenlavex.lib.kepler.util.AppTool;
import com.zenlavex.lib.kepler.util.LibLog;

/**
 * Shows the app name and version, and checks for an update on request.
 */
public class AboutActivity extends BaseActivity {
    private static final String TAG = AboutActivity.class.getSimpleName();

    /**
     * True while a check runs, so repeated taps start no second one.
     */
    private boolean mIsChecking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initSwipBackLayout();
        setCustomTitle(R.string.more_about);
        TextView appName_tv = (TextView) findViewById(R.id.appName_tv);
        appName_tv.setText(R.string.about_app_name);
        TextView appVersion_tv = (TextView) findViewById(R.id.appVersion_tv);
        // about_app_version holds one %1$s for the version name, for example "Version %1$s".
        appVersion_tv.setText(getString(R.string.about_app_version, AppTool.getAppVersionName(this)));
        // The activity is its own click listener; onClick dispatches by view id.
        findViewById(R.id.checkUpdate_tv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.checkUpdate_tv) {
            checkUpdate();
        }
    }

    /**
     * Fetches the version XML off the main thread, then offers the download dialog, or says the
     * installed version is the latest (also when the check fails).
     */
    private void checkUpdate() {
        if (mIsChecking) {
            LibLog.w(TAG, "checkUpdate()-already checking");
            return;
        }
        mIsChecking = true;
        // The same instance does the check and then shows the dialog, so both work on one result.
        final UpdateApkManager updateApkManager = new UpdateApkManager(this);
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return updateApkManager.checkVersion();
            }

            @Override
            protected void onPostExecute(Boolean hasNewVersion) {
                // Cleared before the isFinishing check, so every finished check allows the next
                // one.
                mIsChecking = false;
                LibLog.i(TAG, "checkUpdate()-hasNewVersion:" + hasNewVersion);
                // The dialog needs a live window.
                if (isFinishing()) {
                    return;
                }
                // A null result counts as no new version and shows the toast.
                if (hasNewVersion != null && hasNewVersion) {
                    updateApkManager.showDownloadDialog();
                } else {
                    ToastUtil.showToast(AboutActivity.this, R.string.update_current_latest);
                }
            }
        }.execute();
    }
}
