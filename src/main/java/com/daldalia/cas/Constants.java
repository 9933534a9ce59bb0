/*
 * Names shared by CASClient, CASFilter, Ticket and URLUtil: session, request and cookie attribute
 * names, query parameter names with the values of the mode parameter, the message texts of a
 * validation reply, and language codes. Keeping them here lets a session writer and its reader in
 * different classes agree. Changing a value also changes what is sent to the CAS server or
 * expected back from it.
 */
package com.daldalia.cas;

public class Constants {
	/**
	 * 票据标识
	 */
	public static final String TICKET = "ticket";
	
	/**
	 * 登录用户Ticket
	 */
	public static final String LOGIN_USER = "com.daldalia.cas.user";
	
	/**
	 * CAS验证标志
	 */
	public static final String CAS_AUTH = "cas.server.auth";
	
	/**
	 * 登录Email
	 */
	public static final String COOKIE_EMAIL = "hs_cas_email";
	
	/**
	 * 登录状态
	 */
	public static final String IS_LOGIN = "com_daldalia_cas_login";
	
	/**
	 * 登录后返回地址
	 */
	public static final String LOGIN_RETURN = "return";
	
	/**
	 * 登录方式
	 */
	public static final String LOGIN_MODE = "mode";
	
	public static final String LOGIN_MODE_INPUT_1 = "m1";
	
	public static final String LOGIN_MODE_INPUT_2 = "m2";
	
	/**
	 * 自动登陆
	 */
	public static final String LOGIN_MODE_AUTO = "au";
	
	/**
	 * 自动登陆密码
	 */
	public static final String LOGIN_MODE_AUTO_PASS = "ps";
	
	/**
	 * 检验登录
	 */
	public static final String LOGIN_MODE_CHECK = "ch";
	
	/**
	 * CAS检验登录
	 */
	public static final String LOGIN_MODE_CAS_CHECK = "tc";
	
	/**
	 * Ticket验证成功
	 */
	public static final String TICKET_SUCCESS = "success";
	
	/**
	 * Ticket验证失败
	 */
	public static final String TICKET_ERROR = "error";
	
	/**
	 * 语言-英文
	 */
	public static final String LANG_EN = "en";
	
	/**
	 * 语言-简体
	 */
	public static final String LANG_ZH = "zh";
	
	/**
	 * 语言-繁体
	 */
	public static final String LANG_BIG5 = "big5";
}
