package com.zenlavex.lib.kepler.core;

import android.content.Context;
import android.os.Build;

import com.zenlavex.lib.kepler.util.LibLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 将本进程的logcat输出保存到文件(files/log/目录下)
 */
public class LogcatHelper {
    private static final String TAG = LogcatHelper.class.getSimpleName();
    private static final String LOG_DIR = "log";
    private static LogcatHelper sInstance = null;
    private final File mLogDir;
    private final int mPid;
    private LogDumper mLogDumper = null;

    private LogcatHelper(Context context) {
        File dir = null;
        try {
            dir = new File(context.getApplicationContext().getFilesDir(), LOG_DIR);
        } catch (Exception e) {
            LibLog.e(TAG, "LogcatHelper()-" + e);
        }
        mLogDir = dir;
        mPid = android.os.Process.myPid();
    }

    public static synchronized LogcatHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LogcatHelper(context);
        }
        return sInstance;
    }

    /**
     * 开始保存logcat; 不抛出异常.
     */
    public synchronized void start() {
        try {
            if (mLogDumper != null && mLogDumper.isAlive()) {
                return;
            }
            if (mLogDir == null) {
                return;
            }
            if (!mLogDir.exists() && !mLogDir.mkdirs()) {
                LibLog.e(TAG, "start()-mkdirs failed");
                return;
            }
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            File file = new File(mLogDir, "logcat-" + date + ".log");
            mLogDumper = new LogDumper(file, mPid);
            mLogDumper.start();
        } catch (Throwable e) {
            LibLog.e(TAG, "start()-" + e);
            mLogDumper = null;
        }
    }

    /**
     * 停止保存logcat.
     */
    public synchronized void stop() {
        try {
            if (mLogDumper != null) {
                mLogDumper.stopLogs();
            }
        } catch (Throwable e) {
            LibLog.e(TAG, "stop()-" + e);
        }
        mLogDumper = null;
    }

    private static class LogDumper extends Thread {
        private final File mFile;
        private final String mPid;
        private volatile boolean mRunning = true;
        private volatile java.lang.Process mLogcatProc;

        LogDumper(File file, int pid) {
            super("LogcatHelper");
            setDaemon(true);
            mFile = file;
            mPid = String.valueOf(pid);
        }

        void stopLogs() {
            mRunning = false;
            java.lang.Process proc = mLogcatProc;
            if (proc != null) {
                proc.destroy();
            }
            interrupt();
        }

        @Override
        public void run() {
            BufferedReader reader = null;
            FileOutputStream out = null;
            try {
                String[] command;
                boolean filterByPid = Build.VERSION.SDK_INT < 24;
                if (filterByPid) {
                    command = new String[] { "logcat", "-v", "time" };
                } else {
                    command = new String[] { "logcat", "-v", "time", "--pid=" + mPid };
                }
                mLogcatProc = Runtime.getRuntime().exec(command);
                if (!mRunning) {
                    mLogcatProc.destroy();
                    return;
                }
                reader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()), 1024);
                out = new FileOutputStream(mFile, true);
                String line;
                while (mRunning && (line = reader.readLine()) != null) {
                    if (filterByPid && !line.contains("(" + mPid + ")")
                            && !line.contains("( " + mPid + ")")) {
                        continue;
                    }
                    out.write((line + "\n").getBytes("UTF-8"));
                }
            } catch (Throwable e) {
                // 所有异常均忽略
            } finally {
                java.lang.Process proc = mLogcatProc;
                if (proc != null) {
                    try {
                        proc.destroy();
                    } catch (Throwable e) {
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Throwable e) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (Throwable e) {
                    }
                }
            }
        }
    }
}
