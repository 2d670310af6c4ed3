/*
 * RSA helpers using PKCS#1 v1.5 padding. encrypt turns UTF-8 text into unwrapped Base64 ciphertext
 * with the public key from the system setting. decrypt turns Base64 ciphertext back into UTF-8
 * text with the private key held by ZghlMClientHelper. Both rebuild their key on every call. Both
 * swallow every exception, so a bad key, bad input or oversize data looks the same to the caller.
 */
package com.fenlanor.mclient.utils;

import android.util.Base64;

import com.fenlanor.mclient.others.ZghlMClientHelper;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA 加解密。加密用平台公钥（设置 fenlanor.rsa.public_key，Base64 的 X.509 公钥），解密用
 * ZghlMClientHelper.rsaPrivateKey（Base64 的 PKCS#8 私钥）。失败时返回 ""。
 */
public class RSAUtils {

    public static final String PUBLIC_KEY_SETTING = "fenlanor.rsa.public_key";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    public static String encrypt(String data) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(System.getProperty(PUBLIC_KEY_SETTING, ""), Base64.DEFAULT))));
            // PKCS#1 padding costs 11 bytes, so with a 2048-bit key, for example, at most 245
            // bytes of UTF-8 fit. Longer data throws inside the try.
            return Base64.encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    public static String decrypt(String data) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.decode(ZghlMClientHelper.rsaPrivateKey, Base64.DEFAULT))));
            // Input is decoded with DEFAULT flags, which also accept the NO_WRAP output that
            // encrypt produces.
            return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
