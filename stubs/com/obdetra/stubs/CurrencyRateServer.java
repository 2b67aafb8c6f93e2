// Stand-in for the currency quote service that CurrencyConverter asks (quotes.csv?s=USDEUR=X&... and s=EURUSD=X&...).
// It computes each asked pair from its rates table currency-rates.txt (units of a currency per US dollar) and answers
// in the CSV form "symbol,rate,date,time,bid,ask"; a pair with a currency not in the table gets 404.
// Start: mvn -B -q compile && java -cp target/classes com.obdetra.stubs.CurrencyRateServer [port [rates file]]
package com.obdetra.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CurrencyRateServer {

	public static final int DEFAULT_PORT = 8766;

	/** The rates table shipped beside this file, from the project's root. */
	public static final String RATES_FILE = "stubs/com/obdetra/stubs/currency-rates.txt";

	private static final Pattern PAIR = Pattern.compile("(?:^|&)s=([A-Z]{3})([A-Z]{3})=X(?:&|$)");

	/** Starts the server on 127.0.0.1:port (0 takes a free port) with the rates read from ratesFile. */
	public static HttpServer start(int port, String ratesFile) throws IOException {
		final Map<String, Double> rates = new HashMap<String, Double>();
		for (String line : Files.readAllLines(Paths.get(ratesFile), StandardCharsets.UTF_8)) {
			String[] fields = line.trim().split("\\s+");
			if (fields.length == 2 && !line.startsWith("#")) rates.put(fields[0], Double.valueOf(fields[1]));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			Matcher pair = PAIR.matcher(query == null ? "" : query);
			Double from = pair.find() ? rates.get(pair.group(1)) : null;
			Double to = from != null ? rates.get(pair.group(2)) : null;
			String body = "unknown currency pair\n";
			int status = 404;
			if (to != null) {
				// The price of one unit of the first currency in the second.
				String rate = BigDecimal.valueOf(to / from).toPlainString();
				Date now = new Date();
				body = String.format("\"%s%s=X\",%s,\"%s\",\"%s\",%s,%s\r\n", pair.group(1), pair.group(2), rate,
						new SimpleDateFormat("M/d/yyyy", Locale.US).format(now),
						new SimpleDateFormat("h:mma", Locale.US).format(now).toLowerCase(Locale.US), rate, rate);
				status = 200;
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		HttpServer server = start(port, args.length > 1 ? args[1] : RATES_FILE);
		System.out.println("Currency rate service on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}
}
