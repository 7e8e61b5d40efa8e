/*
 * Null-safe string helpers: an emptiness test that also treats blank text and the literal "null"
 * as empty, one separator normaliser behind five wrappers that only forward to it, and a scan for
 * characters outside the XML-allowed set.
 */
package com.velnorel.privatization.utils;

/**
 * 字符串工具.
 */
public class StringUtils {

	/**
	 * 是否为空（null、空串或"null"）
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0 || "null".equals(str);
	}

	/**
	 * 把以separator分隔的串整理为逗号分隔：去掉首尾的分隔符，空值返回空串.
	 */
	public static String normalizeSeparated(String value, String separator) {
		if (isEmpty(value)) {
			return "";
		}
		String s = value;
		// Repeated separators are stripped as well, so with ";" the input ";;a;b;" becomes "a;b"
		// here and "a,b" after the replace, while inner doubles such as "a;;b" end up as "a,,b".
		while (s.startsWith(separator)) {
			s = s.substring(separator.length());
		}
		while (s.endsWith(separator)) {
			s = s.substring(0, s.length() - separator.length());
		}
		return s.replace(separator, ",");
	}

	public static String convertSeparator(String value, String separator) {
		return normalizeSeparated(value, separator);
	}

	public static String trimSeparator(String value, String separator) {
		return normalizeSeparated(value, separator);
	}

	public static String replaceSeparator(String value, String separator) {
		return normalizeSeparated(value, separator);
	}

	public static String normalizeDelimiter(String value, String separator) {
		return normalizeSeparated(value, separator);
	}

	public static String normalize(String value, String separator) {
		return normalizeSeparated(value, separator);
	}

	/**
	 * 是否含有表情（输入法表情等不能入库的字符）
	 */
	public static boolean containsEmoji(String source) {
		if (source == null) {
			return false;
		}
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			// Allowed are zero, tab, LF, CR and the BMP apart from the surrogate block and 0xFFFE
			// to 0xFFFF; supplementary characters such as most emoji are stored as surrogate
			// pairs, so their first half already returns true.
			if (!(c == 0x0 || c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
					|| (c >= 0xE000 && c <= 0xFFFD))) {
				return true;
			}
		}
		return false;
	}

	public static boolean containsThirdPartyEmoji(String source) {
		return containsEmoji(source);
	}
}
