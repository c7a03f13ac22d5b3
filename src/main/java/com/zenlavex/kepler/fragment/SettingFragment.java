/*
 * Settings screen showing login state, an unread-message badge and a user icon that can switch
 * into a logout mode. setLoginStatus sets what is visible from UserCache. When the user is logged
 * in and more than 5 minutes have passed since the last login recorded here, it logs in again
 * silently with the cached email and MD5 password. A tag on the icon tracks logout mode: the first
 * tap animates to the logout image, and the second opens a confirmation popup whose confirm,
 * cancel or dismiss animates back. The unread count reloads on resume and on every MessageEvent
 * from the EventBus.
 */
package com.zenlavex.kepler.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavex.kepler.LoginActivity;
import com.zenlavex.kepler.MessagesActivity;
import com.zenlavex.kepler.R;
import com.zenlavex.kepler.event.MessageEvent;
import com.zenlavex.kepler.ui.CommonPopup;
import com.zenlavex.lib.kepler.dao.MessageDao;
import com.zenlavex.lib.kepler.data.UserCache;
import com.zenlavex.lib.kepler.model.UserLogin;
import com.zenlavex.lib.kepler.util.LibLog;
import com.zenlavex.lib.kepler.util.StringUtil;

import de.greenrobot.event.EventBus;

