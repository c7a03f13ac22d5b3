/*
 * Drives the app under Robolectric against a StandIn started with one device and an account, and
 * checks the unread badge on the settings screen, the message list, the detail screen and the
 * swipe-back and back-button exits of four screens. Each test starts a new StandIn process, points
 * the app's host at it and caches a user before any screen is built. Pushes are requested through
 * StandIn.control paths, and the test polls the UI with StandIn.waitFor until they show. The
 * private helpers find list rows by message type, tap through window coordinates, find the
 * SettingFragment and read view text.
 */
package com.zenlavex.kepler;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavex.kepler.bo.MyMessageS;
import com.zenlavex.kepler.fragment.SettingFragment;
import com.zenlavex.kepler.service.KeplerService;
import com.zenlavex.kepler.view.SlideView;
import com.zenlavex.kepler.view.SwipeBackLayout;
import com.zenlavex.lib.kepler.bo.KeplerInfo;
import com.zenlavex.lib.kepler.bo.MyMessage;
import com.zenlavex.lib.kepler.dao.KeplerInfoDao;
import com.zenlavex.lib.kepler.dao.MessageDao;
import com.zenlavex.lib.kepler.data.UserCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J16 the unread badge, the message list (slide, delete), the message detail; swipe-back and back. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Device id given to StandIn and written into the stored KeplerInfo and the messages, so
     * pushes and rows all refer to one device.
     */
    private static final String UID = "4000303332353133";
    private StandIn mStandIn;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        StandIn.newProcess();
        mStandIn = StandIn.start("--device", UID + ":Kitchen:3:40:80", "--account", "ann@example.com:pass1234");
        mApp = RuntimeEnvironment.getApplication();
        StandIn.setUpHost(mApp);
        UserCache.saveUser(mApp, "ann@example.com", "b4af804009cb036a4ccdc33431ef9ac9");
    }

    @After
    public void tearDown() {
        // The flag is static and the first test expects it to become true once a row slides open,
        // so it is cleared here to keep that value from reaching the next test.
        SwipeBackLayout.isForceNotEvent = false;
        mStandIn.close();
    }

    @Test
    public void pushedMessagesShowOnTheBadgeAndAreReadAndDeletedInTheList() throws Exception {
        // Only the uid is stored, which gives the started KeplerService a device to log in.
        KeplerInfo stored = new KeplerInfo();
        stored.setUid(UID);
        new KeplerInfoDao(mApp).insKeplerInfo(stored);
        mApp.startService(new Intent(mApp, KeplerService.class));
        StandIn.runStartedServices(mApp);
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        main.selectFragment(MainActivity.FLAG_SETTING);
        // state() strips spaces from StandIn's state text, so this match holds however the JSON is
        // spaced; the badge is checked only once the subscription is reported.
        assertTrue(StandIn.waitFor(() -> state().contains("\"subscribed\":true"), 20000));
        View settings = settingFragment(main).getView();
        TextView badge = (TextView) settings.findViewById(R.id.msgCount_tv);
        assertEquals(View.INVISIBLE, badge.getVisibility());

        // A gas reading push adds one unread message (badge 1), then a power push of 15 adds a
        // low-battery message (badge 2).
        StandIn.control("/stub/reading?uid=" + UID + "&gas=7&co=40");
        assertTrue(StandIn.waitFor(() -> badge.getVisibility() == View.VISIBLE && "1".equals(text(badge)), 10000));
        StandIn.control("/stub/power?uid=" + UID + "&power=15");
        assertTrue(StandIn.waitFor(() -> "2".equals(text(badge)), 10000));

        // Robolectric only records the intent from the click, so the list screen is built by hand
        // from that intent.
        settings.findViewById(R.id.message_ll).performClick();
        MessagesActivity list = Robolectric.buildActivity(MessagesActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView lv = (ListView) list.findViewById(R.id.msg_lv);
        assertTrue(StandIn.waitFor(() -> lv.getChildCount() == 2, 5000));
        // row() looks rows up by message type, and the asserted tips show that type 1 is the gas
        // row and type 2 the battery row.
        SlideView gasRow = row(lv, 1);
        SlideView batteryRow = row(lv, 2);
        assertEquals("Kitchen: Gas Abnormal", text(gasRow.findViewById(R.id.tip_tv)));
        assertEquals("Kitchen: low battery", text(batteryRow.findViewById(R.id.tip_tv)));
        // A visible read_iv marks the gas message as unread at this point.
        assertEquals(View.VISIBLE, gasRow.findViewById(R.id.read_iv).getVisibility());

        // A tap 100 px in from the row's left edge opens the detail screen for that message.
        tap(list, gasRow, 100);
        Intent detailIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, detailIntent)
                .setup().get();
        assertEquals("Kitchen: Gas Abnormal", text(detail.findViewById(R.id.kepler_title_tv)));
        assertEquals("Kitchen: Gas concentration is 7%LEL, changed from Normal to Abnormal.",
                text(detail.findViewById(R.id.content_tv)));
        // Opening the detail marks the gas message read, so the badge drops from 2 to 1 and the
        // row's read_iv is hidden; the row is looked up again in case the list rebound its views.
        assertTrue(StandIn.waitFor(() -> "1".equals(text(badge)), 5000));
        assertTrue(StandIn.waitFor(() -> row(lv, 1).findViewById(R.id.read_iv).getVisibility() == View.INVISIBLE, 5000));

        // slide the battery row open, then its delete button removes it
        batteryRow = row(lv, 2);
        // The drag starts 10 px inside the row's right edge at its vertical middle and moves left
        // by deleteWidth + 20, past the delete width; for a row at x 0 and 1000 px wide with
        // deleteWidth 200 it runs from 990 to 770, and the row must settle with scrollX exactly
        // 200.
        int deleteWidth = list.getResources().getDimensionPixelSize(R.dimen.delete_width);
        int[] at = new int[2];
        batteryRow.getLocationInWindow(at);
        int y = at[1] + batteryRow.getHeight() / 2;
        int right = at[0] + batteryRow.getWidth() - 10;
        StandIn.drag(list, right, y, right - deleteWidth - 20);
        // batteryRow is reassigned above, so the lambda needs this effectively final copy.
        SlideView opened = batteryRow;
        assertTrue(StandIn.waitFor(() -> opened.getScrollX() == deleteWidth, 3000));
        assertTrue(SwipeBackLayout.isForceNotEvent);
        // The tap lands deleteWidth / 2 px into the delete view.
        tap(list, batteryRow.findViewById(R.id.delete_tv), deleteWidth / 2);
        assertTrue(StandIn.waitFor(() -> lv.getChildCount() == 1, 5000));
        // The delete also removes the message from the database, and the remaining gas row is
        // closed again (scrollX 0).
        assertEquals(1, new MessageDao(mApp).selAllMessages().size());
        assertEquals(0, row(lv, 1).getScrollX());
        // Pausing and resuming MainActivity makes it refresh the badge; the one message left was
        // already read, so the badge hides.
        mainController.pause().resume();
        assertTrue(StandIn.waitFor(() -> badge.getVisibility() == View.INVISIBLE, 5000));
    }

    @Test
    public void theBadgeShowsNinetyNinePlusPastNinetyNine() {
        MessageDao dao = new MessageDao(mApp);
        // Writes 100 messages straight into the database, each with a time one second later than
        // the one before, so nothing goes through StandIn.
        for (int i = 0; i < 100; i++) {
            MyMessage message = new MyMessage();
            message.setUid(UID);
            message.setTime(1436248200L + i);
            message.setMessageType(1);
            message.setValue(7);
            message.setLevel(2);
            dao.insMessage(message);
        }
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        mainController.get().selectFragment(MainActivity.FLAG_SETTING);
        // A condition that is never true makes waitFor a plain 300 ms wait for the fragment to
        // load.
        StandIn.waitFor(() -> false, 300);
        TextView badge = (TextView) settingFragment(mainController.get()).getView().findViewById(R.id.msgCount_tv);
        // 100 unread messages show as "99+"; after one is deleted and MainActivity pauses and
        // resumes, 99 shows as the plain number.
        assertTrue(StandIn.waitFor(() -> "99+".equals(text(badge)), 5000));
        dao.delMessage(dao.selAllMessages().get(0));
        mainController.pause().resume();
        assertTrue(StandIn.waitFor(() -> "99".equals(text(badge)), 5000));
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void theseScreensCloseWithASwipeRightAndTheirBackButton() {
        // Each screen is built twice, once to be closed by swiping and once by its back button.
        Class<?>[] screens = {LoginActivity.class, RegisterActivity.class, MessagesActivity.class,
                MessageDetailActivity.class};
        for (Class<?> screen : screens) {
            Activity swiped = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            StandIn.waitFor(() -> false, 200);
            View decor = swiped.getWindow().getDecorView();
            int y = decor.getHeight() / 2;
            // Both drags start 10 px from the left edge: a fifth of the width (216 px on a 1080 px
            // window) must not close the screen, while two thirds (720 px) must.
            StandIn.drag(swiped, 10, y, decor.getWidth() / 5);
            StandIn.waitFor(() -> false, 600);
            assertFalse(screen + " stays after a short swipe", swiped.isFinishing());
            StandIn.drag(swiped, 10, y, decor.getWidth() * 2 / 3);
            assertTrue(screen + " closes", StandIn.waitFor(swiped::isFinishing, 3000));

            Activity backed = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            // The back button is taken to be the first child of the title bar that holds
            // kepler_title_tv.
            ViewGroup bar = (ViewGroup) backed.findViewById(R.id.kepler_title_tv).getParent();
            bar.getChildAt(0).performClick();
            assertTrue(screen + " back", backed.isFinishing());
        }
    }

    /**
     * Only the list's attached children are searched, through the MyMessageS stored under the
     * R.id.tag_message tag; an AssertionError is thrown if no row has that type.
     */
    private static SlideView row(ListView lv, int messageType) {
        for (int i = 0; i < lv.getChildCount(); i++) {
            MyMessageS message = (MyMessageS) lv.getChildAt(i).getTag(R.id.tag_message);
            if (message.getMessageType() == messageType) {
                return (SlideView) lv.getChildAt(i);
            }
        }
        throw new AssertionError("no row of type " + messageType);
    }

    /** A tap at x pixels into the view, through the activity's window. */
    private static void tap(Activity activity, View view, int x) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        StandIn.touch(activity, down, down, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + view.getHeight() / 2);
        StandIn.touch(activity, down, down + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + view.getHeight() / 2);
        StandIn.waitFor(() -> false, 200);
    }

    private static SettingFragment settingFragment(Activity main) {
        // The platform android.app fragment manager is searched, not a support one.
        for (android.app.Fragment fragment : main.getFragmentManager().getFragments()) {
            if (fragment instanceof SettingFragment) {
                return (SettingFragment) fragment;
            }
        }
        throw new AssertionError("no Settings");
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * The checked exception from StandIn.control is wrapped so that state() can be called inside
     * waitFor lambdas.
     */
    private static String state() {
        try {
            return StandIn.control("/stub/state").replace(" ", "");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
