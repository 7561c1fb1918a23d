/*
 * Checks Base64Coder against java.util.Base64 for 3, 4 and 5 bytes, which leave 0, 1 and 2 bytes
 * past the last full group, then decodes each result back in place.
 */
package com.welvefen.tcardbackup.io;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Base64Coder against the JDK's encoder, with no byte, one and two bytes left over a group. */
public class Base64CoderTest {

	@Test
	public void encodesEveryTailAndDecodesItBack() throws Exception {
		for (String text : new String[] { "abc", "abcd", "abcde" }) {
			byte[] data = text.getBytes(StandardCharsets.US_ASCII);
			StringBuffer encoded = new StringBuffer();
			// Every output is under 76 characters, so no line break is added and the plain JDK
			// encoder matches.
			Base64Coder.mimeEncode(encoded, data, 76, "\r\n");
			assertEquals(Base64.getEncoder().encodeToString(data), encoded.toString());
			assertEquals(data.length, Base64Coder.decodeInPlace(encoded));
			assertEquals(text, encoded.toString());
		}
	}
}
