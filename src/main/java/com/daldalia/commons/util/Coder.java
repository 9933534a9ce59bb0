/*
 * Static UTF-8 text codecs: URL form encoding, XML entity escape and unescape, Base64 both ways,
 * and uppercase hex of the bytes. On null, encodeURL, encodeXML and encodeUTF8 give an empty
 * string, decodeXML gives null, and the Base64 and hex methods throw NullPointerException.
 */
package com.daldalia.commons.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Coder {
	/**
	 * URL编码(UTF-8)
	 * @param text
	 * @return
	 */
	public static String encodeURL(String text){
		return text == null ? "" : URLEncoder.encode(text, StandardCharsets.UTF_8);
	}
	
	/**
	 * XML转义
	 * @param text
	 * @return
	 */
	public static String encodeXML(String text){
		if(text == null)
			return "";
		// & is replaced first so the ampersands of the entities added after it stay single: a<b
		// becomes a&lt;b, not a&amp;lt;b.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	/**
	 * XML反转义, &amp;最后处理
	 * @param text
	 * @return
	 */
	public static String decodeXML(String text){
		if(text == null)
			return null;
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}
	
	public static String encodeBase64(String text){
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
	
	public static String decodeBase64(String text){
		return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
	}
	
	/**
	 * 转为合法的UTF-8字符串
	 * @param text
	 * @return
	 */
	public static String encodeUTF8(String text){
		return text == null ? "" : new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
	}
	
	/**
	 * UTF-8字节转为两位大写十六进制
	 * @param text
	 * @return
	 */
	public static String encodeX2(String text){
		StringBuilder sb = new StringBuilder();
		for(byte b : text.getBytes(StandardCharsets.UTF_8)){
			// Masking gives 0..255 per byte, so 中, whose UTF-8 bytes are E4 B8 AD, prints as
			// E4B8AD.
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}
}
