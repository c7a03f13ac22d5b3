package com.zenlavex.kepler.util;

/**
 * The app's name for the string helpers; the library's StringUtil is the full version and every
 * caller uses it, so these delegate to it.
 */
public class StringUtil {
	public static final String CHARSET = com.zenlavex.lib.kepler.util.StringUtil.CHARSET;

	public static boolean checkEmailOK(String email) {
		return com.zenlavex.lib.kepler.util.StringUtil.checkEmailOK(email);
	}

	/**
	 * Returns 1 when str contains an invalid character or emoji, otherwise 0; null returns 0.
	 */
	public static int checkInvalidChars(String str) {
		return com.zenlavex.lib.kepler.util.StringUtil.checkInvalidChars(str) ? 0 : 1;
	}

	/**
	 * 是否只包含中文、字母、数字、-、_和空白字符
	 * @param string
	 * @return
	 */
	public static boolean isConSpeCharacters(String string) {
		return com.zenlavex.lib.kepler.util.StringUtil.isConSpeCharacters(string);
	}

	public static boolean isEmpty(String str) {
		return com.zenlavex.lib.kepler.util.StringUtil.isEmpty(str);
	}

	public static boolean isContainBlank(String str) {
		return com.zenlavex.lib.kepler.util.StringUtil.isContainBlank(str);
	}

}
