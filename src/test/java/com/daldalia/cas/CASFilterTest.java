/*
 * Runs CASFilter inside an embedded Jetty server, in front of a servlet that prints the login
 * state, and drives it with an HTTP client against a CAS server process started from
 * stubs/CASServer.java on port 8081. The CAS process is started once for the class and stopped
 * afterwards. Each test builds a fresh app on a free port with its own filter init-params. JUnit
 * creates a new instance per test, so each test gets its own client, and cookies carry across the
 * requests of that test only. This is how a sign-in at CAS leads to a logged-in app.
 */
package com.daldalia.cas;

import static org.junit.Assert.*;

import com.daldalia.commons.util.Coder;

import java.io.File;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CASFilter in Jetty, against the stand-in CAS server (stubs/CASServer.java) on the port of config.properties.
 */
public class CASFilterTest {
	/**
	 * Redirects are compared against URLs built from this base, so the tests pass only when the
	 * filter points at the same CAS address.
	 */
	private static final String CAS = "http://localhost:8081";
	/**
	 * Created once and kept across restarts, so the second startCAS call inside validatesPasswords
	 * reuses the same users file.
	 */
	private static File users;
	private static Process cas;
	/**
	 * Accepts every cookie, so both the CAS ticket cookie and the app's session cookie come back
	 * on later requests; HttpClient does not follow redirects by default, which lets the tests
	 * read each 302 themselves.
	 */
	private HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL)).build();

	/** The web application's page: login state and user. */
	public static class Page extends HttpServlet {
		/**
		 * Prints isLogin, then the email and contact when getUser returns a ticket; a guest
		 * therefore reads just false.
		 */
		protected void service(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException {
			Ticket u = CASClient.getInstance().getUser(req);
			res.setContentType("text/plain; charset=UTF-8");
			res.getWriter().print(CASClient.getInstance().isLogin(req) + (u == null ? "" : " " + u.getEmail() + " " + u.getContact()));
		}
	}

	@BeforeClass
	public static void startCAS() throws Exception {
		if (users == null) {
			users = File.createTempFile("users", ".properties");
			// One user in the CAS users format
			// email=password,comId,userId,memberType,memberId,contact; validatesPasswords reads
			// these fields back.
			Files.writeString(users.toPath(), "t@x.com=pw,3,33,1,M3,张三\n", StandardCharsets.UTF_8);
		}
		// Runs the CAS source file with the same Java as the tests, on port 8081, with the temp
		// users file; the relative path needs the project root as the working directory.
		cas = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CASServer.java", "8081", users.getPath()).inheritIO().start();
		// Polls until the port accepts a connection, sleeping 100 ms between tries, and rethrows
		// the connection error after about 30 seconds.
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("localhost", 8081)) {
				return;
			} catch (Exception e) {
				if (i > 300) throw e;
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopCAS() throws Exception {
		// Waiting for the exit frees port 8081 before startCAS binds it again.
		cas.destroy();
		cas.waitFor();
	}

	/** Starts the filter with these init-params; gives the application's base URL. */
	private static String app(String... params) throws Exception {
		// Port 0 lets Jetty pick a free port so that apps don't clash; the actual port is read
		// back from the first connector after start.
		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		FilterHolder filter = new FilterHolder(CASFilter.class);
		// Params come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) filter.setInitParameter(params[i], params[i + 1]);
		// The filter sees every path, but only on direct requests; the Page servlet answers every
		// path.
		context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(new ServletHolder(new Page()), "/*");
		server.setHandler(context);
		server.start();
		return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	private HttpResponse<String> get(String url, String... headers) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url));
		for (int i = 0; i < headers.length; i += 2) b.header(headers[i], headers[i + 1]);
		return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static String location(HttpResponse<String> res) {
		// Asserts a redirect and gives its target, so any other status fails the test here.
		assertEquals(302, res.statusCode());
		return res.headers().firstValue("Location").get();
	}

	/** Signs in at the CAS form; gives the URL the CAS sends back to. */
	private String casLogin(String returnURL) throws Exception {
		// Posts the CAS sign-in form directly, as a browser would after the redirect; CAS answers
		// with a 302 back to the return URL with a ticket appended.
		String form = "email=t%40x.com&password=pw&return=" + Coder.encodeURL(returnURL);
		return location(client.send(HttpRequest.newBuilder(URI.create(CAS + "/login")).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString()));
	}

	/**
	 * The CAS login URL that guests are expected to be sent to, with the return address
	 * URL-encoded.
	 */
	private static String loginURL(String returnURL) {
		return CAS + "/login?return=" + Coder.encodeURL(returnURL);
	}

	@Test
	public void guardsPages() throws Exception {
		String app = app("ignorePrefixs", "/PUB");
		// A guest is expected to be redirected to CAS with the full page URL, query included, as
		// the return address.
		assertEquals(loginURL(app + "/p?a=1"), location(get(app + "/p?a=1")));
		// A client that accepts JSON is expected to get a login tip instead of a redirect.
		assertEquals("{\"tip\":\"login\"}", get(app + "/p", "Accept", "application/json").body());
		// The prefix /PUB is expected to match /pub case-insensitively, so this page is served to
		// a guest; a .CSS path passes as well.
		assertEquals("false", get(app + "/pub/p").body());
		assertEquals(200, get(app + "/x.CSS").statusCode());
	}

	@Test
	public void signsInThroughCASAndOut() throws Exception {
		String app = app();
		assertEquals(loginURL(app + "/p"), location(get(app + "/p")));
		// Following the ticket URL logs the app in; /q afterwards stays logged in without any
		// ticket.
		String back = casLogin(app + "/p");
		assertTrue(back.startsWith(app + "/p?ticket="));
		assertEquals("true t@x.com 张三", get(back).body());
		assertEquals("true t@x.com 张三", get(app + "/q").body());
		// Logout is expected to go to CAS logout with the Referer as the return address; after
		// following it, /q redirects to login again.
		String out = location(get(app + "/logout", "Referer", app + "/r"));
		assertEquals(CAS + "/logout?return=" + Coder.encodeURL(app + "/r"), out);
		location(get(out));
		assertEquals(loginURL(app + "/q"), location(get(app + "/q")));
	}

	@Test
	public void refusesBadTicketAndForeignCookie() throws Exception {
		String app = app();
		// A ticket that CAS does not know is refused: the return address keeps a=1 but drops the
		// ticket parameter.
		assertEquals(loginURL(app + "/p?a=1"), location(get(app + "/p?a=1&ticket=bad")));
		get(casLogin(app + "/p"));
		assertEquals("true t@x.com 张三", get(app + "/p").body());
		// Cookies ignore ports, so this value set for the CAS host also reaches the app on
		// localhost; with a ticket cookie that differs from the one it signed in with, the app is
		// expected to treat the user as a guest.
		client.cookieHandler().get().put(URI.create(CAS), java.util.Map.of("Set-Cookie", java.util.List.of("hs_cas_ticket_en=other; Path=/")));
		assertEquals(loginURL(app + "/p"), location(get(app + "/p")));
	}

	@Test
	public void checksLoginAtCAS() throws Exception {
		// /p is in allowURIs, so a guest is served false there; /login is expected to redirect to
		// CAS with the app root as the return address.
		String app = app("checkLogin", "true", "allowURIs", "/p");
		assertEquals("false", get(app + "/p").body());
		assertEquals(loginURL(app), location(get(app + "/login")));
		casLogin(app + "/x");
		// /q, outside allowURIs, still reads false after the CAS sign-in because the app has
		// received no ticket yet.
		assertEquals("false", get(app + "/q").body());
		String check = location(get(app + "/p"));
		// /p instead goes to CAS in mode ch; CAS, holding its cookie, returns with a ticket, and
		// the page then shows the user.
		assertEquals(CAS + "/login?mode=ch&return=" + Coder.encodeURL(app + "/p"), check);
		assertEquals("true t@x.com 张三", get(location(get(check))).body());
	}

	@Test
	public void crossDomainChecksOnceAndKeepsOwnCookie() throws Exception {
		String app = app("checkLogin", "true", "crossDomain", "true", "lang", "zh");
		String check = location(get(app + "/p"));
		// With crossDomain set, the check uses mode tc; CAS has no cookie yet, so it returns to /p
		// without a ticket.
		assertEquals(CAS + "/login?mode=tc&return=" + Coder.encodeURL(app + "/p"), check);
		assertEquals(app + "/p", location(get(check)));
		// The filter is expected to check only once, so the next /p answers false instead of
		// redirecting again.
		assertEquals("false", get(app + "/p").body());
		HttpResponse<String> in = get(casLogin(app + "/p"));
		assertEquals("true t@x.com 张三", in.body());
		// The app sets its own cookie named for lang zh, holding the ticket from the return URL;
		// substring(7) drops the leading ticket= of the query.
		assertTrue(in.headers().allValues("Set-Cookie").toString().contains("hs_cas_ticket_zh=" + in.uri().getQuery().substring(7)));
		HttpResponse<String> out = get(app + "/logout");
		assertTrue(location(out).startsWith(CAS + "/logout?return="));
		// On logout the app expires that cookie with Max-Age=0.
		assertTrue(out.headers().allValues("Set-Cookie").toString().matches(".*hs_cas_ticket_zh=;.*Max-Age=0.*"));
	}

	@Test
	public void validatesPasswords() throws Exception {
		// Initializes the client directly; this test starts no Jetty app.
		CASClient.init();
		Ticket t = CASClient.getInstance().validatePasswd("t@x.com", "pw");
		assertEquals("success", t.getMessage());
		assertEquals("3 33 1 M3 张三 t@x.com", t.getComId() + " " + t.getUserId() + " " + t.getMemberType() + " " + t.getMemberId() + " " + t.getContact() + " " + t.getEmail());
		assertEquals("error", CASClient.getInstance().validatePasswd("t@x.com", "bad").getMessage());
		// With CAS down, validation is expected to report error rather than throw; finally
		// restarts CAS for the tests that run after this one.
		stopCAS();
		try {
			assertEquals("error", CASClient.getInstance().validatePasswd("t@x.com", "pw").getMessage());
		} finally {
			startCAS();
		}
	}

	@Test
	public void buildsURLsFromSettings() throws Exception {
		app();
		CASClient client = CASClient.getInstance();
		assertEquals(CASClient.class, client.getClass());
		// The expected return address is a fixed root on port 8080, not this Jetty port.
		assertEquals(loginURL("http://localhost:8080/"), client.getLoginURL());
		String auto = client.getAutoLoginURL("http://localhost:8080/a", "t@x.com", "pw");
		// The auto-login URL goes to CAS in mode au; following it signs in and redirects to the
		// given address with a ticket.
		assertTrue(auto.startsWith(CAS + "/login?") && auto.contains("mode=au"));
		assertTrue(location(get(auto)).startsWith("http://localhost:8080/a?ticket="));
		// addParams is expected to join with & when the URL already has a query.
		assertEquals("http://h/p?a=1&b=2", URLUtil.addParams("http://h/p?a=1", java.util.Map.of("b", "2")));
	}
}
