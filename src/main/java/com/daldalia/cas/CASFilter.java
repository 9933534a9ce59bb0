/*
 * Servlet filter that decides, per request, whether to pass it on, ask for login, or probe the CAS
 * server for an existing sign-on. Its init also initialises the shared CASClient, so the filter
 * must be set up before any getInstance call. Requests ending in an ignored suffix pass untouched.
 * For the rest, the state from CASClient.isLogin chooses between redirects and passing on, and
 * chain records that state as a request attribute for CASClient.isLogin(request).
 */
package com.daldalia.cas;

import com.daldalia.commons.Config;
import com.daldalia.commons.util.StringUtil;
import com.daldalia.commons.util.WebUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CASFilter implements Filter {
	private static final Log log = LogFactory.getLog(CASFilter.class);

	private boolean validateCookie = true;
	private boolean checkLogin = false;
	private String[] allowURIs;
	private String[] ignoreSuffixs;
	private String[] ignorePrefixs;
	private boolean crossDomain = false; // 默认为单域
	private String lang = Constants.LANG_EN;
	
	public void destroy() {
	}

	public void init(FilterConfig config) throws ServletException {
		try {
			CASClient.init();
			String validateCookie_ = config.getInitParameter("validateCookie");
			String checkLogin_ = config.getInitParameter("checkLogin");
			String allowURIs_ = config.getInitParameter("allowURIs");
			String ignorePrefixs_ = config.getInitParameter("ignorePrefixs");
			String crossDomain_ = config.getInitParameter("crossDomain");
			String lang_ = config.getInitParameter("lang");
			if (StringUtil.isNotEmpty(validateCookie_))
				this.validateCookie = Boolean.parseBoolean(validateCookie_);
			if (StringUtil.isNotEmpty(checkLogin_))
				this.checkLogin = Boolean.parseBoolean(checkLogin_);
			if (StringUtil.isNotEmpty(allowURIs_))
				this.allowURIs = allowURIs_.split(",");
			if (StringUtil.isNotEmpty(ignorePrefixs_)) {
				String[] tmps = StringUtil.toArray(ignorePrefixs_, ",");
				ignorePrefixs = new String[tmps.length];
				for (int i = 0; i < tmps.length; i++)
					ignorePrefixs[i] = tmps[i].toLowerCase();
			}
			// Suffixes come from the global config split on /, not from filter parameters, and are
			// tested against the lower-cased URI.
			ignoreSuffixs = StringUtil.split(Config.getString("cas.filter.ignoreSuffixs"), "/");
			if (StringUtil.isNotEmpty(crossDomain_))
				this.crossDomain= Boolean.parseBoolean(crossDomain_);
			// Any lang other than en, zh or big5 leaves the default en.
			if (StringUtil.isNotEmpty(lang_) && (lang_.equals(Constants.LANG_EN) || lang_.equals(Constants.LANG_ZH) || lang_.equals(Constants.LANG_BIG5)))
				this.lang= lang_;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		String uri = request.getRequestURI().toLowerCase();

		// Ignored suffixes bypass chain, so such requests get no login flag attribute.
		if (ignoreSuffixs != null) {
			for (String suffix : ignoreSuffixs) {
				if (uri.endsWith(suffix)) { // 如果uri是以不过滤的后缀,则直接跳过后续处理
					chain.doFilter(request, response);
					return;
				}
			}
		}
		
		boolean login = false; // 登陆状态
		
		// 如果cookie无法保存，则不登出也不登陆也不跳转，直接跳过。
		// 目前只处理浏览器为IE浏览,且域名含有下划线的情况
		if (isCookieValid(request)) {
			login = CASClient.getInstance().isLogin(
					request, response, validateCookie, crossDomain, lang);
			if (!login) { // 如果用户未登录
				// Ignored prefixes, lower-cased at init, let anonymous users through as logged
				// out.
				if (ignorePrefixs != null) {
					for (String prefix : ignorePrefixs) {
						if (uri.startsWith(prefix)) {
							chain(request, response, chain,login);
							return;
						}
					}
				}
				// With checkLogin off, every other page needs login. A request whose Accept header
				// names application/json gets the body {"tip":"login"}; any other request is
				// redirected to CAS login, returning to this page.
				if (!checkLogin) {
					String accept = request.getHeader("Accept");
					if (accept != null && accept.indexOf("application/json") != -1) {// ajax request
						response.setContentType("application/json; charset=utf-8");
						response.getWriter().print("{\"tip\":\"login\"}");
						return;
					}
					response.sendRedirect(CASClient.getInstance().getLoginURL(request));
					return;
				}else{
					// With checkLogin on, anonymous access is allowed, but pages in allowURIs
					// first probe for an existing sign-on; an empty list means every page. Entries
					// must equal the lower-cased URI exactly.
					boolean allowURI = allowURIs == null || allowURIs.length == 0;
					if(allowURIs != null && allowURIs.length > 0){
						for(String allow : allowURIs){
							if(uri.equals(allow)){
								allowURI = true;
							}
						}
					}
					if(allowURI){
						// The CAS_AUTH session flag stops a redirect loop. The first visit sets it
						// true and redirects to the tc check; the next anonymous request finds it
						// true, resets it and is served, so a later visit may probe again.
						if(crossDomain){
							Object object =  request.getSession().getAttribute(Constants.CAS_AUTH);
							boolean auth = object == null ? false : (Boolean)object;
							
							if(!auth){ // 1. 判断是否已经在CAS自动登录
								request.getSession().setAttribute(Constants.CAS_AUTH, true);
								response.sendRedirect(CASClient.getInstance().getCheckCASLoginURL(request));
								return;
							}else{
								request.getSession().setAttribute(Constants.CAS_AUTH, false);
							}
						}else{
							// Single-domain mode probes only when a ticket cookie for this host's
							// language already exists.
							String key = Ticket.getKey(request);
							String ticketId = WebUtil.getCookieValue(request, key); // 2. 判断Cookie中是否存在Ticket,存在则去检测登录
							if(StringUtil.isNotBlank(ticketId)){
								log.debug("Ticket already exist in cookie, redirect to login");
								response.sendRedirect(CASClient.getInstance().getCheckLoginURL(request));
								return;
							}
						}
					}
				}

				// Reached only with checkLogin on, since the other branch always returns. Here
				// /login sends an anonymous user to CAS with the site base path as the return
				// target.
				if (uri.equals("/login")) { //跳转至登陆页面
					if(!login){ 
						String url = CASClient.getInstance().getLoginURL(WebUtil.getBasePath(request));
						response.sendRedirect(url);
						return;
					}else{
						String url = CASClient.getInstance().getLoginReturnURL();
						if(StringUtil.isNotEmpty(url)){
							response.sendRedirect(url);
						}else{
							response.sendRedirect(WebUtil.getBasePath(request));
						}
						return;
					}
				}
				
			} else { // 如果用户已登录
				// Resetting the flag lets a later anonymous request in this session probe CAS
				// again.
				if(crossDomain){
					request.getSession().setAttribute(Constants.CAS_AUTH, false);
				}
				
				if (uri.equals("/logout")) {
					// In cross-domain mode, the ticket cookie under the filter's lang key is
					// removed before CASClient.logout redirects.
					if(crossDomain){
						WebUtil.removeCookie(response, Ticket.getKey(lang));
					}
					CASClient.getInstance().logout(request, response);
					return;
				}
			}

		}

		chain(request, response, chain, login);

	}
	
	private void chain(HttpServletRequest request,
			HttpServletResponse response, FilterChain chain, boolean login) throws IOException, ServletException {
		request.setAttribute(Constants.IS_LOGIN, String.valueOf(login));
		chain.doFilter(request, response);
	}

	/**
	 * IE下cookie无法保存带下划线的域名的cookie
	 * 
	 * @param request
	 * @return
	 */
	private boolean isCookieValid(HttpServletRequest request) {
		String userAgent = request.getHeader("User-Agent");
		String serverName = request.getServerName();
		if (userAgent != null && userAgent.toLowerCase().indexOf("msie") > -1
				&& serverName.indexOf("_") > -1) {

			return false;
		}
		return true;
	}
}
