/*
 * Encrypts report text so that only a holder of the same key text can read it back.
 */
package com.cn21.ued.apm.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 上报数据加密：AES/CBC，密钥为服务端下发密钥文本的MD5（128位），
 * 结果为 随机IV + 密文 的Base64.
 */
public class CipherUtil {

    public static String encrypt(String text, String key) throws Exception {
        // MD5 always gives 16 bytes, so key text of any length becomes an AES-128 key.
        byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
        byte[] iv = new byte[16];
        // A fresh random IV per call makes equal texts encrypt differently.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(text.getBytes("UTF-8"));
        // The output is the IV followed by the ciphertext. For example, a 5-byte text pads to 16
        // bytes, giving 32 bytes in all and 44 Base64 characters.
        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }
}
