package com.mitavio.lang;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ObjectUtilTest {

	@Test
	void objectsGoThroughBytesGzipAndBase64() throws Exception {
		ArrayList<String> list = new ArrayList<>(List.of("a", "中文"));
		String text = ObjectUtil.object2Base64String(list);
		assertTrue(text.matches("[A-Za-z0-9+/=]+"));
		assertEquals(list, ObjectUtil.base64String2Object(text, ArrayList.class));
		byte[] gzip = ObjectUtil.object2ByteArrayWithGZIP(list);
		assertEquals(list, ObjectUtil.inputStreamWithGZIP2Object(new ByteArrayInputStream(gzip)));
	}
}
