/*
 * Binds message entries to swipeable rows: each inflated row is wrapped in a SlideView that can
 * reveal a delete button. Row text depends on the message type, the read state and the device name
 * looked up by uid. The adapter tracks the row left open and closes it when another row slides. It
 * uses the given Handler to postpone the WHAT_START_ACTIVITY message while the user is sliding,
 * and it raises the static SwipeBackLayout.isForceNotEvent flag while a row is open.
 */
package com.zenlavex.kepler.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavex.kepler.MessagesActivity;
import com.zenlavex.kepler.R;
import com.zenlavex.kepler.bo.MyMessageS;
import com.zenlavex.kepler.util.MessageUtil;
import com.zenlavex.kepler.util.ScreenUtil;
import com.zenlavex.kepler.view.SlideView;
import com.zenlavex.kepler.view.SwipeBackLayout;
import com.zenlavex.lib.kepler.constant.MessageType;
import com.zenlavex.lib.kepler.constant.ReadStatus;
import com.zenlavex.lib.kepler.util.LibLog;

import java.util.List;
import java.util.Map;

/**
 * @Description:消息适配器
 */
public class MessageAdapter extends BaseAdapter implements SlideView.OnSlideListener {
    private static final String TAG = MessageAdapter.class.getSimpleName();
    private Context mContext;
    private List<MyMessageS> mMessages;
    private final LayoutInflater mInflater;
    /**
     * Maps device uid to display name; when the map is null every name shown is empty.
     */
    private final Map<String, String> mNames;
    private View.OnClickListener onDeleteListener;
    private Handler mHandler;
    /**
     * Only replaced when another row opens, so it may still point at a row that has since closed.
     */
    private SlideView mLastSlideViewWithStatusOn;
    private final AbsListView.LayoutParams mLayoutParams;
    private final Resources mRes;

    public MessageAdapter(Context context, List<MyMessageS> messages,
                          Map<String, String> names,
                          View.OnClickListener onDeleteListenerr, Handler handler) {
        mContext = context;
        mMessages = messages;
        mNames = names;
        onDeleteListener = onDeleteListenerr;
        mHandler = handler;
        mInflater = LayoutInflater.from(context);
        // Row height is 120 units of a 1136-pixel reference height, 202 pixels on a 1920-pixel
        // screen; needs an Activity context.
        int height = 120 * ScreenUtil.getScreenPixels((Activity) context)[1] / 1136;
        mLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
        mRes = context.getResources();
    }

    public void refresh(List<MyMessageS> messages) {
        mMessages = messages;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mMessages == null ? 0 : mMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return mMessages == null ? null : mMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class ViewHolder {
        private TextView delete_tv;
        private ImageView read_iv;
        private TextView time_tv;
        private TextView tip_tv;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are the SlideViews this method returns, so the cast holds; a null one
        // means a new SlideView must be built.
        SlideView slideView = (SlideView) convertView;
        ViewHolder viewHolder;
        if (slideView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.message_item, parent, false);
            convertView.setLayoutParams(mLayoutParams);
            viewHolder.read_iv = (ImageView) convertView
                    .findViewById(R.id.read_iv);
            viewHolder.time_tv = (TextView) convertView
                    .findViewById(R.id.time_tv);
            viewHolder.tip_tv = (TextView) convertView
                    .findViewById(R.id.tip_tv);
            // The holder is tagged on both the content and the SlideView; later binds read it from
            // the SlideView.
            convertView.setTag(viewHolder);
            slideView = new SlideView(mContext);
            slideView.setContentView(convertView);
            slideView.setTag(viewHolder);
            // Looked up only after setContentView, once the SlideView holds the content.
            viewHolder.delete_tv = (TextView) slideView
                    .findViewById(R.id.delete_tv);
        } else {
            viewHolder = (ViewHolder) slideView.getTag();
        }
        MyMessageS message = mMessages.get(position);
        String uid = message.getUid();
        String keplerName = mNames == null ? "" : mNames.get(uid);

        // Unread messages show the marker; read ones hide it with INVISIBLE, which keeps its space
        // in the layout.
        viewHolder.read_iv.setVisibility(message.getRead() == ReadStatus.READ ? View.INVISIBLE
                : View.VISIBLE);
        viewHolder.time_tv.setText(MessageUtil.getTime(mRes, message
                .getTime()));
        int messageType = message.getMessageType();
        // Battery messages add the reported value, countdown messages put the device name into a
        // fixed string, and all other types use the type and level.
        if (messageType == MessageType.BATTERY) {
            viewHolder.tip_tv.setText(MessageUtil.getBatteryTip(mRes,
                    mNames == null ? "" : keplerName, message
                            .getValue()));
        } else if (messageType == MessageType.COUNTDOWN) {
            String format = String.format(mRes.getString(R.string.msg_countdown_finish), mNames == null ? "" : keplerName);
            viewHolder.tip_tv.setText(format);
        } else {
            viewHolder.tip_tv.setText(MessageUtil.getTip(mRes,
                    mNames == null ? "" : keplerName, messageType, message
                            .getLevel()));
        }
        viewHolder.delete_tv.setOnClickListener(onDeleteListener);
        slideView.setOnSlideListener(this);
        slideView.setTag(R.id.tag_message, message);
        slideView.setContentDescription(keplerName);
        // On a recycled row convertView is the SlideView itself, so these two calls repeat the two
        // above; on a new row they tag the inner content.
        convertView.setTag(R.id.tag_message, message);
        convertView.setContentDescription(keplerName);
        // The delete button carries the message and device name so the shared onDeleteListener can
        // tell which row was tapped.
        viewHolder.delete_tv.setTag(R.id.tag_message, message);
        viewHolder.delete_tv.setContentDescription(keplerName);
        // Links the message to its current SlideView and closes it, so a recycled row does not
        // show a delete button left open for another message.
        message.setSlideView(slideView);
        message.getSlideView().reset();
        return slideView;
    }

    @Override
    public void onSlide(View view, int status) {
        // Any slide restarts the delay: the pending WHAT_START_ACTIVITY is cancelled and
        // rescheduled after TIME_START_ACTIVITY unless the status is NOT_SLIDE.
        mHandler.removeMessages(MessagesActivity.WHAT_START_ACTIVITY);

        if (status != SlideView.SLIDE_STATUS_NOT_SLIDE) {
            mHandler.sendEmptyMessageDelayed(MessagesActivity.WHAT_START_ACTIVITY, MessagesActivity.TIME_START_ACTIVITY);
        }

        LibLog.d(TAG, "onSlide(showMessage)-view:" + view
                + ",mLastSlideViewWithStatusOn:" + mLastSlideViewWithStatusOn
                + ",status:" + status);

        // Keeps one row open at a time: a slide on a different row shrinks the one opened before.
        if (mLastSlideViewWithStatusOn != null
                && mLastSlideViewWithStatusOn != view) {
            mLastSlideViewWithStatusOn.shrink();
        }
        if (status == SlideView.SLIDE_STATUS_ON) {
            // Raised while a row is open and lowered when a row closes.
            SwipeBackLayout.isForceNotEvent = true;
            mLastSlideViewWithStatusOn = (SlideView) view;
        } else if (status == SlideView.SLIDE_STATUS_OFF) {
            SwipeBackLayout.isForceNotEvent = false;
        }
    }
}
