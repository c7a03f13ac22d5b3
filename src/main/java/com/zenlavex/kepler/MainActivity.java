/*
 * Hosts four screens (devices, settings, add device, more) as fragments that take turns in one
 * container, chosen from a side menu held by MainLayout. onCreate registers a one-shot receiver
 * for the login-success broadcast, builds the menu and shows the devices screen. If the intent
 * carries a uid and a CO, gas or battery alarm type, it then loads that device in the background
 * and shows it. Through SwitchFragmentI, other code can switch screens or push device info into
 * the device fragment. Back handling closes an open device layout first and asks for a confirming
 * second press. onDestroy unregisters the receiver if it is still set, cancels the network and
 * screen helpers and saves the app version code.
 */
package com.zenlavex.kepler;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.zenlavex.kepler.data.AppData;
import com.zenlavex.kepler.fragment.AddKeplerFragment;
import com.zenlavex.kepler.fragment.BaseFragment;
import com.zenlavex.kepler.fragment.KeplerFragment;
import com.zenlavex.kepler.fragment.MoreFragment;
import com.zenlavex.kepler.fragment.SettingFragment;
import com.zenlavex.kepler.i.SwitchFragmentI;
import com.zenlavex.kepler.notification.NotificationHelper;
import com.zenlavex.kepler.update.UpdateApkManager;
import com.zenlavex.kepler.util.ToastUtil;
import com.zenlavex.kepler.view.KeplerLayout;
import com.zenlavex.kepler.view.MainLayout;
import com.zenlavex.lib.kepler.bo.KeplerInfo;
import com.zenlavex.lib.kepler.model.KeplerManage;
import com.zenlavex.lib.kepler.model.NetChangeHelper;
import com.zenlavex.lib.kepler.model.ScreenChangeHelper;
import com.zenlavex.lib.kepler.util.BroadcastUtil;
import com.zenlavex.lib.kepler.util.LibLog;
import com.zenlavex.lib.kepler.util.StringUtil;

import java.util.List;

/**
 * 主界面
 *
 */
public class MainActivity extends Activity implements View.OnClickListener, SwitchFragmentI {

    /**
     * Action the login receiver listens for; a broadcast with this action makes the device list
     * reload.
     */
    public static final String ACTION_LOGIN_SUCCESS = "loginSuccess";

    //私有静态常量
    private static final String TAG = MainActivity.class.getSimpleName();

    private MainLayout mMenuLayout;
    private LinearLayout mMydevice_ll;
    private LinearLayout mSetting_ll;
    private LinearLayout mAdddevice_ll;

    private LinearLayout mMore_ll;
    //Fragment
    private KeplerFragment mKeplerFragment;
    private SettingFragment mSettingFragment;
    private AddKeplerFragment mAddKeplerFragment;
    private MoreFragment mMoreFragment;
    /**
     * Time of the last exit toast in milliseconds; starting at 0 means the first qualifying back
     * press always shows the toast.
     */
    private long mExitTime = 0;
    /**
     * Set in initLoginResponse and cleared after its first broadcast, so onDestroy only
     * unregisters it while it is still registered.
     */
    private BroadcastReceiver mLoginReceiver;

    /**
     * These flags are shared by selectFragment, the menu onClick and SwitchFragmentI callers to
     * name the four screens.
     */
    public static final int FLAG_MYDEVICE = 0;
    public static final int FLAG_SETTING = 1;
    public static final int FLAG_ADDDEVICE = 2;

