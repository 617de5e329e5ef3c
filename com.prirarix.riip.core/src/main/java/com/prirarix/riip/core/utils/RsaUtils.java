/*
 * Encrypts a UTF-8 string with an RSA public key given as Base64 X.509 key bytes, using PKCS#1
 * v1.5 padding. The ciphertext is returned as Base64.
 */
package com.prirarix.riip.core.utils;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA工具
 */
public class RsaUtils {

    /**
     * 用公钥加密
     * 
     * @param data 明文
     * @param publicKey Base64编码的公钥（PEM去掉首尾行）
     * @return Base64编码的密文
     * @throws Exception 公钥无效或加密失败
     */
    public static String encryptByPublicKey(String data, String publicKey) throws Exception {
        // The MIME decoder ignores line breaks, so a PEM body spread over several lines decodes as
        // is.
        byte[] keyBytes = Base64.getMimeDecoder().decode(publicKey);
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS#1 v1.5 padding limits the plaintext to the key size minus 11 bytes, for example 245
        // bytes for a 2048-bit key; longer input throws.
        byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(encrypted);
    }
}
