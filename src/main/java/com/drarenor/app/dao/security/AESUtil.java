/*
 * Decrypts the configured database password. The cipher text is Base64-decoded, then decrypted
 * with AES/ECB/PKCS5Padding under the key string's UTF-8 bytes, and the plain bytes are read as
 * UTF-8.
 */
package com.drarenor.app.dao.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {

    /**
     * Decrypts Base64 AES cipher text with the key's UTF-8 bytes (16, 24 or 32 of them).
     */
    public static String decode(String cipherText, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            // A key of the wrong length, a wrong key or bad padding all end up here; text that is
            // not valid Base64 throws IllegalArgumentException from the decoder directly.
            throw new IllegalArgumentException("Cannot decode the database password", e);
        }
    }
}
