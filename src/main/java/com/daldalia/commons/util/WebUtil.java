/*
 * Servlet helpers: read attributes as strings, read parameters and cookies by name, set or expire
 * cookies at path /, and rebuild the scheme, host and port prefix of a request.
 */
package com.daldalia.commons.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class WebUtil {
	public static String getAttribute(HttpServletRequest request, String name){
		Object value = request.getAttribute(name);
		return value == null ? null : value.toString();
	}
	
	public static String getAttribute(HttpSession session, String name){
		Object value = session.getAttribute(name);
		return value == null ? null : value.toString();
	}
	
	public static String getParam(HttpServletRequest request, String name){
		return request.getParameter(name);
	}
	
	public static String getCookieValue(HttpServletRequest request, String name){
		// getCookies gives null when the request carries none, hence the check; the first exact,
		// case-sensitive name match wins.
		Cookie[] cookies = request.getCookies();
		if(cookies != null){
			for(Cookie cookie : cookies){
				if(cookie.getName().equals(name))
					return cookie.getValue();
			}
		}
		return null;
	}
	
	/**
	 * 添加Cookie, path为/
	 * @param response
	 * @param name
	 * @param value
	 * @param days 有效天数
	 * @param domain
	 */
	public static void addCookie(HttpServletResponse response, String name, String value, int days, String domain){
		Cookie cookie = new Cookie(name, value);
		cookie.setPath("/");
		// Lifetime in seconds: 7 days gives 604800; 0 deletes the cookie at once and a negative
		// value makes it last only for the browser session.
		cookie.setMaxAge(days * 24 * 3600);
		if(StringUtil.isNotEmpty(domain))
			cookie.setDomain(domain);
		response.addCookie(cookie);
	}
	
	public static void removeCookie(HttpServletResponse response, String name){
		// Max-Age 0 makes the browser drop the cookie, but only the one with this name, path / and
		// no domain attribute.
		Cookie cookie = new Cookie(name, "");
		cookie.setPath("/");
		cookie.setMaxAge(0);
		response.addCookie(cookie);
	}
	
	/**
	 * 获取基础地址: scheme://host[:port], 不含上下文路径
	 * @param request
	 * @return
	 */
	public static String getBasePath(HttpServletRequest request){
		String scheme = request.getScheme();
		int port = request.getServerPort();
		StringBuilder sb = new StringBuilder(scheme).append("://").append(request.getServerName());
		if(!(scheme.equals("http") && port == 80) && !(scheme.equals("https") && port == 443))
			sb.append(":").append(port);
		return sb.toString();
	}
}
