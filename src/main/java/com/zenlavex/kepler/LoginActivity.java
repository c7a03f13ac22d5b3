/*
 * Signs a user in with email and password, and can hand off to registration. The login button both
 * starts and cancels a login. Whether the progress bar is visible is the only record of which
 * state the screen is in, and setLoginStatus flips it. Input is checked locally (network,
 * non-empty fields, email format, password length 4 to 20) before UserLogin.login runs with this
 * activity as its listener. Success returns RESULT_OK and closes the screen; failure shows an
 * error and restores the button. An email returned by RegisterActivity is copied into the email
 * field.
 */
package com.zenlavex.kepler;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavex.kepler.util.EditTextUtil;
import com.zenlavex.kepler.util.ToastUtil;
import com.zenlavex.lib.kepler.data.UserCache;
import com.zenlavex.lib.kepler.model.UserLogin;
import com.zenlavex.lib.kepler.util.LibLog;
import com.zenlavex.lib.kepler.util.NetUtil;
import com.zenlavex.lib.kepler.util.StringUtil;

/**
 * 用户登录界面
 *
 */
public class LoginActivity extends BaseActivity implements UserLogin.OnUserLoginListener {

    /**
     * Result code that onActivityResult compares against resultCode, not requestCode; its value 1
     * equals Activity.RESULT_FIRST_USER.
     */
    public static final int RESULT_REGISTER_SUCCESS = 1; //注册成功
    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * These tags are stored on the eye icon so onClick can tell which mode the password field is
     * in.
     */
    private static final String TAG_PWD_DISPLAY = "display";//密码可显
    private static final String TAG_PWD_HIDE = "hide";//密码隐藏

