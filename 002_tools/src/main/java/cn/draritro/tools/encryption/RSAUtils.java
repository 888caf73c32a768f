/*
 * Loads an RSA public key from Base64 X.509 text and encrypts with PKCS#1 v1.5 padding. Input
 * longer than one block is cut into pieces, each piece is encrypted on its own, and the outputs
 * are joined in order.
 */
package cn.draritro.tools.encryption;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA 工具类
 */
public class RSAUtils {

	/** PKCS#1 填充每块多占11字节 */
	private static final int PKCS1_PADDING_SIZE = 11;

	private RSAUtils() {
		/* cannot be instantiated */
		throw new UnsupportedOperationException("cannot be instantiated");
	}

	/**
	 * 从Base64编码的X.509公钥文本加载公钥
	 */
	public static PublicKey loadPublicKey(String publicKeyStr) throws Exception {
		byte[] keyBytes = Base64.decode(publicKeyStr, Base64.DEFAULT);
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
	}

	/**
	 * 用公钥加密；超过一块的数据分块加密后依次拼接
	 */
	public static byte[] encryptData(byte[] data, PublicKey publicKey) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		// For example, a 2048-bit modulus gives 256 - 11 = 245 plaintext bytes per block, and each
		// block gives 256 bytes of output.
		int blockSize = ((RSAPublicKey) publicKey).getModulus().bitLength() / 8 - PKCS1_PADDING_SIZE;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int offset = 0;
		// do-while makes empty data still produce one encrypted block.
		do {
			int length = Math.min(blockSize, data.length - offset);
			out.write(cipher.doFinal(data, offset, length));
			offset += length;
		} while (offset < data.length);
		return out.toByteArray();
	}
}
