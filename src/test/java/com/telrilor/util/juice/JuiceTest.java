/*
 * Exercises the Juice library only through its public methods: round trips under each accepted
 * cipher name, unpadded whole blocks, streams, re-encryption into another instance, digests, key
 * generation, and setting and merging keys. Each test builds its own instances, and the ciphertext
 * streams are fed through trickle so that reading tolerates short reads.
 */
package com.telrilor.util.juice;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

/**
 * Runs the Juice library's jobs through its public methods.
 */
public class JuiceTest {

	/**
	 * 54 characters, not a whole number of 8-byte or 16-byte blocks, so round trips under the
	 * NoPadding names show the original length comes back.
	 */
	private static final String TEXT = "The quick brown fox jumps over the lazy dog 0123456789";

	// a stream that hands on at most 3 bytes a read, as pipes and sockets may
	private static InputStream trickle (byte[] data) {
		return new FilterInputStream(new ByteArrayInputStream(data)) {
			// FilterInputStream.read(byte[]) delegates to this method, so both array reads are
			// capped at 3 bytes.
			public int read (byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 3));
			}
		};
	}

	@Test
	public void roundTripsEachBlockCipher () throws Exception {
		// The root log4j output is captured so the loop can be checked for logging "Decrypted"
		// without ever logging the plain text or its hex form.
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getRootLogger().addAppender(appender);
		String[] names = { "DESede/ECB/NoPadding", "DES-EDE3", "AES/ECB/NoPadding", "AES", "DESede/CBC/PKCS5Padding" };
		for (String name : names) {
			Juice j = new Juice(name);
			String ect = j.encrypt(TEXT);
			assertEquals(name, TEXT, j.decrypt(ect));
			// Nine UTF-8 bytes with two- and three-byte characters, compared with their
			// platform-default decoding, which the String result of decrypt is expected to match.
			byte[] text = "caf\u00e9 \u20ac".getBytes(StandardCharsets.UTF_8);
			assertEquals(name, new String(text), j.decrypt(j.encryptIntoBytes(text)));
			// Covers the sign edges 0, -1, -128 and 127 in six bytes, less than one block.
			byte[] bytes = { 0, -1, 7, -128, 127, 42 };
			assertArrayEquals(name, bytes, j.decryptIntoBytes(j.encryptIntoBytes(bytes)));
		}
		Logger.getRootLogger().removeAppender(appender);
		assertTrue(log.toString().contains("Decrypted"));
		assertFalse(log.toString().contains(TEXT) || log.toString().contains(Hex.toString(TEXT.getBytes())));
		assertEquals(new Juice().encrypt(TEXT), new Juice("DES-EDE3").encrypt(TEXT));
		assertEquals(new Juice("AES/ECB/NoPadding").encrypt(TEXT), new Juice("AES").encrypt(TEXT));

		Juice cbc = new Juice("DESede/CBC/PKCS5Padding");
		// CBC output is expected to differ between two encryptions of the same text, unlike the
		// ECB names above.
		assertNotEquals(cbc.encrypt(TEXT), cbc.encrypt(TEXT));
	}

	@Test(expected = NoSuchAlgorithmException.class)
	public void refusesUnsupportedAlgorithm () throws Exception {
		new Juice("Blowfish/ECB/NoPadding");
	}

	@Test
	public void noPaddingWorksOnWholeBlocks () throws Exception {
		Juice j = new Juice("AES");
		j.setNoPadding(true);
		byte[] block = "exactly16bytes!!".getBytes();
		byte[] ect = j.encryptIntoBytes(block);
		assertEquals(16, ect.length);
		assertArrayEquals(block, j.decryptIntoBytes(ect));
		// Offset 2 and length 16 select "exactly16bytes!!" from the padded array, so ECB must give
		// the same 16 bytes as the whole-array call.
		assertArrayEquals(ect, j.encryptIntoBytes("--exactly16bytes!!--".getBytes(), 2, 16));
	}

	@Test
	public void streamsRoundTripManyBlocks () throws Exception {
		byte[] data = new byte[3000];
		// Values cycle through 0 to 255 over 3000 bytes, which spans many blocks and every byte
		// value.
		for (int i = 0;  i < data.length;  i++)
			data[i] = (byte) i;
		Juice j = new Juice();
		ByteArrayOutputStream ect = new ByteArrayOutputStream(), dct = new ByteArrayOutputStream();
		j.encryptStream(new ByteArrayInputStream(data), ect);
		// Ciphertext is expected to be longer than the input.
		assertTrue(ect.size() > data.length);
		j.decryptStream(trickle(ect.toByteArray()), dct);
		assertArrayEquals(data, dct.toByteArray());
	}

	@Test
	public void recryptsToAnotherInstance () throws Exception {
		Juice from = new Juice();
		Juice to = new Juice("AES");
		assertEquals(TEXT, to.decrypt(from.recrypt(from.encrypt(TEXT), to)));
		byte[] bytes = TEXT.getBytes();
		assertArrayEquals(bytes, to.decryptIntoBytes(from.recrypt(from.encryptIntoBytes(bytes), to)));

		// 2500 identical bytes, so under ECB many ciphertext blocks repeat.
		byte[] data = new byte[2500];
		Arrays.fill(data, (byte) 'x');
		ByteArrayOutputStream ect = new ByteArrayOutputStream(), rct = new ByteArrayOutputStream(), dct = new ByteArrayOutputStream();
		from.encryptStream(new ByteArrayInputStream(data), ect);
		from.recryptStream(trickle(ect.toByteArray()), rct, to);
		to.decryptStream(new ByteArrayInputStream(rct.toByteArray()), dct);
		assertArrayEquals(data, dct.toByteArray());
	}

	@Test
	public void digestsAndRefusesWrongMethods () throws Exception {
		Juice sha1 = new Juice("SHA-1");
		// Standard SHA-1 and SHA-256 values for "abc", expected as uppercase hex with no
		// separators.
		assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", sha1.digest("abc"));
		assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD", new Juice("SHA-256").digest("abc"));
		try {
			sha1.encrypt("abc");
			fail("encrypt on a digest");
		} catch (InvalidMethodCallException e) {
		}
		try {
			new Juice().digest("abc");
			fail("digest on a cipher");
		} catch (InvalidMethodCallException e) {
		}
	}

	@Test
	public void generatedKeyIsUsed () throws Exception {
		Juice j = new Juice();
		// Encrypted with the instance's key before generateKey; the result is expected to change
		// afterwards and to match a Juice built from the returned string.
		String before = j.encrypt(TEXT);
		String key = j.generateKey();
		String ect = j.encrypt(TEXT);
		assertNotEquals(before, ect);
		assertEquals(new Juice(Juice.DEFAULT_ALGORITHM_NAME, key).encrypt(TEXT), ect);
		assertEquals(TEXT, j.decrypt(ect));
		try {
			// Key generation in CBC mode is expected to fail with KeyException.
			new Juice("DESede/CBC/PKCS5Padding").generateKey();
			fail("key generated in CBC mode");
		} catch (KeyException e) {
		}
	}

	@Test
	public void mergesAndSetsKeys () throws Exception {
		// Each key is 48 hex digits, 24 bytes.
		String k1 = "0123456789ABCDEFFEDCBA9876543210F0E1D2C3B4A59687";
		String k2 = "1F2E3D4C5B6A79880102030405060708A1B2C3D4E5F60718";
		Juice j = new Juice();
		j.generateKey();
		j.setNewKey(k1);
		assertEquals(new Juice(Juice.DEFAULT_ALGORITHM_NAME, k1).encrypt(TEXT), j.encrypt(TEXT));

		// Merging into an instance keyed with k1 is expected to match mergeKeys(k1, k2) on a fresh
		// instance below.
		j.mergeKeys(k2);
		String merged = j.encrypt(TEXT);
		assertNotEquals(new Juice(Juice.DEFAULT_ALGORITHM_NAME, k1).encrypt(TEXT), merged);
		assertEquals(TEXT, j.decrypt(merged));

		Juice both = new Juice();
		both.generateKey();
		both.mergeKeys(k1, k2);
		assertEquals(merged, both.encrypt(TEXT));

		try {
			// Merging a key with itself is expected to be refused with InvalidKeyException.
			new Juice().mergeKeys(k1, k1);
			fail("weak key accepted");
		} catch (InvalidKeyException e) {
		}
	}
}
