/*
 * Reads the latest and oldest alarm-record times for a fixed UID, passing 0 as the second
 * argument, and only logs both values; no assertion can fail, so the test passes whenever neither
 * query throws.
 */
package com.zenlavex.kepler.test;

import android.test.AndroidTestCase;
import android.util.Log;

import com.zenlavex.lib.kepler.dao.AlarmRecordDao;

public class KeplerTest extends AndroidTestCase {
    private final static String TAG = KeplerTest.class.getSimpleName();

    private final static String UID = "4000303332353133";

    public void testSelAlarmRecord() {
        AlarmRecordDao alarmRecordDao = new AlarmRecordDao(mContext);
        long latestTime = alarmRecordDao.selAlarmRecordLatestTime(UID, 0);
        long oldestTime = alarmRecordDao.selAlarmRecordOldestTime(UID, 0);
        Log.d(TAG, "selAlarmRecord()-latestTime:" + latestTime + "oldestTime:" + oldestTime);
    }
}
