/*
 * Null-tolerant string checks and a split on a literal separator; empty means null or zero length,
 * while blank means null or only characters that trim removes.
 */
package com.daldalia.commons.util;

import java.util.regex.Pattern;

public class StringUtil {
	public static boolean isEmpty(String text){
		return text == null || text.length() == 0;
	}
	
	public static boolean isNotEmpty(String text){
		return !isEmpty(text);
	}
	
	public static boolean isBlank(String text){
		return text == null || text.trim().length() == 0;
	}
	
	public static boolean isNotBlank(String text){
		return !isBlank(text);
	}
	
	public static boolean equals(String a, String b){
		return a == null ? b == null : a.equals(b);
	}
	
	/**
	 * 按分隔符(非正则)拆分字符串
	 * @param text
	 * @param separator
	 * @return
	 */
	public static String[] toArray(String text, String separator){
		// Pattern.quote keeps separators such as . or | literal; String.split still drops trailing
		// empty pieces, so "a,b,," gives two elements.
		return text.split(Pattern.quote(separator));
	}
	
	/**
	 * 按分隔符(非正则)拆分字符串
	 * @param text
	 * @param separator
	 * @return 字符串为空时为null
	 */
	public static String[] split(String text, String separator){
		return isEmpty(text) ? null : toArray(text, separator);
	}
}
