package com.zenlavex.lib.kepler.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5工具类
 */
public class MD5 {
    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    /**
     * 返回str的UTF-8字节的MD5(32位小写十六进制); null按空串处理.
     */
    public static String encryptMD5(String str) {
        if (str == null) {
            str = "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(str.getBytes(Charset.forName("UTF-8")));
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                out[i * 2] = HEX_CHARS[(digest[i] >> 4) & 0x0F];
                out[i * 2 + 1] = HEX_CHARS[digest[i] & 0x0F];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
