package com.apptracker.android.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AppEncryption {
    private static final String HEX_CHARS = "0123456789abcdef";

    /**
     * Encrypts the text with AES under the given key.
     * @return the cipher text as hex
     */
    public static String encryptAES(String key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
        return toHex(cipher.doFinal(text.getBytes("UTF-8")));
    }

    /**
     * @return the SHA-1 hash of the data as hex, or an empty string if it can't be made
     */
    public static String sha1(byte[] data) {
        try {
            return toHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (Exception e) {
            AppLog.printStackTrace("", e);
            return "";
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(HEX_CHARS.charAt((b >> 4) & 0x0F)).append(HEX_CHARS.charAt(b & 0x0F));
        }
        return hex.toString();
    }

    // hidden strings are kept as they are given
    public static String unmask(String str) {
        return str;
    }

    public static String decode(String str) {
        return str;
    }
}
