/*
 * Handles AliExpress seller authorization in two steps. getSessionId() stores a random session id
 * and a sign-in URL that carries it as the OAuth state. getToken() then posts the returned code to
 * the token endpoint and turns the JSON reply into a SettingAccessToken on the same
 * CredentialBundle. Both read their settings through getSetting(), so a missing or blank property
 * falls back to a default: the public OAuth host for the server, empty text for the rest.
 */
package com.veldeza.marketplace.aliexpress;

import com.veldeza.common.model.json.SettingAccessToken;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.MarketplaceDriver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * AliExpress driver: the seller authorization (sign-in URL, then code for token). App key, secret,
 * redirect URI and OAuth server are the system properties aliexpress.app_key,
 * aliexpress.app_secret, aliexpress.redirect_uri and aliexpress.oauth_server.
 */
public class AliexpressDriver extends MarketplaceDriver {

	public AliexpressDriver(CredentialBundle credentialBundle) {
		super(credentialBundle);
	}

	/**
	 * Sets a new random session id, sent as the OAuth state, and the sign-in URL carrying it.
	 */
	public CredentialBundle getSessionId() {
		// A new UUID on each call, so a sign-in URL built earlier carries a different state.
		String sessionId = UUID.randomUUID().toString();
		credentialBundle.setSessionId(sessionId);
		// Each query value is URL-encoded, and an unset app key or redirect URI is sent as an
		// empty value.
		credentialBundle.setSignInUrl(getSetting("aliexpress.oauth_server", "https://oauth.aliexpress.com") + "/authorize"
				+ "?response_type=code"
				+ "&client_id=" + encode(getSetting("aliexpress.app_key", ""))
				+ "&redirect_uri=" + encode(getSetting("aliexpress.redirect_uri", ""))
				+ "&state=" + encode(sessionId)
				+ "&view=web&sp=ae");
		return credentialBundle;
	}

	/**
	 * Exchanges the authorization code for the access token, which becomes the credential token;
	 * the whole grant is kept in extra_info.
	 */
	public CredentialBundle getToken(String code, String state) throws Exception {
		List<NameValuePair> form = new ArrayList<>();
		form.add(new BasicNameValuePair("grant_type", "authorization_code"));
		form.add(new BasicNameValuePair("client_id", getSetting("aliexpress.app_key", "")));
		form.add(new BasicNameValuePair("client_secret", getSetting("aliexpress.app_secret", "")));
		form.add(new BasicNameValuePair("code", code));
		form.add(new BasicNameValuePair("redirect_uri", getSetting("aliexpress.redirect_uri", "")));
		// Asks the server to include a refresh token, which is stored below when present.
		form.add(new BasicNameValuePair("need_refresh_token", "true"));
		form.add(new BasicNameValuePair("view", "web"));
		form.add(new BasicNameValuePair("sp", "ae"));

		HttpPost post = new HttpPost(getSetting("aliexpress.oauth_server", "https://oauth.aliexpress.com") + "/token");
		// Timeouts come from the inherited connectionTimeout and communicationTimeout fields.
		post.setConfig(RequestConfig.custom().setConnectTimeout(connectionTimeout).setSocketTimeout(communicationTimeout).build());
		post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));

		JSONObject response;
		// The body is read inside the try, before the response and then the client are closed.
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse httpResponse = client.execute(post)) {
			// A body that is not a JSON object makes JSONObject throw here.
			response = new JSONObject(EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8));
		}
		// Success is judged only by the presence of access_token, not by the HTTP status. The
		// error text is error_description if present, otherwise the whole reply.
		if (!response.has("access_token")) {
			throw buildMarketplaceException(RESULTS.MP_APP_ERROR, "getToken",
					response.optString("error_description", response.toString()));
		}

		SettingAccessToken sae = new SettingAccessToken();
		sae.setAuthorizationRequestDate(new Date());
		sae.setAuthorizationCode(code);
		sae.setState(state);
		sae.setClientAuthorized(Boolean.TRUE);
		sae.setAccessToken(response.getString("access_token"));
		// optString with a null default leaves these null when the reply lacks them.
		sae.setRefreshToken(response.optString("refresh_token", null));
		sae.setTokenType(response.optString("token_type", null));
		if (response.has("expires_in")) {
			// expires_in is in seconds, e.g. 86400 gives an expiration 86,400,000 ms after now.
			// Without it, both fields stay unset.
			sae.setExpiresIn(response.getLong("expires_in"));
			sae.setExpirationDate(new Date(System.currentTimeMillis() + response.getLong("expires_in") * 1000L));
		}
		sae.setClientAuthenticated(Boolean.TRUE);
		// The full reply is kept as text, so fields not mapped above are still available.
		sae.setExtraInfo(response.toString());

		// The access token also becomes the credential's token. The same bundle object is changed
		// and returned.
		credentialBundle.getCredential().setToken(sae.getAccessToken());
		credentialBundle.setCredentialAccessToken(sae);
		return credentialBundle;
	}

	/**
	 * A blank value such as "  " counts as unset and returns the default.
	 */
	private static String getSetting(String key, String defaultValue) {
		String ret = System.getProperty(key, defaultValue);
		return StringUtils.isBlank(ret) ? defaultValue : ret;
	}

	private static String encode(String value) {
		// UTF-8 form encoding, so a space becomes "+".
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
