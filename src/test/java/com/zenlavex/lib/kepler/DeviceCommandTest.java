/*
 * Drives four device commands against a Rig holding one online device and one that StandIn marks
 * offline, then checks the result code, the local DAOs and the device state StandIn reports. Each
 * command object is an anonymous subclass whose callback writes into a one-slot array;
 * Integer.MIN_VALUE there means no answer yet, and Rig.await polls until it changes.
 * Rig.commands() is the list of command codes StandIn received, used here to prove what was never
 * sent. The countdown test registers a Countdown listener before setting the time, so the pushes
 * that follow are heard.
 */
package com.zenlavex.lib.kepler;

import com.zenlavex.kepler.StandIn;
import com.zenlavex.lib.kepler.bo.KeplerInfo;
import com.zenlavex.lib.kepler.bo.MyMessage;
import com.zenlavex.lib.kepler.constant.KDst;
import com.zenlavex.lib.kepler.dao.KeplerInfoDao;
import com.zenlavex.lib.kepler.dao.MessageDao;
import com.zenlavex.lib.kepler.model.TimeSettings;
import com.zenlavex.lib.kepler.model.unit.CancelAlarm;
import com.zenlavex.lib.kepler.model.unit.Countdown;
import com.zenlavex.lib.kepler.model.unit.CountdownSetting;
import com.zenlavex.lib.kepler.model.unit.ModifyName;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** J17, J5, J23, library part: ts, mn, cm, cs and the countdown pushes that follow cs. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCommandTest {
    private static final String UID = "4000303332353133";
    private static final String OFFLINE_UID = "4000303332353144";
    private Rig mRig;

    @Before
    public void setUp() throws Exception {
        mRig = Rig.start("--device", UID + ":Hall:2:0:80", "--device", OFFLINE_UID + ":Attic:2:0:80",
                "--push-seconds", "29");
        // Only the second device is marked offline; the time test expects it left untouched at
        // timezone 0.
        StandIn.control("/stub/offline?uid=" + OFFLINE_UID);
        mRig.store(UID, OFFLINE_UID);
        mRig.login();
    }

    @After
    public void tearDown() {
        mRig.close();
    }

    @Test
    public void timeSettingsSyncsTheOnlineDevicesOnly() throws Exception {
        final int[] result = {Integer.MIN_VALUE};
        new TimeSettings(mRig.context) {
            @Override
            public void onTimeSettingResult(int r) {
                result[0] = r;
            }
        }.timeSetting(8, KDst.USE);

        Rig.await("ts result", () -> result[0] != Integer.MIN_VALUE, 20000);
        assertEquals(0, result[0]);
        JSONObject synced = StandIn.device(UID);
        // The offset 8 passed to timeSetting is expected back on the device as 16, and the time
        // written must lie within 30 seconds of the test's own clock.
        assertEquals(16, synced.getInt("timezone"));
        assertEquals(KDst.USE, synced.getInt("dst"));
        assertEquals(System.currentTimeMillis() / 1000, synced.getLong("time"), 30);
        // The offline device keeps timezone 0, and the regex rejects any command list holding two
        // ts codes, so at most one ts went out, for the online device.
        assertEquals(0, StandIn.device(OFFLINE_UID).getInt("timezone"));
        assertFalse(Rig.commands().matches(".*ts.*ts.*"));
    }

    @Test
    public void modifyNameRenamesAndRefusesBadNamesUnsent() throws Exception {
        // Each refused name returns its own code: empty gives -17, the 17-character name gives
        // -15, and angle brackets give -14; only Hall 2 is accepted.
        assertEquals(-17, modifyName(""));
        assertEquals(-15, modifyName("Seventeen chars!!"));
        assertEquals(-14, modifyName("Hall<2>"));
        assertEquals(0, modifyName("Hall 2"));

        // The new name must be in both the local KeplerInfo row and the device, and a single mn in
        // the command list shows the three refused names were never sent.
        assertEquals("Hall 2", new KeplerInfoDao(mRig.context).selKeplerName(UID));
        assertEquals("Hall 2", StandIn.device(UID).getString("name"));
        assertFalse(Rig.commands().matches(".*mn.*mn.*"));
    }

    @Test
    public void cancelAlarmReachesTheDevice() throws Exception {
        final int[] result = {Integer.MIN_VALUE};
        new CancelAlarm() {
            @Override
            public void onCancelResult(String uid, int errorCode) {
                result[0] = errorCode;
            }
        }.cancel(mRig.context, UID);

        Rig.await("cm result", () -> result[0] != Integer.MIN_VALUE, 20000);
        assertEquals(0, result[0]);
        // StandIn's device state records the cancel as cancelAlarm 1.
        assertEquals(1, StandIn.device(UID).getInt("cancelAlarm"));
    }

    /** M2: the cf push stores the countdown-finished message and reaches Countdown as finish. */
    @Test
    public void countdownSettingIsFollowedByStartAndFinish() throws Exception {
        final List<String> heard = new ArrayList<>();
        // Registered before setTime, so neither the start push nor the finish push can arrive
        // unheard.
        Countdown.getInstance(mRig.context).addCountDownListener(new Countdown.OnCountDownListener() {
            @Override
            public void onCountDownStart(String uid, long startTime, int duration) {
                heard.add("start " + uid + " " + duration);
            }

            @Override
            public void onCountDownFinish(String uid, long startTime, int duration) {
                heard.add("finish " + uid + " " + duration);
            }
        });
        final int[] result = {Integer.MIN_VALUE};
        new CountdownSetting() {
            @Override
            public void onResult(String uid, int errorCode) {
                result[0] = errorCode;
            }
        }.setTime(mRig.context, UID, 2);

        // Waits for both pushes rather than the cs result alone; the 2 passed to setTime comes
        // back as the duration in both events and in the stored row.
        Rig.await("countdown finish", () -> heard.size() == 2, 20000);
        assertEquals(0, result[0]);
        assertEquals("[start " + UID + " 2, finish " + UID + " 2]", heard.toString());
        KeplerInfo stored = new KeplerInfoDao(mRig.context).selKeplerInfo(UID);
        assertEquals(2, stored.getDuration());
        // The stored start time must equal the one the device reports, and the finish leaves
        // exactly one message, of type 3 and level 2.
        assertEquals(StandIn.device(UID).getLong("countdownStart"), stored.getStartTime());
        List<MyMessage> messages = new MessageDao(mRig.context).selAllMessages();
        assertEquals(1, messages.size());
        assertEquals(3, messages.get(0).getMessageType());
        assertEquals(2, messages.get(0).getLevel());
    }

    /**
     * Sends one rename and blocks until its callback gives a code, so the four calls in the rename
     * test run strictly one after another.
     */
    private int modifyName(String name) {
        final int[] result = {Integer.MIN_VALUE};
        new ModifyName() {
            @Override
            public void onModifyResult(String uid, int modifyErrorCode, String newName) {
                result[0] = modifyErrorCode;
            }
        }.modify(mRig.context, UID, name);
        Rig.await("mn result", () -> result[0] != Integer.MIN_VALUE, 20000);
        return result[0];
    }
}
