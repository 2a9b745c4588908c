/*
 * Encrypts and decrypts byte arrays with AES/ECB/PKCS5Padding, using the caller's raw bytes as the
 * key. One Cipher is created in the static block and shared by both methods, so each method is
 * synchronized to keep one thread's init and doFinal from interleaving with another's.
 */
package callara.client.android.utils;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AESHelper {

	private static Cipher cipher = null;

	static {
		try {
			cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public static synchronized byte[] encrypt(byte[] messageBytes, byte[] psBytes) {
		// Stays null if the key is not 16, 24 or 32 bytes, or if the cipher could not be created.
		// In the same cases decrypt returns an empty array instead.
		byte[] result = null;
		try {
			SecretKey key = new SecretKeySpec(psBytes, "AES");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			result = cipher.doFinal(messageBytes);
		} catch (Exception exception) {
			exception.printStackTrace();
		} 
		return result;
	}

	public static synchronized byte[] decrypt(byte[] messageBytes, byte[] psBytes) {
		byte[] result = new byte[0];
		try {
			SecretKey key = new SecretKeySpec(psBytes, "AES");
			cipher.init(Cipher.DECRYPT_MODE, key);
			result = cipher.doFinal(messageBytes);
		} catch (Exception exception) {
			exception.printStackTrace();
		} 
		return result;
	}
}
