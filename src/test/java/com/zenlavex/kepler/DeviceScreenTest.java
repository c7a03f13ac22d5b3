/*
 * Robolectric tests of the device section, each running KeplerService and MainActivity against
 * StandIn. loggedIn is the common entry point. It starts StandIn with device arguments, stores the
 * chosen uids through KeplerInfoDao, starts the service, waits until each stored uid has a name,
 * and opens the main screen on the first one. Tests then steer devices through StandIn.control
 * paths and read the outcome from views, right-list rows, popup windows and the database. Long app
 * timers are reached with fastWaitFor, which also moves the main looper's clock ahead. Two tests
 * inflate fragment_add_kepler on its own to check the pull-down view without an activity.
 */
package com.zenlavex.kepler;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenlavex.kepler.service.KeplerService;
import com.zenlavex.kepler.view.KeplerLayout;
import com.zenlavex.kepler.view.MainLayout;
import com.zenlavex.kepler.view.RefreshableView;
import com.zenlavex.lib.kepler.bo.KeplerInfo;
import com.zenlavex.lib.kepler.dao.KeplerInfoDao;
import com.zenlavex.lib.kepler.model.GasConcentrationManage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device screen (KeplerFragment) against the stand-in: J3 live readings and online state, J4
 * the right device list, J5 rename, J6 delete, J7 info popup, J8 pull down to search.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreenTest {
    private static final String A = "4000303332353133";
    private static final String B = "4000303332353134";
    private StandIn mStandIn;
    private Application mApp;
    private KeplerInfoDao mDao;
    /**
     * Kept as the controller, not only the activity, so that tearDown can take the activity
     * through pause, stop and destroy.
     */
    private ActivityController<MainActivity> mMain;

    @Before
    public void setUp() throws Exception {
        StandIn.newProcess();
        // This flag is static, so it is reset before each test rather than inheriting a value left
        // by an earlier one.
        MainLayout.isKeplerMenuOpen = false;
        mApp = RuntimeEnvironment.getApplication();
        StandIn.setUpHost(mApp);
        mDao = new KeplerInfoDao(mApp);
    }

    @After
    public void tearDown() throws Exception {
        if (mMain != null) {
            // The activity's lifecycle is ended before StandIn closes. endAppSocket runs in every
            // test, even one that never started StandIn.
            mMain.pause().stop().destroy();
        }
        if (mStandIn != null) {
            mStandIn.close();
        }
        StandIn.endAppSocket();
    }

    @Test
    public void liveReadingsSetValuesAndLevelAndSilenceMakesTheDeviceOffline() throws Exception {
        MainActivity main = loggedIn(new String[]{A + ":Kitchen:3:40:80"}, A);
        ImageView status = (ImageView) main.findViewById(R.id.keplerStatus_iv);
        // Each row holds gas, CO and the expected status drawable. 8/40 gives warn, 60/40 and
        // 2/600 both give danger, and 2/0 gives safe, so either value alone can raise the level.
        int[][] readings = {{8, 40, R.drawable.kepler_warn}, {60, 40, R.drawable.kepler_danger},
                {2, 600, R.drawable.kepler_danger}, {2, 0, R.drawable.kepler_safe}};
        for (final int[] r : readings) {
            // The wait passes only when both texts, with their %LEL and ppm units, and the
            // drawable all match the reading just sent.
            StandIn.control("/stub/reading?uid=" + A + "&gas=" + r[0] + "&co=" + r[1]);
            assertTrue(StandIn.waitFor(() -> text(main, R.id.kepler_gas_tv).equals(r[0] + "%LEL")
                    && text(main, R.id.kepler_co_tv).equals(r[1] + "ppm")
                    && shadowOf(status.getDrawable()).getCreatedFromResId() == r[2], 5000));
        }

        openRightMenu(main);
        assertEquals("Online", rowText(main, 0, R.id.kepler_item_online_tv));
        // The Online state lapses only after a long app timer, so fastWaitFor is used. The title
        // keeps the name after the device goes offline.
        StandIn.control("/stub/offline?uid=" + A);
        assertTrue(fastWaitFor(() -> "Offline".equals(rowText(main, 0, R.id.kepler_item_online_tv)), 70000));
        assertEquals("Kitchen", text(main, R.id.kepler_title_tv));
    }

    @Test
    public void rightMenuListsStoredDevicesWithStateAndShowsTheTappedOne() throws Exception {
        // Kitchen starts with 12 as its last field and Garage with 90; their rows are expected to
        // read Low battery and Battery OK.
        mStandIn = StandIn.start("--device", A + ":Kitchen:3:40:12", "--device", B + ":Garage:20:0:90");
        // B is offline before login, so it is stored with its name given, because loggedIn waits
        // until every stored uid has a name.
        StandIn.control("/stub/offline?uid=" + B);
        MainActivity main = loggedIn(null, A, B + ":Garage");

        openRightMenu(main);
        assertTrue(StandIn.waitFor(() -> "Low battery".equals(rowText(main, 0, R.id.kepler_item_battary_tv)), 5000));
        assertEquals("Kitchen", rowName(main, 0));
        assertEquals("Online", rowText(main, 0, R.id.kepler_item_online_tv));
        // Row 1 is identified by the KeplerInfo tag on the row view, not by its text.
        assertEquals(B, ((KeplerInfo) row(main, 1).getTag(R.id.tag_keplerInfo)).getUid());
        assertEquals("Offline", rowText(main, 1, R.id.kepler_item_online_tv));
        assertEquals("Battery OK", rowText(main, 1, R.id.kepler_item_battary_tv));

        ListView list = (ListView) main.findViewById(R.id.kepler_lv);
        // Tapping a row closes the right list and shows that device in the title.
        list.performItemClick(row(main, 1), 1, 1);
        KeplerLayout layout = (KeplerLayout) main.findViewById(R.id.keplerLayout);
        assertTrue(StandIn.waitFor(layout::isClosed, 3000));
        assertEquals("Garage", text(main, R.id.kepler_title_tv));
    }

    @Test
    public void renameChecksTheNameAndSendsAGoodOneToTheDevice() throws Exception {
        MainActivity main = loggedIn(new String[]{A + ":Kitchen:3:40:80"}, A);
        openRightMenu(main);
        // Each pair is a name and the toast it must give: a blank name, a 17-character name, a
        // name containing #, and then Cellar, which succeeds.
        String[][] tries = {{"  ", "The name must not be empty"},
                {"Kitchen and hall1", "The name is too long"}, {"Kitchen#2", "The name contains invalid characters"},
                {"Cellar", "Success"}};
        for (String[] t : tries) {
            row(main, 0).findViewById(R.id.kepler_item_edit_iv).performClick();
            // the first tap makes the name editable
            assertTrue(StandIn.waitFor(() -> row(main, 0).findViewById(R.id.kepler_item_name_et).isFocusable(), 2000));
            ((EditText) row(main, 0).findViewById(R.id.kepler_item_name_et)).setText(t[0]);
            // A second tap on the same icon submits the typed name.
            row(main, 0).findViewById(R.id.kepler_item_edit_iv).performClick();
            assertTrue(t[1], StandIn.waitFor(() -> t[1].equals(StandIn.latestToast()), 5000));
        }
        // An accepted name must reach StandIn's state, the row, the title and the database.
        assertTrue(StandIn.control("/stub/state").contains("\"Cellar\""));
        assertEquals("Cellar", rowName(main, 0));
        assertEquals("Cellar", text(main, R.id.kepler_title_tv));
        assertEquals("Cellar", mDao.selKeplerName(A));
    }

    @Test
    public void aSlowDragFurtherLeftKeepsTheListOpenAndATapOnTheDeviceClosesIt() throws Exception {
        MainActivity main = loggedIn(new String[]{A + ":Kitchen:3:40:80"}, A);
        openRightMenu(main);
        KeplerLayout layout = (KeplerLayout) main.findViewById(R.id.keplerLayout);
        // the part of the device view still shown, left of the list
        int x = main.findViewById(R.id.kepler_ll).getRight() - 30;
        int y = layout.getHeight() / 2;
        // Ten moves 100 ms apart, each 4 px further left, make a slow 40 px drag over about a
        // second. After it the layout must still be open.
        long down = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            Thread.sleep(100);
            layout.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, x - 4 * i, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, x - 40, y, 0));
        StandIn.waitFor(() -> false, 800);
        assertTrue(layout.isOpen());

        // A 50 ms tap on the part of the device view still shown then closes the list.
        down = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(StandIn.waitFor(layout::isClosed, 3000));
    }

    /** Each pull-down view keeps its own state: one that is refreshing leaves another free to pull. */
    @Test
    public void aRefreshingPullViewLeavesAnotherFreeToPull() {
        // Two separate inflations, each measured and laid out at 320 by 480 px, so that touch
        // handling has real sizes to work with.
        View[] views = new View[2];
        for (int i = 0; i < 2; i++) {
            views[i] = LayoutInflater.from(mApp).inflate(R.layout.fragment_add_kepler, null);
            views[i].measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
            views[i].layout(0, 0, 320, 480);
        }
        long down = SystemClock.uptimeMillis();
        // A 400 px pull on the first view, from 100 to 500, must leave it in STATUS_REFRESHING.
        views[0].dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 140; y <= 500; y += 40) {
            views[0].dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        views[0].dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, 100, 500, 0));
        StandIn.waitFor(() -> false, 500);
        assertEquals(RefreshableView.STATUS_REFRESHING, ((RefreshableView) views[0]).currentStatus);

        // The second view is moved 100 px, from 100 to 200. Its child 2 must then be 50 px tall,
        // showing that it still takes a pull while the first view is refreshing.
        views[1].dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        views[1].dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_MOVE, 100, 160, 0));
        views[1].dispatchTouchEvent(MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_MOVE, 100, 200, 0));
        assertEquals(50, ((ViewGroup) views[1]).getChildAt(2).getLayoutParams().height);
    }

    /** A downward move first scrolls back content that is scrolled down; only at its top is it a pull. */
    @Test
    public void aDownwardMoveScrollsScrolledDownContentBackInsteadOfPulling() {
        // Child 3 of the inflated layout is swapped for a ScrollView holding 2000 px of content,
        // given the leftover height with weight 1. It is scrolled 600 px down before the move.
        ViewGroup view = (ViewGroup) LayoutInflater.from(mApp).inflate(R.layout.fragment_add_kepler, null);
        ScrollView content = new ScrollView(mApp);
        View tall = new View(mApp);
        tall.setMinimumHeight(2000);
        content.addView(tall);
        view.removeViewAt(3);
        view.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 480);
        content.scrollTo(0, 600);
        long down = SystemClock.uptimeMillis();
        // Moving from 200 to 400 in 20 px steps must leave child 2 at height 0 while the content
        // scrolls up from 600.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 200, 0));
        for (int y = 220; y <= 400; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        assertEquals(0, view.getChildAt(2).getLayoutParams().height);
        assertTrue(content.getScrollY() < 600);
    }

    @Test
    public void deleteAsksFirstThenRemovesTheDeviceAndShowsTheNext() throws Exception {
        mStandIn = StandIn.start("--device", A + ":Kitchen:3:40:80", "--device", B + ":Garage:20:0:90");
        MainActivity main = loggedIn(null, A, B);
        openRightMenu(main);
        final ListView list = (ListView) main.findViewById(R.id.kepler_lv);

        // The first delete is cancelled: the popup goes, both rows stay, and A remains stored.
        row(main, 0).findViewById(R.id.kepler_item_delete_iv).performClick();
        StandIn.waitFor(() -> false, 300);
        popup(R.id.cancel_tv).performClick();
        StandIn.waitFor(() -> false, 300);
        assertNull(popup(R.id.delete_ll));
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(mDao.isExistUid(A));

        row(main, 0).findViewById(R.id.kepler_item_delete_iv).performClick();
        StandIn.waitFor(() -> false, 300);
        // Confirming removes A from the database and its gas concentration record, leaves one row,
        // and shows Garage in both the row and the title.
        popup(R.id.confirm_tv).performClick();
        assertTrue(StandIn.waitFor(() -> popup(R.id.delete_ll) == null, 3000));
        assertFalse(mDao.isExistUid(A));
        assertNull(new GasConcentrationManage(mApp).getNowGasConcentration(A));
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(StandIn.waitFor(() -> "Garage".equals(rowName(main, 0)), 3000));
        assertEquals("Garage", text(main, R.id.kepler_title_tv));
    }

    @Test
    public void infoPopupShowsVersionsAndClosesOnAnOutsideTap() throws Exception {
        MainActivity main = loggedIn(new String[]{A + ":Kitchen:3:40:80"}, A);
        openRightMenu(main);
        row(main, 0).findViewById(R.id.kepler_item_info_iv).performClick();
        StandIn.waitFor(() -> false, 300);
        // The info text must end with the uid, and the firmware and hardware lines must end in
        // 1.0.0 and 1.0.
        assertTrue(((TextView) popup(R.id.info_text)).getText().toString().endsWith(A));
        assertTrue(((TextView) popup(R.id.firmware_version)).getText().toString().endsWith(" 1.0.0"));
        assertTrue(((TextView) popup(R.id.hardware_version)).getText().toString().endsWith(" 1.0"));

        // the window manager tells a popup that watches outside touches about a tap elsewhere
        View root = popup(R.id.info_text).getRootView();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertTrue(StandIn.waitFor(() -> popup(R.id.info_text) == null, 3000));
    }

    @Test
    public void pullingDownFindsTheDevicesNotStoredYet() throws Exception {
        // Three devices answer but only A is stored. The search must store B and the third uid,
        // grow the list to 3 rows and keep Kitchen on screen.
        MainActivity main = loggedIn(new String[]{A + ":Kitchen:3:40:80", B + ":Garage:20:0:90",
                "4000303332353135:Attic:0:0:70"}, A);
        pullDown(main);
        assertTrue(StandIn.waitFor(() -> popup(R.id.stop_searching) != null, 3000));
        // Up to 60 s are allowed for the result text, and stop_searching is gone once it shows.
        assertTrue(StandIn.waitFor(() -> popup(R.id.search_text) != null, 60000));
        assertEquals("Search finished", ((TextView) popup(R.id.search_text)).getText().toString());
        assertNull(popup(R.id.stop_searching));
        assertTrue(mDao.isExistUid(B));
        assertTrue(mDao.isExistUid("4000303332353135"));
        ListView list = (ListView) main.findViewById(R.id.kepler_lv);
        assertTrue(StandIn.waitFor(() -> list.getAdapter().getCount() == 3, 5000));
        // The result popup then closes on its own within 3 s.
        assertTrue(StandIn.waitFor(() -> popup(R.id.search_text) == null, 3000));
        assertEquals("Kitchen", text(main, R.id.kepler_title_tv));
    }

    @Test
    public void pullingDownWithNoNewDeviceShowsTheFailure() throws Exception {
        // The only device is already stored, so the search has nothing new to find.
        MainActivity main = loggedIn(new String[]{A + ":Kitchen:3:40:80"}, A);
        pullDown(main);
        assertTrue(StandIn.waitFor(() -> popup(R.id.stop_searching) != null, 3000));
        assertTrue(fastWaitFor(() -> popup(R.id.search_text) != null, 60000));
        assertEquals("No device found", ((TextView) popup(R.id.search_text)).getText().toString());
        assertEquals(1, ((ListView) main.findViewById(R.id.kepler_lv)).getAdapter().getCount());
    }

    // ---- the user's and the host's part ----

    /**
     * Starts the stand-in (unless started), stores the given uids (with a name as "UID:NAME"), lets the service log them in
     * and opens the main screen on the first one.
     */
    private MainActivity loggedIn(String[] devices, String... stored) throws Exception {
        // A null devices array means the test has already started StandIn with its own arguments.
        if (devices != null) {
            List<String> args = new ArrayList<String>();
            for (String d : devices) {
                args.add("--device");
                args.add(d);
            }
            mStandIn = StandIn.start(args.toArray(new String[0]));
        }
        for (String uid : stored) {
            KeplerInfo info = new KeplerInfo();
            info.setUid(uid.split(":")[0]);
            // An entry without a colon stores a null name, which loggedIn then waits for the
            // service to set.
            info.setName(uid.contains(":") ? uid.split(":")[1] : null);
            mDao.insKeplerInfo(info);
        }
        // The service is created and sent one start command directly, without going through the
        // splash.
        Robolectric.buildService(KeplerService.class).create().startCommand(0, 1);
        for (String uid : stored) {
            // Up to 15 s are allowed per stored uid for its name to appear in the database.
            assertTrue(StandIn.waitFor(() -> mDao.selKeplerName(uid.split(":")[0]) != null, 15000));
        }
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = mMain.get();
        // stored must hold at least one entry, because the first entry's name is the title
        // expected on the main screen.
        final String name = mDao.selKeplerName(stored[0].split(":")[0]);
        assertTrue(StandIn.waitFor(() -> name.equals(text(main, R.id.kepler_title_tv)), 5000));
        // A further 500 ms pause follows the title match before the test continues.
        StandIn.waitFor(() -> false, 500);
        return main;
    }

    private static void openRightMenu(MainActivity main) {
        final KeplerLayout layout = (KeplerLayout) main.findViewById(R.id.keplerLayout);
        main.findViewById(R.id.kepler_menu_right_iv).performClick();
        assertTrue(StandIn.waitFor(layout::isOpen, 3000));
        final ListView list = (ListView) main.findViewById(R.id.kepler_lv);
        // A fixed 700 ms pause, then a wait until every adapter item has a laid-out row, so that
        // row(main, i) reaches each position.
        StandIn.waitFor(() -> false, 700);
        assertTrue(StandIn.waitFor(() -> list.getChildCount() > 0
                && list.getChildCount() == list.getAdapter().getCount(), 3000));
    }

    /** A finger pulls the device view down by a good length and lets go. */
    private static void pullDown(MainActivity main) {
        // Events go through the activity's dispatchTouchEvent, so the start point is in window
        // coordinates: the horizontal centre of kepler_ll and a quarter of the way down it.
        View view = main.findViewById(R.id.kepler_ll);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 4f;
        long down = SystemClock.uptimeMillis();
        // Offsets of 0, 20, 60, 200, 300 and 320 px, sent 20 ms apart, make a 320 px pull released
        // at 200 ms.
        float[] ys = {y, y + 20, y + 60, y + 200, y + 300, y + 320};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            main.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, action, x, ys[i], 0));
        }
        main.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, ys[ys.length - 1], 0));
    }

    private static View row(MainActivity main, int position) {
        ListView list = (ListView) main.findViewById(R.id.kepler_lv);
        // ListView children cover only the rows on screen, so the position is shifted by the first
        // visible one. A position outside that range gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String rowName(MainActivity main, int position) {
        return ((EditText) row(main, position).findViewById(R.id.kepler_item_name_et)).getText().toString();
    }

    /**
     * Returns null for a row that is not laid out, so waits that poll it do not throw; rowName has
     * no such guard.
     */
    private static String rowText(MainActivity main, int position, int id) {
        View row = row(main, position);
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The view with that id in a popup window now showing, or null. */
    private static View popup(int id) {
        View found = null;
        // Every root from StandIn.windows is checked. The last one that holds the id and is still
        // attached wins, so a closed popup's detached root is ignored.
        for (View root : StandIn.windows()) {
            View view = root.findViewById(id);
            if (view != null && root.isAttachedToWindow()) {
                found = view;
            }
        }
        return found;
    }

    /** Like StandIn.waitFor, with the clock running ten times as fast (long app timers). */
    private static boolean fastWaitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // Each round moves the main looper's clock 500 ms against a 50 ms real sleep, and
        // drawFrame lets views redraw. The timeout counts real time only, and a condition already
        // true returns at once without advancing anything.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            StandIn.drawFrame();
            Thread.sleep(50);
        }
        return true;
    }
}
