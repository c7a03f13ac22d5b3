package com.zenlavex.lib.kepler.core;

import com.zenlavex.lib.kepler.exception.DecryptException;
import com.zenlavex.lib.kepler.exception.EncryptException;

import java.nio.charset.Charset;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密(AES/ECB/PKCS5Padding)
 */
public class AESCoder {
    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final int KEY_LENGTH = 16;
    /**
     * 内置的pk密钥
     */
    private static final String PK = "ZenlavexKeplerPk";

    /**
     * 加密.
     *
     * @param data  明文
     * @param key   会话密钥(usePk为true时忽略)
     * @param usePk 是否使用内置pk密钥
     * @return 密文
     * @throws EncryptException 加密失败
     */
    public static byte[] encrypt(byte[] data, String key, boolean usePk) throws EncryptException {
        if (data == null) {
            throw new EncryptException("data is null");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKeySpec(key, usePk));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new EncryptException("encrypt failed: " + e);
        }
    }

    /**
     * 解密.
     *
     * @param data  密文
     * @param key   会话密钥(usePk为true时忽略)
     * @param usePk 是否使用内置pk密钥
     * @return 明文
     * @throws DecryptException 解密失败或data为null
     */
    public static byte[] decrypt(byte[] data, String key, boolean usePk) throws DecryptException {
        if (data == null) {
            throw new DecryptException("data is null");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKeySpec(key, usePk));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new DecryptException("decrypt failed: " + e);
        }
    }

    /**
     * 取密钥字符串UTF-8字节的前16字节(不足16字节时补0).
     */
    private static SecretKeySpec getKeySpec(String key, boolean usePk) {
        String keyString = usePk ? PK : key;
        if (keyString == null || keyString.length() == 0) {
            throw new IllegalArgumentException("key is empty");
        }
        byte[] keyBytes = Arrays.copyOf(keyString.getBytes(Charset.forName("UTF-8")), KEY_LENGTH);
        return new SecretKeySpec(keyBytes, ALGORITHM);
    }
}
