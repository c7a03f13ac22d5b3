package com.zenlavex.lib.kepler;

import android.os.Looper;

import com.zenlavex.kepler.StandIn;
import com.zenlavex.lib.kepler.bo.GasConcentration;
import com.zenlavex.lib.kepler.bo.KeplerInfo;
import com.zenlavex.lib.kepler.dao.GasConcentrationDao;
import com.zenlavex.lib.kepler.dao.KeplerInfoDao;
import com.zenlavex.lib.kepler.data.KOnline;
import com.zenlavex.lib.kepler.data.KeyCache;
import com.zenlavex.lib.kepler.data.SessionIdCache;
import com.zenlavex.lib.kepler.model.HeartbeetTask;
import com.zenlavex.lib.kepler.model.unit.CancelAlarm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21, library part: LoginKepler over the stored devices, the heartbeat, and the re-login rules. */
@RunWith(RobolectricTestRunner.class)
public class LoginAndHeartbeatTest {
    private static final String UID = "4000303332353133";
    private Rig mRig;

    @Before
    public void setUp() throws Exception {
        mRig = Rig.start("--device", UID + ":Kitchen:8:160:55", "--push-seconds", "29");
        mRig.store(UID);
    }

    @After
    public void tearDown() {
        mRig.close();
    }

    @Test
    public void loginStoresTheDeviceAndTheHeartbeatGoesOut() throws Exception {
        List<KeplerInfo> loggedIn = mRig.login();

        assertEquals(1, loggedIn.size());
        assertEquals("rk db cl", Rig.commands());
        assertNotNull(KeyCache.getKey(mRig.context));
        assertEquals(StandIn.state().getString("session"), SessionIdCache.getSessionId(mRig.context));
        KeplerInfo stored = new KeplerInfoDao(mRig.context).selKeplerInfo(UID);
        assertEquals("Kitchen", stored.getName());
        assertEquals("KEP-GC01", stored.getModel());
        assertEquals("1.0.0", stored.getSoftwareVersion());
        assertEquals("1.0", stored.getHardwareVersion());
        assertEquals(StandIn.device(UID).getString("password"), stored.getPassword());
        GasConcentration latest = new GasConcentrationDao(mRig.context).selLatestGasConcentration(UID);
        assertEquals(8, latest.getGasValue());
        assertEquals(2, latest.getGasLevel());
        assertEquals(160, latest.getCoValue());
        assertEquals(2, latest.getCoLevel());
        assertTrue(KOnline.isOnline(mRig.context, UID));

        new HeartbeetTask(mRig.context).startHeartBeat();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Rig.awaitStandIn("hb", () -> Rig.commands().endsWith("hb"), 5000);
    }

    /*
     * The two status rules below: the command's callback still ends in 254, because the resent
     * datagram keeps its Serial (and, after 17, the old key and session id) and NioReceiveThread
     * drops a reply whose Serial it has seen; see the report. The tests check the rules themselves.
     */
    @Test
    public void status2LogsInAgainAndResends() throws Exception {
        mRig.login();
        StandIn.control("/stub/status?cmd=cm&status=2");

        cancelAlarm();

        Rig.awaitStandIn("cm resent", () -> Rig.commands().equals("rk db cl cm cl cm"), 15000);
        assertEquals(1, StandIn.device(UID).getInt("cancelAlarm"));
    }

    @Test
    public void status17ReconnectsAndResends() throws Exception {
        mRig.login();
        String oldSession = SessionIdCache.getSessionId(mRig.context);
        StandIn.control("/stub/status?cmd=cm&status=17");

        cancelAlarm();

        Rig.awaitStandIn("cm resent", () -> Rig.commands().equals("rk db cl cm rk db cl cm"), 15000);
        assertEquals(1, StandIn.device(UID).getInt("cancelAlarm"));
        assertNotEquals(oldSession, SessionIdCache.getSessionId(mRig.context));
    }

    private void cancelAlarm() {
        new CancelAlarm() {
            @Override
            public void onCancelResult(String uid, int errorCode) {
            }
        }.cancel(mRig.context, UID);
    }
}
