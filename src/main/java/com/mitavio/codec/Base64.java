package com.mitavio.codec;

/**
 * Base64 text for byte arrays, handed on to java.util.Base64.
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * @param lineSep true for MIME lines of 76 chars, false for one line
	 */
	public static String encodeToString(byte[] bytes, boolean lineSep) {
		// The MIME encoder breaks lines every 76 chars; the basic encoder writes one line with no
		// separators.
		java.util.Base64.Encoder encoder = lineSep ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder();
		return encoder.encodeToString(bytes);
	}

	/**
	 * Line separators and other chars outside the alphabet are skipped.
	 */
	public static byte[] decode(String str) {
		return java.util.Base64.getMimeDecoder().decode(str);
	}
}
