/*
 * Checks and records a web request's single sign-on state against a CAS server and builds the URLs
 * used to talk to it. One shared instance is created by init from configuration, and CASFilter
 * reads it through getInstance on each request. isLogin first trusts the user Ticket stored in the
 * HTTP session, which may also have to match a ticket-id cookie. Failing that, it validates a
 * ticket query parameter by fetching XML from the validate endpoint, runs the login hook and saves
 * the result in the session.
 */
package com.daldalia.cas;

import com.daldalia.commons.Config;
import com.daldalia.commons.util.Coder;
import com.daldalia.commons.util.StringUtil;
import com.daldalia.commons.util.WebUtil;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;

public class CASClient {
	private static final Log log  = LogFactory.getLog(CASClient.class);
	
	private static CASClient instance;
	
	private String domain; // 系统基础域名
	private String basePath; // CAS服务器地址
	
	private String loginURL; // 登录地址(处理登录)
	private String logoutURL; // 注销地址
	private String validateURL; // 验证地址
	
	private String loginReturnURL; // 登录成功跳转地址
	private String logoutReturnURL; // 注销成功跳转地址
	
	/**
	 * Creates the instance by reflection from the class named in cas.clientImpl, so a subclass may
	 * override login; that class needs a no-argument constructor. Until this runs, getInstance
	 * returns null.
	 */
	public static void init() throws Exception{
		instance = (CASClient) Class.forName(Config.getString("cas.clientImpl")).newInstance();
		
		instance.domain = Config.getString("sys.domain");
		instance.basePath = Config.getString("cas.base");
		
		instance.loginURL = instance.basePath + "/login";
		instance.logoutURL = instance.basePath + "/logout";
		instance.validateURL = instance.basePath + "/validate";
		instance.loginReturnURL = Config.getString("cas.loginReturnURL");
		instance.logoutReturnURL = Config.getString("cas.logoutReturnURL");
	}
	
	public static CASClient getInstance(){
		return instance; 
	}
	
	/**
	 * 获取用户信息
	 * @param request
	 * @return
	 */
	public Ticket getUser(HttpServletRequest request){
		return (Ticket)request.getSession().getAttribute(Constants.LOGIN_USER);
	}
	
	/**
	 * 判断用户是否登录
	 * @param request
	 * @return
	 */
	public boolean isLogin(HttpServletRequest request){
		return Boolean.parseBoolean(WebUtil.getAttribute(request, Constants.IS_LOGIN));
	}
	
	/**
	 * 判断用户是否登录：<br>
	 * 1. 若非登陆重定向过来,仅仅判断session中是否有用户信息<br>
	 * 2. 若是登陆重定向过来,判断ticket是否为合法<br>
	 * 2. 若ticket合法,则通过ticket查询用户信息,查询到则页面跳转,查询不到则不处理
	 * @param request
	 * @param response
	 * @param validateCookie
	 * @param crossDomain
	 * @param lang
	 * @return
	 */
	boolean isLogin(HttpServletRequest request, HttpServletResponse response, boolean validateCookie, boolean crossDomain, String lang){
		// One key names both the ticket-id cookie and the session attribute. In cross-domain mode
		// it comes from the filter's lang, otherwise from the host name.
		String key = Ticket.getKey(request, crossDomain, lang);
		String ticketId = WebUtil.getParam(request, Constants.TICKET);
		String ticketIdInCookie = WebUtil.getCookieValue(request, key);
		String ticketIdInSession = WebUtil.getAttribute(request.getSession(), key);
		Ticket ticket = getUser(request);
		
		// With cookie checking, a session user counts only if the cookie under key is non-empty
		// and equals the id saved in the session at login. Otherwise both session entries are
		// dropped and the request falls through to ticket validation. Without cookie checking, any
		// session user is enough.
		if(validateCookie){ // 需要验证Cookie
			if(ticket != null && StringUtil.isNotEmpty(ticketIdInCookie) && StringUtil.equals(ticketIdInCookie, ticketIdInSession)){
				return true; // Session和Cookie都有用户信息,且Ticket和Cookie的Ticket一致,则验证通过
			}else if(ticket != null){
				request.getSession().removeAttribute(Constants.LOGIN_USER); // 无Cookie或Ticket和域名的Cookie-Ticket不一致,则清空Session的用户信息
				request.getSession().removeAttribute(key);
			}
		}else{
			if(ticket != null){ // 仅Session有用户信息,验证通过
				return true; 
			}
		}
		
		if(StringUtil.isEmpty(ticketId)){ // 判断是否从登录跳转过来
			return false; // 不是从登录过来,则直接返回false
		}
		
		// The return URL sent along is the current URL minus its ticket parameter, e.g. query
		// a=1&ticket=T is sent as a=1.
		ticket = validateTicket(URLUtil.getCurrentURL(request), ticketId);
		if(ticket == null){ // Ticket验证失败,则直接返回false
			return false;
		}else{
			// This cookie is set only in cross-domain mode, for the current host, and is what the
			// cookie check above compares with the session copy.
			if(crossDomain){
				WebUtil.addCookie(response, key, ticket.getTicketId(), 
						5, request.getServerName()); // domain为当前域名
			}
			// login runs before the session is filled, so whatever an override returns is what
			// later requests see.
			ticket = login(request, response ,ticket); // Ticket验证通过
			request.getSession().setAttribute(Constants.LOGIN_USER, ticket);
			request.getSession().setAttribute(key, ticketId);
			return true;
		}
	}
	
