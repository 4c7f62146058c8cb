/*
 * Checks StringUtils phone and title-case formatting, IntegerUtils base conversions, Base64Utils,
 * and CharsetEncoderDecoder with each charset index.
 */
package com.gartalin.library.java.utils;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class UtilsTest {

	@Test
	public void friendlyPhoneAndTitleCase() {
		assertEquals("555-1234", StringUtils.FriendlyPhone("5551234"));
		assertEquals("(555) 555-1234", StringUtils.FriendlyPhone("5555551234"));
		assertEquals("1(555) 555-1234", StringUtils.FriendlyPhone("15555551234"));
		// With thirteen digits, the first eleven are formatted as above and the last two become
		// the extension " x 99".
		assertEquals("1(555) 555-1234 x 99", StringUtils.FriendlyPhone("1555555123499"));
		// Five digits come back unchanged.
		assertEquals("12345", StringUtils.FriendlyPhone("12345"));
		assertEquals("O'Neil-Smith", StringUtils.toTitleCase("o'neil-SMITH"));
	}

	@Test
	public void integerConversions() {
		// Octal 017 is 1×8+7 = 15.
		assertEquals("15", IntegerUtils.OctToDec("017", true));
		assertEquals("255", IntegerUtils.HexToDec("ff", false));
		assertEquals("0", IntegerUtils.OctToDec("0", true));
		assertEquals("0", IntegerUtils.HexToDec("00", true));
		assertEquals("10", IntegerUtils.DecToOct(8, true));
		// -1 comes out as its 32-bit two's complement, eight f digits.
		assertEquals("ffffffff", IntegerUtils.DecToHex(-1, true));
		assertEquals("0 0", IntegerUtils.DecToOct(0, true) + " " + IntegerUtils.DecToHex(0, true));
	}

	@Test
	public void base64RoundTrip() {
		// The "/" in the output shows that the standard Base64 alphabet is used, not the URL-safe
		// one.
		assertEquals("aGk/", Base64Utils.Encode("hi?".getBytes()));
		assertArrayEquals("hi?".getBytes(), Base64Utils.Decode("aGk/".getBytes()));
	}

	@Test
	public void everyCharsetCodesAndReplacesWithSpace() throws Exception {
		String[] names = { "US-ASCII", "ISO-8859-1", "UTF-8", "UTF-16", "UTF-16BE", "UTF-16LE" };
		for (int i = 0; i < names.length; i++) {
			// The int constructor takes the charsets in the order of names, so 0 is US-ASCII and 5
			// is UTF-16LE.
			CharsetEncoderDecoder cd = new CharsetEncoderDecoder(i);
			ByteBuffer bb = cd.Encode(CharBuffer.wrap("hi"));
			assertEquals(ByteBuffer.wrap("hi".getBytes(names[i])), bb);
			assertEquals("hi", cd.Decode(bb).toString());
		}
		CharsetEncoderDecoder ascii = new CharsetEncoderDecoder(CharsetEncoderDecoder.CHARSETS.ASCII);
		// é cannot be coded in ASCII and is replaced by a space, and the undecodable 0xff byte is
		// replaced in the same way.
		assertEquals(ByteBuffer.wrap("a b".getBytes()), ascii.Encode(CharBuffer.wrap("a\u00e9b")));
		assertEquals("a b", ascii.Decode(ByteBuffer.wrap(new byte[] { 'a', (byte) 0xff, 'b' })).toString());
		CharsetEncoderDecoder be = new CharsetEncoderDecoder(CharsetEncoderDecoder.CHARSETS.UTF16BE);
		// A lone high surrogate cannot be encoded in UTF-16BE, so it also becomes a space.
		assertEquals(ByteBuffer.wrap("a b".getBytes(StandardCharsets.UTF_16BE)), be.Encode(CharBuffer.wrap("a\ud800b")));
	}
}
