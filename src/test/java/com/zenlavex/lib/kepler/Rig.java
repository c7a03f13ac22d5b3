package com.zenlavex.lib.kepler;

import android.content.Context;

import com.zenlavex.kepler.StandIn;
import com.zenlavex.lib.kepler.bo.KeplerInfo;
import com.zenlavex.lib.kepler.dao.KeplerInfoDao;
import com.zenlavex.lib.kepler.data.KStatus;
import com.zenlavex.lib.kepler.model.LoginKepler;
import com.zenlavex.lib.kepler.net.KSocket;
import com.zenlavex.lib.kepler.net.NioReceiveThread;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * One test's world: the library's process-wide singletons cleared (the JVM outlives a test's
 * Robolectric application), the stand-in started with the given devices, the host's Wi-Fi set, and
 * the socket and receive thread started as KService.initKepler/onStartCommand start them.
 */
final class Rig implements Closeable {
    final Context context = RuntimeEnvironment.getApplication();
    private final StandIn mStandIn;
    private final DatagramChannel mChannel;

    private Rig(String... standInArgs) throws Exception {
        StandIn.newProcess();
        // -Drig.log=true: the library's LibLog lines go to the test's output file too.
        if (Boolean.getBoolean("rig.log")) {
            ShadowLog.stream = System.out;
        }
        mStandIn = StandIn.start(standInArgs);
        StandIn.setUpHost(context);
        KStatus.setKeyStatus(context, 0);
        mChannel = KSocket.setSocket();
        new NioReceiveThread(context, mChannel).start();
        KSocket.setSocketChannel(mChannel);
    }

    static Rig start(String... standInArgs) throws Exception {
        return new Rig(standInArgs);
    }

    /** The app's UDP address, once its channel has sent (and so bound a port). */
    InetSocketAddress appAddress() throws IOException {
        return new InetSocketAddress("127.0.0.1", ((InetSocketAddress) mChannel.getLocalAddress()).getPort());
    }

    /** Closes this test's channel and, as a process end would, the app's socket (StandIn.endAppSocket). */
    @Override
    public void close() {
        try {
            mChannel.close();
            StandIn.endAppSocket();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            mStandIn.close();
        }
    }

    /** Stores a device as an earlier bind left it: uid and the device's password. */
    void store(String... uids) throws Exception {
        for (String uid : uids) {
            KeplerInfo keplerInfo = new KeplerInfo();
            keplerInfo.setUid(uid);
            keplerInfo.setPassword(StandIn.device(uid).getString("password"));
            new KeplerInfoDao(context).insKeplerInfo(keplerInfo);
        }
    }

    /** LoginKepler.login() over the stored devices, as KeplerService does on start. */
    List<KeplerInfo> login() {
        final List<List<KeplerInfo>> result = new ArrayList<>();
        LoginKepler loginKepler = new LoginKepler(context);
        loginKepler.setOnLoginListener(new LoginKepler.LoginListener() {
            @Override
            public void onLoginSuccess(List<KeplerInfo> keplerInfos) {
                result.add(keplerInfos);
            }

            @Override
            public void onKeplerEmpty() {
            }

            @Override
            public void onLoginFinish() {
            }
        });
        loginKepler.login();
        await("login finished", () -> !result.isEmpty(), 15000);
        return result.get(0);
    }

    static void await(String what, BooleanSupplier condition, long millis) {
        assertTrue("timed out waiting for: " + what, StandIn.waitFor(condition, millis));
    }

    /** The commands the stand-in has received, oldest first, joined by spaces. */
    static String commands() throws Exception {
        JSONArray commands = StandIn.state().getJSONArray("commands");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < commands.length(); i++) {
            sb.append(i == 0 ? "" : " ").append(commands.getString(i));
        }
        return sb.toString();
    }

    /** await() on the stand-in's state; control errors count as "not yet". */
    static void awaitStandIn(String what, StateCheck check, long millis) {
        await(what, () -> {
            try {
                return check.test();
            } catch (Exception e) {
                return false;
            }
        }, millis);
    }

    interface StateCheck {
        boolean test() throws Exception;
    }
}
