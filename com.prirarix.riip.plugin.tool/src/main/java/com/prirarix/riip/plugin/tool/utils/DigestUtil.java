/*
 * Computes the MD5 digest of a byte array and returns it as 32 lowercase hexadecimal characters,
 * two per digest byte.
 */
package com.prirarix.riip.plugin.tool.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要工具
 */
public class DigestUtil {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * 计算MD5
     *
     * @param bytes 数据
     * @return 小写十六进制的MD5值
     */
    public static String md5(byte[] bytes) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] digest = messageDigest.digest(bytes);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The mask removes the sign bits: byte 0xAB is negative, shifts to 0xFA, masks to
                // 0xA and gives "a", then its low half gives "b".
                sb.append(HEX_DIGITS[(b >> 4) & 0x0f]);
                sb.append(HEX_DIGITS[b & 0x0f]);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException exp) {
            // Wrapped as an unchecked exception, so callers do not have to declare a checked one.
            throw new IllegalStateException("不支持MD5算法", exp);
        }
    }
}
