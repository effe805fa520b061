/*
 * Turns a text key and a message into uppercase hex AES ciphertext and back, and adds a
 * position-based XOR helper. encrypt and decrypt share one key path: generateAesKey seeds a
 * SecureRandom with the key's bytes and draws a 128-bit AES key from a KeyGenerator. decrypt
 * therefore reverses encrypt only when the same key text yields the same key bytes. Ciphertext
 * travels as hex, written by toHexString and appendHexByte and read back by hexToBytes, and text
 * is converted with the platform default charset in both directions.
 */
package com.apptracker.android.util;

import com.apptracker.android.nativead.ATNativeAdOptions;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class AppFileEncryption
{
    private static final String HEX_CHARS = "0123456789ABCDEF";

	public static String decrypt(String key, String message) throws Exception {
		final byte[] secretKey = generateAesKey(key.getBytes());
		final byte[] encrypted = hexToBytes(message);
		final byte[] clear = aesDecrypt(secretKey, encrypted);
		return new String(clear);
	}

	public static String encrypt(String key, String message) throws Exception {
		final byte[] secretKey = generateAesKey(key.getBytes());
		final byte[] cleartext = message.getBytes();
		final byte[] encrypted = aesEncrypt(secretKey, cleartext);
		return toHexString(encrypted);
	}

    // Walks the string from the end, XOR-ing characters alternately with 0x2a and 0x26
    public static String xorEncode(String encode)
    {
        // Same walk as AppExceptionHandler.xorDecode but with other masks: in a 2-char string,
        // index 1 uses 0x2a and index 0 uses 0x26, so 'a' (0x61) at index 1 becomes 0x4B 'K'.
        // Running it twice gives back the input.
        int n = encode.length();
        char[] chars = new char[n];
        int i = n - 1;
        while (i >= 0)
        {
            chars[i] = (char) (encode.charAt(i) ^ 0x2a);
            i--;
            if (i < 0)
            {
                break;
            }
            chars[i] = (char) (encode.charAt(i) ^ 0x26);
            i--;
        }
        return new String(chars);
    }

	private static void appendHexByte(StringBuffer buffer, byte value) {
		// The 0x0F masks undo sign extension of the signed byte: -1 (0xFF) shifts to -1, masks to
		// 15 and prints "FF", while 0x0A prints "0A", so every byte gives exactly two characters.
		buffer.append(HEX_CHARS.charAt((value >> 4) & 0x0F))
				.append(HEX_CHARS.charAt(value & 0x0F));
	}

	private static byte[] generateAesKey(byte[] key) throws Exception {
		final KeyGenerator keyGenerator = KeyGenerator.getInstance(AppExceptionHandler.xorDecode(""));
		final SecureRandom random = SecureRandom.getInstance(ATNativeAdOptions.unmask(""));
		// The key text is fed in as the seed before the generator is initialised with this random
		// source, and 128 asks for a 16-byte key.
		random.setSeed(key);
		keyGenerator.init(128, random);
		return keyGenerator.generateKey().getEncoded();
	}

	private static byte[] aesEncrypt(byte[] key, byte[] cleartext) throws Exception {
		final SecretKeySpec secretSpec = new SecretKeySpec(key, AppExceptionHandler.xorDecode(""));
		final Cipher cipher = Cipher.getInstance(ATNativeAdOptions.unmask(""));
		cipher.init(Cipher.ENCRYPT_MODE, secretSpec);
		return cipher.doFinal(cleartext);
	}

	private static String toHexString(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		// Sized for two hex characters per byte; a null array gives an empty string instead of an
		// exception.
		StringBuffer hexString = new StringBuffer(2 * bytes.length);

		int i = 0;
		while (i < bytes.length) {
			appendHexByte(hexString, bytes[i]);
			i++;
		}
		return hexString.toString();
	}

	private static byte[] hexToBytes(String hexString) {
		// Integer division drops an odd trailing character, so "0A1" yields one byte, 10. A
		// non-hex pair makes Integer.valueOf throw NumberFormatException.
		byte[] bytes = new byte[hexString.length() / 2];
		int i = 0;
		while (i < bytes.length) {
			// Parsing "FF" gives 255, and byteValue wraps it to -1, which reverses appendHexByte.
			bytes[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2),
					16).byteValue();
			i++;
		}
		return bytes;
	}

	private static byte[] aesDecrypt(byte[] key, byte[] encrypted) throws Exception {
		final SecretKeySpec secretSpec = new SecretKeySpec(key, AppExceptionHandler.xorDecode(""));
		final Cipher cipher = Cipher.getInstance(ATNativeAdOptions.unmask(""));
		cipher.init(Cipher.DECRYPT_MODE, secretSpec);
		return cipher.doFinal(encrypted);
	}
}
