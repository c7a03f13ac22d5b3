/*
 * Robolectric tests that drive the Add section end to end against StandIn. Each test calls start,
 * which launches StandIn with the given device arguments, sets the shadowed Wi-Fi to two scanned
 * networks with HomeNet connected, runs KeplerService and opens MainActivity on the Add section.
 * The test then taps views and polls with StandIn.waitFor. Views are looked up with find, which
 * searches every window root, so popups are reached as well as the activity. Static app state and
 * receive threads outlive a test, so setUp begins with StandIn.newProcess and tearDown destroys
 * the service, ends every NioReceiveThread and closes StandIn, in that order.
 */
package com.zenlavex.kepler;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavex.config.EasyLinkConstants;
import com.zenlavex.kepler.fragment.AddKeplerFragment;
import com.zenlavex.kepler.fragment.KeplerFragment;
import com.zenlavex.kepler.service.KeplerService;
import com.zenlavex.kepler.view.MainLayout;
import com.zenlavex.lib.kepler.data.AppGlobal;
import com.zenlavex.lib.kepler.model.ConfigKepler;
import com.zenlavex.lib.kepler.net.NioReceiveThread;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18: add a device by Wi-Fi provisioning (ConfigPopup, ConfigKepler, com.zenlavex.config), and the Add section. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
    /**
     * Uid of the device handed to StandIn in start arguments and read back with StandIn.device.
     */
    private static final String UID = "4000303332353177";
    /**
     * Handle returned by StandIn.start and closed in tearDown; it stays null in a test that never
     * calls start.
     */
    private StandIn mStandIn;
    private Application mApp;
    private MainActivity mMain;
    /**
     * The KeplerService instance returned by StandIn.runStartedServices; tearDown calls its
     * onDestroy.
     */
    private Service mService;

    @Before
    public void setUp() throws Exception {
        StandIn.newProcess();
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // as the process ends: the service stops its heartbeat and the receive thread ends, so
        // that neither reads the next test's datagrams
        if (mService != null) {
            mService.onDestroy();
        }
        // The static flag is raised only while the receive threads are interrupted and joined,
        // then lowered so that the next test does not begin with it set.
        AppGlobal.isExitApp = true;
        // The test holds no reference to the receive threads, so every live thread is checked by
        // type, and each match gets up to 2 s to end.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof NioReceiveThread) {
                t.interrupt();
                t.join(2000);
            }
        }
        AppGlobal.isExitApp = false;
        if (mStandIn != null) {
            mStandIn.close();
        }
    }

    @Test
    public void provisioningAnOpenNetworkAddsTheNewDeviceAndShowsIt() throws Exception {
        // The device starts with --unconfigured; further down, the test waits for StandIn to
        // report it configured.
        start("--unconfigured", UID + ":Porch:3:40:80");
        TextView tip = (TextView) find(R.id.tip_tv);
        assertEquals(mMain.getString(R.string.add_kepler_tip), tip.getText().toString());

        find(R.id.add_iv).performClick();
        // the first show opens the Wi-Fi list; the connected network is preselected
        ListView wifis = (ListView) waitForView(R.id.wifis_lv);
        // Three scan results give two rows. The two HomeNet entries differ only in BSSID and
        // frequency and are expected as one row, placed before Guest.
        assertEquals(2, wifis.getChildCount());
        assertEquals("HomeNet", text(wifis.getChildAt(0), R.id.ssid_tv));
        assertEquals("Guest", text(wifis.getChildAt(1), R.id.ssid_tv));
        // The connected network's row is marked by the font_white text colour.
        int selected = mMain.getResources().getColor(R.color.font_white);
        assertEquals(selected, ((TextView) wifis.getChildAt(0).findViewById(R.id.ssid_tv)).getCurrentTextColor());
        assertEquals("HomeNet", text(find(R.id.selectWifi_tv)));
        View config = find(R.id.config_tv);
        // HomeNet's capabilities include WPA2-PSK, so config stays disabled while the password
        // field is empty.
        assertFalse("a secured network needs a password", config.isEnabled());

        // Picking Guest, whose capabilities are only [ESS], is expected to close the list, disable
        // the password field and enable config.
        wifis.performItemClick(wifis.getChildAt(1), 1, 1);
        // With a condition that never holds, waitFor serves as a fixed 200 ms pause while the list
        // closes.
        StandIn.waitFor(() -> false, 200);
        assertNull(find(R.id.wifis_lv));
        assertEquals("Guest", text(find(R.id.selectWifi_tv)));
        assertFalse(find(R.id.wifiPwd_et).isEnabled());
        assertTrue("an open network needs none", config.isEnabled());

        // Once provisioning starts, the same button becomes the cancel action.
        config.performClick();
        assertEquals(mMain.getString(R.string.config_cancel), text(config));
        // Success is read from StandIn's side: first its device flag configured, then the settings
        // it received under config.
        assertTrue(StandIn.waitFor(() -> StandIn.device(UID).optBoolean("configured"), 5000));
        JSONObject sent = StandIn.state().getJSONObject("config");
        assertEquals("Guest", sent.getString("ssid"));
        assertEquals("", sent.getString("key"));
        assertEquals(8000, sent.getInt("port"));
        // the device reported back over TCP (FTC_Listener)
        assertTrue(StandIn.waitFor(() -> EasyLinkConstants.findedDevicesList.containsKey("Porch"), 5000));

        // after ~18 s the search finds and logs in the new device; the popup closes
        assertTrue(StandIn.waitFor(() -> find(R.id.config_tv) == null, 60000));
        // By the time the popup closes, the main screen has switched to the device section, and
        // its title becomes the new device's name.
        assertEquals(KeplerFragment.class, visibleSection());
        assertTrue(StandIn.waitFor(() -> "Porch".equals(titleOf(KeplerFragment.class)), 5000));

        // With a device now added, the Add section's tip changes to add_kepler_tip_added.
        openSection(R.id.menu_adddevice_ll);
        assertTrue(StandIn.waitFor(() -> mMain.getString(R.string.add_kepler_tip_added)
                .equals(text(find(R.id.tip_tv))), 3000));
    }

    @Test
    public void withNoDeviceToAnswerTheFailViewShowsWithItsFaqLink() throws Exception {
        // No --device arguments are given, so nothing answers the provisioning.
        start();
        find(R.id.add_iv).performClick();
        waitForView(R.id.wifis_lv);
        // Tapping the selected-network text keeps the preselected HomeNet, and typing a password
        // then enables config.
        find(R.id.selectWifi_tv).performClick();
        ((TextView) find(R.id.wifiPwd_et)).setText("secret12");
        View config = find(R.id.config_tv);
        assertTrue(config.isEnabled());
        config.performClick();

        // Up to 70 s of real time are allowed for provisioning to fail. fail_ll then replaces
        // config_ll in the same popup, and the section stays on Add.
        assertTrue(StandIn.waitFor(() -> find(R.id.fail_ll) != null, 70000));
        assertNull(find(R.id.config_ll));
        assertEquals(mMain.getString(R.string.config_fail), text(find(R.id.config_tv)));
        assertEquals(AddKeplerFragment.class, visibleSection());
        // The typed password still went out as the key.
        assertEquals("secret12", StandIn.state().getJSONObject("config").getString("key"));

        // The FAQ link closes the fail view and starts FAQActivity.
        find(R.id.faq_tv).performClick();
        StandIn.waitFor(() -> false, 200);
        assertNull(find(R.id.fail_ll));
        Intent next = shadowOf(mMain).getNextStartedActivity();
        assertEquals(FAQActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void closingThePopupCancelsProvisioningAndStopsTheSending() throws Exception {
        start();
        find(R.id.add_iv).performClick();
        waitForView(R.id.wifis_lv);
        find(R.id.selectWifi_tv).performClick();
        ((TextView) find(R.id.wifiPwd_et)).setText("secret12");
        find(R.id.config_tv).performClick();
        // At least two sends must be seen first, so the count is known to be growing before the
        // popup is closed.
        assertTrue(StandIn.waitFor(() -> StandIn.state().optInt("configCount") >= 2, 5000));

        find(R.id.close_iv).performClick();
        // A 700 ms pause lets the popup dismiss. The count is then sampled once and compared again
        // after 2 s.
        StandIn.waitFor(() -> false, 700);
        assertNull(find(R.id.config_tv));
        int sent = StandIn.state().getInt("configCount");
        StandIn.waitFor(() -> false, 2000);
        assertEquals("no more settings go out", sent, StandIn.state().getInt("configCount"));
        // Provisioning opened a TCP server on loopback port 8000, the port sent in the settings.
        // After cancelling, the connect must be refused, and reaching the next line means the
        // connection was accepted.
        try (java.net.Socket s = new java.net.Socket()) {
            s.connect(new java.net.InetSocketAddress("127.0.0.1", 8000), 1000);
            throw new AssertionError("the TCP server still listens");
        } catch (java.net.ConnectException expected) {
        }
    }

    /** Provisioning asked for off Wi-Fi fails once, and no search follows, with Wi-Fi back or not. */
    @Test
    public void configOffWifiFailsOnceAndSearchesNothing() throws Exception {
        start("--device", UID + ":Kitchen:3:40:80");
        // The host is moved to mobile data before config is called. The callback runs within the
        // call, since results holds one entry straight afterwards.
        StandIn.onMobileData(mApp);
        List<Integer> results = new ArrayList<>();
        new ConfigKepler(mMain).config("Guest", "", (result, keplerInfos) -> results.add(result));
        assertEquals(List.of(-13), results);

        // Wi-Fi is restored and the main looper is advanced 20 s, then 2 s of real time pass for
        // background threads. The result list must still hold only the first entry.
        StandIn.setUpHost(mApp);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        StandIn.waitFor(() -> false, 2000);
        assertEquals(List.of(-13), results);
        // The commands StandIn recorded must contain neither qd nor qa.
        String commands = StandIn.state().getJSONArray("commands").toString();
        assertFalse(commands, commands.contains("qd") || commands.contains("qa"));
    }

    @Test
    public void pullingTheSectionDownSearchesAndOpensTheDeviceScreen() throws Exception {
        start("--device", UID + ":Kitchen:3:40:80");
        // The pull is dispatched on the grandparent of the tip text rather than on the tip itself.
        pull((View) find(R.id.tip_tv).getParent().getParent());
        // stop_searching appearing shows the search began. The test then allows up to 40 s for the
        // device section to open and up to 5 s for it to show Kitchen.
        assertTrue(StandIn.waitFor(() -> find(R.id.stop_searching) != null, 3000));
        assertTrue(StandIn.waitFor(() -> visibleSection() == KeplerFragment.class, 40000));
        assertTrue(StandIn.waitFor(() -> "Kitchen".equals(titleOf(KeplerFragment.class)), 5000));
    }

    // ---- the host's part -----------------------------------------------------------------------

    /** Stand-in, host Wi-Fi (two networks, connected to HomeNet, no own address), service, main screen on the Add section. */
    private void start(String... args) throws Exception {
        mStandIn = StandIn.start(args);
        StandIn.setUpHost(mApp);
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        // Two of the results are HomeNet with different BSSIDs and frequencies, which lets the
        // tests check that the list merges networks of the same name.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -40, 2412),
                ShadowScanResult.newInstance("Guest", "02:00:00:00:00:02", "[ESS]", -60, 2437),
                ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:03", "[WPA2-PSK-CCMP][ESS]", -70, 5180)));
        // The connection info names HomeNet, which the Wi-Fi popup preselects.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(wifi).setConnectionInfo(info);
        // Under Robolectric, startService only records the intent. runStartedServices runs it and
        // returns the service, so that tearDown can destroy it.
        mApp.startService(new Intent(mApp, KeplerService.class));
        mService = StandIn.runStartedServices(mApp);
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A 300 ms pause lets the main screen settle before the menu is opened.
        StandIn.waitFor(() -> false, 300);
        openSection(R.id.menu_adddevice_ll);
        assertEquals(AddKeplerFragment.class, visibleSection());
    }

    /** A finger pulls the view down by 400 px and lets go. */
    private static void pull(View v) {
        // All events share down time t, and each event time is offset by its y value. Down comes
        // at y=100, moves run from 140 to 500 in 40 px steps, and up comes at 500 after 600 ms, a
        // 400 px pull.
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 140; y <= 500; y += 40) {
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + y, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 600, android.view.MotionEvent.ACTION_UP, 100, 500, 0));
    }

    private void openSection(int row) {
        MainLayout menu = (MainLayout) mMain.findViewById(R.id.drawerLayout);
        // menuAction(null) opens the side menu. The row is clicked only once MainLayout reports
        // the menu open, and the method returns only after the menu is closed again.
        mMain.menuAction(null);
        assertTrue(StandIn.waitFor(menu::isOpen, 3000));
        mMain.findViewById(row).performClick();
        assertTrue(StandIn.waitFor(menu::isClosed, 3000));
    }

    /**
     * Returns the class of the first visible fragment in the activity's fragment manager, or null.
     * Popup windows are not fragments and never count.
     */
    private Class<?> visibleSection() {
        for (android.app.Fragment f : mMain.getFragmentManager().getFragments()) {
            if (f.isVisible()) {
                return f.getClass();
            }
        }
        return null;
    }

    private String titleOf(Class<?> section) {
        for (android.app.Fragment f : mMain.getFragmentManager().getFragments()) {
            if (f.getClass() == section) {
                // The title is read from the fragment's own view, so this works whether or not the
                // section is visible. It returns null when no such fragment exists or the fragment
                // has no view.
                return text(f.getView(), R.id.kepler_title_tv);
            }
        }
        return null;
    }

    /** The shown view with this id in the topmost window (popups included) that has one. */
    private static View find(int id) {
        try {
            // WindowManagerGlobal keeps every attached root view in its private mViews list, in
            // the order added. Reading that list by reflection reaches popup windows that the
            // activity's findViewById cannot.
            Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
            views.setAccessible(true);
            List<?> roots = (List<?>) views.get(WindowManagerGlobal.getInstance());
            // Walking backwards checks the most recently added window first, so a popup wins over
            // the activity beneath it. Views that exist but are not shown are passed over.
            for (int i = roots.size() - 1; i >= 0; i--) {
                View v = ((View) roots.get(i)).findViewById(id);
                if (v != null && v.isShown()) {
                    return v;
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field is rethrown unchecked, so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    private static View waitForView(int id) {
        // Waits up to 10 s for the view, then 200 ms more so that its children, such as the Wi-Fi
        // rows, are laid out before it is looked up again.
        assertTrue(StandIn.waitFor(() -> find(id) != null, 10000));
        StandIn.waitFor(() -> false, 200);
        return find(id);
    }

    private static String text(View v) {
        // A missing view gives null rather than an exception, so assertions can compare its text
        // against null.
        return v == null ? null : ((TextView) v).getText().toString();
    }

    private static String text(View parent, int id) {
        return parent == null ? null : text(parent.findViewById(id));
    }
}
