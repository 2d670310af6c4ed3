/*
 * secretKey is public and mutable, so it must be assigned before getCode runs. A code depends on
 * the key, the phone and the current 30-second window. Any failure from the crypto provider
 * surfaces as IllegalStateException.
 */
package com.fenlanor.mclient.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 动态密码（RFC 6238：HMAC-SHA1，30 秒步长，6 位），密钥为登录返回的 secret_key 加手机号
 */
public class TOTP {

    public static String secretKey = "YOUR_TOTP_SECRET";

    public static String getCode(String phone) {
        long step = System.currentTimeMillis() / 1000 / 30;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((secretKey + phone).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            // The counter is written as 8 big-endian bytes, ByteBuffer's default order.
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            // The low 4 bits of the last byte give an offset from 0 to 15. A SHA-1 hash has 20
            // bytes, so offset+3 is at most 18 and stays in range.
            int offset = hash[hash.length - 1] & 0x0f;
            // Masking the top byte with 0x7f clears the sign bit, so binary is never negative.
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            // Example: binary 1234567890 gives 567890, and binary 42 is padded to 000042.
            return String.format("%06d", binary % 1000000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
