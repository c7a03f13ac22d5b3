/*
 * Checks the login that Rig performs for the stored device, the periodic heartbeat, and how a
 * command is retried after the server answers it with status 2 or 17. Rig.commands() gives the
 * command codes StandIn received, in order, so each test asserts the exact sequence: rk, db and cl
 * for a login, cm for the cancel, hb for a beat. The heartbeat is scheduled on the main looper,
 * which Robolectric keeps paused, so the tests advance its clock with idleFor instead of sleeping.
 * mResults collects every cancel result in arrival order.
 */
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
import com.zenlavex.lib.kepler.data.DBHelper;
import com.zenlavex.lib.kepler.model.unit.CancelAlarm;
import com.zenlavex.lib.kepler.model.unit.ClientLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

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
    /**
     * Filled by the CancelAlarm callback; its size tells how many results have come back.
     */
    private final List<Integer> mResults = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The login test later reads gas 8 and CO 160 from this device back out of the stored
        // latest reading.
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
        // A plain login sends exactly three commands: rk, then db, then cl.
        assertEquals("rk db cl", Rig.commands());
        // Login leaves a key and the session StandIn issued in the caches, plus the device row and
        // its latest reading, and marks the device online.
        assertNotNull(KeyCache.getKey(mRig.context));
        assertEquals(StandIn.state().getString("session"), SessionIdCache.getSessionId(mRig.context));
        KeplerInfo stored = new KeplerInfoDao(mRig.context).selKeplerInfo(UID);
        assertEquals("Kitchen", stored.getName());
        assertEquals("KEP-GC01", stored.getModel());
        assertEquals("1.0.0", stored.getSoftwareVersion());
        assertEquals("1.0", stored.getHardwareVersion());
        assertEquals(StandIn.device(UID).getString("password"), stored.getPassword());
        // The gas and CO values are the device's own; both are expected at level 2.
        GasConcentration latest = new GasConcentrationDao(mRig.context).selLatestGasConcentration(UID);
        assertEquals(8, latest.getGasValue());
        assertEquals(2, latest.getGasLevel());
        assertEquals(160, latest.getCoValue());
        assertEquals(2, latest.getCoLevel());
        assertTrue(KOnline.isOnline(mRig.context, UID));

        new HeartbeetTask(mRig.context).startHeartBeat();
        // Moving the main looper's clock 30 seconds lets the heartbeat's scheduled work run; the
        // hb reaches StandIn from another thread, so it is polled for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Rig.awaitStandIn("hb", () -> Rig.commands().endsWith("hb"), 5000);
    }

    /*
     * The two status rules below. The resent datagram keeps its Serial, whose reply the receive
     * thread takes again after a 2 or 17: after 2 the caller gets the resend's result. After 17
     * the datagram also keeps the old key, so its reply cannot be read; see the report.
     */
    @Test
    public void status2LogsInAgainAndResends() throws Exception {
        mRig.login();
        // StandIn answers the next cm with status 2; the expected sequence shows only cl repeated,
        // with no new rk or db, before the cm goes out again.
        StandIn.control("/stub/status?cmd=cm&status=2");

        cancelAlarm();

        Rig.awaitStandIn("cm resent", () -> Rig.commands().equals("rk db cl cm cl cm"), 15000);
        assertEquals(1, StandIn.device(UID).getInt("cancelAlarm"));
        Rig.await("cm result", () -> !mResults.isEmpty(), 10000);
        // The caller sees just one result, the 0 of the resent command, not the 2.
        assertEquals(List.of(0), mResults);
    }

    @Test
    public void status17ReconnectsAndResends() throws Exception {
        mRig.login();
        String oldSession = SessionIdCache.getSessionId(mRig.context);
        StandIn.control("/stub/status?cmd=cm&status=17");

        cancelAlarm();

        // Status 17 repeats the whole rk, db, cl exchange before the resend, and the session cache
        // then holds a new id.
        Rig.awaitStandIn("cm resent", () -> Rig.commands().equals("rk db cl cm rk db cl cm"), 15000);
        assertEquals(1, StandIn.device(UID).getInt("cancelAlarm"));
        assertNotEquals(oldSession, SessionIdCache.getSessionId(mRig.context));
    }

    /** A failed key request during a reconnect frees the device, so the next reconnect runs. */
    @Test
    public void aReconnectAfterAFailedKeyRequestRuns() throws Exception {
        mRig.login();
        StandIn.control("/stub/status?cmd=cm&status=17");
        // The reconnect's key request fails as well, so the first cancel ends with -1 after a lone
        // rk.
        StandIn.control("/stub/status?cmd=rk&status=1");
        cancelAlarm();
        Rig.await("first cm result", () -> mResults.size() == 1, 15000);
        assertEquals(List.of(-1), mResults);

        StandIn.control("/stub/status?cmd=cm&status=17");
        cancelAlarm();

        // The second cancel goes out on the old session, gets 17 again, and this time rk, db and
        // cl run and the cm is resent.
        Rig.awaitStandIn("reconnected", () -> Rig.commands().equals("rk db cl cm rk cm rk db cl cm"), 15000);
        Rig.await("second cm result", () -> mResults.size() == 2, 15000);
    }

    /** A cancel() that comes while a beat's result is handled ends the heartbeat. */
    @Test
    public void aCancelWhileABeatIsHandledEndsTheHeartbeat() throws Exception {
        mRig.login();
        HeartbeetTask heartbeat = new HeartbeetTask(mRig.context);
        heartbeat.startHeartBeat();
        // the DAOs' lock, held here, keeps the beat's uid query waiting
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Holds DBHelper.LOCK until release is counted down; held ensures the lock is taken before
        // the looper is advanced.
        Thread holder = new Thread(() -> {
            synchronized (DBHelper.LOCK) {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            }
        });
        holder.start();
        held.await();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Rig.awaitStandIn("hb", () -> Rig.commands().endsWith("hb"), 5000);
        // A one-second pause so the beat reaches its blocked query before cancel is called.
        StandIn.waitFor(() -> false, 1000);

        // cancel comes while the beat still waits on the lock; only afterwards is the lock
        // released and the beat's handling allowed to finish.
        heartbeat.cancel();
        release.countDown();
        holder.join();
        StandIn.waitFor(() -> false, 1000);
        // Another 31 seconds on the main looper would run the next beat if the heartbeat were
        // still going; the command list must still end with the single hb.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        StandIn.waitFor(() -> false, 1000);
        assertEquals("rk db cl hb", Rig.commands());
    }

    /** Without a key no login goes out; the failure comes on the main thread like any result. */
    @Test
    public void aLoginWithoutAKeyFailsOnTheMainThread() {
        // No Rig.login here, so no key is cached; each result records which looper it arrived on.
        final List<String> results = new ArrayList<>();
        new ClientLogin() {
            @Override
            public void onLoginResult(String uid, int result, KeplerInfo keplerInfo) {
                results.add(result + (Looper.myLooper() == Looper.getMainLooper() ? " main" : " worker"));
            }
        }.login(mRig.context, UID);

        Rig.await("login result", () -> !results.isEmpty(), 5000);
        assertEquals(List.of("-1 main"), results);
    }

    /**
     * Sends one cancel for UID; its result goes to mResults without being waited for, so each test
     * decides what to await.
     */
    private void cancelAlarm() {
        new CancelAlarm() {
            @Override
            public void onCancelResult(String uid, int errorCode) {
                mResults.add(errorCode);
            }
        }.cancel(mRig.context, UID);
    }
}
