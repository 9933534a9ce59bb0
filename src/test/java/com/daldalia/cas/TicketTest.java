/*
 * Checks that a Ticket written by toXMLString, then wrapped in a cas element with a message, reads
 * back with every field equal, even for text holding &, <, > and quotes. An error message yields
 * no email. It also checks the language picked from a host prefix or a CAS path segment, and the
 * cookie name for each language.
 */
package com.daldalia.cas;

import static org.junit.Assert.*;

import org.dom4j.DocumentHelper;
import org.junit.Test;

public class TicketTest {
	@Test
	public void readsBackItsXML() throws Exception {
		Ticket t = new Ticket();
		t.setComId(3);
		t.setUserId(33);
		t.setMemberType(2);
		t.setMemberId("M<3>");
		t.setContact("张三 & 'Li'");
		t.setEmail("a&b@x.com");
		t.setPasswd("p\"w");
		t.setLastLoginIP("127.0.0.1");
		t.setLastLoginTime("2026-12-12 10:00");
		// Wrapping in cas with a message element gives the document the shape that the Ticket
		// constructor reads.
		Ticket r = new Ticket(DocumentHelper.parseText("<cas><message>success</message>" + t.toXMLString() + "</cas>"));
		assertEquals("success", r.getMessage());
		assertEquals(t.getComId() + t.getUserId() + t.getMemberType() + t.getMemberId() + t.getContact() + t.getEmail() + t.getPasswd() + t.getLastLoginIP() + t.getLastLoginTime(),
				r.getComId() + r.getUserId() + r.getMemberType() + r.getMemberId() + r.getContact() + r.getEmail() + r.getPasswd() + r.getLastLoginIP() + r.getLastLoginTime());
		assertNull(new Ticket(DocumentHelper.parseText("<cas><message>error</message></cas>")).getEmail());
	}

	@Test
	public void picksLanguageFromHostOrCASPath() {
		// The cn. and big5. host prefixes pick zh and big5, also inside a full URL; any other host
		// gives en.
		assertEquals("zh", Ticket.getLang("cn.localhost"));
		assertEquals("big5", Ticket.getLang("http://big5.localhost/a"));
		assertEquals("en", Ticket.getLang("www.localhost"));
		// In CAS URLs the language comes from the path segment; a cn. host alone gives en here.
		assertEquals("zh", Ticket.getLangInCAS("http://cas/cn/login"));
		assertEquals("big5", Ticket.getLangInCAS("http://cas/big5/login"));
		assertEquals("en", Ticket.getLangInCAS("http://cn.localhost/login"));
		// big5 shares the zh cookie name; only en has its own.
		assertEquals("hs_cas_ticket_zh", Ticket.getKey("big5"));
		assertEquals("hs_cas_ticket_en", Ticket.getKey("en"));
	}
}
