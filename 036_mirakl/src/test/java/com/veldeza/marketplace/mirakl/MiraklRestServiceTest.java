/*
 * Checks the OAuth signin URL built for the accelerator program channel in a production context,
 * then runs MiraklRestService.rest against a local HTTP server, expecting a JSON body to be read
 * on success and a body cut mid-transfer to become an UncheckedIOException.
 */
package com.veldeza.marketplace.mirakl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.marketplace.CredentialBundle;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MiraklRestServiceTest {

	@Test
	void productionSigninUrlOfTheAcceleratorProgramUsesTheProdAudience() {
		Channel channel = new Channel();
		channel.setChannel_code("acceleratorprogram");
		Credential credential = new Credential();
		credential.setContext("production");

		String url = new MiraklOAuthRestService("https://mirakl.example").getSigninUrl(channel, credential);
		// The audience is the channel code with a -prod suffix, as the last query parameter.
		assertTrue(url.endsWith("&audience=acceleratorprogram-prod"), url);
	}

	@Test
	void restReadsTheJsonBodyAndReportsACutBodyWithItsUrl() throws Exception {
		// Port 0 lets the system pick a free port, read back below through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// rest("account") is expected to reach /api/account, so endpoints resolve under /api.
		server.createContext("/api/account", ex -> {
			byte[] body = "{\"shop_id\":2001}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		// a chunked body cut after its first chunk
		server.createContext("/api/offers", ex -> {
			// A response length of 0 makes the JDK server send chunks; throwing after the first
			// write aborts the exchange before the final chunk.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write("{\"offers\":".getBytes(StandardCharsets.UTF_8));
			ex.getResponseBody().flush();
			throw new IOException("cut");
		});
		server.start();
		try {
			CredentialBundle credentialBundle = new CredentialBundle();
			credentialBundle.setCredential(new Credential());
			MiraklRestService service = new MiraklRestService("http://127.0.0.1:" + server.getAddress().getPort(), 5000, 5000, credentialBundle);

			JSONObject account = service.rest("account");
			assertEquals(2001, account.getInt("shop_id"));

			UncheckedIOException e = assertThrows(UncheckedIOException.class, () -> service.rest("offers"));
			// The message is expected to start with the full URL that was being read.
			assertTrue(e.getMessage().startsWith("IOException while reading response content for url http://127.0.0.1:"), e.getMessage());
		} finally {
			// stop(0) shuts the server down without waiting for open exchanges.
			server.stop(0);
		}
	}
}