    public static final int FLAG_MORE = 3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLoginResponse();
        setContentView(R.layout.activity_main);
        initMenu();
        // selectFragment creates mKeplerFragment here, so the notification handling below can use
        // it.
        selectFragment(FLAG_MYDEVICE);
        if (mKeplerFragment != null) {
            String uid = getIntent().getStringExtra("uid");
            int alarmType = getIntent().getIntExtra("alarmType", -1);
            LibLog.d(TAG, "onCreate()-uid:" + uid + ",alarmType:" + alarmType);
            // An intent without the extra gives alarmType -1 and is skipped; only a non-empty uid
            // with a CO, gas or battery type opens the device.
            if (!StringUtil.isEmpty(uid) && alarmType >= 0 && (alarmType == NotificationHelper.NOTIFY_CO || alarmType == NotificationHelper.NOTIFY_GAS || alarmType == NotificationHelper.NOTIFY_BATTERY)) {
                openNofity(uid, alarmType);
            }
        }
        UpdateApkManager updateApkManager = new UpdateApkManager(this);
        updateApkManager.checkVersionUpdae();
    }


    private void openNofity(final String uid, final int alarmType) {
        // The device lookup runs off the main thread; onPostExecute runs on the UI thread, where
        // the fragment can be refreshed.
        new AsyncTask<Void, Void, KeplerInfo>() {
            @Override
            protected KeplerInfo doInBackground(Void... params) {
                return new KeplerManage(MainActivity.this).getKeplerInfo(uid);
            }

            @Override
            protected void onPostExecute(KeplerInfo keplerInfo) {
                if (keplerInfo != null) {
                    mKeplerFragment.refreshKepler(keplerInfo);
                    if (alarmType == NotificationHelper.NOTIFY_BATTERY) {
                        // For a battery alarm the device layout is also opened 500 ms later,
                        // posted through the menu layout's handler.
                        mMenuLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The layout can still be null when the delayed task runs; then it
                                // is only logged.
                                if (mKeplerFragment.mKeplerLayout != null) {
                                    mKeplerFragment.mKeplerLayout.open();
                                } else {
                                    LibLog.e(TAG, "onCreate()-mKeplerLayout is null");
                                }
                            }
                        }, 500);
                    }
                }
            }
        }.execute();
    }

    private void initLoginResponse() {
        mLoginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LibLog.i(TAG, "onReceive()-login finish.");
                // The receiver is registered before any fragment is created, so the device
                // fragment may not exist yet when the broadcast comes.
                if (mKeplerFragment != null) {
                    mKeplerFragment.refreshKeplers(false);
                }
                // One-shot: the receiver unregisters itself and clears the field, so onDestroy
                // does not unregister it a second time.
                BroadcastUtil.unregisterBroadcast(mLoginReceiver, MainActivity.this);
                mLoginReceiver = null;
            }
        };
        BroadcastUtil.recBroadcast(mLoginReceiver, this, ACTION_LOGIN_SUCCESS);
    }

    @Override
    public void switchToFragment(int flag) {
        selectFragment(flag);
    }

    @Override
    public void setKeplerInfo(KeplerInfo keplerInfo) {
        if (mKeplerFragment != null) {
            mKeplerFragment.refreshKepler(keplerInfo);
        }
    }

    @Override
    public void onSearchKeplerInfos(List<KeplerInfo> keplerInfos) {
        if (mKeplerFragment != null) {
            // An empty or null list is ignored. If the fragment has a current uid, only the entry
            // with that uid is shown, and nothing changes if none matches; otherwise the first
            // entry is shown. For example, current "A" with [B, A] shows A, and [B] shows nothing.
            if (keplerInfos == null || keplerInfos.size() <= 0) {
                return;
            }
            String curUid = mKeplerFragment.getCurrentKeplerUid();
            if (!StringUtil.isEmpty(curUid)) {
                for (KeplerInfo keplerInfo : keplerInfos) {
                    if (curUid.equals(keplerInfo.getUid())) {
                        mKeplerFragment.refreshKepler(keplerInfo);
                        return;
                    }
                }
            } else {
                mKeplerFragment.refreshKepler(keplerInfos.get(0));
            }
        }
    }


    /**
     * 下方菜单选择Fragment
     */
    public void selectFragment(int flag) {
        // One transaction hides the other three screens and shows the chosen one, creating it on
        // first use, so each fragment is built at most once while the activity lives.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        LinearLayout ll = null;
        switch (flag) {
            case FLAG_MYDEVICE:
                ll = mMydevice_ll;
                hideFragment(ft, mSettingFragment);
                hideFragment(ft, mAddKeplerFragment);
                hideFragment(ft, mMoreFragment);
                if (mKeplerFragment == null) {
                    mKeplerFragment = new KeplerFragment();
                }
                showFragment(ft, mKeplerFragment);
                break;
            case FLAG_SETTING:
                ll = mSetting_ll;
                hideFragment(ft, mKeplerFragment);
                hideFragment(ft, mAddKeplerFragment);
                hideFragment(ft, mMoreFragment);
                if (mSettingFragment == null) {
                    mSettingFragment = new SettingFragment();
                }
                showFragment(ft, mSettingFragment);
                break;

            case FLAG_ADDDEVICE:
                ll = mAdddevice_ll;
                hideFragment(ft, mKeplerFragment);
                hideFragment(ft, mSettingFragment);
                hideFragment(ft, mMoreFragment);
                if (mAddKeplerFragment == null) {
                    mAddKeplerFragment = new AddKeplerFragment();
                }
                showFragment(ft, mAddKeplerFragment);
                break;

            case FLAG_MORE:
                ll = mMore_ll;
                hideFragment(ft, mKeplerFragment);
                hideFragment(ft, mSettingFragment);
                hideFragment(ft, mAddKeplerFragment);
                if (mMoreFragment == null) {
                    mMoreFragment = new MoreFragment();
                }
                showFragment(ft, mMoreFragment);
                break;
        }
        // commitAllowingStateLoss lets the switch go through even after state has been saved; a
        // thrown exception is only printed, and the menu highlight below still changes.
        try {
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // All four items are reset to the normal background first, so only the chosen item keeps
        // the selected one.
        mMydevice_ll.setBackgroundResource(R.drawable.menu_item_selector);
        mSetting_ll.setBackgroundResource(R.drawable.menu_item_selector);
        mAdddevice_ll.setBackgroundResource(R.drawable.menu_item_selector);
        mMore_ll.setBackgroundResource(R.drawable.menu_item_selector);
        ll.setBackgroundResource(R.drawable.menu_item_selected);
    }


    private void showFragment(FragmentTransaction ft, BaseFragment baseFragment) {
        // The first time, the fragment is added to the container; after that it is only shown
        // again. onVisible is called in both cases, before the transaction commits.
        if (!baseFragment.isAdded()) {
            ft.add(R.id.container, baseFragment);
        } else {
            ft.show(baseFragment);
        }
        baseFragment.onVisible();
    }

    private void hideFragment(FragmentTransaction ft, BaseFragment baseFragment) {
        // Fragments never created or not visible are skipped, so only the one on screen is hidden.
        if (baseFragment != null && baseFragment.isVisible()) {
            ft.hide(baseFragment);
        }
    }

    private void initMenu() {
        mMenuLayout = (MainLayout) findViewById(R.id.drawerLayout);
        mMydevice_ll = (LinearLayout) findViewById(R.id.menu_mydevice_ll);
        mSetting_ll = (LinearLayout) findViewById(R.id.menu_setting_ll);
        mAdddevice_ll = (LinearLayout) findViewById(R.id.menu_adddevice_ll);
        // The "more" screen uses the menu_help_ll item.
        mMore_ll = (LinearLayout) findViewById(R.id.menu_help_ll);
        mMydevice_ll.setOnClickListener(this);
        mSetting_ll.setOnClickListener(this);
        mAdddevice_ll.setOnClickListener(this);
        mMore_ll.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Stays -1 for views not in the switch, which leaves the screen and the menu unchanged.
        int flag = -1;
        switch (id) {
            case R.id.menu_mydevice_ll:
                flag = FLAG_MYDEVICE;
                break;
            case R.id.menu_setting_ll:
                flag = FLAG_SETTING;
                break;
            case R.id.menu_adddevice_ll:
                flag = FLAG_ADDDEVICE;
                break;

            case R.id.menu_help_ll:
                flag = FLAG_MORE;
                break;
        }
        if (flag != -1) {
            selectFragment(flag);
            // The side menu closes after a screen is picked.
            mMenuLayout.close();
        }
    }

    public void menuAction(View view) {
        mMenuLayout.open();
    }


    /**
     * Reloads the device list when the device fragment exists.
     */
    public void onSearchSuccess() {
        if (mKeplerFragment != null) {
            mKeplerFragment.refreshKeplers(false);
        }
    }

    @Override
    public void onBackPressed() {
        if (mKeplerFragment != null) {
            KeplerLayout keplerLayout = mKeplerFragment.mKeplerLayout;
            // Back first closes an open device layout; the default back handling runs only when no
            // layout is open.
            if (keplerLayout != null && keplerLayout.isOpen()) {
                keplerLayout.close();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first back press, not a key repeat, with the side menu closed and the right menu shut
        // shows the exit toast and is consumed. For example, a press at t=10000 with mExitTime 0
        // shows the toast and stores 10000; a press at t=11000 is only 1000 ms later, so it falls
        // through to the default handling, which ends in onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0
                && (System.currentTimeMillis() - mExitTime) > 1500
                && mMenuLayout.isClosed()
                && !mKeplerFragment.isRightMenuOpen()) {
            ToastUtil.showToast(this, R.string.exitToast);
            mExitTime = System.currentTimeMillis();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Only unregistered if no login broadcast has already cleared it.
        if (mLoginReceiver != null) {
            BroadcastUtil.unregisterBroadcast(mLoginReceiver, this);
        }
        // Both helpers are fetched with this context and told to stop their checks as the activity
        // goes away.
        NetChangeHelper.getInstance(this).cancelCheck();
        ScreenChangeHelper.getInstance(this).cancelCheck();
        AppData.saveAppVersionCode(this);
        super.onDestroy();
    }
}
