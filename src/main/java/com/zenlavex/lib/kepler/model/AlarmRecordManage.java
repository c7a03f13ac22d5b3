/*
 * Thin facade over AlarmRecordDao: each method forwards to exactly one DAO call and adds only the
 * fixed gas type or read status that the DAO needs. Callers can save single records or lists,
 * query by device uid, for all devices, or by uid plus GasType, mark one record read, and count
 * unread records. It holds no state beyond the DAO built from the constructor's context, so
 * results and threading behaviour are those of the DAO.
 */
package com.zenlavex.lib.kepler.model;

import android.content.Context;

import com.zenlavex.lib.kepler.bo.AlarmRecord;
import com.zenlavex.lib.kepler.constant.GasType;
import com.zenlavex.lib.kepler.constant.ReadStatus;
import com.zenlavex.lib.kepler.dao.AlarmRecordDao;

import java.util.List;

public class AlarmRecordManage {

    private final AlarmRecordDao mAlarmRecordDao;

    /**
     * One DAO per instance; building it is the only work the constructor does.
     */
    public AlarmRecordManage(Context context) {
        mAlarmRecordDao = new AlarmRecordDao(context);
    }

    /**
     * 保存一条告警记录到数据库.
     *
     * @param alarmRecord the alarm record
     */
    public void saveAlarmRecord(AlarmRecord alarmRecord) {
        mAlarmRecordDao.insAlarmRecord(alarmRecord);
    }

    /**
     * 保存一个告警记录集合到数据库.
     *
     * @param alarmRecords the alarm records
     */
    public void saveAlarmRecords(List<AlarmRecord> alarmRecords) {
        mAlarmRecordDao.insAlarmRecords(alarmRecords);
    }

    /**
     * 从数据库中获取指定设备的告警记录.
     *
     * @param uid the uid
     * @return the alarm records
     */
    public List<AlarmRecord> getAlarmRecords(String uid) {
        return mAlarmRecordDao.selAlarmRecords(uid);
    }

    /**
     * 从数据库中获取所有告警记录.
     *
     * @return the alarm records
     */
    public List<AlarmRecord> getAllAlarmRecords() {
        return mAlarmRecordDao.selAllAlarmRecords();
    }


    /**
     * 获取一氧化碳告警记录.
     *
     * @param uid the uid
     * @return the co alarm records
     */
    public List<AlarmRecord> getCoAlarmRecords(String uid) {
        // Same as getAlarmRecords(uid) but narrowed to GasType.CO; getGasAlarmRecords does the
        // same with GasType.GAS.
        return mAlarmRecordDao.selAlarmRecords(uid, GasType.CO);
    }

    /**
     * 获取可燃气告警记录.
     *
     * @param uid the uid
     * @return the gas alarm records
     */
    public List<AlarmRecord> getGasAlarmRecords(String uid) {
        return mAlarmRecordDao.selAlarmRecords(uid, GasType.GAS);
    }


    /**
     * 标记为已读.
     *
     * @param uid        the uid
     * @param alarmTime  the alarm time
     * @param alarmCause the alarm cause
     */
    public void setRead(String uid, long alarmTime, int alarmCause) {
        // The record is identified to the DAO by uid, alarmTime and alarmCause together.
        // ReadStatus.READ is the only status this class ever writes.
        mAlarmRecordDao.updRead(uid, alarmTime, alarmCause, ReadStatus.READ);
    }

    /**
     * 查询未读的个数.
     *
     * @return the not read alarm count
     */
    public int getNotReadAlarmCount() {
        // Counts unread records across all devices; the overload below limits the count to one
        // uid.
        return mAlarmRecordDao.selNotReadCount();
    }

    /**
     * 查询未读的个数.
     *
     * @return the not read alarm count
     */
    public int getNotReadAlarmCount(String uid) {
        return mAlarmRecordDao.selNotReadCount(uid);
    }
}
