/*
 * Tests OpenExchangeProvider for the missing-token error and for stripping disclaimer and license
 * from the service's answer. It reuses the loopback server and config writer of
 * FreeCurrencyConverterTest.
 */
package com.gt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// OpenExchangeProvider's properties are static and only added to: the missing token goes first
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OpenExchangeProviderTest {

	@Test
	public void missingTokenFails() throws Exception {
		// Only api.url is written, and the test expects the missing-token message with its
		// spelling as it stands, not a connection error to port 1.
		FreeCurrencyConverterTest.writeConfig("api.url=http://localhost:1/latest.json?app_id=\n");
		Exception e = assertThrows(Exception.class, () -> new OpenExchangeProvider().getRatesJson());
		assertEquals("Missing configration[api.token] in config file.", e.getMessage());
	}

	@Test
	public void ratesWithoutDisclaimerAndLicense() throws Exception {
		// Only the exact query app_id=TOKEN gets rates, so the provider must append api.token to a
		// URL that ends in app_id=.
		HttpServer server = FreeCurrencyConverterTest.serve("/latest.json", query -> query.equals("app_id=TOKEN")
				? "{\"disclaimer\":\"d\",\"license\":\"l\",\"timestamp\":1765400000,\"base\":\"USD\",\"rates\":{\"EUR\":0.92,\"GBP\":0.79}}"
				: null);
		try {
			FreeCurrencyConverterTest.writeConfig("api.url=http://localhost:" + server.getAddress().getPort()
					+ "/latest.json?app_id=\napi.token=TOKEN\n");
			JsonObject json = JsonParser.parseString(new OpenExchangeProvider().getRatesJson()).getAsJsonObject();
			assertEquals("USD", json.get("base").getAsString());
			assertEquals(0.79, json.getAsJsonObject("rates").get("GBP").getAsDouble(), 0);
			assertFalse(json.has("disclaimer") || json.has("license"));
		} finally {
			// This server belongs to one test, so it is stopped here even when an assertion fails.
			server.stop(0);
		}
	}
}
