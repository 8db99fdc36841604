/*
 * Tests FreeCurrencyConverter against a loopback server that is started once for the whole class.
 * Each test rewrites rateshandler.config so that api.url points at that server's port, then builds
 * a converter, whose constructor already reads the file. The server's answer for each pair picks
 * the case: a rate, empty results, or HTTP 500.
 */
package com.gt;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.function.Function;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FreeCurrencyConverterTest {
	private static HttpServer server;

	// the service's answer for USD_EUR and USD_GBP, no results for USD_XYZ, HTTP 500 for any other pair
	@BeforeClass
	public static void startServer() throws IOException {
		server = serve("/convert", query -> {
			// The query is the whole q=FROM_TO, so q=USD_EUR gives the pair USD_EUR.
			String pair = query.substring("q=".length());
			if (pair.equals("USD_XYZ")) return "{\"query\":{\"count\":0},\"results\":{}}";
			String val = pair.equals("USD_EUR") ? "0.92" : pair.equals("USD_GBP") ? "0.79" : null;
			// Only USD_EUR and USD_GBP reach this line, so substring(4) yields EUR or GBP.
			return val == null ? null : "{\"query\":{\"count\":1},\"results\":{\"" + pair + "\":{\"id\":\"" + pair
					+ "\",\"fr\":\"USD\",\"to\":\"" + pair.substring(4) + "\",\"val\":" + val + "}}}";
		});
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	// a loopback server that answers each query on path with the JSON that answer gives, or HTTP 500 for null
	static HttpServer serve(String path, Function<String, String> answer) throws IOException {
		// Port 0 lets the system pick a free port, and url() reads it back from getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext(path, exchange -> {
			String json = answer.apply(exchange.getRequestURI().getQuery());
			// Length 0 sends a chunked body, and the stream is still closed on a 500 so the
			// exchange ends.
			exchange.sendResponseHeaders(json == null ? 500 : 200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				if (json != null) out.write(json.getBytes("UTF-8"));
			}
		});
		server.start();
		return server;
	}

	// the classes read rateshandler.config from the working directory, target/ in the tests
	static void writeConfig(String config) throws IOException {
		try (FileWriter writer = new FileWriter("rateshandler.config")) {
			writer.write(config);
		}
	}

	/**
	 * The URL ends at q= so that the converter can append each pair as the query value.
	 */
	private String url() {
		return "api.url=http://localhost:" + server.getAddress().getPort() + "/convert?q=\n";
	}

	@Test
	public void ratesOfEachPair() throws Exception {
		writeConfig(url() + "api.currency.list=USD_EUR:USD_GBP\n");
		JsonObject json = JsonParser.parseString(new FreeCurrencyConverter().getRatesJson()).getAsJsonObject();
		assertEquals("USD", json.get("base").getAsString());
		// The pair USD_EUR is keyed in rates by its second currency, EUR.
		assertEquals(0.92, json.getAsJsonObject("rates").get("EUR").getAsDouble(), 0);
		assertEquals(0.79, json.getAsJsonObject("rates").get("GBP").getAsDouble(), 0);
	}

	@Test
	public void pairWithoutResultsIsLeftOut() throws Exception {
		// Three empty answers sit among two real rates, so the empty ones, repeated, must add
		// nothing and leave exactly 2 rates.
		writeConfig(url() + "api.currency.list=USD_XYZ:USD_EUR:USD_XYZ:USD_GBP:USD_XYZ\n");
		JsonObject json = JsonParser.parseString(new FreeCurrencyConverter().getRatesJson()).getAsJsonObject();
		assertEquals(2, json.getAsJsonObject("rates").size());
	}

	@Test(expected = FileNotFoundException.class)
	public void missingConfigFileFails() throws Exception {
		// The result of delete is ignored, so the test also holds when the file is already absent.
		new File("rateshandler.config").delete();
		new FreeCurrencyConverter();
	}

	@Test(expected = IOException.class)
	public void failingServiceFails() throws Exception {
		// The server answers USD_XXX with HTTP 500, which must surface as an IOException from
		// getRatesJson.
		writeConfig(url() + "api.currency.list=USD_EUR:USD_XXX\n");
		new FreeCurrencyConverter().getRatesJson();
	}
}
