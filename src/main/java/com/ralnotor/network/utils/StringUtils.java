package com.ralnotor.network.utils;

/**
 * String checks and cuts that treat null as empty, as commons-lang does.
 */
public class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isBlank(String str) {
		if (str != null) {
			for (int i = 0; i < str.length(); i++) {
				if (!Character.isWhitespace(str.charAt(i))) {
					return false;
				}
			}
		}
		return true;
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/**
	 * "a/b/c" cut before the last "/" gives "a/b"; without the separator the string is kept.
	 */
	public static String substringBeforeLast(String str, String separator) {
		if (isEmpty(str) || isEmpty(separator)) {
			return str;
		}
		int pos = str.lastIndexOf(separator);
		return pos == -1 ? str : str.substring(0, pos);
	}

	/**
	 * "a/b/c" cut after the last "/" gives "c"; without the separator the result is empty.
	 */
	public static String substringAfterLast(String str, String separator) {
		if (isEmpty(str)) {
			return str;
		}
		if (isEmpty(separator)) {
			return "";
		}
		int pos = str.lastIndexOf(separator);
		return pos == -1 ? "" : str.substring(pos + separator.length());
	}

	public static boolean startsWithIgnoreCase(String str, String prefix) {
		if (str == null || prefix == null) {
			return str == null && prefix == null;
		}
		return str.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	public static boolean endsWithIgnoreCase(String str, String suffix) {
		if (str == null || suffix == null) {
			return str == null && suffix == null;
		}
		return str.regionMatches(true, str.length() - suffix.length(), suffix, 0, suffix.length());
	}
}