	/**
	 * 使用Email和Passwd验证MemberAccount
	 * @param email
	 * @param passwd
	 * @return
	 */
	public Ticket validatePasswd(String email, String passwd){
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "passwd");
		params.put("email", email);
		params.put("password", passwd);
		String url =URLUtil.addParams(validateURL, params);
		SAXReader xmlReader = new SAXReader();
		Document doc = null;
		try {
			// Makes the parser reject a reply containing a DOCTYPE declaration; that rejection,
			// like a network error, ends in the catch.
			xmlReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = xmlReader.read(new URL(url));
		} catch (Exception e) {
			log.error("Validate Passwd Fail.", e);
		}
		return new Ticket(doc);
	}
	
	/**
	 * Ticket Check
	 * @param returnURL
	 * @param ticketId
	 * @return
	 */
	public Ticket validateTicket(String returnURL ,String ticketId){
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "ticket");
		params.put("return", returnURL);
		params.put("ticket", ticketId);
		String url = URLUtil.addParams(validateURL, params);
		SAXReader xmlReader = new SAXReader();
		Document doc = null;
		try {
			xmlReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = xmlReader.read(new URL(url));
		} catch (Exception e) {
			log.error("Validate Ticket Fail.", e);
			return null;
		}
		Ticket ticket = new Ticket(doc);
		ticket.setReturnURL(returnURL);
		ticket.setTicketId(ticketId);
		if(Constants.TICKET_SUCCESS.equals(ticket.getMessage())){ // 如果Ticket验证成功
			return ticket;
		}else{
			log.debug("Validate Ticket Fail, Message: " + ticket.getMessage());
			return null;
		}
	}
	
	/**
	 * 登录
	 * @param request
	 * @param response
	 * @param ticket
	 * @return
	 */
	public Ticket login(HttpServletRequest request, HttpServletResponse response ,Ticket ticket){
		return ticket;
	}
	
	/**
	 * 注销
	 * @param request
	 * @param response
	 */
	public void logout(HttpServletRequest request, HttpServletResponse response) throws IOException{
		request.getSession().invalidate(); // 清空当前域Session的User
		String returnURL = "";
		if(logoutReturnURL.equals("referer")){
			String referer = request.getHeader("referer");
			returnURL = StringUtil.isEmpty(referer)? Coder.encodeURL(WebUtil.getBasePath(request)) : Coder.encodeURL(referer);
		}else if(logoutReturnURL.equals("home") || logoutReturnURL.equals("/")){
			returnURL = Coder.encodeURL(WebUtil.getBasePath(request));
		}else{
			returnURL = Coder.encodeURL(logoutReturnURL);
		}
		response.sendRedirect(new StringBuilder().append(logoutURL).append("?").append(Constants.LOGIN_RETURN).append("=").append(returnURL).toString());
	}
	
	/**
	 * 获取登录地址
	 * @return
	 */
	public String getLoginURL(){
		return getLoginURL(loginReturnURL);
	}
	
	/**
	 * 获取登录地址
	 * @param request
	 * @return
	 */
	public String getLoginURL(HttpServletRequest request){
		return getLoginURL(URLUtil.getCurrentURL(request));
	}
	
	/**
	 * 获取登录地址
	 * @param loginReturnURL
	 * @return
	 */
	public String getLoginURL(String loginReturnURL){
		Map<String, String> params = new HashMap<String, String>();
		params.put(Constants.LOGIN_RETURN, loginReturnURL);
		return URLUtil.addParams(loginURL, params);
	}
	
	/**
	 * 获取登陆地址(自动登录专用)
	 * @return
	 */
	public String getAutoLoginURL(String returnURL, String email, String password){
		Map<String, String> params = new HashMap<String, String>();
		params.put(Constants.LOGIN_RETURN, returnURL);
		params.put(Constants.LOGIN_MODE, Constants.LOGIN_MODE_AUTO);
		params.put(Constants.LOGIN_MODE_AUTO_PASS, Coder.encodeX2(email + "[/]" + password + "[/]" + new Date().getTime()));
		return URLUtil.addParams(loginURL, params);
	}
	
	/**
	 * 检测登录URL, ch
	 * @param request
	 */
	public String getCheckLoginURL(HttpServletRequest request){
		return URLUtil.checkLoginURL(request, loginURL, Constants.LOGIN_MODE_CHECK);
	}
	
	/**
	 * 检测CAS登录URL, tc
	 * @param request
	 */
	public String getCheckCASLoginURL(HttpServletRequest request){
		return URLUtil.checkLoginURL(request, loginURL, Constants.LOGIN_MODE_CAS_CHECK);
	}

	public String getDomain() {
		return domain;
	}

	public String getBasePath() {
		return basePath;
	}

	public String getLogoutURL() {
		return logoutURL;
	}

	public String getValidateURL() {
		return validateURL;
	}

	public String getLoginReturnURL() {
		return loginReturnURL;
	}

	public String getLogoutReturnURL() {
		return logoutReturnURL;
	}
}
