/*
 * Encrypts a string with AES in ECB mode with PKCS5 padding under the class's fixed key and
 * returns the ciphertext as Base64 text. If any step throws, it prints the stack trace and returns
 * null.
 */
package com.eg;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EgCrypt {
    // AES-128 key the collector's encrypted passwords are made with
    static final byte[] KEY = "eGRUMCollector#1".getBytes(StandardCharsets.UTF_8);

    public static String AESencrypt(String plainText) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            // The plain text is encoded as UTF-8 first, so the Base64 result decrypts back to the
            // same string only when decoded as UTF-8.
            return Base64.getEncoder().encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
