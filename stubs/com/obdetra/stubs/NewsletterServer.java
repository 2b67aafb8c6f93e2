// Stand-in for the mailing-list service that MailChimpHelper calls (MailChimp API 1.3, form POST to
// "...?method=listSubscribe"), run on this machine; the app finds it through the setting "mailChimpURL".
// It keeps each list's subscribers in memory and sends no mail. Start: java -cp target/classes com.obdetra.stubs.NewsletterServer 8767
package com.obdetra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NewsletterServer {

	private final HttpServer server;
	/** List id to its subscribers' addresses, in the order they joined. */
	private final Map<String, List<String>> lists = new HashMap<String, List<String>>();

	public NewsletterServer(int port) throws IOException {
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

	/** The addresses subscribed to the list, in the order they joined. */
	public synchronized List<String> members(String listId) {
		List<String> members = lists.get(listId);
		return members == null ? new ArrayList<String>() : new ArrayList<String>(members);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
		params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String answer;
		// Any non-empty apikey is accepted here, while the real MailChimp service answers an
		// unknown key with this same error 104.
		if (params.getOrDefault("apikey", "").isEmpty()) {
			answer = error(104, "Invalid MailChimp API Key: ");
		} else if ("listSubscribe".equals(params.get("method"))) {
			answer = subscribe(params.getOrDefault("id", ""), params.getOrDefault("email_address", "").trim().toLowerCase(), "true".equals(params.get("update_existing")));
		} else if ("listMembers".equals(params.get("method"))) {
			StringBuilder data = new StringBuilder();
			for (String email : members(params.getOrDefault("id", ""))) {
				data.append(data.length() == 0 ? "" : ",").append("{\"email\":\"").append(email).append("\"}");
			}
			answer = "{\"total\":" + members(params.getOrDefault("id", "")).size() + ",\"data\":[" + data + "]}";
		} else {
			answer = error(-32601, "Method not found: " + params.get("method"));
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized String subscribe(String listId, String email, boolean updateExisting) {
		if (listId.isEmpty()) return error(200, "Invalid MailChimp List ID: " + listId);
		if (!email.matches("[^@\\s\"]+@[^@\\s\"]+\\.[^@\\s\"]+")) return error(502, "Invalid Email Address: " + email);
		List<String> members = lists.computeIfAbsent(listId, id -> new ArrayList<String>());
		if (members.contains(email)) return updateExisting ? "true" : error(214, email + " is already subscribed to list " + listId);
		// The address joins the list at once and double_optin is ignored. The real listSubscribe,
		// with double_optin on by default, keeps the address pending until the confirmation mail
		// is answered.
		members.add(email);
		return "true";
	}

	private static String error(int code, String message) {
		return "{\"error\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"code\":" + code + "}";
	}

	private static Map<String, String> form(String text) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	public static void main(String[] args) throws IOException {
		NewsletterServer server = new NewsletterServer(args.length > 0 ? Integer.parseInt(args[0]) : 8767);
		System.out.println("Newsletter server on http://127.0.0.1:" + server.port() + "/1.3/?method=listSubscribe");
	}
}
