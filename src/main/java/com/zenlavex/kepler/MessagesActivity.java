/*
 * Lists all stored messages. They are loaded from MessageDao on a background AsyncTask and shown
 * through MessageAdapter. The list reloads on each resume, on each MessageEvent delivered on the
 * main thread, and after each delete. Device names are read once at creation into a uid-to-name
 * map used for the labels. Tapping a row copies its MyMessageS into a MyMessage and opens
 * MessageDetailActivity, while onClick deletes the message held in the clicked view's tag.
 * EventBus registration in onCreate is balanced by unregistering in onDestroy.
 */
package com.zenlavex.kepler;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavex.kepler.adapter.MessageAdapter;
import com.zenlavex.kepler.bo.MyMessageS;
import com.zenlavex.kepler.event.MessageEvent;
import com.zenlavex.kepler.view.SwipeBackLayout;
import com.zenlavex.lib.kepler.bo.KeplerInfo;
import com.zenlavex.lib.kepler.bo.MyMessage;
import com.zenlavex.lib.kepler.dao.MessageDao;
import com.zenlavex.lib.kepler.model.KeplerManage;
import com.zenlavex.lib.kepler.util.LibLog;
import com.zenlavex.lib.kepler.util.StringUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessagesActivity extends BaseActivity {
    private static final String TAG = MessagesActivity.class.getSimpleName();

    /**
     * This is the handler message code. While the shared handler holds a pending message with this
     * code, row taps are ignored.
     */
    public static final int WHAT_START_ACTIVITY = 0;
    public static final int TIME_START_ACTIVITY = 160;
    private MessageAdapter mMessageAdapter;
    private Handler mHandler;
    private ListView mMessages_lv;
    private Context mContext;
    private MessageDao mMessageDao;
    /**
     * Maps each device uid to its display name. It is filled only in onCreate, so devices added
     * later get no entry until the activity is created again.
     */
    private final Map<String, String> mNames = new HashMap<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mymessage);
        initSwipBackLayout();
        TextView title_tv = (TextView) findViewById(R.id.kepler_title_tv);
        title_tv.setText(R.string.msg_title);
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.progress_srl);
        initSwipRefreshLayout();
        // One handler instance is both checked before opening a detail and handed to the adapter,
        // so both see the same pending messages.
        mHandler = new Handler();
        mMessages_lv = (ListView) findViewById(R.id.msg_lv);
        mMessages_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A pending WHAT_START_ACTIVITY message blocks the tap entirely, and no detail
                // screen opens.
                if (mHandler.hasMessages(WHAT_START_ACTIVITY)) {
                    LibLog.d(TAG, "onItemClick(showMessage)-\ufffd\ufffd\ufffd\u01fd\ufffd\ufffd\u0435\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
                    return;
                }
                // The row view carries its MyMessageS under tag_message and the device name as its
                // content description.
                MyMessageS message = (MyMessageS) view.getTag(R.id.tag_message);
                String keplerName = (String) view.getContentDescription();
                // Copies the fields into a MyMessage because the detail screen reads a MyMessage
                // from the "message" extra.
                MyMessage myMessage = new MyMessage();
                myMessage.setLevel(message.getLevel());
                myMessage.setMessageType(message.getMessageType());
                myMessage.setRead(message.getRead());
                myMessage.setTime(message.getTime());
                myMessage.setUid(message.getUid());
                myMessage.setValue(message.getValue());
                LibLog.d(TAG, "onItemClick(showMessage)-message:" + myMessage + ",keplerName:" + keplerName);
                Intent intent = new Intent(MessagesActivity.this, MessageDetailActivity.class);
                intent.putExtra("message", myMessage);
                intent.putExtra("keplerName", keplerName);
                startActivity(intent);
            }
        });

        mContext = this;

        // An empty device name falls back to the uid, so every known device has a label in the
        // map.
        List<KeplerInfo> allKeplerInfos = new KeplerManage(mContext).getAllKeplerInfos();
        int count = allKeplerInfos.size();
        for (int i = 0; i < count; i++) {
            KeplerInfo keplerInfo = allKeplerInfos.get(i);
            String uid = keplerInfo.getUid();
            String name = keplerInfo.getName();
            if (StringUtil.isEmpty(name)) {
                name = uid;
            }
            mNames.put(uid, name);
        }
        mMessageDao = new MessageDao(this);
        // While registered, events reach onEventMainThread for the whole lifetime of the activity,
        // including while it is paused.
        EventBus.getDefault().register(this);
    }
    

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume means that returning from another screen shows the current
        // database contents.
        refreshMessages();
    }

    /**
     * 查询数据库
     */
    public void onEventMainThread(MessageEvent event) {
        // Delivery happens on the main thread, so refreshMessages can start the spinner directly.
        refreshMessages();
    }

    /**
     * Starts the spinner, then reads and converts the messages on a worker thread. onPostExecute
     * on the main thread sets or updates the adapter and stops the spinner. Each call runs its own
     * task, so when calls overlap, the task that finishes last decides the shown list.
     */
    private void refreshMessages() {
        mRefreshLayout.setRefreshing(true);
        new AsyncTask<Void, Void, List<MyMessageS>>() {

            @Override
            protected List<MyMessageS> doInBackground(Void... params) {
                List<MyMessage> messages = mMessageDao.selAllMessages();
                int count = messages.size();
                // Sized to the row count, since exactly one converted item is added per stored
                // message.
                List<MyMessageS> messageSs = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    messageSs.add(getMessage(messages.get(i)));
                }
                return messageSs;
            }

            @Override
            protected void onPostExecute(List<MyMessageS> messageList) {
                LibLog.d(TAG, "refreshAlarms()-messages:" + messageList);
                // An empty result resets the static SwipeBackLayout.isForceNotEvent flag, which is
                // shared with the swipe-back view.
                if (messageList.isEmpty()) {
                    SwipeBackLayout.isForceNotEvent = false;
                }
                // The first load creates the adapter with the name map, this activity and the
                // handler. Later loads only pass in the new list.
                if (mMessageAdapter == null) {
                    mMessageAdapter = new MessageAdapter(mContext, messageList, mNames, MessagesActivity.this, mHandler);
                    mMessages_lv.setAdapter(mMessageAdapter);
                } else {
                    mMessageAdapter.refresh(messageList);
                }
                mRefreshLayout.setRefreshing(false);
            }
        }.execute();
    }

    /**
     * Copies a stored MyMessage field by field into the MyMessageS type that the adapter and the
     * row tags use.
     */
    private MyMessageS getMessage(MyMessage message) {
        MyMessageS myMessage = new MyMessageS();
        myMessage.setLevel(message.getLevel());
        myMessage.setMessageType(message.getMessageType());
        myMessage.setRead(message.getRead());
        myMessage.setTime(message.getTime());
        myMessage.setUid(message.getUid());
        myMessage.setValue(message.getValue());
        return myMessage;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The static flag is cleared on every pause, so it is not left set while another screen is
        // in front.
        SwipeBackLayout.isForceNotEvent = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Expects a view whose tag_message holds a MyMessageS. That message is deleted from the
     * database and the list is reloaded.
     */
    @Override
    public void onClick(View v) {
        MyMessageS message = (MyMessageS) v.getTag(R.id.tag_message);
        String keplerName = (String) v.getContentDescription();
        LibLog.d(TAG, "onClick()-message:" + message + ",keplerName:" + keplerName);
        MessageDao messageDao = new MessageDao(this);
        messageDao.delMessage(message);
        refreshMessages();
    }
}
