/*
 * Encrypts strings with AES and carries the ciphertext as uppercase hex text. encrypt turns the
 * string into bytes, ciphers them with a key made from the key string's bytes, then hex-encodes
 * the result. decrypt runs these steps in reverse. Both public methods return null for empty input
 * or on any failure, printing the stack trace instead of throwing.
 */
package cn.draritro.tools;

import android.text.TextUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Aes 加密解密工具类
 */
public class AesCrypto {

	/***
	 * byte数组加密
	 */
	private byte[] encryptBytes(byte[] data, String key)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		Cipher mCipher = Cipher.getInstance("AES");
		// The key length is the byte length of key.getBytes() in the default charset; AES accepts
		// only 16, 24 or 32 bytes, else init throws InvalidKeyException, which the public methods
		// turn into null.
		SecretKeySpec spec = new SecretKeySpec(key.getBytes(), "AES");
		mCipher.init(Cipher.ENCRYPT_MODE, spec);
		return mCipher.doFinal(data);
	}

	/***
	 * byte数组解密
	 */
	private byte[] decryptBytes(byte[] data, String key)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		Cipher mCipher = Cipher.getInstance("AES");
		SecretKeySpec spec = new SecretKeySpec(key.getBytes(), "AES");
		mCipher.init(Cipher.DECRYPT_MODE, spec);
		return mCipher.doFinal(data);
	}

	/***
	 * 标准Base16编码
	 */
	private String toHexString(byte[] bs) {
		String hexString = "";
		String tmp = "";
		for (int i = 0; i < bs.length; i++) {
			// Masking with 0xFF maps a negative byte into 0..255, so -1 gives "ff" rather than
			// "ffffffff".
			tmp = Integer.toHexString(0xFF & bs[i]);
			// Single-digit values get a leading zero so every byte takes exactly two characters,
			// e.g. 10 gives "a" then "0a", keeping pairs aligned for fromHexString.
			if (tmp.length() == 1)
				hexString += "0" + tmp;
			else
				hexString += tmp;
		}
		return hexString.toUpperCase();
	}

	/***
	 * 标准Base16解码
	 */
	private byte[] fromHexString(byte[] bs) {
		if (bs.length % 2 != 0)
			throw new IllegalArgumentException("非法数据异常!");
		byte[] result = new byte[bs.length / 2];
		for (int i = 0; i < bs.length; i += 2) {
			String tmp = new String(bs, i, 2);
			// parseInt yields 0..255 and the cast wraps it, e.g. "FF" gives 255 then -1; a non-hex
			// pair throws NumberFormatException.
			byte b = (byte) Integer.parseInt(tmp, 16);
			result[i / 2] = b;
		}
		return result;
	}

	/**
	 * AES解密
	 */
	public String decrypt(String content, String key) {
		if (!TextUtils.isEmpty(content)) {
			String result = null;
			try {
				// Hex decoding must come before deciphering, the reverse of encrypt's order; the
				// plaintext bytes become a String in the default charset.
				result = new String(decryptBytes(fromHexString(content
						.getBytes()), key));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return result;
		} else {
			return null;
		}
	}

	/***
	 * AES加密
	 */
	public String encrypt(String content, String key) {
		if (!TextUtils.isEmpty(content)) {
			String result = null;
			try {
				result = toHexString(encryptBytes(content.getBytes(), key));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return result;
		} else {
			return null;
		}

	}

}
