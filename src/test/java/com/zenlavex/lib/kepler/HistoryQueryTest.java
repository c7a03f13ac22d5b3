/*
 * Checks how the gas history and alarm history from the server end up in the local tables, and how
 * GasConcentrationDao and GasConcentrationManage turn sparse stored rows into full newest-first
 * slot lists. Setup starts two devices and gives StandIn one past reading each, gas 60 three days
 * ago for UID_A and gas 70 two days ago for UID_B, which become the history rows and alarms the
 * query tests expect. The last two tests skip the server and write rows straight into the DAO to
 * check slot filling: 24 hourly slots, 30 daily slots, placeholders for gaps. All times are Unix
 * seconds.
 */
package com.zenlavex.lib.kepler;

import com.zenlavex.kepler.StandIn;
import com.zenlavex.lib.kepler.bo.AlarmRecord;
import com.zenlavex.lib.kepler.bo.GasConcentration;
import com.zenlavex.lib.kepler.dao.AlarmRecordDao;
import com.zenlavex.lib.kepler.dao.GasConcentrationDao;
import com.zenlavex.lib.kepler.model.GasConcentrationManage;
import com.zenlavex.lib.kepler.model.unit.QueryAlarmRecord;
import com.zenlavex.lib.kepler.model.unit.QueryGas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J9-J12, library part: QueryGas and QueryAlarmRecord fill the local tables from the history of
 * the readings the stand-in was given.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryQueryTest {
    private static final String UID_A = "4000303332353133";
    private static final String UID_B = "4000303332353144";
    /**
     * One day in seconds; readings are placed whole days before mNow.
     */
    private static final long DAY = 86400;
    private Rig mRig;
    private long mNow;

    @Before
    public void setUp() throws Exception {
        mRig = Rig.start("--device", UID_A + ":Kitchen:3:0:80", "--device", UID_B + ":Garage:2:0:80");
        // Taken once, so every expected time below is an exact multiple of DAY from the same
        // moment.
        mNow = System.currentTimeMillis() / 1000;
        StandIn.control("/stub/reading?uid=" + UID_A + "&gas=60&co=0&time=" + (mNow - 3 * DAY));
        StandIn.control("/stub/reading?uid=" + UID_B + "&gas=70&co=0&time=" + (mNow - 2 * DAY));
    }

    @After
    public void tearDown() {
        mRig.close();
    }

    /** M9: the day list handed to the listener stays the 30 days; the hours go to their own list. */
    @Test
    public void queryGasReplacesTheDayAndHourTables() {
        final List<List<GasConcentration>> lists = new ArrayList<>();
        new QueryGas(mRig.context).query(UID_A, new QueryGas.QueryGasListener() {
            @Override
            public void onQuerySuccess(String uid, List<GasConcentration> day,
                                       List<GasConcentration> hour) {
                lists.add(day);
                lists.add(hour);
            }

            @Override
            public void onQueryFailure(String uid, int errorCode) {
                throw new AssertionError("queryGas failed: " + errorCode);
            }
        });

        Rig.await("queryGas result", () -> !lists.isEmpty(), 20000);
        // The day list keeps its 30 entries while the hour list has 24; both sizes are checked on
        // what the listener got and again on what the DAO holds.
        assertEquals(30, lists.get(0).size());
        assertEquals(24, lists.get(1).size());
        GasConcentrationDao dao = new GasConcentrationDao(mRig.context);
        List<GasConcentration> days = dao.selDayGasConcentration(UID_A);
        assertEquals(30, days.size());
        // Newest first: index 0 is today's reading, the 3 given to UID_A at start, and index 3 is
        // three days back, the 60 given to StandIn.
        assertEquals(3, days.get(0).getGasValue());
        assertEquals(60, days.get(3).getGasValue());
        assertEquals(24, dao.selHourGasConcentration(UID_A).size());
    }

    /** M8: each device's alarm list holds its own alarms only. */
    @Test
    public void queryAlarmRecordStoresEachDevicesOwnAlarms() {
        loadLatestGasAlarms(UID_A);
        loadLatestGasAlarms(UID_B);

        AlarmRecordDao dao = new AlarmRecordDao(mRig.context);
        // Each device must hold exactly one record, its own, with the value it was given: 60 at
        // level 3 for UID_A and 70 for UID_B; the 1 is the same one passed to
        // loadLatestAlarmRecord.
        List<AlarmRecord> alarmsA = dao.selAlarmRecords(UID_A, 1);
        assertEquals(1, alarmsA.size());
        assertEquals(UID_A, alarmsA.get(0).getUid());
        assertEquals(60, alarmsA.get(0).getValue());
        assertEquals(3, alarmsA.get(0).getLevel());
        assertEquals(mNow - 3 * DAY, alarmsA.get(0).getTime());
        // With a single record, latest and oldest time are both that record's time, three days
        // back for UID_A and two for UID_B.
        assertEquals(mNow - 3 * DAY, dao.selAlarmRecordLatestTime(UID_A, 1));
        assertEquals(mNow - 2 * DAY, dao.selAlarmRecordOldestTime(UID_B, 1));
        assertEquals(70, dao.selAlarmRecords(UID_B, 1).get(0).getValue());
    }

    /** A query that cannot reach the server is reported once, as 254. */
    @Test
    public void anUnreachableServerIsReportedOnce() {
        // Closing the rig first leaves nothing to answer on the server side, so the query can only
        // fail.
        mRig.close();
        final List<Integer> failures = new ArrayList<>();
        new QueryAlarmRecord(mRig.context).loadLatestAlarmRecord(UID_A, 1, 20,
                new QueryAlarmRecord.QueryAlarmRecordListener() {
                    @Override
                    public void onQuerySuccess(String uid, List<AlarmRecord> alarmRecords) {
                        throw new AssertionError("no server, but a success");
                    }

                    @Override
                    public void onQueryFailure(String uid, int errorCode) {
                        failures.add(errorCode);
                    }
                });

        Rig.await("queryAlarm failure", () -> !failures.isEmpty(), 10000);
        // A condition that never holds turns this into a one-second pause, long enough for a
        // second failure callback to show up in the list before the check.
        StandIn.waitFor(() -> false, 1000);
        assertEquals(List.of(254), failures);
    }

    /** Tables last filled hours and days ago: the slots up to now and a missing day are filled, a slot apart. */
    @Test
    public void oldTablesAreFilledUpToNowNewestFirst() {
        List<GasConcentration> stored = new ArrayList<>();
        // Truncated to the full hour, e.g. mNow 10,000 gives 7,200; hourly rows sit 3 to 26 hours
        // below that, 24 in all, and daily rows 3 to 32 days below mNow with day 10 left out, 29
        // in all.
        long hour = mNow / 3600 * 3600;
        for (int i = 3; i < 27; i++) {
            stored.add(reading(hour - i * 3600, 1));
        }
        for (int i = 3; i < 33; i++) {
            if (i != 10) {                          // a day with no row: one placeholder
                stored.add(reading(mNow - i * DAY, 2));
            }
        }
        GasConcentrationDao dao = new GasConcentrationDao(mRig.context);
        dao.insGasConcentrations(stored);

        // Hours: 2 placeholders newer than the newest row, then the 24 rows, all 3600 apart. Days:
        // 2 placeholders, then 30 slots back to day 32, where the missing day 10 gets one
        // placeholder, so 29 rows give 32 entries.
        assertNewestFirst(dao.selHourGasConcentration(UID_A), 2 + 24, hour - 3 * 3600, 3600);
        assertNewestFirst(dao.selDayGasConcentration(UID_A), 2 + 30, mNow - 3 * DAY, DAY);
    }

    /** Hourly rows 1.5 h apart, the newest now: the 24 hours still give 24 entries, newest first. */
    @Test
    public void rowsOffTheSlotGridStillFillTheDay() {
        List<GasConcentration> stored = new ArrayList<>();
        // Ten rows 5400 s apart span 13.5 hours and half of them fall between whole-hour steps;
        // the 1 selects the hourly grid, the time type the hourly rows use.
        for (int i = 0; i < 10; i++) {
            stored.add(reading(mNow - i * 5400, 1));
        }
        List<GasConcentration> slots = new GasConcentrationManage(mRig.context)
                .getTimeGasConcentration(UID_A, stored, 1);
        // Only the count and the strict newest-first order are checked, not which row fills which
        // slot.
        assertEquals(24, slots.size());
        for (int i = 1; i < slots.size(); i++) {
            assertTrue("entry " + i, slots.get(i).getTime() < slots.get(i - 1).getTime());
        }
    }

    /**
     * Every reading belongs to UID_A with gas 5 and levels 1; only time and time type vary, and
     * type 1 rows come back from the hourly query, type 2 from the daily one.
     */
    private GasConcentration reading(long time, int timeType) {
        GasConcentration reading = new GasConcentration();
        reading.setUid(UID_A);
        reading.setTimeType(timeType);
        reading.setTime(time);
        reading.setGasValue(5);
        reading.setGasLevel(1);
        reading.setCoLevel(1);
        return reading;
    }

    /** count entries, each one slot older than the one before, the two placeholders newer than newestRow. */
    private static void assertNewestFirst(List<GasConcentration> list, int count, long newestRow, long slot) {
        // Index 2 is the newest stored row and every step down the list is exactly one slot
        // earlier, so the two leading entries are the placeholders.
        assertEquals(count, list.size());
        assertEquals(newestRow, list.get(2).getTime());
        for (int i = 1; i < list.size(); i++) {
            assertEquals("entry " + i, list.get(i - 1).getTime() - slot, list.get(i).getTime());
        }
    }

    /**
     * Loads one device's alarms, waits for the success callback and requires a single record, so
     * each device's list is checked before the next query runs.
     */
    private void loadLatestGasAlarms(String uid) {
        final List<List<AlarmRecord>> result = new ArrayList<>();
        new QueryAlarmRecord(mRig.context).loadLatestAlarmRecord(uid, 1, 20,
                new QueryAlarmRecord.QueryAlarmRecordListener() {
                    @Override
                    public void onQuerySuccess(String uid, List<AlarmRecord> alarmRecords) {
                        result.add(alarmRecords);
                    }

                    @Override
                    public void onQueryFailure(String uid, int errorCode) {
                        throw new AssertionError("queryAlarm failed: " + errorCode);
                    }
                });
        Rig.await("queryAlarm result for " + uid, () -> !result.isEmpty(), 20000);
        assertEquals(1, result.get(0).size());
    }
}
