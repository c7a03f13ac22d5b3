/*
 * Robolectric tests of app start-up and of the main screen's side menu. setUp begins a fresh
 * process with StandIn.newProcess, starts StandIn with one named device and sets up the host, and
 * tearDown closes StandIn. Each test builds an activity, dispatches key events or taps, and moves
 * the main looper on with idleFor to step through timed behaviour. The splash test stores a device
 * under its uid alone, then checks that the service started by the splash fills in the device's
 * name and password from StandIn.
 */
package com.zenlavex.kepler;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.zenlavex.kepler.fragment.AddKeplerFragment;
import com.zenlavex.kepler.fragment.KeplerFragment;
import com.zenlavex.kepler.fragment.MoreFragment;
import com.zenlavex.kepler.fragment.SettingFragment;
import com.zenlavex.kepler.service.KeplerService;
import com.zenlavex.kepler.view.MainLayout;
import com.zenlavex.lib.kepler.bo.KeplerInfo;
import com.zenlavex.lib.kepler.dao.KeplerInfoDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 start (splash, service, main screen) and J2 side menu and double Back. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static final String UID = "4000303332353133";
    private StandIn mStandIn;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        StandIn.newProcess();
        // One device, Kitchen, is available for the service to log in to.
        mStandIn = StandIn.start("--device", UID + ":Kitchen:3:40:80");
        mApp = RuntimeEnvironment.getApplication();
        StandIn.setUpHost(mApp);
    }

    @After
    public void tearDown() {
        mStandIn.close();
    }

    @Test
    public void splashStartsTheServiceAndOpensTheMainScreenAfterOneSecond() throws Exception {
        // The device is stored with its uid only, so any name or password that later appears in
        // the database must come from the login.
        KeplerInfo stored = new KeplerInfo();
        stored.setUid(UID);
        final KeplerInfoDao dao = new KeplerInfoDao(mApp);
        dao.insKeplerInfo(stored);
        // The splash is built from the package's launch intent, as when it is opened from the
        // launcher.
        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertNotNull(((ImageView) splash.findViewById(R.id.bg_iv)).getDrawable());
        // SplashActivity must have asked for KeplerService; runStartedServices runs that queued
        // start and returns the service.
        assertTrue(StandIn.runStartedServices(mApp) instanceof KeplerService);

        // After 800 ms of looper time nothing has started. 300 ms more, 1.1 s in all, must start
        // MainActivity and finish the splash, which pins the delay between 0.8 s and 1.1 s.
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // the service logged the stored device in against the stand-in (db, then cl)
        assertTrue(StandIn.waitFor(() -> "Kitchen".equals(dao.selKeplerName(UID)), 15000));
        // A stored password for the uid completes the login check.
        assertNotNull(dao.selKeplerInfoPassword(UID));
    }

    @Test
    public void backOnTheSplashStopsTheMainScreen() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Only the key-down is sent. After 2 s of looper time, well past the 1.1 s splash delay,
        // no activity has started.
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void sideMenuSwitchesSectionsAndDoubleBackLeaves() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.waitFor(() -> false, 500);
        MainLayout menu = (MainLayout) main.findViewById(R.id.drawerLayout);
        // rows and sections pair by index: each menu row must leave exactly the section at the
        // same position visible.
        int[] rows = {R.id.menu_mydevice_ll, R.id.menu_setting_ll, R.id.menu_adddevice_ll,
                R.id.menu_help_ll};
        Class<?>[] sections = {KeplerFragment.class, SettingFragment.class,
                AddKeplerFragment.class, MoreFragment.class};
        for (int i = 0; i < rows.length; i++) {
            main.menuAction(null);
            assertTrue(StandIn.waitFor(menu::isOpen, 3000));
            main.findViewById(rows[i]).performClick();
            assertTrue(StandIn.waitFor(menu::isClosed, 3000));
            assertEquals(sections[i], visibleSection(main));
        }

        // The first Back shows exitToast and keeps the activity, and the second Back finishes it.
        pressBack(main);
        assertEquals(main.getString(R.string.exitToast), StandIn.latestToast());
        assertFalse(main.isFinishing());
        pressBack(main);
        assertTrue(main.isFinishing());
    }

    private static void pressBack(Activity activity) {
        // A full press is sent, key down followed by key up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static Class<?> visibleSection(Activity activity) {
        Class<?> visible = null;
        for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                // Fails if more than one fragment is visible at once.
                assertNull("one section at a time", visible);
                visible = fragment.getClass();
            }
        }
        return visible;
    }
}
