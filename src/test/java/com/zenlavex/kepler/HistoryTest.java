/*
 * Robolectric tests that open MainActivity, HistoryRecordActivity and AlarmDataRecorderActivity
 * against a fresh StandIn that serves one device, which is also stored through KeplerInfoDao. Each
 * test seeds readings through StandIn.control URLs, opens a screen, and then polls with
 * StandIn.waitFor until the expected rows, labels or chart dots appear. Every activity opened
 * through open is recorded in mOpened and torn down in tearDown, newest first, and the StandIn is
 * closed after that. The helpers at the end read charts by counting drawn circles, read list rows
 * through each adapter, and build the expected year-grouped record lists.
 */
package com.zenlavex.kepler;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenlavex.kepler.event.Refresh30DayHistoryEvent;
import com.zenlavex.kepler.event.RefreshAlarmEvent;
import com.zenlavex.kepler.fragment.AlarmHistoryRecordFragment;
import com.zenlavex.kepler.fragment.DayHistoryRecordFragment;
import com.zenlavex.kepler.fragment.KeplerFragment;
import com.zenlavex.kepler.fragment.MonthHistoryRecordFragment;
import com.zenlavex.kepler.view.pullrefreshlistview.XListView;
import com.zenlavex.lib.kepler.bo.AlarmRecord;
import com.zenlavex.lib.kepler.bo.GasConcentration;
import com.zenlavex.lib.kepler.bo.KeplerInfo;
import com.zenlavex.lib.kepler.dao.GasConcentrationDao;
import com.zenlavex.lib.kepler.dao.KeplerInfoDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9-J12: the history screen's tabs, 24-hour and 30-day charts, latest alarms, alarm records. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Used unchanged in the StandIn spec, the stored KeplerInfo, every reading and the intents'
     * extras, so all of them refer to the same device.
     */
    private static final String UID = "4000303332353133";
    private StandIn mStandIn;
    private Application mApp;
    /**
     * Whole seconds, because reading times and AlarmRecord times are in seconds (entries
     * multiplies them by 1000). Every reading time is an offset from this value.
     */
    private long mStart;
    /**
     * Kept newest first because open inserts at index 0, so tearDown destroys later screens before
     * earlier ones.
     */
    private final List<ActivityController<?>> mOpened = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        StandIn.newProcess();
        mStart = System.currentTimeMillis() / 1000;
        // The name in this spec matches the KeplerInfo stored below.
        mStandIn = StandIn.start("--device", UID + ":Kitchen:3:40:80");
        mApp = RuntimeEnvironment.getApplication();
        StandIn.setUpHost(mApp);
        // openHistory reads this row back with selKeplerInfo(UID), so it has to be inserted before
        // any history screen opens.
        KeplerInfo stored = new KeplerInfo();
        stored.setUid(UID);
        stored.setName("Kitchen");
        new KeplerInfoDao(mApp).insKeplerInfo(stored);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> opened : mOpened) {   // their pages leave the (static) EventBus
            // pause, stop, destroy walks each controller back out of the resumed state that setup
            // left it in.
            opened.pause().stop().destroy();
        }
        // Closed only after every screen has been destroyed.
        mStandIn.close();
    }

    /**
     * Finds lookMore_ll among MainActivity's framework fragments, then checks that both a click
     * and a short touch gesture start HistoryRecordActivity. It also checks that the radio buttons
     * and the pager follow each other in both directions.
     */
    @Test
    public void lookMoreOpensTheHistoryWhoseTabsFollowThePager() {
        MainActivity main = open(MainActivity.class, null);
        View lookMore = null;
        for (android.app.Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof KeplerFragment) {
                lookMore = f.getView().findViewById(R.id.lookMore_ll);
            }
        }
        // A final copy is needed so the lambda below can use it.
        final View more = lookMore;
        // A one-element array, because a lambda cannot assign a local variable but can store the
        // started intent here.
        Intent[] next = new Intent[1];
        // Each poll clicks again and then takes the next started activity, so the wait ends at the
        // first recorded start or after 10 s.
        assertTrue(StandIn.waitFor(() -> {
            more.performClick();
            return (next[0] = shadowOf(main).getNextStartedActivity()) != null;
        }, 10000));
        assertEquals(HistoryRecordActivity.class.getName(), next[0].getComponent().getClassName());
        // a tap whose finger slides a little upward is still a tap, not a pull
        int[] at = new int[2];
        more.getLocationInWindow(at);
        int x = at[0] + more.getWidth() / 2;
        int y = at[1] + more.getHeight() / 2;
        // Three quarters of the touch slop keeps the move below it; for example, a slop of 16
        // gives 16*3/4 = 12 px upward. The multiplication comes first, so the integer division
        // loses less.
        int up = ViewConfiguration.get(main).getScaledTouchSlop() * 3 / 4;
        // All three events share this down time as the gesture start, with event times 0, 30 and
        // 60 ms after it.
        long down = SystemClock.uptimeMillis();
        StandIn.touch(main, down, down, MotionEvent.ACTION_DOWN, x, y);
        StandIn.touch(main, down, down + 30, MotionEvent.ACTION_MOVE, x, y - up);
        StandIn.touch(main, down, down + 60, MotionEvent.ACTION_UP, x, y - up);
        // The earlier poll already consumed the click's start, so a non-null result here can only
        // come from this touch.
        assertTrue(StandIn.waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null, 2000));
        assertEquals(HistoryRecordActivity.class.getName(), next[0].getComponent().getClassName());
        HistoryRecordActivity history = open(HistoryRecordActivity.class, next[0]);
        assertEquals(UID, ((KeplerInfo) next[0].getSerializableExtra("keplerInfo")).getUid());
        ViewPager pager = (ViewPager) history.findViewById(R.id.viewpager);
        RadioGroup tabs = (RadioGroup) history.findViewById(R.id.radioGroup);
        // Indexed by pager position: the day button for item 0, the month button for 1 and the
        // alarm button for 2.
        int[] buttons = {R.id.day_rb, R.id.month_rb, R.id.alarm_rb};
        // The order 1, 2, 0 changes the page on every click, starting from item 0, and ends back
        // on 0.
        for (int page : new int[] {1, 2, 0}) {
            history.findViewById(buttons[page]).performClick();
            // The condition is always false, so this only waits the full 300 ms for the pager to
            // settle.
            StandIn.waitFor(() -> false, 300);
            assertEquals(page, pager.getCurrentItem());
            assertEquals(buttons[page], tabs.getCheckedRadioButtonId());
        }
        for (int page : new int[] {2, 1}) {      // a swipe moves the pager: the buttons follow
            // This moves the pager without touching the buttons, going from item 0 to 2 and then
            // to 1.
            pager.setCurrentItem(page);
            StandIn.waitFor(() -> false, 300);
            assertEquals(buttons[page], tabs.getCheckedRadioButtonId());
        }
    }

    @Test
    public void aRightSwipeOnThe30DayPageTurnsBackAndLeavesTheScreenOpen() {
        HistoryRecordActivity history = openHistory();
        ViewPager pager = (ViewPager) history.findViewById(R.id.viewpager);
        history.findViewById(R.id.month_rb).performClick();
        StandIn.waitFor(() -> false, 600);      // the pager has settled on the page
        int[] at = new int[2];
        pager.getLocationInWindow(at);
        // The y position is the pager's vertical middle in window coordinates, taken from
        // getLocationInWindow. The drag spans two thirds of the pager's width, which is enough to
        // turn back from the 30-day page to item 0.
        StandIn.drag(history, 10, at[1] + pager.getHeight() / 2, pager.getWidth() * 2 / 3);
        assertTrue(StandIn.waitFor(() -> pager.getCurrentItem() == 0, 3000));
        StandIn.waitFor(() -> false, 600);
        // Checked after a further pause, so a late finish caused by the drag would still be seen.
        assertFalse(history.isFinishing());
    }

    @Test
    public void chartsDrawTheStandInsHistoryWithTheirMaxima() throws Exception {
        long now = mStart;
        // The 10-day reading is outside 24 h, so it sets only the 30-day maxima (40 and 200). The
        // 5-hour reading gives the 24-hour maxima (12 and 90) because 12 > 4 and 90 > 20.
        reading(now - 10 * 86400, 40, 200);       // the 30 days' maxima
        reading(now - 2 * 86400, 2, 30);
        reading(now - 5 * 3600, 12, 90);          // the 24 hours' maxima
        reading(now - 2 * 3600, 4, 20);
        HistoryRecordActivity history = openHistory();
        GasConcentrationDao dao = new GasConcentrationDao(mApp);
        // 24 hourly rows and 30 daily rows in the DAO show that the screens' data has been stored,
        // whatever the number of readings.
        assertTrue(StandIn.waitFor(() -> dao.selHourGasConcentration(UID).size() == 24
                && dao.selDayGasConcentration(UID).size() == 30, 15000));
        View day = page(history, DayHistoryRecordFragment.class).getView();
        View month = page(history, MonthHistoryRecordFragment.class).getView();
        // now / 3600 * 3600 cuts the seconds down to the whole hour before converting to
        // milliseconds; for example, 7250 gives 7200. The label uses the default time zone.
        String hour = new SimpleDateFormat("HH:mm").format(new Date(now / 3600 * 3600 * 1000));
        String today = new SimpleDateFormat("MM-dd").format(new Date(now * 1000));
        // points returns -1 until the graph has been laid out, so the wait keeps polling until
        // then.
        assertTrue(StandIn.waitFor(() -> points(day, R.id.gasGraph) == 24
                && points(month, R.id.gasGraph) == 30
                && today.equals(text(month, R.id.gasGraph, R.id.right_tv)), 10000));
        StandIn.waitFor(() -> false, 1000);      // both 30-day lists (query and table) have landed
        // The CO charts are not part of the wait, so they are checked only after the extra pause.
        assertEquals(24, points(day, R.id.coGraph));
        assertEquals(30, points(month, R.id.coGraph));
        assertEquals("Max in 24 h: 12%LEL", text(day, R.id.gasGraph, R.id.gasValue_tv));
        assertEquals("Max in 24 h: 90ppm", text(day, R.id.coGraph, R.id.gasValue_tv));
        assertEquals("Max in 30 days: 40%LEL", text(month, R.id.gasGraph, R.id.gasValue_tv));
        assertEquals("Max in 30 days: 200ppm", text(month, R.id.coGraph, R.id.gasValue_tv));
        // The right label of the day chart is the current hour, while the month chart shows
        // today's date.
        assertEquals(hour, text(day, R.id.coGraph, R.id.right_tv));
        assertEquals(today, text(month, R.id.coGraph, R.id.right_tv));
    }

    /** Each history screen keeps its own device's 30 days: beside another's, and when restored. */
    @Test
    public void eachHistoryScreenKeepsItsOwnDevice() throws Exception {
        // A second device is added to the StandIn and stored, so selKeplerInfo(hall) can find it.
        // The reading below is only for UID.
        String hall = "4000303332353144";
        StandIn.control("/stub/device?spec=" + hall + ":Hall:2:0:80");
        KeplerInfo stored = new KeplerInfo();
        stored.setUid(hall);
        stored.setName("Hall");
        new KeplerInfoDao(mApp).insKeplerInfo(stored);
        reading(mStart - 10 * 86400, 40, 200);
        HistoryRecordActivity kitchen = openHistory();
        // The kitchen screen's controller is taken now, while it is the only entry. The next open
        // moves it to index 1.
        ActivityController<?> kitchenController = mOpened.get(0);
        assertTrue(StandIn.waitFor(() -> monthMax(kitchen).equals("Max in 30 days: 40%LEL"), 15000));

        HistoryRecordActivity other = open(HistoryRecordActivity.class, new Intent(mApp, HistoryRecordActivity.class)
                .putExtra("keplerInfo", new KeplerInfoDao(mApp).selKeplerInfo(hall)));
        // Waiting until the second screen has loaded makes the check on the kitchen screen below
        // meaningful.
        assertTrue(StandIn.waitFor(() -> monthMax(other).equals("Max in 30 days: 2%LEL"), 15000));
        StandIn.waitFor(() -> false, 1000);
        assertEquals("Max in 30 days: 40%LEL", monthMax(kitchen));
        // the other screen's query finds no daily rows for its device: an empty result
        EventBus.getDefault().post(new Refresh30DayHistoryEvent(hall, new ArrayList<GasConcentration>()));
        // This is checked right after post with no wait, so the event for hall must not change the
        // kitchen's label.
        assertEquals("Max in 30 days: 40%LEL", monthMax(kitchen));

        // recreate returns a new activity instance, and its month label has to come back to the
        // kitchen's 40.
        HistoryRecordActivity restored = (HistoryRecordActivity) kitchenController.recreate().get();
        assertTrue(StandIn.waitFor(() -> monthMax(restored).equals("Max in 30 days: 40%LEL"), 15000));
    }

    /**
     * Returns the gas chart's maximum label on the month page.
     */
    private static String monthMax(HistoryRecordActivity history) {
        return text(page(history, MonthHistoryRecordFragment.class).getView(), R.id.gasGraph, R.id.gasValue_tv);
    }

    @Test
    public void alarmTabListsTheLatestThreeAlarmsOfEachGas() throws Exception {
        for (int i = 1; i <= 4; i++) {
            // For example, i = 1 gives 4 h ago with gas 10 and CO 200, and i = 4 gives 1 h ago
            // with 13 and 215. With the newest first, the top three lines drop the oldest reading.
            reading(mStart - (5 - i) * 3600, 9 + i, 195 + 5 * i);   // gas 10..13, CO 200..215
        }
        HistoryRecordActivity history = openHistory();
        // Switches to the alarm page before its lists are read.
        history.findViewById(R.id.alarm_rb).performClick();
        View alarms = page(history, AlarmHistoryRecordFragment.class).getView();
        ListView gas = (ListView) alarms.findViewById(R.id.gas_lv);
        ListView co = (ListView) alarms.findViewById(R.id.co_lv);
        assertTrue(StandIn.waitFor(() -> rows(gas).size() == 3 && rows(co).size() == 3, 10000));
        assertEquals(List.of("13%LEL", "12%LEL", "11%LEL"), rows(gas));
        assertEquals(List.of("215ppm", "210ppm", "205ppm"), rows(co));
    }

    @Test
    public void alarmRowOpensRecordsPagedByYearWithRefreshAndLoadMore() throws Exception {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // clear() zeroes the time-of-day fields, so both values below are midnight on 1 January in
        // local time.
        c.clear();
        c.set(year, Calendar.JANUARY, 1);
        long thisYear = c.getTimeInMillis() / 1000;
        c.set(year - 1, Calendar.JANUARY, 1);
        long lastYear = c.getTimeInMillis() / 1000;
        for (int k = 1; k <= 15; k++) {
            // gas 7 lands 2 to 16 minutes before mStart, gas 8 lands 1 to 15 days before this
            // year's start, and gas 9, below, lands in the year before last.
            reading(mStart - 60 - k * 60, 7, 30);         // this year
            reading(thisYear - k * 86400, 8, 30);         // last year: 5 on page one, 10 on page two
        }
        for (int k = 1; k <= 5; k++) {
            reading(lastYear - k * 86400, 9, 30);         // the year before
        }
        HistoryRecordActivity history = openHistory();
        ListView gas = (ListView) page(history, AlarmHistoryRecordFragment.class).getView()
                .findViewById(R.id.gas_lv);
        assertTrue(StandIn.waitFor(() -> rows(gas).size() == 3, 10000));
        // Taps the first gas row. The extra must then carry gasType 1, while the CO screen in the
        // next test uses 0.
        gas.performItemClick(gas.getChildAt(0), 0, 0);
        Intent intent = shadowOf(history).getNextStartedActivity();
        assertEquals(AlarmDataRecorderActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("gasType", -1));

        AlarmDataRecorderActivity records = open(AlarmDataRecorderActivity.class, intent);
        assertEquals(mApp.getString(R.string.kepler_gas_alarm_record),
                ((TextView) records.findViewById(R.id.title_tv)).getText().toString());
        XListView list = (XListView) records.findViewById(R.id.alarm_data_recorder_lv);
        TextView refreshed = (TextView) list.findViewById(R.id.xlistview_header_time);
        // The header label reads "just now" only after the first load. The first page holds 20
        // records plus 2 year headers.
        assertTrue(StandIn.waitFor(() -> "just now".equals(refreshed.getText().toString()), 10000));
        assertEquals(years(year, 15, year - 1, 5), entries(list));

        // a tap on the footer loads the older page: last year goes on without a second header
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        footer.performClick();
        // 38 is made of 15 + 15 + 5 records plus one header for each of the three years.
        assertTrue(StandIn.waitFor(() -> entries(list).size() == 38, 10000));
        assertEquals(years(year, 15, year - 1, 15, year - 2, 5), entries(list));

        // a pull down fetches the newer record into this year's group
        reading(mStart - 5, 20, 30);
        long down = SystemClock.uptimeMillis();
        // Presses at y 50 and moves in 20 px steps to 600 before lifting, a pull of 550 px over 28
        // moves.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 600; y += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, 100, 600, 0));
        // 39 means exactly one record was added. At adapter index 2, the new value 20 must head
        // this year's group.
        assertTrue(StandIn.waitFor(() -> entries(list).size() == 39, 10000));
        assertEquals(years(year, 16, year - 1, 15, year - 2, 5), entries(list));
        assertEquals(20, ((AlarmRecord) list.getAdapter().getItem(2)).getValue());
    }

    @Test
    public void lastRefreshedLabelGivesTheRealAge() throws Exception {
        Intent intent = new Intent(mApp, AlarmDataRecorderActivity.class)
                .putExtra("uid", UID).putExtra("gasType", 0);
        AlarmDataRecorderActivity records = open(AlarmDataRecorderActivity.class, intent);
        assertEquals(mApp.getString(R.string.kepler_co_alarm_record),
                ((TextView) records.findViewById(R.id.title_tv)).getText().toString());
        TextView refreshed = (TextView) records.findViewById(R.id.xlistview_header_time);
        assertTrue(StandIn.waitFor(() -> "just now".equals(refreshed.getText().toString()), 10000));
        Field last = AlarmDataRecorderActivity.class.getDeclaredField("lastTime");
        last.setAccessible(true);
        // The ages are in seconds and lastTime is in milliseconds; for example, 2 h gives now -
        // 7,200,000 - 500 ms.
        long[] ages = {5 * 60, 2 * 3600, 3 * 86400, 40 * 86400};
        String[] labels = {"5 minutes ago", "2 hours ago", "3 days ago", "a long time ago"};
        for (int i = 0; i < ages.length; i++) {
            last.setLong(records, System.currentTimeMillis() - ages[i] * 1000 - 500);
            // Posted on the default EventBus for the same uid, so the screen redraws its label.
            EventBus.getDefault().post(new RefreshAlarmEvent(UID, 0, false));
            String label = labels[i];
            // On failure, the message shows the expected and the actual label.
            assertTrue(label + " / " + refreshed.getText(), StandIn.waitFor(
                    () -> label.equals(refreshed.getText().toString()), 10000));
        }
    }

    private HistoryRecordActivity openHistory() {
        // Passes the KeplerInfo as read back from the DAO, not the object built in setUp.
        Intent intent = new Intent(mApp, HistoryRecordActivity.class)
                .putExtra("keplerInfo", new KeplerInfoDao(mApp).selKeplerInfo(UID));
        return open(HistoryRecordActivity.class, intent);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, and the controller is then
        // recorded for tearDown.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mOpened.add(0, controller);
        return controller.get();
    }

    private static void reading(long time, int gas, int co) throws Exception {
        // The time goes out in seconds, as given by the caller.
        StandIn.control("/stub/reading?uid=" + UID + "&gas=" + gas + "&co=" + co + "&time=" + time);
    }

    private static Fragment page(HistoryRecordActivity activity, Class<?> type) {
        // Searches the support fragment manager and returns the first fragment of that class. A
        // missing page fails the test with AssertionError.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError("no page " + type);
    }

    private static String text(View page, int graph, int id) {
        // The graph container is looked up first because ids such as gasValue_tv appear in both
        // graphs of a page.
        return ((TextView) page.findViewById(graph).findViewById(id)).getText().toString();
    }

    /** The points a chart draws (its dots), counted only if they lie inside the view. */
    private static int points(View page, int graph) {
        View view = page.findViewById(graph).findViewById(R.id.graphView);
        // -1 never equals the 24 or 30 that callers wait for, so polling continues until the view
        // is laid out.
        if (view.getWidth() == 0) {
            return -1;
        }
        // An array, so the anonymous Canvas below can change the count.
        int[] inside = {0};
        // Only drawCircle is overridden, to count; the other drawing calls still paint into the
        // throwaway bitmap.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                // The bounds are inclusive, so a dot exactly on the edge still counts.
                if (cx >= 0 && cx <= view.getWidth() && cy >= 0 && cy <= view.getHeight()) {
                    inside[0]++;
                }
            }
        });
        return inside[0];
    }

    private static List<String> rows(ListView list) {
        List<String> values = new ArrayList<String>();
        Adapter adapter = list.getAdapter();
        // A null adapter gives an empty list. getView with no convertView inflates a fresh row
        // each time, not the row on screen.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            values.add(((TextView) row.findViewById(R.id.value_tv)).getText().toString());
        }
        return values;
    }

    /** The list's rows as "Y2026" for a year header and the record's year for a record. */
    private static List<String> entries(XListView list) {
        List<String> rows = new ArrayList<String>();
        Adapter adapter = list.getAdapter();
        Calendar c = Calendar.getInstance();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items that are not AlarmRecord, such as list header or footer items, are skipped.
            Object item = adapter.getItem(i);
            if (item instanceof AlarmRecord) {
                AlarmRecord record = (AlarmRecord) item;
                // A time of 9999 or less marks a year header, whose label is read from its row.
                // Any other value is a record time in seconds.
                if (record.getTime() <= 9999) {
                    View row = adapter.getView(i, null, list);
                    rows.add("Y" + ((TextView) row.findViewById(R.id.alarm_data_recorder_year_tv))
                            .getText());
                } else {
                    c.setTimeInMillis(record.getTime() * 1000);
                    rows.add(String.valueOf(c.get(Calendar.YEAR)));
                }
            }
        }
        return rows;
    }

    /** Expected rows: for each (year, count) a header, then count records of that year. */
    private static List<String> years(int... yearAndCount) {
        List<String> rows = new ArrayList<String>();
        // Reads the values in pairs, so an odd count throws ArrayIndexOutOfBoundsException. For
        // example, years(y, 2, y - 1, 1) gives "Y"+y, y, y, "Y"+(y-1), y-1.
        for (int i = 0; i < yearAndCount.length; i += 2) {
            rows.add("Y" + yearAndCount[i]);
            for (int k = 0; k < yearAndCount[i + 1]; k++) {
                rows.add(String.valueOf(yearAndCount[i]));
            }
        }
        return rows;
    }
}