public class SettingFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = SettingFragment.class.getSimpleName();
    /**
     * 登录
     */
    public static final int RESQUEST_CODE_LOGIN = 0;
    private TextView mLogin_tv;
    private ImageView mIcon_iv;
    /**
     * Tag values stored on mIcon_iv; isSHowLogoutView compares the current tag to ICON_LOGOUT.
     */
    private static final String ICON_NORMAL = "normal";
    private static final String ICON_LOGOUT = "logout";
    private LinearLayout mMessage_ll;
    private TextView mMsgCount_tv;
    private CommonPopup mLogoutPopup;
    private MessageDao mMessageDao;
    /**
     * Set only in onActivityResult after LoginActivity returns RESULT_OK. While it is still 0, the
     * difference in setLoginStatus equals the current epoch time and so always exceeds the
     * timeout.
     */
    private long mLastestLoginTime;
    /**
     * 5min
     */
    private static final int TIMEOUT_LOGIN_CONNECT = 5 * 60 * 1000;
    private View mLineView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        ((TextView) view.findViewById(R.id.kepler_title_tv)).setText(R.string.setting_title);
        // 进度条
        mProgressLayout = (SwipeRefreshLayout) view.findViewById(R.id.progress_srl);
        mProgressLayout.setColorSchemeResources(R.color.refresh_color_1, R.color.refresh_color_2, R.color.refresh_color_3, R.color.refresh_color_4);
        mMessage_ll = (LinearLayout) view.findViewById(R.id.message_ll);
        mLineView = view.findViewById(R.id.lineView);
        mLogin_tv = (TextView) view.findViewById(R.id.login_tv);
        mIcon_iv = (ImageView) view.findViewById(R.id.icon_iv);
        mMsgCount_tv = (TextView) view.findViewById(R.id.msgCount_tv);
        mLogin_tv.setOnClickListener(this);
        mMessage_ll.setOnClickListener(this);
        mIcon_iv.setOnClickListener(this);
        mMessageDao = new MessageDao(mContext);
        setLoginStatus();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the badge each time the fragment resumes, for example after returning from
        // MessagesActivity, opened in onClick.
        refreshNotReadCount();
    }

    private void refreshNotReadCount() {
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                // Counting runs off the main thread; onPostExecute turns a null result into 0
                // before it updates the badge.
                return mMessageDao.selNotReadCount();
            }

            @Override
            protected void onPostExecute(Integer count) {
                if (count == null) {
                    count = 0;
                }
                setMsgCount(count);
            }

        }.execute();
    }

    @Override
    public void onVisible() {
        LibLog.d(TAG, "onVisible()");
        setLoginStatus();
        setIconImg(false);
    }

    private void setIconImg(boolean isLogout) {
        if (mIcon_iv != null) {
            int resId = isLogout ? R.drawable.setting_logout_icon : R.drawable.setting_personal_logo;
            mIcon_iv.setImageResource(resId);
        }
    }

    private void setLoginStatus() {
        stopProgress();
        // stopProgress runs even if the views are not inflated yet; the rest of the method needs
        // them and returns early until onCreateView has run.
        if (mLogin_tv == null || mIcon_iv == null) return;
        boolean isLogined = UserCache.isLogined(getActivity());
        LibLog.d(TAG, "setLoginStatus()-isLogined:" + isLogined);
        mLogin_tv.setVisibility(isLogined ? View.INVISIBLE : View.VISIBLE);
        mIcon_iv.setVisibility(isLogined ? View.VISIBLE : View.INVISIBLE);
        setIconTag(ICON_NORMAL);
        mMessage_ll.setVisibility(isLogined ? View.VISIBLE : View.INVISIBLE);
        mLineView.setVisibility(isLogined ? View.VISIBLE : View.INVISIBLE);

        // 相差的时间
        long dTime = System.currentTimeMillis() - mLastestLoginTime;
        if (isLogined && dTime > TIMEOUT_LOGIN_CONNECT) {
            String email = UserCache.getEmail(mContext);
            String pwd = UserCache.getPassword(mContext);
            // A silent login is attempted only when both cached credentials are non-empty.
            if (!StringUtil.isEmpty(email) && !StringUtil.isEmpty(pwd)) {
                login(email, pwd);
            }
        }

    }

    /**
     * MD5登录
     */
    private void login(String userName, String md5Password) {
        showProgress();
        UserLogin userLogin = new UserLogin(mContext);
        userLogin.loginForMD5(userName, md5Password, new UserLogin.OnUserLoginListener() {

            @Override
            public void onSuccess() {
                // Success only stores the logged-in status; the views already show the logged-in
                // state, and mLastestLoginTime is not updated here.
                stopProgress();
                UserCache.setLoginStatus(mContext, UserCache.USER_LOGINED);
            }

            @Override
            public void onFailure(int errorCode) {
                stopProgress();
                // On failure the status becomes not logged in, and setLoginStatus then shows the
                // login text and hides the icon, messages and line; no new login starts because
                // isLogined is now false.
                UserCache.setLoginStatus(mContext, UserCache.USER_NOT_LOGIN);
                setLoginStatus();
            }
        });
    }

    private void setMsgCount(int count) {
        // For example, 5 shows "5", 100 or more shows "99+", and 0 hides the badge.
        if (count < 100) {
            mMsgCount_tv.setText(count + "");
        } else {
            mMsgCount_tv.setText("99+");
        }
        mMsgCount_tv.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    private void setIconTag(String tag) {
        if (mIcon_iv != null) {
            mIcon_iv.setTag(tag);
        }
    }

    private void showIconAnim() {
        Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.user_icon_anim);
        // Only the end of the animation matters: the image switches to the logout icon once it
        // finishes.
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setIconImg(true);
            }
        });
        mIcon_iv.startAnimation(anim);
    }

    private boolean isSHowLogoutView() {
        Object tag = mIcon_iv.getTag();
        // Appending "" turns a null tag into the text "null", so an untagged icon counts as normal
        // rather than throwing.
        return (tag + "").equals(ICON_LOGOUT);
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.login_tv) {
            // 登录
            toLoginActivity();
        } else if (vId == R.id.icon_iv) {
            if (isSHowLogoutView()) {
                showLogoutPopup();
            } else {
                showIconAnim();
                // The tag changes right away, not when the animation ends, so a second tap while
                // it is still animating already opens the logout popup.
                setIconTag(ICON_LOGOUT);
            }
        } else if (vId == R.id.message_ll) {
            startActivity(new Intent(getActivity(), MessagesActivity.class));
        }
    }

    public void onEventMainThread(MessageEvent messageEvent) {
        refreshNotReadCount();
    }

    private void toLoginActivity() {
        startActivityForResult(new Intent(getActivity(), LoginActivity.class), RESQUEST_CODE_LOGIN);
    }

    private void showLogoutPopup() {
        // The popup is built once and reused on later taps.
        if (mLogoutPopup == null) {
            mLogoutPopup = new CommonPopup() {
                @Override
                public void onConfirm() {
                    // Confirm stores USER_RECORD_NAME_PASSWORD as the status, closes the popup,
                    // and redraws the views from the new status.
                    UserCache.setLoginStatus(mContext, UserCache.USER_RECORD_NAME_PASSWORD);
                    dismiss();
                    setLoginStatus();
                }

                @Override
                public boolean isDismissOnClickOutside() {
                    return true;
                }

                @Override
                public void onDismiss() {
                    recoveryIcon();
                }

                @Override
                public void onCancel() {
                    recoveryIcon();
                }
            };
        }
        mLogoutPopup.show(mContext, R.string.setting_logout_content, R.string.setting_logout_confirm, R.string.setting_logout_cancel);
    }

    private void recoveryIcon() {
        // The tag is reset before the animation so the next tap animates into logout mode again;
        // the normal image returns when the animation ends.
        setIconTag(ICON_NORMAL);
        Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.user_icon_to_normal);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setIconImg(false);
            }
        });
        mIcon_iv.startAnimation(anim);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LibLog.d(TAG, "onActivityResult()-resultCode:" + resultCode);
        // Only a successful return from this request records the login time; this keeps
        // setLoginStatus from logging in silently again for the next 5 minutes.
        if (requestCode == RESQUEST_CODE_LOGIN && resultCode == Activity.RESULT_OK) {
            mLastestLoginTime = System.currentTimeMillis();
            setLoginStatus();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, which runs unconditionally, so each created
        // instance is unregistered once here.
        EventBus.getDefault().unregister(this);
    }
}
