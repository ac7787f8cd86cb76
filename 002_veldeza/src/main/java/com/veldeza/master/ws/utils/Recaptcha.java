package com.veldeza.master.ws.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Checks a reCAPTCHA response token with the siteverify service. The service address is read from
 * the system property recaptcha.verify.url (Google's address when unset); secret is set by the
 * callers from the global setting recaptcha-secret.
 */
public class Recaptcha {

	/**
	 * Read on every verify call, so setting it redirects checks without a restart.
	 */
	public static final String VERIFY_URL_PROPERTY = "recaptcha.verify.url";
	private static final String DEFAULT_VERIFY_URL = "https://www.google.com/recaptcha/api/siteverify";

	/**
	 * Read on every verify call; null is sent as an empty secret.
	 */
	public static String secret;

	private Recaptcha() {
	}

	/**
	 * True when the service answers success for the token; a blank token is refused without a call.
	 */
	public static boolean verify(String response) throws Exception {
		// An empty token is refused without a network call.
		if (response == null || response.isEmpty()) {
			return false;
		}
		URL url = new URL(System.getProperty(VERIFY_URL_PROPERTY, DEFAULT_VERIFY_URL));
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		try {
			con.setRequestMethod("POST");
			// Both timeouts are 10 s; when one expires an exception reaches the caller instead of
			// a false.
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			String body = "secret=" + URLEncoder.encode(secret == null ? "" : secret, StandardCharsets.UTF_8)
					+ "&response=" + URLEncoder.encode(response, StandardCharsets.UTF_8);
			try (OutputStream os = con.getOutputStream()) {
				os.write(body.getBytes(StandardCharsets.UTF_8));
			}
			// A non-2xx answer throws from getInputStream. A reply without success, or with a
			// non-boolean success, counts as false.
			try (InputStream is = con.getInputStream()) {
				JsonNode json = new ObjectMapper().readTree(is);
				return json.path("success").asBoolean(false);
			}
		} finally {
			// Runs on success and on failure.
			con.disconnect();
		}
	}
}
