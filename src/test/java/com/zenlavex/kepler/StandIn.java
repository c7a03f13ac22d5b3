/*
 * Starts the KeplerStub program as a child Java process on loopback, drives and reads it over
 * HTTP, and plays the Android host around the app under Robolectric: a Wi-Fi or mobile network,
 * the top task, started services, window drawing and touch. The control, state and device helpers
 * work only after start has returned, because start returns only once the child prints its ready
 * line; close ends the child. newProcess clears the app's per-process statics and UDP socket so a
 * test begins as a fresh process, and setUpHost then saves the server address before the app sends
 * anything. waitFor is the pump tests poll with: it runs the paused main looper, draws a frame and
 * checks a condition until a wall-clock deadline.
 */
package com.zenlavex.kepler;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavex.lib.kepler.data.IpCache;
import com.zenlavex.lib.kepler.net.KSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: runs the stand-in (stubs/KeplerStub.java) as a process on 127.0.0.1 and plays the
 * host's part for the app under Robolectric (Wi-Fi on loopback, the server address in IpCache).
 */
public final class StandIn implements Closeable {
    /** The static fields the app fills once per process. */
    private static final String[] PROCESS_STATICS = {"lib.kepler.model.Search.sSearch",
            "lib.kepler.model.SearchDevice.sSearchDevice", "lib.kepler.model.CheckOnline.sCheckOnline",
            "lib.kepler.model.unit.ConcentrationReport.sConcentrationAlarm",
            "lib.kepler.model.unit.BatteryReport.sLowBattery", "lib.kepler.model.unit.Countdown.sCountdown",
            "lib.kepler.model.NetChangeHelper.sCheckNetChangeHelper",
            "lib.kepler.model.ScreenChangeHelper.sScreenChangeHelper",
            "kepler.notification.NotificationHelper.sNotificationHelper",
            "lib.kepler.data.DBHelper.helper", "lib.kepler.core.LogcatHelper.sInstance",
            "lib.kepler.data.AppGlobal.sessionId", "kepler.util.ToastUtil.toast"};

    private final Process mProcess;

    /**
     * Private, so every instance comes from start and wraps a process that has already reported
     * ready.
     */
    private StandIn(Process process) {
        mProcess = process;
    }

