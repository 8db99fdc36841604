// Stand-in for the two outside rate services (Free Currency Converter and Open Exchange Rates),
// which these machines can't reach. Start it from the project root: java stubs/RatesServer.java [port]
// Every answer is computed from the rate table stubs/rates.properties (units per 1 USD).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class RatesServer {
	private static final Properties rates = new Properties();

	public static void main(String[] args) throws IOException {
		try (InputStream fin = new FileInputStream("stubs/rates.properties")) {
			rates.load(fin);
		}
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/api/v7/convert", RatesServer::convert);
		server.createContext("/api/latest.json", RatesServer::latest);
		server.start();
		System.out.println("Stand-in rates service on http://localhost:" + port);
	}

	// GET /api/v7/convert?q=FROM_TO, in the Free Currency Converter form
	private static void convert(HttpExchange exchange) throws IOException {
		String pair = query(exchange, "q");
		String[] currencies = pair.split("_");
		String json = "{\"query\":{\"count\":0},\"results\":{}}";
		if (currencies.length == 2 && rates.containsKey(currencies[0]) && rates.containsKey(currencies[1])) {
			double val = rate(currencies[1]) / rate(currencies[0]);
			json = "{\"query\":{\"count\":1},\"results\":{\"" + pair + "\":{\"id\":\"" + pair + "\",\"fr\":\""
					+ currencies[0] + "\",\"to\":\"" + currencies[1] + "\",\"val\":" + val + "}}}";
		}
		send(exchange, json);
	}

	// GET /api/latest.json?app_id=TOKEN, in the Open Exchange Rates form
	private static void latest(HttpExchange exchange) throws IOException {
		// app_id is never read here, unlike Open Exchange Rates, which answers a missing or
		// unknown app_id with an error instead of rates.
		StringBuilder json = new StringBuilder("{\"disclaimer\":\"Stand-in rates, not for use.\",\"license\":\"None.\",");
		json.append("\"timestamp\":").append(System.currentTimeMillis() / 1000).append(",\"base\":\"USD\",\"rates\":{");
		for (String currency : rates.stringPropertyNames()) {
			json.append('"').append(currency).append("\":").append(rate(currency)).append(',');
		}
		json.setCharAt(json.length() - 1, '}');
		send(exchange, json.append('}').toString());
	}

	private static double rate(String currency) {
		return Double.parseDouble(rates.getProperty(currency));
	}

	private static String query(HttpExchange exchange, String name) {
		String query = exchange.getRequestURI().getQuery();
		for (String part : query == null ? new String[0] : query.split("&")) {
			if (part.startsWith(name + "=")) return part.substring(name.length() + 1);
		}
		return "";
	}

	private static void send(HttpExchange exchange, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
