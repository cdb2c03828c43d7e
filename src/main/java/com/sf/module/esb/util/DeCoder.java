/*
 * Decrypts Base64 ciphertext with DES/ECB/PKCS5Padding, using the key's UTF-8 bytes, and returns
 * UTF-8 plaintext.
 */
package com.sf.module.esb.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 解密 dometa 中 encrypt="Y" 的字段：DES/ECB/PKCS5Padding，密文为Base64文本
 */
public class DeCoder {

    public static String decrypt(String data, String key) throws Exception {
        // DESKeySpec uses the first 8 key bytes and throws InvalidKeyException if fewer exist.
        DESKeySpec keySpec = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(keySpec));
        return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
    }
}