    private TextView mLogin_tv;
    private ProgressBar mLoginProgressBar;
    private EditText mEmail_et, mPwd_et;
    private ImageView mDisplay_iv;
    private UserLogin mUserLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initSwipBackLayout();
        setCustomTitle(R.string.login_title);
        mEmail_et = (EditText) findViewById(R.id.email_et);
        mPwd_et = (EditText) findViewById(R.id.pwd_et);
        mDisplay_iv = (ImageView) findViewById(R.id.display_iv);
        mLogin_tv = (TextView) findViewById(R.id.login_tv);
        mLogin_tv.setOnClickListener(this);
        mLoginProgressBar = (ProgressBar) findViewById(R.id.login_pb);
        findViewById(R.id.register_tv).setOnClickListener(this);
        findViewById(R.id.display_iv).setOnClickListener(this);
        EditTextUtil.setText(mEmail_et, UserCache.getEmail(this));//初始化用户帐号
        // Starts hidden; this also sets the tag to TAG_PWD_HIDE, so the first tap on the icon
        // shows the password.
        displayPwd(false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.login_tv) {
            // A visible progress bar means a login is in flight, so this tap cancels it instead of
            // starting a new one.
            boolean isShowProgress = mLoginProgressBar.getVisibility() == View.VISIBLE;
            if (isShowProgress) {
                //正在执行登录操作,但用户取消
                setLoginStatus();
                if (mUserLogin != null) {
                    mUserLogin.cancelLogin();
                }
            } else {
                // A result of -1 from NetUtil.checkNet is treated as no connection, and the form
                // is not checked at all.
                if (NetUtil.checkNet(this) == -1) {
                    ToastUtil.show(this, R.string.net_not_connect, Toast.LENGTH_LONG);
                    return;
                }

                // Both fields are trimmed, so input made only of spaces counts as empty and
                // surrounding spaces are not sent.
                String email = mEmail_et.getText().toString().trim();
                String pwd = mPwd_et.getText().toString().trim();
                LibLog.d(TAG, "onClick()-login-email:" + email);
                if (email.length() == 0) {
                    ToastUtil.show(this, R.string.error_email_empty_wrong, Toast.LENGTH_LONG);
                } else if (pwd.length() == 0) {
                    ToastUtil.show(this, R.string.error_pwd_empty_wrong, Toast.LENGTH_LONG);
                } else if (StringUtil.checkEmailOK(email)) {
                    int pwdLen = pwd.length();
                    if (pwdLen < 4 || pwdLen > 20) {
                        ToastUtil.show(this, R.string.error_pwd_lenght_wrong, Toast.LENGTH_LONG);
                    } else {
                        // Flips the button into its cancel state before the request starts, which
                        // is what lets a second tap cancel it.
                        setLoginStatus();
                        login(email, pwd);
                    }
                } else {
                    ToastUtil.show(this, R.string.error_email_wrong, Toast.LENGTH_LONG);
                }
            }
        } else if (id == R.id.register_tv) {
            Intent intent = new Intent(this, RegisterActivity.class);
            startActivityForResult(intent, 0);
        } else if (id == R.id.display_iv) {
            // Any tag other than TAG_PWD_DISPLAY, including null, is taken as hidden and switches
            // to shown.
            String pwdTag = (String) v.getTag();
            if (TAG_PWD_DISPLAY.equals(pwdTag)) {
                displayPwd(false);
            } else {
                displayPwd(true);
            }
            // Switching the transformation method moves the cursor, so it is put back after the
            // trimmed text.
            String pwd = mPwd_et.getText().toString().trim();
            mPwd_et.setSelection(pwd.length());
        }
    }

    /**
     * 展示密码
     * @param isDisplayPwd 是否要展示
     */
    private void displayPwd(boolean isDisplayPwd) {
        if (isDisplayPwd) {
            // In shown mode the icon shows the hide image, because it displays the action the next
            // tap will take.
            mPwd_et.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            mDisplay_iv.setTag(TAG_PWD_DISPLAY);
            mDisplay_iv.setImageResource(R.drawable.config_pwd_hide_selector);
        } else {
            mPwd_et.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mDisplay_iv.setTag(TAG_PWD_HIDE);
            mDisplay_iv.setImageResource(R.drawable.config_pwd_display_selector);
        }
    }

    /**
     * 登录操作
     * @param email 用户帐号
     * @param pwd   用户密码
     */
    private void login(String email, String pwd) {
        // Created once and reused, so cancelLogin in onClick reaches the same instance that is
        // running the login.
        if (mUserLogin == null) {
            mUserLogin = new UserLogin(this);
        }
        mUserLogin.login(email, pwd, this);
    }

    /**
     * 显示或者取消显示登录的进度图标
     */
    private void setLoginStatus() {
        // Only INVISIBLE counts as idle; any other visibility is treated as busy and switched back
        // to INVISIBLE.
        if (mLoginProgressBar.getVisibility() == View.INVISIBLE) {
            mLoginProgressBar.setVisibility(View.VISIBLE);
            mLogin_tv.setText(R.string.login_cancel);
            mLogin_tv.setBackgroundResource(R.drawable.red_selector);
        } else {
            mLoginProgressBar.setVisibility(View.INVISIBLE);
            mLogin_tv.setText(R.string.login);
            mLogin_tv.setBackgroundResource(R.drawable.config_selector);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LibLog.d(TAG, "onActivityResult()-requestCode:" + requestCode + ",resultCode:" + resultCode);
        // The returned email replaces the field only when it is non-empty, and the cursor is
        // placed after it.
        if (resultCode == RESULT_REGISTER_SUCCESS) {//RegisterActivity返回结果
            String email = data.getStringExtra("email");
            if (!StringUtil.isEmpty(email)) {
                mEmail_et.setText(email);
                mEmail_et.setSelection(email.length());
            }
        }
    }

    @Override
    public void onSuccess() {
        // RESULT_OK tells the caller that the login succeeded, and the screen closes.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onFailure(int errorCode) {
        // The progress bar is visible during a login, so setLoginStatus here brings the button
        // back to its idle "login" state.
        ToastUtil.showError(LoginActivity.this, errorCode);
        setLoginStatus();
    }
}
