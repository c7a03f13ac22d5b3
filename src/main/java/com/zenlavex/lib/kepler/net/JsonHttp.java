package com.zenlavex.lib.kepler.net;

import com.zenlavex.lib.kepler.util.LibLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP GET请求, 返回文本
 */
public class JsonHttp {
    private static final String TAG = JsonHttp.class.getSimpleName();
    private static final int TIMEOUT = 5 * 1000;

    /**
     * GET请求url, 返回去掉首尾空白的响应体.
     *
     * @throws IOException 网络错误或非2xx响应; 从不返回null.
     */
    public static String requestJsonData(String url) throws IOException {
        if (url == null) {
            throw new IOException("url is null");
        }
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(url.trim()).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setUseCaches(false);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP status " + code);
            }
            in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            String body = new String(out.toByteArray(), "UTF-8").trim();
            LibLog.d(TAG, "requestJsonData()-code:" + code + ",body:" + body);
            return body;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("request failed: " + e, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
