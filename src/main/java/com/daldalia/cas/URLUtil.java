/*
 * Builds and rewrites the query strings that carry parameters between this site and the CAS
 * server. It encodes a parameter map, appends it to a URL, and rebuilds the current request URL
 * without its ticket parameter so that URL can serve as a return target.
 */
package com.daldalia.cas;

import com.daldalia.commons.util.Coder;
import com.daldalia.commons.util.StringUtil;
import com.daldalia.commons.util.WebUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class URLUtil {
	/**
	 * 将Map<String, String>类型的参数,转为URL参数字符串
	 * @param params
	 * @return
	 */
	public static String getParamString(Map<String, String> params){
		StringBuffer queryString = new StringBuffer();
		for(Map.Entry<String, String> e : params.entrySet()){
			if(queryString.length() > 0)
				queryString.append("&");
			queryString.append(e.getKey()).append("=").append(Coder.encodeURL(e.getValue()));
		}
		return queryString.toString();
	}
	
	/**
	 * 添加票据参数
	 * @param url
	 * @param ticketId
	 * @return
	 */
	public static String addTicketParam(String url, String ticketId){
		Map<String, String> params = new HashMap<String, String>();
		params.put(Constants.TICKET, ticketId);
		return addParams(url, params);
	}
	
	/**
	 * 给URL添加参数字符串
	 * @param url
	 * @param params
	 * @return
	 */
	public static String addParams(String url, Map<String, String> params){
		// A blank URL or a null map yields an empty string. Otherwise & is used when the URL
		// already has a query, e.g. /login?x=1 plus return=r gives /login?x=1&return=r.
		if(StringUtil.isBlank(url) || params == null){
			return "";
		}
		StringBuilder sb = new StringBuilder(url);
		if(url.indexOf('?') == -1){
			sb.append("?");
		}else{
			sb.append("&");
		}
		sb.append(getParamString(params));
		return sb.toString();
	}
	
	/**
	 * 检测登录
	 * @param request
	 * @param loginURL
	 * @param loginMode
	 * @return
	 */
	public static String checkLoginURL(HttpServletRequest request, String loginURL, String loginMode){
		Map<String, String> params = new HashMap<String, String>();
		params.put(Constants.LOGIN_RETURN, getCurrentURL(request));
		params.put(Constants.LOGIN_MODE, loginMode);
		return URLUtil.addParams(loginURL, params);
	}
	
	/**
	 * 获取当前URL并去除ticket参数
	 * @return
	 */
	public static String getCurrentURL(HttpServletRequest request){
		String queryString = request.getQueryString();
		StringBuilder sb = new StringBuilder();
		sb.append(WebUtil.getBasePath(request));
		sb.append(request.getRequestURI());
		// Query ticket=T&b=2 keeps ?b=2, and ticket=T alone keeps no query. a=1&ticket=T&b=2 keeps
		// ?a=1, dropping everything after the ticket. A query with ticket= only inside a longer
		// name, such as xticket=1, is kept whole.
		if(StringUtil.isNotEmpty(queryString)){
			int index = queryString.indexOf(Constants.TICKET + "=");
			if(index == -1){
				sb.append("?" + queryString);
			}else if(index > 0){
				index = queryString.indexOf("&" + Constants.TICKET + "=");
				if(index == -1){
					sb.append("?" + queryString);
				}else if(index > 0){
					sb.append("?" + queryString.substring(0, index));
				}
			}else{
				index = queryString.indexOf('&');
				if(index != -1){
					sb.append("?" + queryString.substring(index + 1));
				}
			}
		}
		return sb.toString();
	}
	
	public static String getLoginPage(String lang){
		return "/page/login_"+lang + ".jsp";
	}
}
