package com.pellaro.aoao.core.utils;

public class StringUtil {

	/** A mainland China mobile number: 11 digits starting with 13-19. */
	public static boolean isMobile(String s) {
		return s != null && s.matches("1[3-9]\\d{9}");
	}
}
