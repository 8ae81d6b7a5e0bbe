/*
 * Encrypts or decrypts a whole byte array in one doFinal with AES in CBC mode and PKCS5 padding;
 * the key length picks the AES variant, so 32 bytes gives AES-256.
 */
package se.zenmelix.rrcnano;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a 32-byte key and a 16-byte iv, CBC with PKCS5 padding.
 */
public class AES256Cipher {
	public static byte[] encrypt(byte[] iv, byte[] key, byte[] data) throws Exception {
		return run(Cipher.ENCRYPT_MODE, iv, key, data);
	}

	public static byte[] decrypt(byte[] iv, byte[] key, byte[] data) throws Exception {
		return run(Cipher.DECRYPT_MODE, iv, key, data);
	}

	private static byte[] run(int mode, byte[] iv, byte[] key, byte[] data) throws Exception {
		// A new Cipher is made on each call, so no state carries over between calls.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}
}
