package com.obdetra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the sync server, written from the app's client (libSyncEverything.SyncService, SyncParser). It keeps
 * its state in memory: accounts (e-mail and password) and, per account, the log of committed commands, each with its
 * revision. Every action is a form POST to /action; simple actions answer "OK" or an error text (HTTP 403 when the
 * credentials are wrong):
 * create_account, login, check_email, send_password (recorded in sentPasswords, no mail), change_password,
 * update (revision: the commands after it, as &lt;xml data_revision=..&gt;&lt;item&gt;..&lt;/item&gt;&lt;/xml&gt;) and
 * commit (revision, commands in the same item form: "OK newRevision", or "OUTDATED" when the device has not fetched
 * the commands of other devices yet). Start: java -cp target/classes com.obdetra.stubs.SyncServer [port], default 8765.
 */
public class SyncServer {

	static final String WRONG_LOGIN = "Wrong e-mail or password";

	final Map<String, String> passwords = new HashMap<String, String>();
	final Map<String, List<String[]>> logs = new HashMap<String, List<String[]>>();
	public final List<String> sentPasswords = new ArrayList<String>();
	private final HttpServer server;

	public SyncServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		SyncServer server = new SyncServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("Sync server on http://127.0.0.1:" + server.port() + "/");
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String[] answer;
		synchronized (this) {
			answer = answer(exchange.getRequestURI().getPath().replace("/", ""), form);
		}
		byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String[] answer(String action, Map<String, String> form) {
		String email = form.getOrDefault("email", "").trim().toLowerCase();
		if (action.equals("create_account")) {
			if (passwords.containsKey(email)) return ok("This e-mail is already registered");
			if (email.indexOf('@') < 1 || form.getOrDefault("password", "").length() < 6) return ok("E-mail or password not valid");
			passwords.put(email, form.get("password"));
			logs.put(email, new ArrayList<String[]>());
			return ok("OK");
		}
		if (action.equals("check_email")) return ok(passwords.containsKey(email) ? "OK" : "Unknown e-mail");
		if (action.equals("send_password")) {
			if (!passwords.containsKey(email)) return ok("Unknown e-mail");
			sentPasswords.add(email);
			return ok("OK");
		}
		if (!passwords.containsKey(email) || !passwords.get(email).equals(form.get("password"))) return new String[] { "403", WRONG_LOGIN };
		List<String[]> log = logs.get(email);
		if (action.equals("login")) return ok("OK");
		if (action.equals("change_password")) {
			if (form.getOrDefault("new_password", "").length() < 6) return ok("The new password is too short");
			passwords.put(email, form.get("new_password"));
			return ok("OK");
		}
		int revision = Integer.parseInt(form.getOrDefault("revision", "0"));
		if (action.equals("update")) {
			StringBuilder xml = new StringBuilder("<xml data_revision='" + log.size() + "'>");
			for (int i = Math.max(revision, 0); i < log.size(); i++) {
				String[] c = log.get(i);
				xml.append("<item><RevisionId>").append(i + 1).append("</RevisionId><SyncCommand>").append(c[0]).append("</SyncCommand><OrderId>")
						.append(c[1]).append("</OrderId><DataType>").append(c[2]).append("</DataType><GID>").append(escape(c[3]))
						.append("</GID><Data>").append(escape(c[4])).append("</Data></item>");
			}
			return ok(xml.append("</xml>").toString());
		}
		if (action.equals("commit")) {
			if (revision != log.size()) return ok("OUTDATED");
			try {
				NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(form.getOrDefault("commands", "<xml/>").getBytes(StandardCharsets.UTF_8))).getElementsByTagName("item");
				List<String[]> added = new ArrayList<String[]>();
				for (int i = 0; i < items.getLength(); i++) {
					Element item = (Element) items.item(i);
					added.add(new String[] { text(item, "SyncCommand"), text(item, "OrderId"), text(item, "DataType"), text(item, "GID"), text(item, "Data") });
				}
				log.addAll(added);
			} catch (Exception e) {
				return new String[] { "400", "Commands not readable: " + e.getMessage() };
			}
			return ok("OK " + log.size());
		}
		return new String[] { "404", "Unknown action " + action };
	}

	private static String[] ok(String text) {
		return new String[] { "200", text };
	}

	private static String text(Element item, String name) {
		NodeList nodes = item.getElementsByTagName(name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
