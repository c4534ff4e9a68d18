/*
 * Round-trips repeated non-ASCII text through GZipCoder, and checks that a string which is not
 * gzip data raises IOException.
 */
package cn.edu.pelderex.dart.core.utils;

import static org.testng.Assert.assertEquals;

import java.io.IOException;

import org.testng.annotations.Test;

public class GZipCoderTest {

	@Test
	public void roundTripOfNonAsciiText() throws IOException {
		String text = "清朝 concept, 大黄 ";
		// Six doublings give 64 copies of the starting text.
		for (int i = 0; i < 6; i++)
			text += text;
		assertEquals(GZipCoder.ungzipDecoder(GZipCoder.gzipEncoder(text)), text);
	}

	@Test(expectedExceptions = IOException.class)
	public void textThatIsNotGzipFails() throws IOException {
		GZipCoder.ungzipDecoder("bm90IGd6aXAgZGF0YQ==");
	}
}
