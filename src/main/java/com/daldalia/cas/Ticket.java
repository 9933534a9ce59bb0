/*
 * Holds one signed-in user's ticket and account data, filled from the validation reply and kept in
 * the HTTP session, hence Serializable. The Document constructor reads the reply, and toXMLString
 * writes the same user fields back as XML elements. Static helpers map a host name or path to a
 * language code, and that code to the key naming the ticket cookie and session attribute.
 */
package com.daldalia.cas;

import com.daldalia.commons.Config;
import com.daldalia.commons.util.Coder;
import com.daldalia.commons.util.StringUtil;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.Element;

public class Ticket implements Serializable{
	private static final long serialVersionUID = 7379846141157923981L;
	private String ticketId; // 票据标识
	private String returnURL; // 返回地址
	/**
	 * Neither the Document constructor nor toXMLString touches this; only the setter fills it.
	 */
	private long time;
	private int comId;
	private int userId;
	private int memberType;
	private String memberId;
	private String contact; // 用户姓名
	private String email; // 邮箱
	private String passwd;
	private String lastLoginIP;
	private String lastLoginTime;
	private String message; // 验证信息
	
	public Ticket(){
	}
	
	/**
	 * A null document gives message error, with every other field at its default. Otherwise
	 * message is always read, and the user fields only when it equals success. In that case every
	 * element below must be present and the three ids must be numeric, or parsing throws.
	 */
	public Ticket(Document doc){
		if(doc == null){
			message = Constants.TICKET_ERROR;
		}else{
			Element root = doc.getRootElement();
			this.message = root.element("message").getTextTrim();
			if(Constants.TICKET_SUCCESS.equals(message)){
				this.comId        = Integer.parseInt(root.element("comId").getTextTrim());
				this.userId       = Integer.parseInt(root.element("userId").getTextTrim());
				this.memberType   = Integer.parseInt(root.element("memberType").getTextTrim());
				this.memberId     = Coder.decodeXML(root.element("memberId").getTextTrim());
				// contact arrives Base64-encoded inside the XML escaping, the reverse of what
				// toXMLString writes.
				this.contact      = Coder.decodeXML(Coder.decodeBase64(root.element("contact").getTextTrim()));
				this.email        = Coder.decodeXML(root.element("email").getTextTrim());
				this.passwd       = Coder.decodeXML(root.element("passwd").getTextTrim());
				this.lastLoginIP  = Coder.decodeXML(root.element("lastLoginIP").getTextTrim());
				this.lastLoginTime = Coder.decodeXML(root.element("lastLoginTime").getTextTrim());
			}
		}
	}
	
	/**
	 * big5 and zh share a key: big5 gives hs_cas_ticket_zh and en gives hs_cas_ticket_en. The big5
	 * match ignores case, but any other code is used exactly as given.
	 */
	public static String getKey(String language){
		if(language.equalsIgnoreCase(Constants.LANG_BIG5))
			language = Constants.LANG_ZH;
		return "hs_cas_ticket_" + language;
	}
	
	public static String getKey(HttpServletRequest request){
		return getKey(getLang(request.getServerName()));
	}
	
	/**
	 * Cross-domain mode uses the filter's configured language; otherwise getLang reads it from the
	 * host name.
	 */
	public static String getKey(HttpServletRequest request, boolean crossDomain, String lang){
		String language = crossDomain ? lang : getLang(request.getServerName());
		return getKey(language);
	}

	/**
	 * Writes the fields as sibling elements with no root element and no message or ticket id. A
	 * failure encoding contact leaves that element empty instead of failing the whole string.
	 */
	public String toXMLString(){
		StringBuffer buff = new StringBuffer();
		buff.append("<comId>" + comId + "</comId>");
		buff.append("<userId>" + userId + "</userId>");
		buff.append("<memberType>" + memberType + "</memberType>");
		buff.append("<memberId>" + Coder.encodeXML(Coder.encodeUTF8(memberId)) + "</memberId>");
		try{
			buff.append("<contact>" + Coder.encodeXML(Coder.encodeBase64(contact)) + "</contact>");
		}catch (Exception e) {
			buff.append("<contact></contact>");
		}
		buff.append("<email>" + Coder.encodeXML(Coder.encodeUTF8(email)) + "</email>");
		buff.append("<passwd>" + Coder.encodeXML(passwd) + "</passwd>");
		buff.append("<lastLoginIP>" + Coder.encodeXML(lastLoginIP) + "</lastLoginIP>");
		buff.append("<lastLoginTime>" + Coder.encodeXML(lastLoginTime) + "</lastLoginTime>");
		return buff.toString();
	}
	
	/**
	 * 判断语言
	 * @param url
	 * @return
	 */
	public static String getLang(String url){
		return getLang(url, false);
	}
	
	/**
	 * 判断CAS语言
	 * @param url
	 * @return
	 */
	public static String getLangInCAS(String url){
		return getLang(url, true);
	}

	
	
	/**
	 * 判断语言
	 * @param url
	 * @return
	 */
	public static String getLang(String url, boolean isCAS){
		String cnURL = isCAS ? "/cn/" : "cn." + Config.getString("sys.domain");
		String big5URL = isCAS ? "/big5/" : "big5." + Config.getString("sys.domain");
		
		String language = Constants.LANG_EN;
		if(StringUtil.isBlank(url))
			return language;
		
		if(url.toLowerCase().indexOf(cnURL) != -1){
			language = Constants.LANG_ZH;
		}else if(url.toLowerCase().indexOf(big5URL) != -1){
			language = Constants.LANG_BIG5;
		}
		
		return language;
	}
	
	public String getTicketId() {
		return ticketId;
	}

	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}

	public String getReturnURL() {
		return returnURL;
	}

	public void setReturnURL(String returnURL) {
		this.returnURL = returnURL;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getComId() {
		return comId;
	}

	public void setComId(int comId) {
		this.comId = comId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public int getMemberType() {
		return memberType;
	}

	public void setMemberType(int memberType) {
		this.memberType = memberType;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getLastLoginIP() {
		return lastLoginIP;
	}

	public void setLastLoginIP(String lastLoginIP) {
		this.lastLoginIP = lastLoginIP;
	}

	public String getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(String lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}
}
