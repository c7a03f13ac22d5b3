/*
 * Checks how the two pushes the app receives, a gas reading and a battery report, are handled:
 * each must land in the DAOs, in the GasLevel or LowBatteryLevel cache, in the stored messages and
 * in the listener of ConcentrationReport or BatteryReport. Setup logs one device in and waits for
 * its first battery report, so every test starts from 80 % with no alarm or message stored. The
 * last test sends malformed datagrams straight to the app's address and then a normal push, to
 * show the receive loop keeps going.
 */
package com.zenlavex.lib.kepler;

import com.zenlavex.kepler.StandIn;
import com.zenlavex.lib.kepler.bo.AlarmRecord;
import com.zenlavex.lib.kepler.bo.GasConcentration;
import com.zenlavex.lib.kepler.bo.MyMessage;
import com.zenlavex.lib.kepler.dao.AlarmRecordDao;
import com.zenlavex.lib.kepler.dao.GasConcentrationDao;
import com.zenlavex.lib.kepler.dao.KeplerInfoDao;
import com.zenlavex.lib.kepler.dao.MessageDao;
import com.zenlavex.lib.kepler.data.GasLevel;
import com.zenlavex.lib.kepler.data.LowBatteryLevel;
import com.zenlavex.lib.kepler.model.unit.BatteryReport;
import com.zenlavex.lib.kepler.model.unit.ConcentrationReport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Pushes ca and lb reach the DAOs, the level caches, ConcentrationReport and BatteryReport. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String UID = "4000303332353133";
    private Rig mRig;

    @Before
    public void setUp() throws Exception {
        mRig = Rig.start("--device", UID + ":Hall:2:0:80", "--push-seconds", "29");
        mRig.store(UID);
        mRig.login();
        // The stand-in's device reports its battery after the login: 80 % is not low.
        Rig.await("battery after login", () -> "80%".equals(battery()), 10000);
    }

    @After
    public void tearDown() {
        mRig.close();
    }

    @Test
    public void caPushIsStoredCachedAndReported() throws Exception {
        final List<String> heard = new ArrayList<>();
        // Only onGasConcentration and onGasAlarm record anything; this reading has CO 0, so the
        // other callbacks are left empty.
        ConcentrationReport.getInstance(mRig.context).setKConcentrationListener(
                new ConcentrationReport.KConcentration() {
                    @Override
                    public void onSafety(String uid) {
                    }

                    @Override
                    public void onGasConcentration(GasConcentration gas) {
                        heard.add("reading " + gas.getUid() + " " + gas.getGasValue());
                    }

                    @Override
                    public void onCoAlarm(String uid, int coValue, int coLevel, long time) {
                    }

                    @Override
                    public void onGasAlarm(String uid, int gasValue, int gasLevel, long time) {
                        heard.add("gas alarm " + uid + " " + gasValue + " " + gasLevel);
                    }
                });

        // StandIn's reply says whether it pushed the reading to the app; the test fails at once if
        // it did not.
        assertTrue(new JSONObject(StandIn.control("/stub/reading?uid=" + UID + "&gas=60&co=0"))
                .getBoolean("pushed"));

        // A gas value of 60 is expected to come out as level 3, in the alarm callback as well as
        // in the stored reading and the GasLevel cache.
        Rig.await("gas alarm", () -> heard.contains("gas alarm " + UID + " 60 3"), 10000);
        assertTrue(heard.contains("reading " + UID + " 60"));
        GasConcentration latest = new GasConcentrationDao(mRig.context).selLatestGasConcentration(UID);
        assertEquals(60, latest.getGasValue());
        assertEquals(3, latest.getGasLevel());
        assertEquals(3, GasLevel.getGasLevel(mRig.context, UID));
        // One alarm record of type 0 with the gas value and push flag 1, and one message of type 1
        // whose level is the gas level 3.
        List<AlarmRecord> alarms = new AlarmRecordDao(mRig.context).selAlarmRecords(UID);
        assertEquals(1, alarms.size());
        assertEquals(0, alarms.get(0).getType());
        assertEquals(60, alarms.get(0).getValue());
        assertEquals(1, alarms.get(0).getPush());
        assertEquals("[1:3]", messages());
    }

    @Test
    public void lowBatteryPushIsStoredAndReported() throws Exception {
        final List<String> heard = new ArrayList<>();
        BatteryReport.getInstance(mRig.context).setKBatteryListener(
                (uid, power, time) -> heard.add(uid + " " + power));

        StandIn.control("/stub/power?uid=" + UID + "&power=15");

        Rig.await("battery report", () -> heard.contains(UID + " 15%"), 10000);
        assertEquals("15%", battery());
        assertEquals(LowBatteryLevel.BATTERY_LOW, LowBatteryLevel.getBatteryLevel(mRig.context, UID));
        // The battery alarm is type 2, and its message carries the percentage 15 as its level
        // rather than a level number.
        List<AlarmRecord> alarms = new AlarmRecordDao(mRig.context).selAlarmRecords(UID);
        assertEquals(1, alarms.size());
        assertEquals(2, alarms.get(0).getType());
        assertEquals(15, alarms.get(0).getValue());
        assertEquals("[2:15]", messages());
    }

    /** M7: at exactly 20 % the stored level agrees with BatteryReport ("below 20 %"): not low. */
    @Test
    public void batteryAtExactly20IsNotLow() throws Exception {
        // The boundary case: 20 is not below 20, so BatteryReport and the cached level both say
        // not low, and no alarm or message is stored.
        StandIn.control("/stub/power?uid=" + UID + "&power=20");

        Rig.await("battery 20%", () -> "20%".equals(battery()), 10000);
        assertFalse(BatteryReport.isLowBattery("20%"));
        assertEquals(LowBatteryLevel.BATTERY_HIGH, LowBatteryLevel.getBatteryLevel(mRig.context, UID));
        assertTrue(new AlarmRecordDao(mRig.context).selAlarmRecords(UID).isEmpty());
        assertEquals("[]", messages());
    }

    /** A datagram too short for a header, then an empty one: both are dropped, later pushes land. */
    @Test
    public void shortAndEmptyDatagramsLeaveTheReceivingRunning() throws Exception {
        // Sent to the app's own address, not through StandIn: the first datagram's header claims a
        // length of 64 yet only six bytes arrive, and the second has no bytes at all.
        try (DatagramChannel sender = DatagramChannel.open()) {
            // "hd" and a length of 64, but only 6 bytes
            sender.send(ByteBuffer.wrap(new byte[]{'h', 'd', 0, 64, 'd', 'k'}), mRig.appAddress());
            sender.send(ByteBuffer.allocate(0), mRig.appAddress());
        }
        // A normal push after the bad ones; seeing its 15% stored shows the receive loop survived
        // both.
        StandIn.control("/stub/power?uid=" + UID + "&power=15");

        Rig.await("battery 15%", () -> "15%".equals(battery()), 10000);
    }

    private String battery() {
        // getBattary holds the last reported power as text, e.g. 80%.
        return new KeplerInfoDao(mRig.context).selKeplerInfo(UID).getBattary();
    }

    /** The stored messages as [type:level, …]. */
    private String messages() {
        // Each message becomes type:level, so one gas alarm at level 3 reads [1:3] and no messages
        // read [].
        List<String> out = new ArrayList<>();
        for (MyMessage message : new MessageDao(mRig.context).selAllMessages()) {
            out.add(message.getMessageType() + ":" + message.getLevel());
        }
        return out.toString();
    }
}
