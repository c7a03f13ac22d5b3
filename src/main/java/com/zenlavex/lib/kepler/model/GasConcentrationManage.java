/*
 * Turns the gas readings that GasConcentrationDao stores per uid into chart series and averages.
 * The 24-hour and 30-day getters read rows from the dao and pass them to getTimeGasConcentration,
 * which fills missing time slots with placeholder entries from addGasConcentration, so the list
 * runs newest first with one entry per hour or per day. The day averages start at local midnight,
 * taken from getStartTime. The month averages reuse the padded 30-day series, and both kinds
 * average only positive values.
 */
package com.zenlavex.lib.kepler.model;

import android.content.Context;

import com.zenlavex.lib.kepler.bo.GasConcentration;
import com.zenlavex.lib.kepler.constant.Constant;
import com.zenlavex.lib.kepler.constant.GasType;
import com.zenlavex.lib.kepler.constant.TimeType;
import com.zenlavex.lib.kepler.dao.GasConcentrationDao;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GasConcentrationManage {
    private final GasConcentrationDao mGasConcentrationDao;

    public GasConcentrationManage(Context context) {
        mGasConcentrationDao = new GasConcentrationDao(context);
    }

    /**
     * 查询24小时的甲醛
     */
    public List<GasConcentration> get24HourGasConcentrations(String uid) {
        List<GasConcentration> gasConcentrations = mGasConcentrationDao.selHourGasConcentration(uid);
        return getTimeGasConcentration(uid, gasConcentrations, TimeType.HOUR);
    }

    /**
     * 查询30天的甲醛
     */
    public List<GasConcentration> get30DayGasConcentrations(String uid) {
        List<GasConcentration> gasConcentrations = mGasConcentrationDao.selDayGasConcentration(uid);
        return getTimeGasConcentration(uid, gasConcentrations, TimeType.DAY);
    }

    /**
     * 查最新的甲醛
     */
    public List<GasConcentration> getLatestGasConcentrations() {
        return mGasConcentrationDao.selLatestGasConcentration();
    }

    public GasConcentration getNowGasConcentration(String uid) {
        return mGasConcentrationDao.selLatestGasConcentration(uid);
    }

    /**
     * 按时间类型补齐缺失的时间点,返回最新的hourCount条数据
     */
    public List<GasConcentration> getTimeGasConcentration(String uid, List<GasConcentration> gasConcentrations, int timeType) {
        // Times are whole seconds, the unit GasConcentration.getTime() must also use for the slot
        // arithmetic below to line up.
        long curTime = System.currentTimeMillis() / 1000;
        int hourCount = Constant.GAS_HOUR_COUNT;// 1小时一个值,显示24小时
        int oneTime = 3600;// 一小时;
        // Any timeType other than TimeType.DAY falls back to hourly slots.
        if (timeType == TimeType.DAY) {
            hourCount = Constant.GAS_DAY_COUNT;// 30天
            oneTime = 24 * 3600;// 1天
        }
        // With no rows, the result is hourCount placeholders that step back one slot each from
        // now. A non-null empty list that is passed in is filled in place and returned.
        if (gasConcentrations == null || gasConcentrations.size() == 0) {
            if (gasConcentrations == null) {
                gasConcentrations = new ArrayList<>();
            }
            for (int i = 0; i < hourCount; i++) {
                gasConcentrations.add(addGasConcentration(uid, curTime - i * oneTime, timeType));
            }
            return gasConcentrations;
        }
        int count = gasConcentrations.size();
        GasConcentration gasConcentration = gasConcentrations.get(0);
        long dbCurTime = gasConcentration.getTime();// 查出来最新一条相对于当前的时间
        // Whole slots between the newest row and now, truncated: with oneTime 3600, a row 7300 s
        // old gives 2, so placeholders at +3600 and +7200 are added and the 100 s remainder is
        // dropped.
        long dHour = (curTime - dbCurTime) / oneTime;// 相对于当前时间的小时
        // Each placeholder is inserted at index 0, oldest first, so the list stays newest first.
        // dbCurTime ends as the last one inserted, which is dbCurTime + dHour * oneTime.
        if (dHour > 0) {
            for (int i = 0; i < dHour; i++) {
                long time = dbCurTime + (i + 1) * oneTime;
                gasConcentrations.add(0, addGasConcentration(uid, time, timeType));
                if (i == dHour - 1) {
                    dbCurTime = time;
                }
            }
            count = gasConcentrations.size();
        }
        // The list is treated as newest first, so its last entry is the oldest row.
        long dbLastTime = gasConcentrations.get(count - 1).getTime();// 查出来最后一条的时间
        // Returns the list unchanged when it already spans hourCount slots and holds at least that
        // many entries; such a list may be longer than hourCount.
        if ((dbCurTime - hourCount * oneTime) >= dbLastTime && count >= hourCount) {// 满足24个小时的数据返回
            return gasConcentrations;
        }
        // Counts the placeholders to append past the oldest row so the span reaches hourCount - 1
        // slots. With hourCount 24 and 10 slots between newest and oldest, 13 are added; a span
        // already that long gives zero or less, so the loop is skipped.
        int loseOldTimeCount = hourCount - (int) ((dbCurTime - dbLastTime) / oneTime) - 1;
        for (int i = 0; i < loseOldTimeCount; i++) {
            long time = dbLastTime - (i + 1) * oneTime;
            gasConcentrations.add(addGasConcentration(uid, time, timeType));
            if (i == loseOldTimeCount - 1) {
                dbLastTime = time;
            }
        }
        count = gasConcentrations.size();
        // Rebuilds the list when it is still shorter than hourCount, which means slots inside the
        // span are missing, or when the newest entry lies more than count slots after the oldest.
        if (count < hourCount || dbCurTime > gasConcentrations.get(count - 1).getTime() + count * oneTime) {
            List<GasConcentration> gasList = new ArrayList<>();
            long preTime = 0;
            for (int i = 0; i < count; i++) {
                GasConcentration gas = gasConcentrations.get(i);
                long gasTime = gas.getTime();
                if (i == 0) {
                    preTime = gasTime;
                } else {
                    // A gap of dCount slots adds dCount - 1 placeholders before this row. The gap
                    // is rounded to the nearest slot: 1.5 slots give 2 and one placeholder.
                    int dCount = (int) Math.round((preTime - gasTime) / (double) oneTime);
                    if (dCount > 1) {
                        for (int j = 1; j < dCount; j++) {
                            gasList.add(addGasConcentration(uid, preTime - j * oneTime, timeType));
                        }
                    }
                    // preTime moves by whole slots instead of to gasTime, also when no slot is
                    // skipped (dCount 0 or 1), so later placeholders stay on the slot grid of the
                    // newest entry.
                    preTime = preTime - dCount * oneTime;
                }
                gasList.add(gas);
            }
            // Keeps the newest hourCount entries as a view of gasList. Each slot of the span,
            // which the old end's placeholders make at least hourCount - 1 slots wide, has an
            // entry, so gasList holds at least hourCount.
            gasConcentrations = gasList.subList(0, Math.min(hourCount, gasList.size()));
        }
        return gasConcentrations;
    }

    /**
     * Builds an unsaved placeholder for one time slot, with both the gas and the CO value set to
     * Constant.GAS_CO_VALUE_EMPTY.
     */
    private GasConcentration addGasConcentration(String uid, long time, int timeType) {
        GasConcentration gasConcentration = new GasConcentration();
        gasConcentration.setUid(uid);
        gasConcentration.setTime(time);
        gasConcentration.setTimeType(timeType);
        gasConcentration.setCoValue(Constant.GAS_CO_VALUE_EMPTY);
        gasConcentration.setGasValue(Constant.GAS_CO_VALUE_EMPTY);
        return gasConcentration;
    }

    /**
     * 获取当天甲醛平均值
     */
    public int getGasNowAverage(String uid) {
        return getNowAverage(uid, GasType.GAS);
    }

    /**
     * 获取当天CO平均值
     */
    public int getCoNowAverage(String uid) {
        return getNowAverage(uid, GasType.CO);
    }

    /**
     * 获取当天甲醛和CO平均值
     */
    public int[] getGasAndCoDayAverage(String uid) {
        // Returns the dao's array as it comes, for the period that starts at local midnight.
        long startTime = getStartTime();
        return mGasConcentrationDao.selCurrentDayAverage(uid, startTime);
    }

    /**
     * Any gasType other than GasType.GAS is read as CO.
     */
    private int getNowAverage(String uid, int gasType) {
        long startTime = getStartTime();
        int value = 0;
        if (gasType == GasType.GAS) {
            value = mGasConcentrationDao.selCurrentDayGasAverage(uid, startTime);
        } else {
            value = mGasConcentrationDao.selCurrentDayCoAverage(uid, startTime);
        }
        return value;
    }

    /**
     * Gives the epoch second of today's local midnight by subtracting the elapsed hours, minutes
     * and seconds from now: at 14:05:30 that is now minus 50730.
     */
    private long getStartTime() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        long curTime = System.currentTimeMillis() / 1000;
        return curTime - hour * 60 * 60 - minute * 60 - second;
    }

    /**
     * 根据时间查询数据库取当天甲醛值,取平均值
     */
    public int getGasDayAverage(String uid) {
        return getDayAverage(uid, GasType.GAS);
    }

    /**
     * 根据时间查询数据库取当天CO值,取平均值
     */
    public int getCoDayAverage(String uid) {
        return getDayAverage(uid, GasType.CO);
    }

    /**
     * 根据时间查询30天的CO月均值
     */
    public int getCoMonthAverage(String uid) {
        return getMonthAverage(uid, GasType.CO);
    }

    /**
     * 根据时间查询30天的甲醛月均值
     */
    public int getGasMonthAverage(String uid) {
        return getMonthAverage(uid, GasType.GAS);
    }

    /**
     * Averages the padded 30-day series, counting only positive values. Integer division
     * truncates, so 10 and 11 give 10, and a series with no positive value gives 0.
     */
    private int getMonthAverage(String uid, int gasType) {
        List<GasConcentration> gasConcentrations = get30DayGasConcentrations(uid);
        if (gasConcentrations == null || gasConcentrations.size() <= 0) {
            return 0;
        }
        int count = 0;
        int sumValue = 0;
        for (GasConcentration gasConcentration : gasConcentrations) {
            int value = 0;
            if (gasType == GasType.CO) {
                value = gasConcentration.getCoValue();
            } else {
                value = gasConcentration.getGasValue();
            }
            if (value > 0) {
                count++;
                sumValue += value;
            }
        }
        if (count > 0) {
            return sumValue / count;
        }
        return 0;
    }

    /**
     * Same rule as getMonthAverage, applied without padding to the raw values the dao returns
     * since local midnight.
     */
    private int getDayAverage(String uid, int gasType) {
        long startTime = getStartTime();
        List<Integer> gasValues = null;
        if (gasType == GasType.GAS) {
            gasValues = mGasConcentrationDao.selDayGas(uid, startTime);
        } else {
            gasValues = mGasConcentrationDao.selDayCo(uid, startTime);
        }
        if (gasValues == null || gasValues.size() <= 0) {
            return 0;
        }
        int sumValue = 0;
        int count = 0;
        for (int gasValue : gasValues) {
            if (gasValue > 0) {
                sumValue += gasValue;
                count++;
            }
        }
        if (count > 0) {
            return sumValue / count;
        }
        return 0;
    }
}
