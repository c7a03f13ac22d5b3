/*
 * Thin facade over KeplerInfoDao for the stored kepler records: each instance method forwards to
 * one dao read or delete keyed by uid, while getKeplerStatus is static and does not use its
 * argument.
 */
package com.zenlavex.lib.kepler.model;

import android.content.Context;

import com.zenlavex.lib.kepler.bo.KeplerInfo;
import com.zenlavex.lib.kepler.dao.KeplerInfoDao;

import java.util.List;

public class KeplerManage {
    private KeplerInfoDao mKeplerInfoDao;

    public KeplerManage(Context context) {
        mKeplerInfoDao = new KeplerInfoDao(context);
    }

    /**
     * 获取所有的keplerinfo
     */
    public List<KeplerInfo> getAllKeplerInfos() {
        return mKeplerInfoDao.selKeplerInfos();
    }

    /**
     * 获取所有kepler的uid
     */
    public List<String> getAllUids() {
        return mKeplerInfoDao.selAllUids();
    }

    public KeplerInfo getKeplerInfo(String uid) {
        return mKeplerInfoDao.selKeplerInfo(uid);
    }

    /**
     * 删除多个
     */
    public void deleteKeplerInfos(List<String> uids) {
        mKeplerInfoDao.delKeplers(uids);
    }

    /**
     * 删除一个
     */
    public void deleteKeplerInfo(String uid) {
        mKeplerInfoDao.delKepler(uid);
    }

    /**
     * 获取kepler的在线状态,目前总是返回-1
     */
    public static int getKeplerStatus(String uid) {
        return -1;
    }


}
