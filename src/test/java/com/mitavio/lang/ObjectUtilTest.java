/*
 * Tests ObjectUtil round trips of a serializable list through Base64 text and GZIP bytes. It also
 * checks that the sized stream read consumes exactly the compressed length it is given. Text
 * includes a non-ASCII string so character encoding is exercised.
 */
package com.mitavio.lang;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

class ObjectUtilTest {

	@Test
	void objectsGoThroughBytesGzipAndBase64() throws Exception {
		ArrayList<String> list = new ArrayList<>(List.of("a", "中文"));
		String text = ObjectUtil.object2Base64String(list);
		// Output is expected to use only the standard Base64 alphabet and padding, with no line
		// breaks.
		assertTrue(text.matches("[A-Za-z0-9+/=]+"));
		assertEquals(list, ObjectUtil.base64String2Object(text, ArrayList.class));
		byte[] gzip = ObjectUtil.object2ByteArrayWithGZIP(list);
		assertEquals(list, ObjectUtil.inputStreamWithGZIP2Object(new ByteArrayInputStream(gzip)));
		// The compressed bytes must be plain GZIP format that the JDK stream can read on its own.
		assertDoesNotThrow(() -> new GZIPInputStream(new ByteArrayInputStream(gzip)).readAllBytes());
	}

	@Test
	void sizedReadTakesAllItsBytesAndNoMore() throws Exception {
		// A fixed seed keeps the 2000 generated strings the same on every run.
		Random random = new Random(1);
		StringBuilder text = new StringBuilder();
		for (int n = 0; n < 2000; n++) {
			text.append((char) ('a' + random.nextInt(26)));
			byte[] gzip = ObjectUtil.object2ByteArrayWithGZIP(text.toString());
			// A sentinel byte 7 follows the GZIP data, and the read after the call must return it.
			// So the sized read has to stop at exactly gzip.length bytes for every string length
			// from 1 to 2000.
			byte[] body = Arrays.copyOf(gzip, gzip.length + 1);
			body[gzip.length] = 7;
			ByteArrayInputStream in = new ByteArrayInputStream(body);
			assertEquals(text.toString(), ObjectUtil.inputStreamWithGZIP2Object(in, gzip.length));
			assertEquals(7, in.read());
		}
	}
}
