/*
 * Robolectric tests of AesCrypto. They check a round trip of mixed ASCII and Chinese text under a
 * 16-character key. They also check that empty text, null input, a wrong key, malformed hex and a
 * key of invalid length all give null.
 */
package cn.draritro.tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AesCryptoTest {

	private static final String KEY = "0123456789abcdef";

	@Test
	public void encryptThenDecryptGivesTheTextBack() {
		AesCrypto crypto = new AesCrypto();
		String encrypted = crypto.encrypt("uar_hello 世界", KEY);
		// Encryption must actually change the text.
		assertNotEquals("uar_hello 世界", encrypted);
		assertEquals("uar_hello 世界", crypto.decrypt(encrypted, KEY));
	}

	@Test
	public void emptyTextWrongKeyAndBadHexGiveNull() {
		AesCrypto crypto = new AesCrypto();
		assertNull(crypto.encrypt("", KEY));
		assertNull(crypto.decrypt(null, KEY));
		// Decrypting under a different key must give null, not garbled text.
		assertNull(crypto.decrypt(crypto.encrypt("uar_hello", KEY), "fedcba9876543210"));
		// An odd-length string cannot be whole hex bytes.
		assertNull(crypto.decrypt("ABC", KEY));
		// A key that is not 16, 24 or 32 bytes.
		assertNull(crypto.encrypt("uar_hello", "short"));
	}
}
