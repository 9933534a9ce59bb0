// Stand-in for the CAS sign-in server: a plain local replacement so that the filter can be run and tested, not the real service.
// Start: java stubs/CASServer.java [port] [users file]   (defaults 8081 and stubs/users.properties)
// Users file, one a line: email=password,comId,userId,memberType,memberId,contact

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CASServer {
	private static final Properties users = new Properties();
	private static final Map<String, String> tickets = new ConcurrentHashMap<>(); // ticket -> email
	private static final Map<String, String[]> lastLogins = new ConcurrentHashMap<>(); // email -> {ip, time}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		try (Reader in = Files.newBufferedReader(Paths.get(args.length > 1 ? args[1] : "stubs/users.properties"), StandardCharsets.UTF_8)) {
			users.load(in);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/login", CASServer::login);
		server.createContext("/logout", CASServer::logout);
		server.createContext("/validate", CASServer::validate);
		server.start();
		System.out.println("CAS stand-in on http://localhost:" + port);
	}

	private static void login(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex);
		String ret = p.getOrDefault("return", "");
		String mode = p.get("mode");
		String key = cookieKey(ret);
		String email = p.get("email"), password = p.get("password");
		if ("au".equals(mode) && p.get("ps") != null) { // ps: hex of email[/]password[/]time
			String[] parts = new String(hex(p.get("ps")), StandardCharsets.UTF_8).split("\\[/\\]");
			email = parts[0];
			password = parts.length > 1 ? parts[1] : "";
		}
		if (email != null) {
			if (user(email, password) == null) {
				form(ex, ret, "Wrong email or password.");
				return;
			}
			String ticket = UUID.randomUUID().toString().replace("-", "");
			tickets.put(ticket, email);
			lastLogins.put(email, new String[] { ex.getRemoteAddress().getAddress().getHostAddress(), new Date().toString() });
			ex.getResponseHeaders().add("Set-Cookie", key + "=" + ticket + "; Path=/");
			redirect(ex, withTicket(ret, ticket));
			return;
		}
		String live = cookie(ex, key);
		if (live != null && tickets.containsKey(live)) { // single sign-on
			redirect(ex, withTicket(ret, live));
		} else if ("ch".equals(mode) || "tc".equals(mode)) {
			ex.getResponseHeaders().add("Set-Cookie", key + "=; Path=/; Max-Age=0");
			redirect(ex, ret);
		} else {
			form(ex, ret, "");
		}
	}

	private static void logout(HttpExchange ex) throws IOException {
		String ret = params(ex).getOrDefault("return", "");
		String key = cookieKey(ret);
		String ticket = cookie(ex, key);
		if (ticket != null) {
			tickets.remove(ticket);
		}
		ex.getResponseHeaders().add("Set-Cookie", key + "=; Path=/; Max-Age=0");
		redirect(ex, ret);
	}

	private static void validate(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex);
		String email = null;
		if ("ticket".equals(p.get("action")) && p.get("ticket") != null) {
			email = tickets.get(p.get("ticket"));
		} else if ("passwd".equals(p.get("action")) && user(p.get("email"), p.get("password")) != null) {
			email = p.get("email");
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><cas>");
		String[] u = email == null ? null : users.getProperty(email).split(",", 6);
		if (u == null) {
			xml.append("<message>error</message>");
		} else {
			String[] last = lastLogins.getOrDefault(email, new String[] { "", "" });
			xml.append("<message>success</message>")
					.append(tag("comId", u[1])).append(tag("userId", u[2])).append(tag("memberType", u[3]))
					.append(tag("memberId", u[4]))
					.append(tag("contact", Base64.getEncoder().encodeToString(u[5].getBytes(StandardCharsets.UTF_8))))
					.append(tag("email", email)).append(tag("passwd", u[0]))
					.append(tag("lastLoginIP", last[0])).append(tag("lastLoginTime", last[1]));
		}
		xml.append("</cas>");
		send(ex, 200, "text/xml; charset=UTF-8", xml.toString());
	}

	/** The user's fields when the password is right, else null. */
	private static String[] user(String email, String password) {
		String line = email == null ? null : users.getProperty(email);
		if (line == null) {
			return null;
		}
		String[] u = line.split(",", 6);
		return u[0].equals(password) ? u : null;
	}

	/** The ticket cookie's name for the host of the return URL, as Ticket.getKey names it. */
	private static String cookieKey(String ret) {
		String host = "";
		try {
			host = String.valueOf(URI.create(ret).getHost()).toLowerCase();
		} catch (IllegalArgumentException e) {
			// no host: English
		}
		return host.startsWith("cn.") || host.startsWith("big5.") ? "hs_cas_ticket_zh" : "hs_cas_ticket_en";
	}

	private static String withTicket(String url, String ticket) {
		return url + (url.indexOf('?') == -1 ? "?" : "&") + "ticket=" + ticket;
	}

	private static String tag(String name, String value) {
		return "<" + name + ">" + escape(value) + "</" + name + ">";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	private static byte[] hex(String text) {
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	private static void form(HttpExchange ex, String ret, String message) throws IOException {
		send(ex, 200, "text/html; charset=UTF-8", "<html><body><p>" + escape(message) + "</p>"
				+ "<form method=\"post\" action=\"/login\"><input type=\"hidden\" name=\"return\" value=\"" + escape(ret) + "\">"
				+ "Email <input name=\"email\"> Password <input type=\"password\" name=\"password\"> <button>Sign in</button>"
				+ "</form></body></html>");
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		parse(ex.getRequestURI().getRawQuery(), p);
		if ("POST".equals(ex.getRequestMethod())) {
			parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		}
		return p;
	}

	private static void parse(String query, Map<String, String> p) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			String name = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
			p.put(name, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	private static String cookie(HttpExchange ex, String name) {
		String header = ex.getRequestHeaders().getFirst("Cookie");
		if (header != null) {
			for (String c : header.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv[0].equals(name) && kv.length == 2 && !kv[1].isEmpty()) {
					return kv[1];
				}
			}
		}
		return null;
	}

	private static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().add("Location", location);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
