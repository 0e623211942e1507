/*
 * Static string helpers: turning a .class path into a dotted class name, escaping and unescaping
 * four HTML entities, shortening text with "...", measuring and cutting text in half-width units
 * where a non-ASCII char counts as two, splitting on one char, converting enums, and extracting
 * file extensions.
 */
package com.mitavio.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StringUtil {

	/**
	 * 将文件路径转化为类路径。比如:com//mitavio//utils//StringUtil.class的类路径为
	 * com.mitavio.utils.StringUtil
	 */
	public static String filePath2ClassPath(String filePath) {
		String trim = filePath.trim();

		if (isEmpty(trim)) {
			return null;
		}

		int endIndex = trim.lastIndexOf(".class");
		int startIndex = trim.indexOf(File.separator);

		// Only a separator at index 0 is dropped, and the name ends before the last ".class", so
		// "/com/x/A.class" with separator "/" becomes "com.x.A".
		if (startIndex == 0) {
			trim = trim.substring(1, endIndex).replace('/', '.');
			trim = trim.replace('\\', '.');
			return trim;
		}

		trim = trim.substring(0, endIndex).replace('/', '.');
		trim = trim.replace('\\', '.');
		return trim;
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Decodes entities back to characters; "&amp;" goes last so "&amp;lt;" becomes "&lt;", not
	 * "<".
	 */
	public static String text2html(String text) {
		if (text != null) {
			text = text.replace("&lt;", "<");
			text = text.replace("&gt;", ">");
			text = text.replace("&quot;", "\"");
			text = text.replace("&amp;", "&");
		}
		return text;
	}

	public static String html2text(String text) {
		if (text != null) {
			// '&' is escaped first so the ampersands added by the later entities are not escaped
			// again: "<" becomes "&lt;", not "&amp;lt;".
			text = text.replace("&", "&amp;");
			text = text.replace("<", "&lt;");
			text = text.replace(">", "&gt;");
			text = text.replace("\"", "&quot;");
		}
		return text;
	}
	
	public static String shrinkAndAddDots(String str, int len){
		// The result can be three chars longer than len: ("abcdef", 3) gives "abc...".
		return str==null?null:str.length()<=len?str:str.substring(0, len)+"...";
	}
	
	public static int getChineseWidth(String str) {
		int len = 0;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c <= 127) {
				len++;
			} else {
				len += 2;
			}
		}

		// Half-units are halved and rounded down, so "a中" counts 3 and gives 1.
		return len / 2;
	}

	/**
	 * trim a string to Chinese words
	 */
	public static String trimToChineseWords(String str, int width) {
		width = 2 * width;
		int len = 0;
		int realLen = 0;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c <= 127) {
				len++;
			} else {
				len += 2;
			}
			realLen++;

			// The char that reaches the width is kept: "中文字" with width 1 reaches 2 at the first
			// char and gives "中...". A string that fits whole is returned without dots.
			if (len >= width) {
				break;
			}
		}

		if (realLen == str.length()) {
			return str;
		} else {
			return str.substring(0, realLen) + "...";
		}
	}

	public static String[] split(String source, char spliter) {
		List<String> result = new ArrayList<String>();
		String rt = "";
		for (int i = 0; i < source.length(); i++) {
			char tmp = source.charAt(i);
			if (tmp == spliter) {
				result.add(rt);
				rt = "";
			} else {
				// Empty fields are kept, trailing ones included: "a,,b," gives a, empty, b, empty.
				// An empty source gives one empty string.
				rt += tmp;
			}
		}
		result.add(rt);

		return result.toArray(new String[0]);
	}

	/**
	 * get the length of a string, counting each non-ASCII char as two
	 */
	public static int getUnicodeByteLength(String str) {
		int len = 0;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// Only codes 1 to 126 count as one here, so NUL and DEL count as two, unlike in
			// getChineseWidth.
			if (c > 0 && c < 127) {
				len++;
			} else {
				len += 2;
			}
		}

		return len;
	}

	public static String trimToUnicodeByteLength(String str, int expectLength) {
		int length = 0;
		int i = 0;
		if (expectLength > 0) {
			for (; i < str.length(); i++) {
				char c = str.charAt(i);
				if (c > 0 && c < 127) {
					length++;
					if (length == expectLength) {
						break;
					}
				} else {
					length += 2;
					// The result ends at index i, so a two-unit char that would overshoot is
					// dropped by stepping i back: "ab中" with 3 gives "ab".
					if (length > expectLength) {
						length -= 2;
						i--;
						break;
					} else if (length == expectLength) {
						break;
					}
				}
			}
		} else {
			return "";
		}

		return i == str.length() ? str : str.substring(0, i + 1);
	}
	
	public static <T extends Enum<T>> T parseEnum(Class<T> claz, String value){
		// Enum.valueOf throws IllegalArgumentException for a name that is not in the enum; null
		// gives null.
		return value!=null?Enum.valueOf(claz, value):null;
	}
	
	public static String enumToString(Enum enu){
		return enu!=null?enu.name():null;
	}
	
	/**
	 * Gets the extension of a filename.
	 *
	 * @param fileName
	 * @return The extension of the filename, or an empty string if there is none
	 */
	public static String getFileExtension(String fileName) {
		if (isEmpty(fileName)) {
			return "";
		}

		char ch;

		if ((ch = fileName.charAt(fileName.length() - 1)) == '/'
				|| ch == '\\' || ch == '.') {
			return "";
		}

		int dotInd = fileName.lastIndexOf('.');

		int sepInd = Math.max(fileName.lastIndexOf('/'), fileName
				.lastIndexOf('\\'));

		// A dot before the last separator belongs to a folder name, so "dir.v/file" gives "".
		// Otherwise the extension is lowercased, so "A.TXT" gives "txt".
		if (dotInd <= sepInd) {
			return "";
		} else {
			return fileName.substring(dotInd + 1).toLowerCase();
		}
	}
}
