/*
 * Small string builders: one pads or cuts text to a fixed length, and one makes a random
 * alphanumeric token from SecureRandom.
 */
package cn.draritro.tools;

import java.security.SecureRandom;

/**
 * 字符串工具类
 */
public class StrUtils {

	private static final String LETTERS_AND_DIGITS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	private StrUtils() {
		/* cannot be instantiated */
		throw new UnsupportedOperationException("cannot be instantiated");
	}

	/**
	 * 把文本变为指定长度：过长截断，不足在末尾补0
	 */
	public static String getStringAppendLength(String text, int length) {
		// Null is treated as empty. For example, ("ab", 4) gives "ab00", and ("abcdef", 4) gives
		// "abcd".
		StringBuilder sb = new StringBuilder(text == null ? "" : text);
		while (sb.length() < length) {
			sb.append('0');
		}
		// This cuts text that was longer than length; a negative length makes setLength throw.
		sb.setLength(length);
		return sb.toString();
	}

	/**
	 * 指定长度的随机字母与数字
	 */
	public static String getRandomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each character is drawn uniformly from the 62 letters and digits.
			sb.append(LETTERS_AND_DIGITS.charAt(RANDOM.nextInt(LETTERS_AND_DIGITS.length())));
		}
		return sb.toString();
	}
}
