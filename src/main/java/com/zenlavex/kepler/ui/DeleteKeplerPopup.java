/*
 * A full-screen delete confirmation built on the first show and reused after that, with texts
 * fixed by the layout. Each show records the context, closes any open instance and then shows with
 * a slide-in animation. Cancel and any tap on the gray area dismiss and then call onCancel;
 * confirm only calls onConfirm and leaves the popup open. It has no dismiss listener or
 * outside-tap switch.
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

public class DeleteKeplerPopup {
    private PopupWindow popup;
    /**
     * Opaque payload for the caller, set and returned but never read here.
     */
    private Object object;
    private LinearLayout mDelete_ll;
    private View mView;
    private Context mContext;

    public void show(Context context) {
        mContext = context;
        // On the first call the popup is still null and is passed to disPopup as null; on later
        // calls an open instance is closed before it is shown again.
        dismiss();
        // The layout and window are created once; later shows reuse them unchanged.
        if (mView == null) {
            mView = LayoutInflater.from(context).inflate(
                    R.layout.delete_kepler, null);
            mDelete_ll = (LinearLayout) mView.findViewById(R.id.delete_ll);
            TextView yes_tv = (TextView) mView
                    .findViewById(R.id.confirm_tv);
            TextView no_tv = (TextView) mView.findViewById(R.id.cancel_tv);
            // 取消
            no_tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dismiss();
                    onCancel();
                }
            });
            // 点击空白区域
            mView.findViewById(R.id.gray_view).setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Outside taps always cancel; there is no hook to turn this off.
                            dismiss();
                            onCancel();
                        }
                    });
            // 确认
            yes_tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Confirm does not close the popup; an onConfirm override must call dismiss
                    // itself if the popup should close.
                    onConfirm();
                }
            });
            popup = new PopupWindow(mView, LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            PopupWindowUtil.initPopup(popup, context.getResources()
                    .getDrawable(R.color.bg_popup), -1);
        }
        popup.showAtLocation(mView, Gravity.CENTER, 0, 0);
        mDelete_ll.startAnimation(AnimationUtils.loadAnimation(context,
                R.anim.bottom_to_top_in));
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    public void dismiss() {
        // Before the first show there is no container, so only disPopup runs.
        if (mContext != null && mDelete_ll != null) {
            mDelete_ll.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.top_to_bottom_out));
        }
        PopupWindowUtil.disPopup(popup);
    }

    /**
     * Empty hooks for subclasses to override.
     */
    public void onConfirm() {
    }

    public void onCancel() {
    }
}
