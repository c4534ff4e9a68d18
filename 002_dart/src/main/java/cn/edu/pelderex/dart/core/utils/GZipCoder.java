/*
 * Compresses UTF-8 text with GZIP and wraps the bytes as MIME Base64 text, and reverses that, so a
 * string can be stored or sent in compressed form and read back unchanged; output of gzipEncoder
 * is meant as input to ungzipDecoder.
 */
package cn.edu.pelderex.dart.core.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZipCoder {
	public static String gzipEncoder(String rawResult) throws IOException {
		ByteArrayInputStream bin = new ByteArrayInputStream(
				rawResult.getBytes("UTF-8"));
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		GZIPOutputStream gzout = new GZIPOutputStream(bout);
		byte[] buf = new byte[1024];
		int number;
		while ((number = bin.read(buf)) != -1) {
			gzout.write(buf, 0, number);
		}
		// Closing the GZIP stream writes the remaining deflate data and the trailer into bout, so
		// this must happen before bout.toByteArray() or the result cannot be decompressed.
		gzout.close();
		bin.close();
		// The MIME encoder breaks the text into lines of at most 76 characters separated by CRLF.
		String encoded_rs = Base64.getMimeEncoder().encodeToString(bout.toByteArray());
		bout.close();

		return encoded_rs;
	}

	public static String ungzipDecoder(String gzipedResult) throws IOException {
		// The MIME decoder skips characters outside the Base64 alphabet, such as the line breaks
		// added by gzipEncoder.
		byte[] bytes = Base64.getMimeDecoder().decode(gzipedResult);
		ByteArrayInputStream byteIn = new ByteArrayInputStream(bytes);
		GZIPInputStream gzin = new GZIPInputStream(byteIn);
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream(1024);
		byte[] buf = new byte[1024];
		int number;
		while ((number = gzin.read(buf)) != -1) {
			byteOut.write(buf, 0, number);
		}
		gzin.close();
		byteIn.close();

		// The bytes are decoded as UTF-8, matching the charset used when encoding.
		String result = new String(byteOut.toString("UTF-8"));
		byteOut.close();
		return result;
	}
}
