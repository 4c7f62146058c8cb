/*
 * Checks CryptoObject round trips with DES and Triple DES, that every byte of a short key or IV
 * changes the result, and that decrypting with a wrong key or malformed input throws
 * CryptoFailedException. The encrypt helper fixes the algorithms and the plain text, so only the
 * key and IV vary.
 */
package com.gartalin.library.java.crypto;

import static org.junit.Assert.*;

import com.gartalin.library.java.crypto.CryptoObject.CIPHER_ALGORITHM;
import com.gartalin.library.java.crypto.CryptoObject.KEY_ALGORITHM;
import org.junit.Test;

public class CryptoObjectTest {

	private static final byte[] TEXT = "attack at dawn".getBytes();

	private static byte[] encrypt(String key, String iv) throws Exception {
		return new CryptoObject(key.getBytes(), iv.getBytes(), KEY_ALGORITHM.TripleDES, CIPHER_ALGORITHM.TripleDES).Encrypt(TEXT);
	}

	@Test
	public void desAndTripleDesRoundTrip() throws Exception {
		CryptoObject des = new CryptoObject("8bytekey".getBytes(), "initvect".getBytes(), KEY_ALGORITHM.DES, CIPHER_ALGORITHM.DES);
		byte[] enc = des.Encrypt(TEXT);
		// A 14-byte text is padded up to the next multiple of the 8-byte DES block, which is 16.
		assertEquals(16, enc.length);
		assertArrayEquals(TEXT, des.Decrypt(enc));
		CryptoObject tdes = new CryptoObject("twenty-four-byte-key-123".getBytes(), "initvect".getBytes(),
				KEY_ALGORITHM.TripleDES, CIPHER_ALGORITHM.TripleDES);
		assertArrayEquals(TEXT, tdes.Decrypt(tdes.Encrypt(TEXT)));
		assertFalse(java.util.Arrays.equals(enc, tdes.Encrypt(TEXT)));
	}

	@Test
	public void shortKeyAndIvKeepEveryByte() throws Exception {
		// A Triple DES key is 24 bytes and an IV 8 bytes, so these 16-byte keys and 7-byte IVs
		// must be fitted to length; they differ only in their last byte, so different ciphertexts
		// show that no given byte is dropped.
		assertFalse(java.util.Arrays.equals(encrypt("passwordpassworA", "initvect"), encrypt("passwordpassworB", "initvect")));
		assertFalse(java.util.Arrays.equals(encrypt("passwordpassword", "1234567"), encrypt("passwordpassword", "1234568")));
	}

	@Test
	public void decryptWithOtherKeyFails() throws Exception {
		byte[] enc = encrypt("mysecretpassword", "initvect");
		CryptoObject other = new CryptoObject("wrongsecretkey!!".getBytes(), "initvect".getBytes(), KEY_ALGORITHM.TripleDES, CIPHER_ALGORITHM.TripleDES);
		assertThrows(CryptoFailedException.class, () -> other.Decrypt(enc));
		// Five bytes is not a whole number of blocks.
		assertThrows(CryptoFailedException.class, () -> other.Decrypt(new byte[5]));
	}
}
