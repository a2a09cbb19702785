package com.branetix.android.comm;

public class StringUtil {
	/**
	 * 字数: a char up to 0xFF counts 1, any other (Chinese, full-width) counts 2. For example,
	 * "ab中" counts 4.
	 */
	public static int getWordCount(String s) {
		int count = 0;
		for (int i = 0; i < s.length(); i++) {
			count += s.charAt(i) <= 0xFF ? 1 : 2;
		}
		return count;
	}
}
