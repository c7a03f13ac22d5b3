/*
 * Tests the time-zone screen (its 49 zones, the selected radio, the daylight box, saving to online
 * devices and keeping the choice) and the FAQ, guide and about pages reached from the More
 * section. setUp saves the JVM's default zone, sets Asia/Shanghai, starts StandIn with one device
 * and stores that device's KeplerInfo; tearDown restores the saved zone. Device zone values in
 * StandIn are hours doubled: +8 h is 16, -5 h is -10 and -11 h is -22. openMore opens the drawer
 * and picks its help entry, launch builds the activity that a row's click asked for, and clickText
 * clicks a view by its text.
 */
package com.zenlavex.kepler;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenlavex.kepler.service.KeplerService;
import com.zenlavex.kepler.util.TimeZoneUtil;
import com.zenlavex.kepler.view.MainLayout;
import com.zenlavex.lib.kepler.bo.KeplerInfo;
import com.zenlavex.lib.kepler.dao.KeplerInfoDao;
import com.zenlavex.lib.kepler.data.DayLight;
import com.zenlavex.lib.kepler.data.KOnline;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J17 time zone and DST sync, J19 FAQ, guide and about, all from the More section. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {
    private static final String UID = "4000303332353133";
    /**
     * List positions, not zone ids: row 36 shows GMT+08:00 and row 7 is the New York row.
     */
    private static final int SHANGHAI = 36, NEW_YORK = 7;
    private StandIn mStandIn;
    private Application mApp;
    /**
     * TimeZone.setDefault changes the whole JVM, so the zone found at setUp is restored in
     * tearDown.
     */
    private TimeZone mZone;

    @Before
    public void setUp() throws Exception {
        StandIn.newProcess();
        mZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        mStandIn = StandIn.start("--device", UID + ":Kitchen:3:40:80");
        mApp = RuntimeEnvironment.getApplication();
        StandIn.setUpHost(mApp);
        KeplerInfo stored = new KeplerInfo();
        stored.setUid(UID);
        new KeplerInfoDao(mApp).insKeplerInfo(stored);
    }

    @After
    public void tearDown() {
        mStandIn.close();
        TimeZone.setDefault(mZone);
    }

    @Test
    public void timeZoneSaveSyncsTheOnlineDevicesAndTheChoiceIsKept() throws Exception {
        // the service logs the device in and syncs the phone's zone (Shanghai: 8 h, no DST)
        mApp.startService(new Intent(mApp, KeplerService.class));
        StandIn.runStartedServices(mApp);
        // Once the service has logged the device in, it syncs the phone's Shanghai zone, +8 h
        // stored as 16.
        assertTrue(StandIn.waitFor(() -> KOnline.isOnline(mApp, UID) && StandIn.device(UID).optInt("timezone") == 16, 20000));

        TimeZoneActivity zones = (TimeZoneActivity) launch(openMore(), R.id.timezone_tv);
        ListView list = (ListView) zones.findViewById(R.id.timezoneList_lv);
        CheckBox dst = (CheckBox) zones.findViewById(R.id.daylight_cb);
        // The first of the 49 rows is Midway Island, and the Shanghai row starts out selected
        // because it matches the phone's zone.
        assertEquals(49, list.getCount());
        assertEquals("Midway Island", rowText(list, 0, R.id.area_tv));
        assertEquals("GMT+08:00", rowText(list, SHANGHAI, R.id.timezone_tv));
        assertTrue(row(list, SHANGHAI).<RadioButton>findViewById(R.id.onOff_rb).isChecked());
        assertFalse(dst.isChecked());

        // New York uses DST: picking it checks the box
        list.performItemClick(row(list, NEW_YORK), NEW_YORK, NEW_YORK);
        assertTrue(dst.isChecked());
        assertFalse(row(list, SHANGHAI).<RadioButton>findViewById(R.id.onOff_rb).isChecked());
        clickText(zones, R.string.timezone_save);
        assertTrue(StandIn.waitFor(zones::isFinishing, 15000));
        assertEquals(zones.getString(R.string.timeZone_synchronization_completed), StandIn.latestToast());
        JSONObject device = StandIn.device(UID);
        // After the save, New York's -5 h reaches the device as -10 with dst 0, and the completion
        // toast is shown.
        assertEquals(-10, device.getInt("timezone"));
        assertEquals(0, device.getInt("dst"));

        // A new screen reads back the saved choice: the New York radio and the daylight box are
        // both checked.
        TimeZoneActivity again = Robolectric.buildActivity(TimeZoneActivity.class).setup().get();
        ListView kept = (ListView) again.findViewById(R.id.timezoneList_lv);
        assertTrue(row(kept, NEW_YORK).<RadioButton>findViewById(R.id.onOff_rb).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.daylight_cb)).isChecked());
    }

    /** A phone zone missing from the list: the first zone is synced, and its id is the one saved. */
    @Test
    public void anUnlistedPhoneZoneSavesTheFirstZoneItSyncs() throws Exception {
        // Pacific/Chatham matches no row, so the save syncs the first row (-11 h, sent as -22) and
        // saves Pacific/Midway as the zone id.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Chatham"));
        mApp.startService(new Intent(mApp, KeplerService.class));
        StandIn.runStartedServices(mApp);
        assertTrue(StandIn.waitFor(() -> KOnline.isOnline(mApp, UID), 20000));

        TimeZoneActivity zones = Robolectric.buildActivity(TimeZoneActivity.class).setup().get();
        clickText(zones, R.string.timezone_save);
        assertTrue(StandIn.waitFor(zones::isFinishing, 15000));
        assertEquals(-22, StandIn.device(UID).getInt("timezone"));
        assertEquals("Pacific/Midway", TimeZoneUtil.getTzId(mApp));
    }

    @Test
    public void noOnlineDeviceKeepsTheScreenAndTheOldChoice() throws Exception {
        // No service is started, so no device is online: the completion toast still shows, but the
        // screen stays open, the saved zone id and DayLight value are left as they were, and
        // StandIn records no "ts" command.
        TimeZoneActivity zones = Robolectric.buildActivity(TimeZoneActivity.class).setup().get();
        ListView list = (ListView) zones.findViewById(R.id.timezoneList_lv);
        list.performItemClick(row(list, NEW_YORK), NEW_YORK, NEW_YORK);
        clickText(zones, R.string.timezone_save);
        assertTrue(StandIn.waitFor(() -> StandIn.latestToast() != null, 10000));
        assertEquals(zones.getString(R.string.timeZone_synchronization_completed), StandIn.latestToast());
        assertFalse(zones.isFinishing());
        assertEquals("", TimeZoneUtil.getTzId(mApp));
        assertEquals(1, DayLight.getDayLight(mApp));
        assertFalse(StandIn.control("/stub/state").contains("\"ts\""));
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseLocaleReadsTheChineseZonesAndPages() {
        TimeZoneActivity zones = Robolectric.buildActivity(TimeZoneActivity.class).setup().get();
        ListView list = (ListView) zones.findViewById(R.id.timezoneList_lv);
        assertEquals("中途岛", rowText(list, 0, R.id.area_tv));
        assertEquals("北京", rowText(list, SHANGHAI, R.id.area_tv));
        assertEquals("http://service.example/kepler/page/kitchen/page/faq_cn.html",
                loadedUrl(Robolectric.buildActivity(FAQActivity.class).setup().get()));
        assertEquals("http://service.example/kepler/page/kitchen/page/guide_cn.html",
                loadedUrl(Robolectric.buildActivity(GuideActivity.class).setup().get()));
    }

    @Test
    public void moreOpensFaqGuideAndAboutWhichChecksForUpdates() {
        MainActivity main = openMore();
        assertEquals("http://service.example/kepler/page/kitchen/page/faq.html",
                loadedUrl(launch(main, R.id.faq_tv)));
        assertEquals("http://service.example/kepler/page/kitchen/page/guide.html",
                loadedUrl(launch(main, R.id.help_tv)));
        Activity about = launch(main, R.id.about_tv);
        assertEquals("Kepler", ((TextView) about.findViewById(R.id.appName_tv)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.appVersion_tv)).getText().toString());
        // the stand-in offers no update
        about.findViewById(R.id.checkUpdate_tv).performClick();
        assertTrue(StandIn.waitFor(() -> StandIn.latestToast() != null, 10000));
        assertEquals(about.getString(R.string.update_current_latest), StandIn.latestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * menuAction(null) opens the drawer, and a click on the help entry closes it and leaves the
     * More rows on the main screen.
     */
    private MainActivity openMore() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainLayout menu = (MainLayout) main.findViewById(R.id.drawerLayout);
        main.menuAction(null);
        assertTrue(StandIn.waitFor(menu::isOpen, 3000));
        main.findViewById(R.id.menu_help_ll).performClick();
        assertTrue(StandIn.waitFor(menu::isClosed, 3000));
        return main;
    }

    /** Clicks a More row and starts the activity it asked for. */
    private static Activity launch(Activity from, int row) {
        from.findViewById(row).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return (Activity) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static String loadedUrl(Activity page) {
        return shadowOf((WebView) page.findViewById(R.id.wv)).getLastLoadedUrl();
    }

    /**
     * Asks the adapter for a new row view (no convertView), so any position can be read whether or
     * not it is on screen; each call returns a separate view.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowText(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static void clickText(Activity activity, int text) {
        assertTrue(clickText(activity.getWindow().getDecorView(), activity.getString(text)));
    }

    /**
     * Depth-first search of the view tree that clicks the first TextView whose text equals the
     * string and returns that click's result; false if none matches.
     */
    private static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
