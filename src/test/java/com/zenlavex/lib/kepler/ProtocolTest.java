/*
 * Checks the datagram format end to end without Rig: a ModifyName request is caught on a plain UDP
 * socket playing the cloud, its header fields and encrypted JSON body are checked byte by byte,
 * and a hand-built reply is sent back so NioReceiveThread can parse it and deliver the result to
 * the callback. A second test feeds JsonHelper a query reply whose Payload is accepted only when
 * its CRC matches. The layout throughout is: bytes 0–1 hd, 2–3 the total length, 4–5 the kind dk,
 * 6–9 the CRC32 of the body, 10–41 the 32-character session id, then the AES body.
 */
package com.zenlavex.lib.kepler;

import android.content.Context;

import com.zenlavex.kepler.StandIn;
import com.zenlavex.lib.kepler.core.AESCoder;
import com.zenlavex.lib.kepler.data.AppGlobal;
import com.zenlavex.lib.kepler.data.KeyCache;
import com.zenlavex.lib.kepler.model.unit.ModifyName;
import com.zenlavex.lib.kepler.net.JsonHelper;
import com.zenlavex.lib.kepler.net.KSocket;
import com.zenlavex.lib.kepler.net.NioReceiveThread;
import com.zenlavex.lib.kepler.util.AppTool;
import com.zenlavex.lib.kepler.util.StringUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The packet format: what CmdManage builds, the cloud reads, and NioReceiveThread parses back. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    private static final String KEY = "Ab3dEf6hIj9kLm2n";
    /**
     * 32 characters, the exact width of the session field at offsets 10 to 41.
     */
    private static final String SESSION = "S0123456789abcdefghijklmnopqrstu";
    private static final String UID = "4000303332353133";

    @Test
    public void requestBuiltByCmdManageIsAnsweredThroughTheReceiveThread() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandIn.setUpHost(context);
        KeyCache.saveKey(context, KEY);
        AppGlobal.setSessinoId(context, SESSION);
        try (DatagramSocket cloud = new DatagramSocket(new InetSocketAddress("127.0.0.1", 9999))) {
            cloud.setSoTimeout(5000);
            // The channel is created and registered before the receive thread starts on it, so the
            // reply has a reader when it arrives.
            DatagramChannel channel = KSocket.setSocket();
            KSocket.setSocketChannel(channel);
            new NioReceiveThread(context, channel).start();
            final int[] result = {Integer.MIN_VALUE};
            final String[] name = {null};
            new ModifyName() {
                @Override
                public void onModifyResult(String uid, int modifyErrorCode, String newName) {
                    result[0] = modifyErrorCode;
                    name[0] = newName;
                }
            }.modify(context, UID, "Hall");

            // 5120 bytes is room for the whole request; the copy below trims the buffer to the
            // length actually received.
            DatagramPacket packet = new DatagramPacket(new byte[5120], 5120);
            cloud.receive(packet);
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
            assertEquals("hd", StringUtil.bytesToString(data, 2, 0));
            // The length field counts the whole datagram, header included.
            assertEquals(data.length, StringUtil.byte2Int(data, 2));
            assertEquals("dk", StringUtil.bytesToString(data, 2, 4));
            assertEquals(SESSION, StringUtil.bytesToString(data, 32, 10));
            byte[] body = Arrays.copyOfRange(data, 42, data.length);
            // The CRC covers only the encrypted body and is compared as hex text.
            assertEquals(AppTool.getCrc32(body), StringUtil.bytesToHexString(data, 6, 4));
            JSONObject request = new JSONObject(
                    new String(AESCoder.decrypt(body, KEY, false), StandardCharsets.UTF_8));
            assertEquals("mn", request.getString("Cmd"));
            assertEquals(UID, request.getString("UID"));

            // The reply carries the request's Serial back, which is how the receive thread ties it
            // to the pending ModifyName; newName is echoed from the request.
            JSONObject reply = new JSONObject().put("Cmd", "mn")
                    .put("Serial", request.getInt("Serial")).put("Status", 0).put("UID", UID)
                    .put("newName", request.getString("newName"));
            byte[] out = frame(reply.toString(), SESSION);
            cloud.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));

            assertTrue(StandIn.waitFor(() -> result[0] != Integer.MIN_VALUE, 10000));
            assertEquals(0, result[0]);
            assertEquals("Hall", name[0]);
        }
    }

    @Test
    public void queryReplyIsDecryptedOnlyWhenItsCrcMatches() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String json = "{\"UID\":\"" + UID + "\",\"Status\":0}";
        // The Payload is the cipher as hex text, and CRC is taken over the cipher bytes, not the
        // JSON.
        byte[] cipher = AESCoder.encrypt(json.getBytes(StandardCharsets.UTF_8), null, true);
        JSONObject reply = new JSONObject().put("Protocoltype", "pk")
                .put("CRC", AppTool.getCrc32(cipher))
                .put("Payload", StringUtil.bytes2HexString(cipher));
        assertEquals(json, JsonHelper.parseBaseQueryJson(context, reply.toString()));

        // Only the CRC changes, to that of a one-byte array, and the same payload is now refused
        // with null.
        reply.put("CRC", AppTool.getCrc32(new byte[]{1}));
        assertNull(JsonHelper.parseBaseQueryJson(context, reply.toString()));
    }

    /** A dk reply as the cloud sends it: header, CRC of the encrypted body, session id, body. */
    private static byte[] frame(String json, String session) throws Exception {
        // The length written at offset 2 is out.length, header included, the same rule the request
        // test checks on the way out.
        byte[] body = AESCoder.encrypt(json.getBytes(StandardCharsets.UTF_8), KEY, false);
        byte[] out = new byte[42 + body.length];
        out[0] = 'h';
        out[1] = 'd';
        StringUtil.intTobyte(out, out.length, 2);
        out[4] = 'd';
        out[5] = 'k';
        System.arraycopy(StringUtil.hexStringToBytes(AppTool.getCrc32(body)), 0, out, 6, 4);
        System.arraycopy(session.getBytes(StandardCharsets.US_ASCII), 0, out, 10, 32);
        System.arraycopy(body, 0, out, 42, body.length);
        return out;
    }
}
