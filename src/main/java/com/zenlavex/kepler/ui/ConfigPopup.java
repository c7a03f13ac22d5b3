/*
 * Drives a popup that collects a Wi-Fi SSID and password and hands them to the subclass through
 * onStartConfig, onCancelConfig and onFAQ. showConfigPopup refuses to open unless NetUtil reports
 * network type 1, builds the views once, resets the password, picks an SSID, shows the panel and
 * may open the SSID list 500 ms later. The chosen SSID lives in the text of mSelectWifi_tv, and
 * checkWifiPassword matches it against the scan results to decide whether the network is open,
 * which in turn controls the password field and whether the config button is enabled. The config
 * button moves through states kept as string tags: start, then configuring (acting as cancel),
 * then back to start; showConfigFailView switches to a failure panel whose button returns to
 * start. Any dismissal of the config window calls onCancelConfig.
 */
package com.zenlavex.kepler.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavex.kepler.R;
import com.zenlavex.kepler.adapter.WifiAdapter;
import com.zenlavex.kepler.data.ConfigData;
import com.zenlavex.kepler.util.PhoneUtil;
import com.zenlavex.kepler.util.PopupWindowUtil;
import com.zenlavex.kepler.util.ToastUtil;
import com.zenlavex.kepler.util.WifiUtil;
import com.zenlavex.lib.kepler.util.LibLog;
import com.zenlavex.lib.kepler.util.NetUtil;
import com.zenlavex.lib.kepler.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 配置界面。
 *
 * @see ConfigData#isShowWifis(Context)  该方法控制着是否在config弹出后，WIFI列表弹出。
 */
