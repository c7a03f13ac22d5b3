package com.zenlavex.kepler.util;

import com.zenlavex.lib.kepler.util.LibLog;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

public class StringUtil {
	public static final String CHARSET = "UTF-8";
	private static final String TAG = StringUtil.class.getSimpleName();

	private static final char[] INVALID_CHARS = new char[] { '<', '>', '\'',
			'"', '\\', '|', ':', ';', '!', '~', '@', '#', '$', '%', '^', '&',
			'*', '(', ')', '-', '_', '+', '?', '？', '！', '，', '。', '~', '，', '`',
			'/', '"', '“', '”', '=', '\'', '`', '<', '>', '|', '\\' };

	public static boolean checkEmailOK(String email) {
        return email != null && email.length() != 0 && Pattern.matches("^([a-zA-Z0-9_\\-\\.]+)@((\\[\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|\\d{1,3})(\\]?)$", email);
	}

	/**
	 * Returns 1 when str contains any INVALID_CHARS entry or any code unit listed below, otherwise
	 * 0; null returns 0. The first loop stops at the first hit, but the code-unit scan still runs
	 * afterwards and returns 1 on its own hit.
	 */
	public static int checkInvalidChars(String str) {
		if (str != null) {
			try {
				str = new String(str.getBytes(), CHARSET);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			int ret = 0;
			LibLog.d(TAG, "checkInvalidChars()-" + str);
			for (char c : INVALID_CHARS) {
				if (str.indexOf(c + "") >= 0) {
					ret = 1;
					LibLog.e(TAG, "checkInvalidChars()-c:" + c);
					break;
				}
			}
			char arr[] = str.toCharArray();
			for (char c : arr) {
				if (c == '\uD83C' || c == '\uD83D') {// emoji表情其实是由两个特殊位置组成的
					return 1;
				} else if (c == 0x274c) {
					return 1;
				} else if (c == 0x2615) {
					return 1;
				} else if (c == 0x26BD) {
					return 1;
				} else if (c == 0x2753) {
					return 1;
				} else if (c == 0x2728) {
					return 1;
				} else if (c == 0x2B50) {
					return 1;
				} else if (c == 0x26A1) {
					return 1;
				} else if (c == 0x2601) {
					return 1;
				} else if (c == 0x2B55) {
					return 1;
				} else if (c == 0x26C4) {
					return 1;
				}
			}
			return ret;
		} else {
			return 0;
		}
	}

	/**
	 * 是否只包含中文、字母、数字、-、_和空白字符
	 * @param string
	 * @return
	 */
	public static boolean isConSpeCharacters(String string) {
        // Every part of the pattern is optional, so repeated matches remove allowed characters in
        // any mix or order. Anything left over is disallowed. An empty string returns true and
        // null returns false.
        return string != null && string.replaceAll("[\u4e00-\u9fa5]*[a-z]*[A-Z]*\\d*-*_*\\s*","").length() == 0;
    }

	public static boolean isEmpty(String str) {
		boolean ret = str == null || str.length() == 0;
		return ret;
	}

	/**
	 * Only the first space is checked. The result is true when that space is the first character,
	 * or when it is the last one and no earlier space exists. For example, "a b " has its first
	 * space at 1, not 0 or 3, so it returns false.
	 */
	public static boolean isContainBlank(String str) {
		boolean ret=false;
		if (!isEmpty(str)){
			int i = str.indexOf(" ");
			int j = str.length();
			if (i == 0 || i == j - 1) {
				ret = true;
			}
		}
		return ret;
	}

}
