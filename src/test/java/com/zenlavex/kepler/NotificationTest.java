/*
 * Checks that pushes from StandIn post and clear notifications, one for each alarm, and that
 * tapping one opens MainActivity on the right device. setUp stores two devices, starts
 * KeplerService and waits until it has filled in both names from StandIn. The test sends gas and
 * CO readings, power levels and a countdown, and after each step waits until the sorted
 * notification texts match. The PostedCopy shadow stores a clone of every posted notification, so
 * earlier objects keep their content.
 */
package com.zenlavex.kepler;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zenlavex.kepler.fragment.KeplerFragment;
import com.zenlavex.kepler.notification.NotificationHelper;
import com.zenlavex.kepler.service.KeplerService;
import com.zenlavex.kepler.view.MainLayout;
import com.zenlavex.lib.kepler.bo.KeplerInfo;
import com.zenlavex.lib.kepler.dao.KeplerInfoDao;
import com.zenlavex.lib.kepler.model.unit.CountdownSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J22: pushes from the stand-in raise and clear notifications; a tap opens the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotificationTest.PostedCopy.class)
public class NotificationTest {
    /**
     * Kitchen is stored first; all pushes target Hall, so the tap helper can tell a
     * notification-driven screen from the default one.
     */
    private static final String KITCHEN = "4000303332353133";
    private static final String HALL = "4000303332353144";
    private StandIn mStandIn;
    private Application mApp;
    private Service mService;
    private KeplerInfoDao mDao;

    @Before
    public void setUp() throws Exception {
        mStandIn = StandIn.start("--device", KITCHEN + ":Kitchen:3:40:80",
                "--device", HALL + ":Hall:3:40:80");
        mApp = RuntimeEnvironment.getApplication();
        StandIn.setUpHost(mApp);
        mDao = new KeplerInfoDao(mApp);
        for (String uid : new String[]{KITCHEN, HALL}) {
            KeplerInfo stored = new KeplerInfo();
            stored.setUid(uid);
            mDao.insKeplerInfo(stored);
        }
        mApp.startService(new Intent(mApp, KeplerService.class));
        // runStartedServices returns the started service, and notifications() reads from that
        // service's NotificationManager.
        mService = StandIn.runStartedServices(mApp);
        // The stored KeplerInfo rows carry only uids until the service's login fills in the names.
        assertTrue(StandIn.waitFor(() -> "Hall".equals(mDao.selKeplerName(HALL))
                && "Kitchen".equals(mDao.selKeplerName(KITCHEN)), 15000));
    }

    @After
    public void tearDown() {
        mStandIn.close();
    }

    @Test
    public void pushesNotifyAndClearAndATapOpensTheDevice() throws Exception {
        // gas, then CO as well, each once with its own text; a return to normal clears both
        StandIn.control("/stub/reading?uid=" + HALL + "&gas=60&co=0");
        // gas=60 posts the dangerous-gas notification, with its own ticker text.
        waitForTexts("Hall: Gas level is dangerous!");
        Notification gas = notifications().get(0);
        assertEquals(mApp.getString(R.string.kepler_notify_ticker_gas_danger), gas.tickerText.toString());
        // Adding co=200 keeps the gas notification and adds a CO one; sorting puts "Hall: CO"
        // before "Hall: Gas".
        StandIn.control("/stub/reading?uid=" + HALL + "&gas=60&co=200");
        waitForTexts("Hall: CO level is abnormal", "Hall: Gas level is dangerous!");
        // Normal readings (gas 3, co 0) clear both, so the list of texts is empty.
        StandIn.control("/stub/reading?uid=" + HALL + "&gas=3&co=0");
        waitForTexts();

        // low battery once (a lower value later posts nothing new), a recovery clears it
        StandIn.control("/stub/power?uid=" + HALL + "&power=10");
        waitForTexts("Hall battery is low: 10%");
        Notification low = notifications().get(0);
        StandIn.control("/stub/power?uid=" + HALL + "&power=15");
        // The stored battery reaches "15%", but after a further 500 ms the list still holds
        // exactly the Notification object captured at 10%, so nothing new was posted.
        assertTrue(StandIn.waitFor(() -> "15%".equals(mDao.selKeplerInfo(HALL).getBarrary()), 10000));
        StandIn.waitFor(() -> false, 500);
        assertEquals(Collections.singletonList(low), notifications());
        // 90 clears the low-battery notification.
        StandIn.control("/stub/power?uid=" + HALL + "&power=90");
        waitForTexts();

        // a countdown (cs): the start (cd) and the finish (cf) each with their own text
        new CountdownSetting() {
            @Override
            public void onResult(String uid, int errorCode) {
            }
        }.setTime(mApp, HALL, 2);
        waitForTexts("Hall: countdown started");
        assertEquals(mApp.getString(R.string.kepler_notify_ticker_cd_set),
                notifications().get(0).tickerText.toString());
        waitForTexts("Hall: countdown finished");
        assertEquals(mApp.getString(R.string.kepler_notify_ticker_cd_finish),
                notifications().get(0).tickerText.toString());

        // a tap opens the main screen on Hall; the low-battery one opens the list 500 ms later
        tap(gas, NotificationHelper.NOTIFY_GAS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(MainLayout.isKeplerMenuOpen);
        KeplerFragment fragment = tap(low, NotificationHelper.NOTIFY_BATTERY);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(StandIn.waitFor(fragment.mKeplerLayout::isOpen, 15000));
    }

    /** Sends the notification's content intent as the system does and waits for the device. */
    private KeplerFragment tap(Notification notification, int alarmType) {
        // The PendingIntent's saved intent must carry Hall's uid and the alarm type (-1 when
        // absent) and must target MainActivity.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HALL, intent.getStringExtra("uid"));
        assertEquals(alarmType, intent.getIntExtra("alarmType", -1));
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The first fragment is assumed to be the KeplerFragment.
        KeplerFragment fragment = (KeplerFragment) main.getFragmentManager().getFragments().get(0);
        TextView title = (TextView) fragment.getView().findViewById(R.id.kepler_title_tv);
        // Kitchen, stored first, is what the screen shows without a notification
        assertTrue(StandIn.waitFor(() -> "Hall".contentEquals(title.getText()), 15000));
        return fragment;
    }

    /**
     * The waitFor result is ignored so that the assertEquals after it reports expected against
     * actual texts; with no arguments it waits for no notifications at all.
     */
    private void waitForTexts(String... texts) {
        List<String> expected = Arrays.asList(texts);
        StandIn.waitFor(() -> texts().equals(expected), 10000);
        assertEquals(expected, texts());
    }

    private List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /**
     * Sorting makes the comparison independent of posting order; a missing EXTRA_TEXT becomes
     * "null".
     */
    private List<String> texts() {
        List<String> texts = new ArrayList<String>();
        for (Notification n : notifications()) {
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        Collections.sort(texts);
        return texts;
    }

    /**
     * The host's part: the system keeps a copy of each posted notification (it is parcelled), so
     * the app's reused Notification.Builder (whose build() returns one object) cannot change it.
     */
    @Implements(NotificationManager.class)
    public static class PostedCopy extends ShadowNotificationManager {
        @Implementation
        @Override
        protected void notify(int id, Notification notification) {
            super.notify(id, notification.clone());
        }

        @Implementation
        @Override
        protected void notify(String tag, int id, Notification notification) {
            super.notify(tag, id, notification.clone());
        }
    }
}
