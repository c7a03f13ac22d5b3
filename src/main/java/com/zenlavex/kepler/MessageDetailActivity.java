/*
 * Shows one stored message taken from the "message" and "keplerName" intent extras, and fills the
 * title and body by message type: battery, countdown, or otherwise a level-based alert built by
 * getTitle and getContent. After the text is set, the message is marked read through MessageDao
 * and an empty MessageEvent is posted on the default EventBus. A screen subscribed to that event
 * can then reload. Without a message extra, only the layout is set and nothing is marked read.
 */
package com.zenlavex.kepler;

import android.os.Bundle;
import android.widget.TextView;

import com.zenlavex.kepler.event.MessageEvent;
import com.zenlavex.kepler.util.DateUtil;
import com.zenlavex.lib.kepler.bo.MyMessage;
import com.zenlavex.lib.kepler.constant.GasType;
import com.zenlavex.lib.kepler.constant.KLevel;
import com.zenlavex.lib.kepler.constant.MessageType;
import com.zenlavex.lib.kepler.dao.MessageDao;

import de.greenrobot.event.EventBus;

public class MessageDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);
        initSwipBackLayout();
        // A null extra skips all of the text filling, the read update and the event below.
        MyMessage message = (MyMessage) getIntent().getSerializableExtra("message");
        String keplerName = getIntent().getStringExtra("keplerName");
        TextView title_tv = (TextView) findViewById(R.id.kepler_title_tv);
        if (message != null) {
            int msgType = message.getMessageType();
            TextView time_tv = (TextView) findViewById(R.id.time_tv);
            // The stored time is in seconds, and getTime scales it to milliseconds before
            // formatting.
            time_tv.setText(getTime(message.getTime()));
            TextView content_tv = (TextView) findViewById(R.id.content_tv);
            if (msgType == MessageType.BATTERY) {
                content_tv.setText(getBatteryContent(keplerName, message.getValue()));
                title_tv.setText(R.string.msg_battery);
            } else if(msgType==MessageType.COUNTDOWN){
                String string = getString(R.string.msg_countdown_finish);
                // A null name becomes an empty string, so the format never prints "null". The same
                // text is used for both the title and the body.
                String cdTxt = String.format(string, keplerName == null ? "" : keplerName);
                title_tv.setText(cdTxt);
                content_tv.setText(cdTxt);
            }else {
                // getTitle compares this message-type value against GasType.CO to choose between
                // the CO wording and the gas wording.
                title_tv.setText(getTitle(keplerName, msgType, message.getLevel()));
                content_tv.setText(getContent(keplerName, msgType, message.getValue(), message.getLevel()));
            }

            // The read flag is written before the event is posted, so a listener that reloads from
            // the database already sees the new state.
            new MessageDao(this).updRead(message);
            EventBus.getDefault().post(new MessageEvent());
        }
    }
    /**
     * Scales seconds to milliseconds, for example 1500000000 becomes 1500000000000. It then splits
     * the value into year, month, day and time-of-day strings for the msg_item_time format.
     */
    private String getTime(long time) {
        time = time * 1000;
        String year = DateUtil.getYear(time);
        String month = DateUtil.getMonth(time);
        String day = DateUtil.getDay(time);
        String timeStr = DateUtil.getTime(time);
        return String.format(getString(R.string.msg_item_time), year, month, day, timeStr);
    }

    /**
     * Builds the title from the name, the gas kind and the level wording. The kind is CO only when
     * the value equals GasType.CO and gas for any other value. An unknown level gets the same
     * wording as NORMAL.
     */
    private String getTitle(String name, int gasType, int level) {
        String type;
        if (gasType == GasType.CO) {
            type = getString(R.string.co);
        } else {
            type = getString(R.string.gas);
        }
        String le;
        switch (level) {
            case KLevel.NORMAL:
                le = getString(R.string.normal);
                break;
            case KLevel.ABNORMAL:
                le = getString(R.string.abnormal);
                break;
            case KLevel.DANGER:
                le = getString(R.string.danger);
                break;
            default:
                le = getString(R.string.normal);
                break;
        }
        return String.format(getString(R.string.msg_item_tip), name, type, le);
    }
    private String getBatteryContent(String keplerName, int value) {
        // The percent sign is appended to the number before formatting, so 15 becomes "15%".
        return String.format(getString(R.string.msg_item_battery_detail), keplerName, value + "%");
    }

    /**
     * Builds the alert body from the name, the gas kind, the reading with its CO or gas unit, and
     * two status words. ABNORMAL gives normal then abnormal, and DANGER gives abnormal then
     * danger.
     */
    private String getContent(String keplerName, int gasType, int value, int level) {
        String gasTypeStr = getString(gasType == GasType.CO ? R.string.co : R.string.gas);
        String unit = getString(gasType == GasType.CO ? R.string.unit_co : R.string.unit_gas);
        // These defaults equal the ABNORMAL pair, so a level outside the switch still yields a
        // complete sentence.
        String levelStatus = getString(R.string.normal);
        String curStatus = getString(R.string.abnormal);
        switch (level) {
            case KLevel.ABNORMAL:
                levelStatus = getString(R.string.normal);
                curStatus = getString(R.string.abnormal);
                break;
            case KLevel.DANGER:
                levelStatus = getString(R.string.abnormal);
                curStatus = getString(R.string.danger);
                break;
        }

        return String.format(getString(R.string.msg_detail_content), keplerName, gasTypeStr, value + "", unit, levelStatus, curStatus);
    }
}
