/*
 * Registers an account from an email and two password fields through UserRegister. The register
 * button doubles as a cancel button while a request runs. onClick checks the network and the
 * inputs in order, then switches the button to its busy state and starts the request. The listener
 * callbacks switch it back and either show the error, or return the email to the caller with
 * LoginActivity.RESULT_REGISTER_SUCCESS and finish. The progress bar's visibility is the only
 * record of a running request, so each start, cancel, success and failure toggles
 * setRegisterStatus once.
 */
package com.zenlavex.kepler;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavex.kepler.util.ToastUtil;
import com.zenlavex.lib.kepler.model.UserRegister;
import com.zenlavex.lib.kepler.util.LibLog;
import com.zenlavex.lib.kepler.util.NetUtil;
import com.zenlavex.lib.kepler.util.StringUtil;

public class RegisterActivity extends BaseActivity implements UserRegister.OnUserRegisterListener {

    private static final String TAG = RegisterActivity.class.getSimpleName();

    private UserRegister mUserRegister;
    private TextView mRegister_tv;
    private ProgressBar mRegisterProgressBar;
    /**
     * Holds the email of the request in flight. register saves it so that onSuccess can return it
     * to the caller.
     */
    private String mEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initSwipBackLayout();
        setCustomTitle(R.string.register_title);
        mRegister_tv = (TextView) findViewById(R.id.register_tv);
        // Both clickable views are routed to onClick, which tells them apart by view id.
        mRegister_tv.setOnClickListener(this);
        mRegisterProgressBar = (ProgressBar) findViewById(R.id.register_pb);
        findViewById(R.id.login_tv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.register_tv) {
            // While the progress bar is visible, the button acts as cancel: it stops the request
            // and switches the button and progress bar back to idle.
            if (mRegisterProgressBar.getVisibility() == View.VISIBLE) {
                if (mUserRegister != null) {
                    mUserRegister.cancel();
                }
                setRegisterStatus();
            } else {
                // A result of -1 from checkNet counts as no connection, and no input is checked in
                // that case.
                if (NetUtil.checkNet(this) == -1) {
                    ToastUtil.show(RegisterActivity.this, R.string.net_not_connect, Toast.LENGTH_LONG);
                    return;
                }
                EditText email_et = (EditText) findViewById(R.id.email_et);
                EditText pwd1_et = (EditText) findViewById(R.id.pwd1_et);
                EditText pwd2_et = (EditText) findViewById(R.id.pwd2_et);
                // The inputs are trimmed, so a field holding only spaces counts as empty and edge
                // spaces are never part of the password.
                String email = email_et.getText().toString().trim();
                String pwd1 = pwd1_et.getText().toString().trim();
                String pwd2 = pwd2_et.getText().toString().trim();
                LibLog.d(TAG, "onClick()-login-email:" + email);
                // The checks stop at the first failure, in this order: empty email, empty first
                // password, email format, first-password length of 4 to 20, then a match with the
                // second field. For example, a 3-character password shows the length message even
                // when the two fields differ.
                if (email.length() == 0) {
                    ToastUtil.show(RegisterActivity.this, R.string.error_email_empty_wrong, Toast.LENGTH_LONG);
                } else if (pwd1.length() == 0) {
                    ToastUtil.show(RegisterActivity.this, R.string.error_pwd_empty_wrong, Toast.LENGTH_LONG);
                } else if (StringUtil.checkEmailOK(email)) {
                    int pwdLen = pwd1.length();
                    if (pwdLen < 4 || pwdLen > 20) {
                        ToastUtil.show(RegisterActivity.this, R.string.error_pwd_lenght_wrong, Toast.LENGTH_LONG);
                    } else if (pwd1.equals(pwd2)) {
                        // The busy state is set before the request starts, so a callback that
                        // arrives at any point afterwards toggles it back to idle.
                        setRegisterStatus();
                        register(email, pwd1, pwd2);
                    } else {
                        ToastUtil.show(RegisterActivity.this, R.string.error_pwd2_wrong, Toast.LENGTH_LONG);
                    }
                } else {
                    ToastUtil.show(RegisterActivity.this, R.string.error_email_wrong, Toast.LENGTH_LONG);
                }
            }
        } else if(vId==R.id.login_tv){
            back(null);
        }
    }

    /**
     * Only the first password is sent, since the second has already been compared. The
     * UserRegister is created once and reused, so cancel in onClick reaches the same instance.
     */
    private void register(String email, String pwd1, String pwd2) {
        mEmail = email;
        if (mUserRegister == null) {
            mUserRegister = new UserRegister(this);
        }
        mUserRegister.register(email, pwd1, this);
    }

    /**
     * Toggles between busy (progress visible, cancel text, red background) and idle. It reads the
     * current visibility instead of taking a target state, so any visibility other than INVISIBLE,
     * GONE included, is treated as busy.
     */
    private void setRegisterStatus() {
        if (mRegisterProgressBar.getVisibility() == View.INVISIBLE) {
            mRegisterProgressBar.setVisibility(View.VISIBLE);
            mRegister_tv.setText(R.string.register_cancel);
            mRegister_tv.setBackgroundResource(R.drawable.red_selector);
        } else {
            mRegisterProgressBar.setVisibility(View.INVISIBLE);
            mRegister_tv.setText(R.string.register);
            mRegister_tv.setBackgroundResource(R.drawable.config_selector);
        }
    }


    @Override
    public void onSuccess() {
        ToastUtil.show(RegisterActivity.this, R.string.register_success, Toast.LENGTH_SHORT);
        setRegisterStatus();
        Intent data = new Intent();
        data.putExtra("email", mEmail);
        // The caller receives the entered email under "email" together with this result code.
        setResult(LoginActivity.RESULT_REGISTER_SUCCESS, data);
        finish();
    }

    @Override
    public void onFailure(int errorNo) {
        // The error number is passed to ToastUtil.showError, and the button returns to idle so the
        // user can try again.
        ToastUtil.showError(RegisterActivity.this, errorNo);
        setRegisterStatus();
    }


}
