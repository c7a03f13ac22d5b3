package com.zenlavex.kepler.i;

import com.zenlavex.lib.kepler.bo.KeplerInfo;

import java.util.List;

/**
 * 切换Fragment的接口.
 */
public interface SwitchFragmentI {
    /**
     * 当前选中的KeplerInfo
     */
    public void setKeplerInfo(KeplerInfo info);

    /**
     * 搜索到Kepler后调用
     */
    public void onSearchKeplerInfos(List<KeplerInfo> infos);

    /**
     * 切换Fragment
     */
    public void switchToFragment(int fragmentFlag);
}
