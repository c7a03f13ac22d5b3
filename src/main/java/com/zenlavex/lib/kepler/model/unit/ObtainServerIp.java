/*
 * Fetches the server IP in an AsyncTask. The hex text from JsonHttp is turned into bytes, passed
 * through AESCoder.decrypt and parsed for its "ip" field. A non-empty result is saved to IpCache.
 * On any caught failure, or an empty value, the cached IP is used instead. serverIp then receives
 * the value on the main thread.
 */
package com.zenlavex.lib.kepler.model.unit;

import android.content.Context;
import android.os.AsyncTask;

import com.zenlavex.lib.kepler.core.AESCoder;
import com.zenlavex.lib.kepler.data.IpCache;
import com.zenlavex.lib.kepler.exception.DecryptException;
import com.zenlavex.lib.kepler.net.JsonHttp;
import com.zenlavex.lib.kepler.util.LibLog;
import com.zenlavex.lib.kepler.util.StringUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * 从服务器获取IP
 * </pre>
 */
public abstract class ObtainServerIp {
	private static final String TAG = ObtainServerIp.class.getSimpleName();

	/**
	 * <pre>
	 * 异步获取IP
	 * </pre>
	 */
	public void getServerIpAsync(final Context context) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String ip = null;
				try {
					String ipJson = JsonHttp
							.requestJsonData("http://server.example/kepler/getServer.action");
					byte[] ipJsonByte = AESCoder
							.decrypt(
									StringUtil.hexStringToBytes(ipJson), null, true);
					String decryptedJson = new String(ipJsonByte);
					ip = parseIp(decryptedJson);
					LibLog.i(TAG, "getServerIpAsync()-ipJson:" + decryptedJson
							+ ",ip:" + ip);
				} catch (DecryptException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The exceptions caught above only leave ip null, so every caught failure falls
				// through to the cache here.
				if (StringUtil.isEmpty(ip)) {
					ip = IpCache.getIp(context);
				} else {
					IpCache.saveIp(context, ip);
				}
				return ip;
			}

			@Override
			protected void onPostExecute(String ip) {
				serverIp(ip);
			}
		}.execute();

	}

	private String parseIp(String ipJson) throws JSONException {
		final JSONObject jsonObject = new JSONObject(ipJson);
		// A missing "ip" key throws JSONException, which the caller handles as a failure.
		return jsonObject.getString("ip");
	}

	/**
	 * Get ip result.
	 *
	 * @param ip 服务器IP.
	 */
	public abstract void serverIp(String ip);

}
