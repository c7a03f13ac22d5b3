/*
 * Checks KeplerService's work with two stored devices: it logs each one in, syncs the time zone,
 * logs in again on a new start, on screen-on and on a network change, and sends heartbeats. The
 * tests count the commands that StandIn records in its state and read the device fields it keeps.
 * setUp starts StandIn, points the app at it and sends a sticky connectivity broadcast before any
 * service runs.
 */
package com.zenlavex.kepler;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zenlavex.kepler.service.KeplerService;
import com.zenlavex.kepler.util.TimeZoneUtil;
import com.zenlavex.lib.kepler.bo.KeplerInfo;
import com.zenlavex.lib.kepler.dao.KeplerInfoDao;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21: the background service logs the stored devices in, syncs the time zone, re-logs in, beats. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private static final String KITCHEN = "4000303332353133";
    private static final String HALL = "4000303332353144";
    private StandIn mStandIn;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mStandIn = StandIn.start("--device", KITCHEN + ":Kitchen:3:40:80",
                "--device", HALL + ":Hall:3:40:80");
        mApp = RuntimeEnvironment.getApplication();
        StandIn.setUpHost(mApp);
        // the host's part: the system keeps the last connectivity broadcast sticky, so a new
        // receiver gets it at once (NetChangeHelper skips that first one)
        mApp.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @After
    public void tearDown() {
        mStandIn.close();
    }

    @Test
    public void serviceLogsInSyncsTimeZoneLogsInAgainAndBeats() throws Exception {
        KeplerInfoDao dao = new KeplerInfoDao(mApp);
        for (String uid : new String[]{KITCHEN, HALL}) {
            KeplerInfo stored = new KeplerInfo();
            stored.setUid(uid);
            dao.insKeplerInfo(stored);
        }
        TimeZoneUtil.saveTzId(mApp, "Europe/Berlin");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // SplashActivity starts the service, and runStartedServices returns it.
        Service service = StandIn.runStartedServices(splash);
        assertTrue(service instanceof KeplerService);

        // rk, then db and cl for each stored device, then ts with the phone's zone (+1 h doubled,
        // Berlin keeps summer time: DST 0)
        assertTrue(StandIn.waitFor(() -> StandIn.device(KITCHEN).optInt("timezone") == 2
                && StandIn.device(HALL).optInt("timezone") == 2, 15000));
        // Berlin's +1 h is stored as 2 on both devices; setUp's single rk and the two db and cl
        // (one for each device) are counted.
        assertEquals(0, StandIn.device(KITCHEN).optInt("dst"));
        assertEquals(1, count("rk"));
        assertEquals(2, count("db"));
        assertEquals(2, count("cl"));

        // a second start logs in again, and the service keeps its one receiver and heartbeat
        service.onStartCommand(new Intent(mApp, KeplerService.class), 0, 2);
        // (its time-zone sync too, as a new login's key would leave that reply unreadable)
        assertTrue(StandIn.waitFor(() -> count("cl") == 4 && count("ts") == 4, 10000));
        StandIn.waitFor(() -> false, 500);
        // A screen-on broadcast adds one more login per device (cl 6), and the count stays at 6
        // after a further 1.5 s, so only one receiver acted.
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(StandIn.waitFor(() -> count("cl") == 6, 10000));
        StandIn.waitFor(() -> false, 1500);
        assertEquals(6, count("cl"));

        // a network change logs in again once the network has settled for 2.8 s
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StandIn.waitFor(() -> false, 1500);
        assertEquals(6, count("cl"));
        assertTrue(StandIn.waitFor(() -> count("cl") == 8, 10000));

        // the heartbeat every 30 s, again after each reply (the clock runs 2 s a step here)
        assertEquals(0, count("hb"));
        // Each poll moves the main looper 2 s ahead; after beat n shows, a 500 ms pause checks
        // that exactly n beats were sent, no more.
        for (int beats = 1; beats <= 2; beats++) {
            final int n = beats;
            assertTrue(StandIn.waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                return count("hb") >= n;
            }, 15000));
            Thread.sleep(500);
            assertEquals(n, count("hb"));
        }
    }

    /**
     * Counts the exact matches of cmd in the "commands" array of StandIn's state.
     */
    private static int count(String cmd) {
        JSONArray commands = StandIn.state().optJSONArray("commands");
        int n = 0;
        for (int i = 0; i < commands.length(); i++) {
            if (cmd.equals(commands.optString(i))) {
                n++;
            }
        }
        return n;
    }
}
