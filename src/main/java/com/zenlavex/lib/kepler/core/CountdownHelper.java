/*
 * Runs a countdown in seconds on a background thread and reports each tick and the end to a
 * listener through a Handler. start cancels any running countdown, stores the seconds and spawns a
 * thread. The thread posts a tick, sleeps one second and decrements the count until it reaches
 * zero, then posts finish. The Handler turns these into onCountdown and onCountdownFinish on its
 * Looper's thread. cancel zeroes the count, interrupts the thread and drops queued messages.
 */
package com.zenlavex.lib.kepler.core;

import android.os.Handler;
import android.os.Message;

public class CountdownHelper {
    private static final int INTERVAL_TIME = 1000;
    private static final int WHAT_COUNTDOWN_FINISH = 0;
    private static final int WHAT_COUNTDOWN = 1;

    private int mLastTime;
    private Thread mCountdownThread;
    private CountdownListener mCountdownListener;

    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread creating
     * this object, and listener calls arrive on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_COUNTDOWN_FINISH:
                    callBack();
                    break;

                case WHAT_COUNTDOWN:
                    // Reads mLastTime when the message is handled, not when it was posted;
                    // start(3) normally reports 3, 2, 1, then finish about three seconds in.
                    callBack(mLastTime);
                    break;
            }
        }
    };

    public void start(int time) {
        // Non-positive times are ignored and leave a running countdown untouched.
        if (time > 0) {
            cancel();
            mLastTime = time;
            doCountdown();
        }
    }

    public void cancel() {
        mLastTime = 0;
        if (mCountdownThread != null) {
            // Interrupting ends the sleep with InterruptedException, so a cancelled thread skips
            // its finish message.
            mCountdownThread.interrupt();
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    private void doCountdown() {
        mCountdownThread = new Thread() {
            @Override
            public void run() {
                try {
                    while (mLastTime > 0) {
                        sendCountdownMessage();
                        sleep(INTERVAL_TIME);
                        mLastTime--;
                    }
                    sendFinishMessage();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        mCountdownThread.start();
    }

    private void sendFinishMessage() {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(WHAT_COUNTDOWN_FINISH);
        }
    }

    private void sendCountdownMessage() {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(WHAT_COUNTDOWN);
        }
    }

    private void callBack() {
        if (mCountdownListener != null) {
            mCountdownListener.onCountdownFinish();
        }
    }

    private void callBack(int lastTime) {
        if (mCountdownListener != null) {
            mCountdownListener.onCountdown(lastTime);
        }
    }

    public void setCountdownListener(CountdownListener countdownListener) {
        this.mCountdownListener = countdownListener;
    }

    /**
     * 倒计时变化监听器。
     */
    public interface CountdownListener {

        /**
         * 倒计时
         *
         * @param lastTime 剩余秒数
         */
        void onCountdown(int lastTime);

        /**
         * 计时完成
         */
        void onCountdownFinish();
    }
}
