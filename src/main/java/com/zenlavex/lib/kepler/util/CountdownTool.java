/*
 * Returns the seconds left in a countdown, with a floor of zero.
 */
package com.zenlavex.lib.kepler.util;

/**
 * 倒计时工具类.
 */
public class CountdownTool {

    /**
     * 获取剩余时间  (当前执行设置的时间戳＋倒计时时长－当前系统时间戳 ＞0)
     *
     * @param actionTime
     * @param countdowm
     * @return
     */
    public static int getLastTime(long actionTime, int countdowm) {

        // actionTime is compared with epoch seconds. For example, actionTime 1000, countdown 60
        // and a current time of 1030 s give 30.
        int lastTime = (int) (actionTime + countdowm - System.currentTimeMillis() / 1000);
        if (lastTime <= 0) {
            lastTime = 0;
        }
        return lastTime;
    }
}