    /** Starts the stand-in with the given arguments and waits until it has bound its sockets. */
    public static StandIn start(String... args) throws IOException, InterruptedException {
        // Uses the running JVM's own java binary and launches the source file directly, with no
        // separate compile step; the path is relative to the working directory, so the tests must
        // run from the project root.
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("stubs/KeplerStub.java");
        Collections.addAll(command, args);
        // Standard error is merged into standard output, so the one drain thread sees both streams
        // and the child never stalls on an unread error pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        final CountDownLatch ready = new CountDownLatch(1);
        // Reads every line for the child's whole life, not just until ready, so the output pipe
        // never fills and blocks the child; each line is echoed with a prefix into the test log.
        Thread drain = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        System.out.println("[stand-in] " + line);
                        // A substring match on any line; the latch opens on the first match and
                        // later matches change nothing.
                        if (line.contains("KeplerStub ready")) {
                            ready.countDown();
                        }
                    }
                } catch (IOException ignored) {
                }
            }
        });
        // Daemon, so a child that never closes its output cannot keep the test JVM alive.
        drain.setDaemon(true);
        drain.start();
        // With no ready line within 60 s the child is killed and start throws, so no StandIn ever
        // wraps a process that did not come up.
        if (!ready.await(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IOException("the stand-in did not start");
        }
        return new StandIn(process);
    }

    @Override
    public void close() {
        // Asks for a normal exit first and allows 10 s before forcing it, then waits again, so
        // close returns only after the child is gone unless the thread is interrupted.
        mProcess.destroy();
        try {
            if (!mProcess.waitFor(10, TimeUnit.SECONDS)) {
                mProcess.destroyForcibly().waitFor();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; in this case the child may still be running.
            Thread.currentThread().interrupt();
        }
    }

    /** GET on the stand-in's control path, e.g. "/stub/reading?uid=…&gas=7&co=0"; returns the body. */
    public static String control(String pathAndQuery) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1"
                + pathAndQuery).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        // HttpURLConnection throws an IOException here for an error status, so a refused control
        // request fails the caller rather than returning an error body.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // The body is gathered as raw bytes and decoded once at the end, so a multibyte UTF-8
            // character split across two reads still decodes correctly.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Runs whether reading succeeded or threw.
            connection.disconnect();
        }
    }

    /** The stand-in's state (/stub/state): its devices, accounts and the commands it received. */
    public static JSONObject state() {
        try {
            // Checked errors are rethrown unchecked so callers, such as waitFor conditions written
            // as lambdas, need no throws clause.
            return new JSONObject(control("/stub/state"));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stand-in's device with that uid, as state() lists it. */
    public static JSONObject device(String uid) {
        // A linear scan over the devices array; the first device whose uid matches is returned,
        // and no match fails the test with an AssertionError naming the uid.
        JSONArray devices = state().optJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (uid.equals(devices.optJSONObject(i).optString("uid"))) {
                return devices.optJSONObject(i);
            }
        }
        throw new AssertionError("the stand-in has no device " + uid);
    }

    /**
     * The host's part: a connected Wi-Fi on loopback (DhcpInfo 127.0.0.1/32, so the broadcast
     * address is 127.0.0.1), the app as the top task, and the server address saved before
     * anything is sent.
     */
    public static void setUpHost(Context context) {
        // Saved first, so the server address is in place before any app code that runs afterwards
        // sends.
        IpCache.saveIp(context, "127.0.0.1");
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.ipAddress = 0x0100007F;
        dhcpInfo.netmask = 0xFFFFFFFF;
        shadowOf(wifiManager).setDhcpInfo(dhcpInfo);
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected, available Wi-Fi network, registered both as the active network and as the
        // TYPE_WIFI entry so either kind of lookup sees Wi-Fi.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivityManager).setActiveNetworkInfo(wifi);
        shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // A single running task whose top activity is the app's MainActivity, so a running-tasks
        // query reports the app in front.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.zenlavex.kepler", "com.zenlavex.kepler.MainActivity");
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setTasks(Collections.singletonList(task));
    }

    /** The host's part: the phone leaves Wi-Fi and is on mobile data. */
    public static void onMobileData(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network changes; the TYPE_WIFI entry set by setUpHost stays as it was.
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /**
     * The host's part for services: runs each service that the app has asked to start (Robolectric
     * only records the request). Returns the last one started, or null.
     */
    public static Service runStartedServices(Context context) throws ClassNotFoundException {
        // Each call pops one recorded start request, so the loop also runs services that a service
        // started during its own create or start, and ends when the queue is empty.
        Service last = null;
        Intent intent;
        while ((intent = shadowOf((Application) context.getApplicationContext())
                .getNextStartedService()) != null) {
            // The service class is loaded by name from the intent's explicit component and must
            // extend Service.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            // Runs onCreate and then onStartCommand with flags 0 and start id 1, so every service
            // run here sees start id 1.
            last = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        }
        return last;
    }

    /**
     * The host's display: draws every window once, as a device does for each frame, so that
     * views that animate in computeScroll (the drag layouts) move on. Robolectric draws nothing.
     */
    public static void drawFrame() {
        // Zero-sized windows are skipped because Bitmap.createBitmap rejects a zero width or
        // height; ALPHA_8 is the smallest config, and the pixels are thrown away since only the
        // draw pass matters.
        for (View view : windows()) {
            if (view.getWidth() > 0 && view.getHeight() > 0) {
                view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                        Bitmap.Config.ALPHA_8)));
            }
        }
    }

    /** A horizontal drag in steps of 8 px every 16 ms, through the activity's window. */
    public static void drag(Activity activity, int fromX, int y, int toX) {
        // All events share one down time, and their event times advance 16 ms apart from it.
        long down = SystemClock.uptimeMillis();
        touch(activity, down, down, MotionEvent.ACTION_DOWN, fromX, y);
        // For fromX 100 and toX 130: DOWN at 100, MOVEs at 108, 116 and 124 (132 is past the end),
        // then UP at 130 at down + 64 ms. When fromX equals toX, no MOVE is sent and UP follows
        // DOWN at down + 16 ms.
        int step = toX > fromX ? 8 : -8;
        long time = down;
        for (int x = fromX + step; step > 0 ? x < toX : x > toX; x += step) {
            time += 16;
            touch(activity, down, time, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(activity, down, time + 16, MotionEvent.ACTION_UP, toX, y);
    }

    /**
     * Builds one event with meta state 0, dispatches it from the activity's decor view as the
     * window would, and recycles it afterwards.
     */
    public static void touch(Activity activity, long down, long time, int action, int x, int y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** The root view of every window the app has open: activities, popups, toasts. */
    public static List<View> windows() {
        try {
            // WindowManagerGlobal's private list of root views is read by reflection and copied
            // into a new list, so callers iterate a snapshot.
            Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
            views.setAccessible(true);
            List<View> roots = new ArrayList<View>();
            for (Object root : (List<?>) views.get(WindowManagerGlobal.getInstance())) {
                roots.add((View) root);
            }
            return roots;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The host starts each test's app as a new process would start: Robolectric keeps the app's
     * classes from one test to the next, and with them the singletons that hold an earlier test's
     * context, database and receivers, and the UDP socket that the earlier receive thread reads.
     */
    public static void newProcess() throws Exception {
        // Each entry is "package.Class.field" relative to com.zenlavex., split at the last dot:
        // "lib.kepler.data.AppGlobal.sessionId" gives class com.zenlavex.lib.kepler.data.AppGlobal
        // and field sessionId. Every entry must name a static field of reference type, because
        // setting a primitive to null throws.
        for (String name : PROCESS_STATICS) {
            int dot = name.lastIndexOf('.');
            Field field = Class.forName("com.zenlavex." + name.substring(0, dot))
                    .getDeclaredField(name.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
        // The socket is handled after the statics are cleared.
        endAppSocket();
    }

    /**
     * Closes the app's UDP socket, if it has one (the earlier receive thread then waits on
     * nothing), and parks an open, unbound one in KSocket: a send still in flight then goes out
     * from a port of its own instead of KSocket binding 9999 and keeping the next test's stand-in
     * off it. The next service or Rig uses it.
     */
    public static void endAppSocket() throws Exception {
        // KSocket's static receive channel is read by reflection.
        Field field = KSocket.class.getDeclaredField("sReceiveChannel");
        field.setAccessible(true);
        DatagramChannel channel = (DatagramChannel) field.get(null);
        // With no channel there is nothing to end, and KSocket is given no parked channel.
        if (channel != null) {
            channel.close();
            // The parked channel is open but unbound, non-blocking and broadcast-enabled, and it
            // is handed over through KSocket.setSocketChannel.
            DatagramChannel parked = DatagramChannel.open();
            parked.configureBlocking(false);
            parked.socket().setBroadcast(true);
            KSocket.setSocketChannel(parked);
        }
    }

    /** The text of the latest toast (ToastUtil shows its text in a TextView of its own). */
    public static String latestToast() {
        // Null when no toast has been shown; otherwise the toast's view must be a TextView, as
        // ToastUtil makes it.
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView()).getText().toString();
    }

    /**
     * Runs the main looper, moving the (paused) clock on with real time, until the condition holds
     * or the time is up: delayed messages and network replies then come in their real order.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        // Each pass idles 50 ms of paused looper time, draws a frame, checks the condition and
        // then sleeps 50 ms of real time, so the two clocks move on at about the same rate. The
        // condition is checked at least once even when millis is 0; with millis 500 there are
        // about ten passes at most. waitFor(() -> false, n) acts as a plain n-ms pump.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawFrame();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the wait reports failure.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
