/*
 * Builds its layout, listeners and full-screen PopupWindow on the first show call only, and every
 * later call reuses them and only replaces the three texts. The resource-id overload records the
 * context, closes any open instance and then delegates to the String overload. The cancel button
 * and an allowed outside tap both run dismiss and then onCancel. The confirm button only calls
 * onConfirm and leaves the popup open. Every dismissal of the underlying window is forwarded to
 * onDismiss, and dismiss plays an exit animation on the inner container before handing the window
 * to PopupWindowUtil.disPopup.
 */
package com.zenlavex.kepler.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenlavex.kepler.R;
import com.zenlavex.kepler.util.PopupWindowUtil;

/**
 * Full-screen confirm/cancel popup whose view and PopupWindow are built once and reused; each show
 * sets its texts.
 * Subclasses react through onConfirm, onCancel and onDismiss, and choose outside-tap behaviour
 * through isDismissOnClickOutside.
 */
public class CommonPopup {
    private PopupWindow popup;
    /**
     * Opaque payload set and returned through setObject/getObject; nothing in this class reads it.
     */
    private Object object;
    private LinearLayout mContainer_ll;
    private View mView;
    private Context mContext;

    /**
     * @param context  上下文
     * @param resMsgId 提示语ID
     * @param resYsId  确认文字ID
     * @param resNoId  取消文字ID
     */
    public void show(Context context, int resMsgId, int resYsId, int resNoId) {
        // dismiss needs this context to load the exit animation; the String overload never sets
        // it, so before any resource-id show, dismiss skips the animation.
        mContext = context;
        // Closes an open instance first, so calling show again while showing reopens it with the
        // new texts.
        dismiss();
        show(context, context.getString(resMsgId), context.getString(resYsId), context.getString(resNoId));
    }

    /**
     * @param context 上下文
     * @param msg     提示语
     * @param yes     确认文字
     * @param no      取消文字
     */
    public void show(Context context, String msg, String yes, String no) {
        // A null view marks the first call: only then are the layout inflated, the listeners
        // attached and the PopupWindow created, all with the context of that first call.
        if (mView == null) {
            mView = LayoutInflater.from(context).inflate(R.layout.popup_common, null);
            mContainer_ll = (LinearLayout) mView.findViewById(R.id.container_ll);
            TextView yes_tv = (TextView) mView.findViewById(R.id.confirm_tv);
            TextView no_tv = (TextView) mView.findViewById(R.id.cancel_tv);

            // 确认
            yes_tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Confirm does not dismiss; an onConfirm override must call dismiss itself if
                    // the popup should close.
                    onConfirm();
                }
            });
            // 取消
            no_tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dismiss();
                    onCancel();
                }
            });
            // 点击对话框以外的区域
            mView.findViewById(R.id.gray_view).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside taps cancel only while isDismissOnClickOutside returns true; an
                    // override returning false makes the gray area ignore taps.
                    if (isDismissOnClickOutside()) {
                        dismiss();
                        onCancel();
                    }
                }
            });
            // 初始化PopupWindow
            popup = new PopupWindow(mView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            PopupWindowUtil.initPopup(popup, context.getResources().getDrawable(R.color.bg_popup), -1);
            // 设置dismiss监听器
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Fires for any dismissal of the window, including ones not started through
                    // dismiss(), so onDismiss is the single place to react to closing.
                    CommonPopup.this.onDismiss();
                }
            });
        }
        // 设置对话框文字, on every show: the view is reused.
        ((TextView) mView.findViewById(R.id.content_tv)).setText(msg);
        ((TextView) mView.findViewById(R.id.confirm_tv)).setText(yes);
        ((TextView) mView.findViewById(R.id.cancel_tv)).setText(no);
        // The window is MATCH_PARENT in both directions, so it is centred with zero offsets and
        // covers the whole screen.
        popup.showAtLocation(mView, Gravity.CENTER, 0, 0);
        // Only the inner container slides in; the gray background is visible at once.
        mContainer_ll.startAnimation(AnimationUtils.loadAnimation(context, R.anim.bottom_to_top_in));
    }

    /**
     * 按钮的对象
     *
     * @return
     */
    public Object getObject() {
        return object;
    }

    /**
     * 设置按钮的对象
     *
     * @param object
     */
    public void setObject(Object object) {
        this.object = object;
    }

    public boolean isShowing() {
        // False before the first show because the PopupWindow is created lazily.
        return popup != null && popup.isShowing();
    }

    public void dismiss() {
        // Before the first show the container is null, and after String-only shows mContext is
        // null; in both cases no animation runs and only disPopup is called.
        if (mContext != null && mContainer_ll != null) {
            mContainer_ll.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.top_to_bottom_out));
        }
        PopupWindowUtil.disPopup(popup);
    }

    /**
     * Empty hooks for subclasses; the default popup does nothing on confirm, cancel or dismiss.
     */
    public void onConfirm() {
    }

    public void onCancel() {
    }

    public void onDismiss() {
    }

    /**
     * Default lets taps on the gray area cancel.
     */
    public boolean isDismissOnClickOutside() {
        return true;
    }
}