public abstract class ConfigPopup implements OnClickListener,
        OnItemClickListener {

    private final static String TAG = ConfigPopup.class.getSimpleName();
    /**
     * Tags stored on mDisplay_iv (display/hide) and on mConfig_tv (config/reconfig/configing);
     * onClick reads them back to decide what a tap does.
     */
    private final static String TAG_PWD_DISPLAY = "display";
    private final static String TAG_PWD_HIDE = "hide";
    private final static String TAG_CONFIG = "config";
    private final static String TAG_RECONFIG = "reconfig";
    private final static String TAG_CONFIGING = "configing";

    private PopupWindow mConfigPopup;
    private PopupWindow mWifisPopup;

    // 配置界面
    private LinearLayout mConfig_ll;
    private ProgressBar mConfig_pb;
    private TextView mSelectWifi_tv;
    private TextView mConfig_tv;
    private TextView mFaq_tv;
    private EditText mPwd_et;
    private ImageView mDisplay_iv;

    private LinearLayout mFail_ll;
    private WifiAdapter mWifiAdapter;
    private View mWifisView;
    private View mConfigView;

    /**
     * Remembered choice kept across shows and refreshes; selectCurrentWifi replaces it with the
     * connected SSID when that is in the list, otherwise keeps it, and a pick from the list goes
     * only through selectSSID and leaves this field as it is.
     */
    private String mPreSelectedSsid;

    /**
     * 上下文
     */
    private Context mContext;

    public ConfigPopup(Context context) {
        mContext = context;
    }

    public void showConfigPopup() {
        // 1 表示当前为WIFI网络
        if (NetUtil.checkNet(mContext) != 1) {
            ToastUtil.show(mContext, R.string.net_not_wifi, Toast.LENGTH_LONG);
            return;
        }

        // Views, listeners and the PopupWindow are created only on the first successful show;
        // later shows reuse them.
        if (mConfigView == null) {
            mConfigView = LayoutInflater.from(mContext).inflate(R.layout.config_popup, null);
            mSelectWifi_tv = (TextView) mConfigView.findViewById(R.id.selectWifi_tv);
            mConfig_tv = (TextView) mConfigView.findViewById(R.id.config_tv);
            mFaq_tv = (TextView) mConfigView.findViewById(R.id.faq_tv);

            // 忘记密码字样设置下划线
            mFaq_tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

            mPwd_et = (EditText) mConfigView.findViewById(R.id.wifiPwd_et);
            // wifi列表
            mSelectWifi_tv.setOnClickListener(this);
            // 配置
            mConfig_tv.setOnClickListener(this);
            // 关闭
            mConfigView.findViewById(R.id.close_iv).setOnClickListener(this);
            // 点击忘记密码
            mConfigView.findViewById(R.id.faq_tv).setOnClickListener(this);
            // progressBar
            mConfig_pb = (ProgressBar) mConfigView.findViewById(R.id.config_pb);
            // 显示密码
            mDisplay_iv = (ImageView) mConfigView.findViewById(R.id.display_iv);
            mDisplay_iv.setOnClickListener(this);

            // 背景占满全屏幕
            mConfigPopup = new PopupWindow(mConfigView, LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            PopupWindowUtil.initPopup(mConfigPopup, mContext.getResources()
                    .getDrawable(R.color.bg_popup), 2);

            mConfigPopup.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Closing the config window by any route (close icon, FAQ, dismiss()) reports
                    // a cancel, so onCancelConfig can run even when no configuration was started.
                    onCancelConfig();
                }
            });
        }
        mFail_ll = (LinearLayout) mConfigView.findViewById(R.id.fail_ll);
        mConfig_ll = (LinearLayout) mConfigView.findViewById(R.id.config_ll);
        // The SSID is chosen before the password checks below, since checkWifiPassword reads the
        // selected SSID text.
        selectCurrentWifi(getSsids());
        clearWifiPassword();
        mPwd_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String pwd = s.toString().trim();
                // The button is enabled only when the emptiness of the trimmed input matches the
                // network type: an open network with "abc" typed, or a secured one left blank or
                // only spaces, disables it.
                boolean isEmptyWifiPassword = checkWifiPassword();
                if ((StringUtil.isEmpty(pwd) && !isEmptyWifiPassword)
                        || (!StringUtil.isEmpty(pwd) && isEmptyWifiPassword)) {
                    // 输入的密码与wifi是否需要密码不符
                    setEnableConfig(false);
                } else {
                    setEnableConfig(true);
                }
            }
        });
        // Each show starts with the password masked, no progress bar and the start-state panel.
        displayPwd(true);
        hideProgress();
        setConfigView();
        // Runs after setConfigView so the enable state follows the selected network rather than
        // staying at whatever the previous show left.
        setEmptyWifiPasswordView(checkWifiPassword());
        mConfigPopup.showAtLocation(mConfigView, Gravity.CENTER, 0, 0);
        if (ConfigData.isShowWifis(mContext)) {
            // 延迟显示wifi列表
            mConfigView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Posted on the config view, so the list opens on the UI thread 500 ms after
                    // the config window is shown and can be placed under the SSID text.
                    showWifisPopup();
                }
            }, 500);
        }
    }

    /**
     * 刷新wifi名称列表。
     */
    public synchronized void refreshWifi() {
        // Rescans, reselects, refreshes the password field only while the config panel is visible,
        // and refreshes the list only while it is showing.
        List<String> ssids = getSsids();
        selectCurrentWifi(ssids);
        if (isConfigView()) {
            // 刷新wifi密码输入框
            setEmptyWifiPasswordView(checkWifiPassword());
        }
        if (isPopupShowing(mWifisPopup) && mWifiAdapter != null) {
            mWifiAdapter.refreshSsids(ssids);
            mWifiAdapter.selectWifi(getConnectedSsid());
        }
    }

    /**
     * 判断当前选择的wifi名称是否是无密码的。
     *
     * @return true 无密码
     * false 有密码
     */
    private boolean checkWifiPassword() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> scanResults = wifiManager.getScanResults();
        int size = scanResults.size();
        // The trimmed label is compared with the raw ScanResult.SSID; an empty label, no results
        // or no exact match all return false, so the network is then treated as secured.
        String curSsid = mSelectWifi_tv.getText().toString().trim();
        if (!StringUtil.isEmpty(curSsid) && size > 0) {
            for (int i = 0; i < size; i++) {
                ScanResult scanResult = scanResults.get(i);
                if (curSsid != null && curSsid.equals(scanResult.SSID)) {
                    return WifiUtil.isEmptyWifiPassword(scanResult);
                }
            }
        }
        return false;
    }

    /**
     * @param isEmptyPassword true 当前选择的wifi是无密码的。
     *                        false 当前选择的wifi是有密码的。
     */
    private void setEmptyWifiPasswordView(boolean isEmptyPassword) {
        // Open network: field disabled and button always enabled; secured network: field enabled
        // and button enabled only when the trimmed input is non-empty.
        if (mPwd_et != null && mConfig_tv != null) {
            // wifi密码输入框是否为空
            boolean isEmpty = StringUtil.isEmpty(mPwd_et.getText().toString().trim());
            // 提示语
            mPwd_et.setHint(isEmptyPassword ?
                    R.string.config_wifi_pwd_hint_no_pwd : R.string.config_wifi_pwd_hint);
            // 无密码的
            mPwd_et.setEnabled(!isEmptyPassword);
            // 配置按钮是否可点击
            setEnableConfig(isEmptyPassword ? true : !isEmpty);
        }
    }

    private void setEnableConfig(boolean enable) {
        // Both enabled and clickable are toggled, so a disabled button also ignores taps.
        mConfig_tv.setEnabled(enable);
        mConfig_tv.setClickable(enable);
    }

    /**
     * 是否显示密码
     *
     * @param isHidePwd true  密码不显示
     *                  false 密码显示
     */
    private void displayPwd(boolean isHidePwd) {
        // The tag records the next action: masked text gets TAG_PWD_DISPLAY (next tap reveals),
        // plain text gets TAG_PWD_HIDE.
        if (isHidePwd) {
            mPwd_et.setTransformationMethod(PasswordTransformationMethod.getInstance());
            // 修改图标
            mDisplay_iv.setImageResource(R.drawable.config_pwd_display_selector);
            mDisplay_iv.setTag(TAG_PWD_DISPLAY);
        } else {
            mPwd_et.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            // 修改图标
            mDisplay_iv.setImageResource(R.drawable.config_pwd_hide_selector);
            mDisplay_iv.setTag(TAG_PWD_HIDE);
        }
    }

    private void showWifisPopup() {
        //关闭之前的弹窗
        dismissPopup(mWifisPopup);
        List<String> ssids = getSsids();
        if (mWifisView == null) {
            mWifisView = LayoutInflater.from(mContext).inflate(R.layout.config_wifis_popup, null);
            ListView wifis_lv = (ListView) mWifisView.findViewById(R.id.wifis_lv);
            // 弹出列表
            int[] pixel = PhoneUtil.getScreenPixels((Activity) mContext);
            // Scaled from a 640x1136 reference with integer math, multiplying first: a 1080x1920
            // screen gives 1080*500/640 = 843 wide and 1920*300/1136 = 507 high.
            int width = pixel[0] * 500 / 640;
            int height = pixel[1] * 300 / 1136;
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(width, height);
            wifis_lv.setLayoutParams(lp);

            wifis_lv.setOnItemClickListener(this);
            // The adapter is created once with the first scan; later opens pass new results to
            // refreshSsids.
            mWifiAdapter = new WifiAdapter(mContext, ssids);
            wifis_lv.setAdapter(mWifiAdapter);
            // Selecting again now that the adapter exists also highlights the choice in the list.
            selectCurrentWifi(ssids);
            // 设置密码输入框
            setEmptyWifiPasswordView(checkWifiPassword());
            mWifisPopup = new PopupWindow(mWifisView, width, height);
            PopupWindowUtil.initPopup(mWifisPopup,
                    mContext.getResources().getDrawable(R.color.view_white),
                    1);
        } else {
            mWifiAdapter.refreshSsids(ssids);
        }
        // Posted on the SSID text so its screen position is read after layout; the list opens
        // directly below it at x and y plus its height.
        mSelectWifi_tv.post(new Runnable() {
            @Override
            public void run() {
                int[] location = new int[2];
                mSelectWifi_tv.getLocationOnScreen(location);
                int x = location[0];
                int y = location[1];
                mWifisPopup.showAtLocation(mWifisView, Gravity.NO_GRAVITY, x, y + mSelectWifi_tv.getHeight());
            }
        });
    }

    /**
     * 选择WiFi，若当前连接的WiFi在列表内，则使用该WiFi。否则保留之前选择的WiFi，没有则选择列表的第一个WiFi
     *
     * @param ssids 搜索到的WiFi名称列表。
     */
    private void selectCurrentWifi(List<String> ssids) {
        // A null or empty scan leaves the current selection and label unchanged.
        if (ssids != null && ssids.size() > 0) {
            String connectedSsid = getConnectedSsid();
            LibLog.d(TAG, "selectCurrentWifi()-connectedSsid:" + connectedSsid + ",ssids:" + ssids);
            // 遍历判断.
            if (connectedSsid != null) {
                for (String ssid : ssids) {
                    // The connected SSID has its quotes removed, while list entries are raw
                    // ScanResult SSIDs, so only exactly equal strings match.
                    if (connectedSsid.equals(ssid)) {
                        mPreSelectedSsid = ssid;
                        break;
                    }
                }
            }
            // 未选择过wifi时，选择第一个wifi
            if (mPreSelectedSsid == null) {
                mPreSelectedSsid = ssids.get(0);
            }
            selectSSID(mPreSelectedSsid);
        }
    }

    /**
     * 获取扫描到的wifi列表。
     *
     * @return null 当前无wifi信息。
     */
    private List<String> getSsids() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // Returns the current cached scan results only when startScan is accepted; otherwise
        // returns null.
        if (wifiManager.startScan()) {
            List<ScanResult> scanResults = wifiManager.getScanResults();
            if (scanResults != null) {
                List<String> list = new ArrayList<>();
                Set<String> ssidSet = new HashSet<>();
                for (ScanResult scanResult : scanResults) {
                    String ssid = scanResult.SSID;
                    ssid = StringUtil.removeDoubleQuotes(ssid);
                    // Deduplicates by the quote-stripped SSID and keeps the first occurrence, so
                    // one SSID seen twice in the results appears once.
                    if (!ssidSet.contains(ssid)) {
                        ssidSet.add(ssid);
                        // The raw SSID is stored, not the quote-stripped key.
                        list.add(scanResult.SSID);
                    }
                }
                ssidSet.clear();
                return list;
            }
        }
        return null;
    }

    /**
     * 清除wifi密码。
     */
    private void clearWifiPassword() {
        if (mPwd_et != null) {
            // Emptying the field also fires the TextWatcher, which re-evaluates the config button.
            mPwd_et.setText(null);
        }
    }

    /**
     * 获取当前连接WiFi的SSID
     *
     * @return null 当前WiFi不可用
     */
    private String getConnectedSsid() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // Null when Wi-Fi is off or no connection info is available.
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                return StringUtil.removeDoubleQuotes(wifiInfo.getSSID());
            }
        }
        return null;
    }

    /**
     * 显示配置设备面板。
     */
    private void setConfigView() {
        // 还原动画
        mConfig_ll.startAnimation(AnimationUtils.loadAnimation(mContext,
                R.anim.top_to_bottom_out));
        // Start state: config panel visible, failure panel hidden, button labelled start and
        // tagged TAG_CONFIG, which onClick treats as idle.
        mConfig_ll.setVisibility(View.VISIBLE);
        mFail_ll.setVisibility(View.INVISIBLE);
        mConfig_tv.setText(R.string.config_start);
        mConfig_tv.setTag(TAG_CONFIG);
        mConfig_tv.setBackgroundResource(R.drawable.config_selector);
    }

    private void showProgress() {
        mConfig_pb.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        mConfig_pb.setVisibility(View.INVISIBLE);
    }

    /**
     * 关闭面板。
     */
    private void dismissPopup(PopupWindow popupWindow) {
        if (isPopupShowing(popupWindow)) {
            // Null-safe; windows that are not yet created or already hidden are skipped.
            popupWindow.dismiss();
        }
    }

    /**
     * 判断PopupWindow是否显示。
     *
     * @return true 弹窗显示。
     * false 弹窗未显示。
     */
    private boolean isPopupShowing(PopupWindow popupWindow) {
        return popupWindow != null && popupWindow.isShowing();
    }

    /**
     * 关闭面板。
     */
    public void dismiss() {
        // The list goes first; closing the config window then fires onCancelConfig through its
        // dismiss listener.
        dismissPopup(mWifisPopup);
        dismissPopup(mConfigPopup);
    }

    /**
     * 配置失败。
     */
    public void showConfigFailView() {
        // 关闭wifi列表对话框。
        dismissPopup(mWifisPopup);
        // 显示失败页面
        Animation in = AnimationUtils.loadAnimation(mContext, R.anim.top_to_bottom_in);
        // While the failure panel is shown, isConfigView returns false, so refreshWifi stops
        // updating the password field.
        mFail_ll.startAnimation(in);
        mFail_ll.setVisibility(View.VISIBLE);
        mConfig_ll.setVisibility(View.INVISIBLE);
        setEnableConfig(true);
        mConfig_tv.setText(R.string.config_fail);
        // A later tap on the button hits the TAG_RECONFIG branch, which returns to the start
        // panel.
        mConfig_tv.setTag(TAG_RECONFIG);
        mConfig_tv.setBackgroundResource(R.drawable.config_selector);
        hideProgress();
    }

    public boolean isConfigView() {
        // False before the first show, since the panel is looked up only then.
        return mConfig_ll != null && mConfig_ll.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.selectWifi_tv:
                // Tapping the SSID label toggles the list.
                if (mWifisPopup != null && mWifisPopup.isShowing()) {
                    mWifisPopup.dismiss();
                } else {
                    showWifisPopup();
                }
                break;
            case R.id.config_tv:
                // setConfigView tags the button on every show, so a tag is present before the
                // button can be tapped.
                String tag = (String) v.getTag();
                if (tag.equals(TAG_CONFIG)) {
                    //未配置状态
                    if (mSelectWifi_tv != null) {
                        String ssid = mSelectWifi_tv.getText().toString().trim();
                        if (StringUtil.isEmpty(ssid)) {
                            ToastUtil.show(mContext, R.string.error_ssid_not_selected, Toast.LENGTH_LONG);
                        } else {
                            // 显示取消
                            mConfig_tv.setTag(TAG_CONFIGING);
                            showProgress();
                            mConfig_tv.setText(R.string.config_cancel);
                            String password = mPwd_et.getText().toString().trim();
                            // The trimmed password is passed as is; for an open network it is
                            // normally empty.
                            onStartConfig(ssid, password);
                            mConfig_tv.setBackgroundResource(R.drawable.red_selector);
                        }
                    }
                } else if (tag.equals(TAG_RECONFIG)) {
                    //配置失败，重新配置
                    hideProgress();
                    setConfigView();
                } else if (tag.equals(TAG_CONFIGING)) {
                    //配置中
                    onCancelConfig();
                    // Cancelling keeps the popup open and restores the start state without the
                    // reset animation; onCancelConfig was called directly just above.
                    hideProgress();
                    mConfig_tv.setTag(TAG_CONFIG);
                    mConfig_tv.setText(R.string.config_start);
                    mConfig_tv.setBackgroundResource(R.drawable.config_selector);
                }
                break;
            case R.id.faq_tv:
                // Dismissing first also triggers onCancelConfig through the dismiss listener, then
                // onFAQ runs.
                dismiss();
                onFAQ();
                break;
            case R.id.close_iv:
                dismiss();
                break;
            case R.id.display_iv:
                String pwdTag = (String) v.getTag();
                // Flips the mode recorded in the icon's tag.
                if (TAG_PWD_DISPLAY.equals(pwdTag)) {
                    displayPwd(false);
                } else {
                    displayPwd(true);
                }
                // 切换显示方式后，光标移到输入框末尾。
                String pwd = mPwd_et.getText().toString().trim();
                // The cursor goes to the length of the trimmed text.
                mPwd_et.setSelection(pwd.length());
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The SSID is read from the row's content description, so WifiAdapter rows must carry it
        // there.
        String ssid = (String) view.getContentDescription();
        dismissPopup(mWifisPopup);
        String oldSsid = mSelectWifi_tv.getText().toString().trim();
        // The password is cleared only when switching from a non-empty label to a different SSID.
        if (!StringUtil.isEmpty(oldSsid)) {
            // 清除wifi密码
            if (!oldSsid.equals(ssid)) {
                clearWifiPassword();
            }
        }
        selectSSID(ssid);
        // 根据当前WiFi名称显示输入wifi密码的布局。
        setEmptyWifiPasswordView(checkWifiPassword());
    }

    private void selectSSID(String ssid) {
        // Null checks let this run before the views or the adapter exist.
        if (mSelectWifi_tv != null) {
            mSelectWifi_tv.setText(ssid);
        }
        if (mWifiAdapter != null) {
            mWifiAdapter.selectWifi(ssid);
        }
    }

    /**
     * 点击开始配置。
     *
     * @param ssid     WIFI名称
     * @param password WIFI密码
     */
    abstract public void onStartConfig(String ssid, String password);

    /**
     * 取消配置。
     */
    abstract public void onCancelConfig();

    /**
     * 点击“忘记密码？”。
     */
    abstract public void onFAQ();
}
