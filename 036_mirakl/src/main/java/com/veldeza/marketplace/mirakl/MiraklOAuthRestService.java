/*
 * Obtains and refreshes OAuth tokens for marketplace channels, and reads or writes the token
 * response kept in a credential's extra_info JSON. A static two-level table maps a channel code
 * and a context ("sandbox" or "production") to an auth URL, a client id and a client secret. Every
 * token request and sign-in URL takes its host and client from that table, and an unknown pair
 * fails with IllegalArgumentException. getSigninUrl builds the authorize link, getToken exchanges
 * the resulting authorization code, and refreshToken passes the stored refresh token to
 * getTokenByRefreshToken. Requests go through post and then executeOnInputStream, which hands a
 * 200 body to a parsing consumer and turns any other status into MarketplaceHttpException.
 * updateCredentialExtraInfo returns the new extra_info JSON for the caller to save, and
 * getOAuthToken reads it back.
 */
package com.veldeza.marketplace.mirakl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.common.base.Strings;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.marketplace.MarketplaceHttpException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MiraklOAuthRestService {

    private static final Logger logger = LoggerFactory.getLogger(MiraklOAuthRestService.class);

    /**
     * These codes are compared with equals against Channel.getChannel_code() and used as keys of
     * the secrets table, so a channel's code must match one of them exactly, case included, or the
     * lookups fail.
     */
    private static final String acceleratorprogram = "acceleratorprogram";
    private static final String PC_COMPONENTES = "PcComponentes";
    private static final String FNAC_DARTY = "FnacDarty";
    public static final String LEROY_MERLIN_IT = "LeroyMerlinIT";
    public static final String LEROY_MERLIN_FR = "LeroyMerlinFR";
    public static final String EPRICEIT = "ePRICEIT";
    public static final String IBS = "Ibs";
    public static final String RUE_DU_COMMERCE = "RueduCommerce";
    public static final String LEROY_MERLIN_BMFR = "LeroyMerlinBMFR";
    public static final String CARREFOUR_FR = "CarrefourFR";
    public static final String LEROY_MERLIN_ES = "LeroyMerlinES";
    public static final String LEROY_MERLIN_PT = "LeroyMerlinPT";
    public static final String LEROY_MERLIN_PL = "LeroyMerlinPL";
    public static final String CONRAD = "Conrad";
    public static final String MEDIAWORLD_IT = "mediaworld.it";
    public static final String CONRAD_DE = "ConradDE";
    public static final String CARREFOUR_ES = "CarrefourES";

    /**
     * Immutable triple of auth host URL and client credentials for one environment; the same
     * instance is shared by every channel and context mapped to that environment.
     */
    private final static class MiraklSecrets {
		private final String authUrl;
		private final String clientId;
		private final String clientSecret;

		public MiraklSecrets(String authUrl, String clientId, String clientSecret) {
			this.authUrl = authUrl;
			this.clientId = clientId;
			this.clientSecret = clientSecret;
		}

		public String getAuthUrl() { return authUrl; }
        public String getClientId() { return clientId; }
        public String getClientSecret() { return clientSecret; }
    }

	/**
	 * Maps channel code to context to secrets. It is filled only in the static block below and is
	 * only read afterwards in the code here.
	 */
	private final static Map<String, Map<String, MiraklSecrets>> _mapSecrets = new HashMap<>();

	private MiraklSecrets getMiraklSecrets(String channelCode, String context) {
		return _getMiraklSecrets(channelCode, context);
	}

	/**
	 * Static so that getHost can use it without an instance. It throws rather than returning null,
	 * and the two messages separate an unknown channel from a known channel that lacks the
	 * context; for example, a production-only channel asked for "sandbox" gets the second message.
	 */
	private static MiraklSecrets _getMiraklSecrets(String channelCode, String context) {
		Map<String, MiraklSecrets> mapChannel = _mapSecrets.get(channelCode);
		if (mapChannel == null)
			throw new IllegalArgumentException("Cannot find configuration for " + channelCode);
		if (!mapChannel.containsKey(context))
			throw new IllegalArgumentException("Cannot find configuration for channelCode " + channelCode + " and context " + context);
		return mapChannel.get(context);
	}

	private final String host;
    /**
     * Timeouts are in milliseconds. post reads them each time it builds a request, so a setter
     * call affects every later request made through this instance.
     */
    private int connectTimeout = 60 * 1000;// 60 secs
    private int connectionRequestTimeout = 60 * 1000;// 60 secs
    private int socketTimeout = 15 * 60 * 1000;// 15 min

    static {
    	// Three environment entries are built once and reused. Every "sandbox" key below maps to
    	// the dev or the preprod entry, and every "production" key maps to the prod entry.
    	MiraklSecrets dev = new MiraklSecrets("https://auth-dev.mirakl.net",
    			"YOUR_DEV_CLIENT_ID",
    			"YOUR_DEV_CLIENT_SECRET");
    	MiraklSecrets preprod = new MiraklSecrets("https://auth-preprod.mirakl.net",
    			"YOUR_PREPROD_CLIENT_ID",
    			"YOUR_PREPROD_CLIENT_SECRET");
    	MiraklSecrets prod = new MiraklSecrets("https://auth.mirakl.net",
    			"YOUR_PROD_CLIENT_ID",
    			"YOUR_PROD_CLIENT_SECRET");

    	_mapSecrets.put(FNAC_DARTY, new HashMap<>());
    	_mapSecrets.get(FNAC_DARTY).put("sandbox", preprod);
    	_mapSecrets.get(FNAC_DARTY).put("production", prod);

    	_mapSecrets.put(PC_COMPONENTES, new HashMap<>());
    	_mapSecrets.get(PC_COMPONENTES).put("sandbox", dev);
    	_mapSecrets.get(PC_COMPONENTES).put("production", prod);

    	_mapSecrets.put(acceleratorprogram, new HashMap<>());
    	_mapSecrets.get(acceleratorprogram).put("sandbox", dev);
    	_mapSecrets.get(acceleratorprogram).put("production", prod);

    	_mapSecrets.put(LEROY_MERLIN_IT, new HashMap<>());
    	_mapSecrets.get(LEROY_MERLIN_IT).put("sandbox", dev);
    	_mapSecrets.get(LEROY_MERLIN_IT).put("production", prod);

    	_mapSecrets.put(LEROY_MERLIN_FR, new HashMap<>());
    	_mapSecrets.get(LEROY_MERLIN_FR).put("sandbox", dev);
    	_mapSecrets.get(LEROY_MERLIN_FR).put("production", prod);

    	_mapSecrets.put(LEROY_MERLIN_BMFR, new HashMap<>());
    	_mapSecrets.get(LEROY_MERLIN_BMFR).put("sandbox", dev);
    	_mapSecrets.get(LEROY_MERLIN_BMFR).put("production", prod);

    	_mapSecrets.put(CARREFOUR_FR, new HashMap<>());
    	_mapSecrets.get(CARREFOUR_FR).put("sandbox", preprod);
    	_mapSecrets.get(CARREFOUR_FR).put("production", prod);

    	_mapSecrets.put(CARREFOUR_ES, new HashMap<>());
    	_mapSecrets.get(CARREFOUR_ES).put("sandbox", preprod);
    	_mapSecrets.get(CARREFOUR_ES).put("production", prod);

    	// Only production is registered for this channel and the next one, so any "sandbox" lookup
    	// for them throws IllegalArgumentException; getSigninUrl refuses that case earlier with
    	// UnsupportedOperationException.
    	_mapSecrets.put(EPRICEIT, new HashMap<>());
    	_mapSecrets.get(EPRICEIT).put("production", prod);

    	_mapSecrets.put(IBS, new HashMap<>());
    	_mapSecrets.get(IBS).put("production", prod);

    	_mapSecrets.put(RUE_DU_COMMERCE, new HashMap<>());
    	_mapSecrets.get(RUE_DU_COMMERCE).put("sandbox", dev);
    	_mapSecrets.get(RUE_DU_COMMERCE).put("production", prod);

    	_mapSecrets.put(LEROY_MERLIN_ES, new HashMap<>());
    	_mapSecrets.get(LEROY_MERLIN_ES).put("sandbox", dev);
    	_mapSecrets.get(LEROY_MERLIN_ES).put("production", prod);

    	_mapSecrets.put(LEROY_MERLIN_PT, new HashMap<>());
    	_mapSecrets.get(LEROY_MERLIN_PT).put("sandbox", dev);
    	_mapSecrets.get(LEROY_MERLIN_PT).put("production", prod);

    	_mapSecrets.put(LEROY_MERLIN_PL, new HashMap<>());
    	_mapSecrets.get(LEROY_MERLIN_PL).put("sandbox", dev);
    	_mapSecrets.get(LEROY_MERLIN_PL).put("production", prod);

    	_mapSecrets.put(CONRAD, new HashMap<>());
    	_mapSecrets.get(CONRAD).put("sandbox", preprod);
    	_mapSecrets.get(CONRAD).put("production", prod);

    	_mapSecrets.put(CONRAD_DE, new HashMap<>());
    	_mapSecrets.get(CONRAD_DE).put("sandbox", preprod);
    	_mapSecrets.get(CONRAD_DE).put("production", prod);

    	_mapSecrets.put(MEDIAWORLD_IT, new HashMap<>());
    	_mapSecrets.get(MEDIAWORLD_IT).put("sandbox", dev);
    	_mapSecrets.get(MEDIAWORLD_IT).put("production", prod);
	}

	/**
	 * host is used only in the error message of getToken; the token URLs come from the secrets
	 * table.
	 */
	public MiraklOAuthRestService(String host) {
        this.host = host;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    /**
     * Any RuntimeException is wrapped in a plain RuntimeException, including
     * MarketplaceHttpException from a non-200 reply and IllegalArgumentException from a missing
     * table entry. Callers must therefore look at the cause to see the HTTP status.
     */
    public OAuthResponse getToken(String channelCode, String context, String authorizationCode) {
        try{
            MiraklSecrets secrets = getMiraklSecrets(channelCode, context);
            String clientId = secrets.getClientId();
            String clientSecret = secrets.getClientSecret();

            // The URL is built from the auth host of the secrets table for this channel and
            // context, not from the host field. The authorization code is URL encoded.
            String url = getHost(context, channelCode) + "/oauth/token?grant_type=authorization_code&client_id=" + clientId + "&client_secret=" + clientSecret
                    + "&code=" + URLEncoder.encode(authorizationCode, StandardCharsets.UTF_8);

            // The lambda cannot assign a local variable, so the AtomicReference holds the parsed
            // result. The consumer runs only on a 200 reply and any other outcome throws out of
            // post, so res has been set whenever post returns.
            AtomicReference<OAuthResponse> res = new AtomicReference<>();
            Consumer<HttpEntity> consumer = e -> res.set( readResponseAs(e, OAuthResponse.class));
            this.post(url, consumer);
            return res.get().withExpireDate();
        } catch (RuntimeException re) {
            throw new RuntimeException("Error getToken for " + channelCode + " " + context + " using url " + host, re);
        }
    }

    /**
     * Refreshes tokens against the same per-channel auth host used by getToken. Only HTTP 400 is
     * retried; any other status or failure goes straight to the caller.
     */
    public OAuthResponse getTokenByRefreshToken(
    	    String channelCode,
            String context,
            String refreshToken) {

        // The table lookup runs before the retry loop, so a missing channel or context throws
        // IllegalArgumentException at once, without any HTTP call.
        MiraklSecrets secrets = getMiraklSecrets(channelCode, context);
        String clientId = secrets.getClientId();
        String clientSecret = secrets.getClientSecret();

        String url = getHost(context, channelCode) + "/oauth/token?grant_type=refresh_token&client_id=" + clientId + "&client_secret=" + clientSecret
                + "&refresh_token=" + refreshToken;

        AtomicReference<OAuthResponse> res = new AtomicReference<>();

        Consumer<HttpEntity> consumer = e -> res.set( readResponseAs(e, OAuthResponse.class));

        // Counts consecutive 400 replies. Trace: the first six 400s raise errorCount from 0 to 6,
        // each followed by a 2-second sleep; the seventh finds 6 > 5 and rethrows. At most seven
        // requests are sent, with about 12 seconds of sleep between them.
        int errorCount = 0;
        while(true) {
            try {
                this.post(url, consumer);
                return res.get().withExpireDate();
            } catch (MarketplaceHttpException httpException) {
                // Non-400 HTTP errors propagate at once. Other RuntimeExceptions from post or from
                // parsing are not caught here, so they propagate as well.
                if (httpException.getResponseCode() != 400) {
                    throw httpException;
                }
                // TODO: check also if Invalid refresh token
                // Invalid refresh token
                // with response:
                // {"error":"invalid_grant","error_description":"Invalid refresh token"}
                if (errorCount > 5) {
                    logger.error("on getTokenByRefreshToken for {} we received 5 time in a row a response code of 400, so we propagate the error", clientId);
                    throw httpException;
                }
                errorCount++;
                logger.info("on getTokenByRefreshToken for {} we received {} time in a row a 400, so we sleep some time and retry",
                        clientId, errorCount);
                // An interrupt during the sleep is logged, and the loop goes on to the next
                // attempt.
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                    logger.warn("error during getTokenByRefreshToken.sleep", ie);
                }
            }
        }
    }

    /**
     * Sends a POST with no body, since every parameter is in the query string. A new client is
     * built and closed on each call, so nothing is pooled between requests. I/O failures are
     * rethrown as RuntimeException, while MarketplaceHttpException passes through unchanged.
     */
    private void post(String url, Consumer<HttpEntity> consumer) {
        RequestConfig config = RequestConfig.custom().setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(connectionRequestTimeout)
                .setSocketTimeout(socketTimeout)
                .build();

        try (CloseableHttpClient httpclient = HttpClientBuilder.create()
                .setDefaultRequestConfig(config)
                .build()) {
            HttpPost post = new HttpPost(url);
            this.executeOnInputStream(httpclient, post, consumer);
        } catch (ClientProtocolException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Protected, so a subclass can change how the request is run. Only status 200 counts as
     * success, and any other code, other 2xx codes included, takes the error branch. A reply with
     * no entity throws IllegalStateException before the status is checked.
     */
    protected void executeOnInputStream(CloseableHttpClient httpclient, HttpRequestBase request, Consumer<HttpEntity> consumer) {
        try (CloseableHttpResponse response = httpclient.execute(request)) {
            HttpEntity entity = response.getEntity();
            if (entity == null)
                throw new IllegalStateException("mirakl return no response");

            int code = response.getStatusLine().getStatusCode();
            if (code == 200) {
                // The consumer must read the entity here, because the try-with-resources closes
                // the response once this block ends.
                consumer.accept(response.getEntity());
            } else {

                // The error body is read in full as UTF-8, with its lines joined by a newline, so
                // that it can be both parsed and quoted in the message.
                try (BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent()), StandardCharsets.UTF_8))) {

                    String resultAsString = br.lines().collect(Collectors.joining("\n"));
                    String errorMessage;
                    String code5ER = "MP_SYS_ERROR";
                    String context = "rest";
                    // The status, request method and URI are passed into the exception;
                    // getTokenByRefreshToken checks getResponseCode for 400 to decide whether to
                    // retry.
                    int responseCode = response.getStatusLine().getStatusCode();
                    String requestMethod = request.getMethod();
                    URI url = request.getURI();
                    try {
                        // The body is expected to be a JSON object with optional string fields
                        // error and error_description, the usual OAuth error shape.
                        Map<String, Object> resultAsMap = om.readValue(resultAsString, Map.class);
                        String error = (String) resultAsMap.get("error");
                        String message = (String) resultAsMap.get("error_description");

                        if (Strings.isNullOrEmpty(error) && Strings.isNullOrEmpty(message)) {
                            errorMessage = "mirakl returned " + response.getStatusLine().getStatusCode() + " with response:" + resultAsString;
                        } else {
                            errorMessage = "mirakl returned " + response.getStatusLine().getStatusCode() + " with error:[" + error + "] message[" + message + "]";
                        }
                        throw new MarketplaceHttpException(code5ER, context, errorMessage, responseCode, requestMethod, url);
                    } catch (IOException | RuntimeException e) {
                        errorMessage = "mirakl returned " + response.getStatusLine().getStatusCode() + " with response:" + resultAsString;
                        throw new MarketplaceHttpException(code5ER, context, errorMessage, responseCode, requestMethod, url, e);
                    }

                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses the whole entity stream into the requested type with the shared mapper and closes the
     * stream afterwards. A read or mapping failure becomes IllegalStateException naming the target
     * class.
     */
    private <T> T readResponseAs(HttpEntity entity, Class<T> clazz) {
        try (InputStream is = entity.getContent()) {
            return om.readValue(is, clazz);
        } catch (IOException ioe) {
            throw new IllegalStateException("readResponseAs: mirakl failed reading response for " + clazz, ioe);
        }
    }

    /**
     * One mapper shared by all instances and the static methods. The JavaTimeModule lets it map
     * java.time types to and from JSON.
     */
    private static final ObjectMapper om = new ObjectMapper();
    static {
        om.registerModule(new JavaTimeModule());
    }

    /**
     * An absent or JSON-null oAuthResponse field gives an empty Optional. extra_info that parses
     * to something other than an object fails in the cast inside getExtraInfoAsObjectNode.
     */
    public static Optional<OAuthResponse> getOAuthToken(Credential credential) {
        try {
            ObjectNode extraInfoAsObjectNode = getExtraInfoAsObjectNode(credential);
            JsonNode oAuthResponseAsObjectNode = extraInfoAsObjectNode.path("oAuthResponse");
            if (oAuthResponseAsObjectNode.isMissingNode() || oAuthResponseAsObjectNode.isNull())
                return Optional.empty();
            OAuthResponse res = om.treeToValue(oAuthResponseAsObjectNode, OAuthResponse.class);
            return Optional.ofNullable(res);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Returns extra_info with oAuthResponse added or replaced and every other field kept. The
     * credential itself is not changed, so the caller must store the returned string. The response
     * is written to text and parsed back, so the node holds exactly the JSON the shared mapper
     * produces for it.
     */
    public String updateCredentialExtraInfo(Credential credential, OAuthResponse oAuthResponse) {
        ObjectNode extraInfo = getExtraInfoAsObjectNode(credential);

        try {
            String oAuthResponseAsString = om.writeValueAsString(oAuthResponse);
            JsonNode oAuthResponseAsJsonNode = om.readTree(oAuthResponseAsString);
            extraInfo.set("oAuthResponse", oAuthResponseAsJsonNode);

            return om.writeValueAsString(extraInfo);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * extra_info must hold a JSON object, and parse errors become RuntimeException. A fresh tree
     * is parsed on every call, so edits to it never reach the credential.
     */
    private static ObjectNode getExtraInfoAsObjectNode(Credential credential) {
        String extraInfoAsString = credential.getExtra_info();
        try {
            ObjectNode extraInfo = (ObjectNode) om.readTree(extraInfoAsString);
            return extraInfo;
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Needs a token response already stored in the credential, otherwise it throws
     * IllegalStateException. The refresh uses the credential's own context, and the new response
     * is only returned; saving it is left to updateCredentialExtraInfo.
     */
    public OAuthResponse refreshToken(String channelCode, Credential credential) {

        OAuthResponse getOAuthToken = getOAuthToken(credential)
                .orElseThrow(() -> new IllegalStateException("cannot found oauthResponse inside credential " + credential.getId()));
        //FIXME handle exception, maybe set some credential to do the oauth again
        OAuthResponse newOauthToken = this.getTokenByRefreshToken(channelCode, credential.getContext(), getOAuthToken.getRefreshToken());

        return newOauthToken;
    }

    /**
     * Context "sandbox" selects each channel's test audience, and any other context selects the
     * production one. A null audience leaves the parameter out of the URL.
     */
    public String getSigninUrl(Channel channel, Credential credential) {

        String audience;

	    if (channel.getChannel_code().equals(FNAC_DARTY)){
	        if ("sandbox".equals(credential.getContext()))
                audience = "drt-preprod";
	        else
                audience = "drt-prod";
        } else if (channel.getChannel_code().equals(PC_COMPONENTES)){
            if ("sandbox".equals(credential.getContext()))
                audience = "pccomponentes-preprod";
            else
                audience = "pccomponentes-prod";
	    } else if (channel.getChannel_code().equals(LEROY_MERLIN_FR)){
            if ("sandbox".equals(credential.getContext()))
                audience = "leroymerlinfr2-dev";
            else
                audience = "leroymerlinfr-prod";
	    } else if (channel.getChannel_code().equals(LEROY_MERLIN_IT)){
            if ("sandbox".equals(credential.getContext()))
                audience = "leroymerlinfr2-dev";
            else
                audience = "leroymerlinfr-prod";
	    } else if (channel.getChannel_code().equals(LEROY_MERLIN_BMFR)){
            if ("sandbox".equals(credential.getContext()))
                audience = "leroymerlinfr2-dev";
            else
                audience = "leroymerlinfr-prod";
	    } else if (channel.getChannel_code().equals(LEROY_MERLIN_ES)){
	        if ("sandbox".equals(credential.getContext()))
                audience = "leroymerlinfr2-dev";
            else
                audience = "leroymerlinfr-prod";
	    } else if (channel.getChannel_code().equals(EPRICEIT)){
            // The table has no sandbox entry for this channel either, so sandbox is refused here
            // before the lookup.
            if ("sandbox".equals(credential.getContext()))
                throw new UnsupportedOperationException();
            else
                audience = "epc-prod";
        } else if (channel.getChannel_code().equals(IBS)){
            if ("sandbox".equals(credential.getContext()))
                throw new UnsupportedOperationException();
            else
                audience = "ibs-prod";
        } else if (channel.getChannel_code().equals(acceleratorprogram)){
	        if ("sandbox".equals(credential.getContext()))
                audience = "acceleratorprogram-dev";
            else
                audience = "acceleratorprogram-prod";
	    } else if (channel.getChannel_code().equals(CARREFOUR_FR)){
	        // Sandbox sign-in for this channel sends no audience parameter, the same as channels
	        // that match no branch.
	        if ("sandbox".equals(credential.getContext())){
	            audience = null;
            } else {
                audience = "carrefourfr-prod";
            }

        } else if (channel.getChannel_code().equals(CARREFOUR_ES)){
            if ("sandbox".equals(credential.getContext())){
                audience = null;
            } else {
                audience = "carrefoures-prod";
            }

        } else if (channel.getChannel_code().equals(CONRAD)){
            if ("sandbox".equals(credential.getContext())){
                audience = "conradb2b-preprod";
            } else {
                audience = "conradb2b-prod";
            }
	    } else if (channel.getChannel_code().equals(CONRAD_DE)){
            if ("sandbox".equals(credential.getContext())){
                audience = "conradb2b-preprod";
            } else {
                audience = "conradb2b-prod";
            }
        } else if (channel.getChannel_code().equals(RUE_DU_COMMERCE)){
            if ("sandbox".equals(credential.getContext())){
                audience = null;
            } else {
                audience = "rueducommerce-prod";
            }
	    } else if (channel.getChannel_code().equals(MEDIAWORLD_IT)){
            if ("sandbox".equals(credential.getContext())){
                audience = "mediamarktsaturn-qa";
            } else {
                audience = "mediamarktsaturn";
            }
        } else {
            // Channel codes that match no branch get no audience, two of them with table entries.
            // Codes missing from the table throw at the lookup below.
            audience = null;
        }

		// The lookup runs after the audience is chosen, so an unknown channel, or a context
		// missing from the table, still throws IllegalArgumentException here. Example:
		// acceleratorprogram with context "sandbox" gets the dev entry, giving the dev auth URL,
		// then /authorize?client_id= with the dev client id, then
		// &audience=acceleratorprogram-dev.
		MiraklSecrets miraklSecrets = getMiraklSecrets(channel.getChannel_code(), credential.getContext());
		String clientId = miraklSecrets.getClientId();
	    String oauthHost = getHost(credential, channel.getChannel_code());
	    if (audience == null){
            return oauthHost+"/authorize?client_id="+(clientId);
        } else {
            return oauthHost+"/authorize?client_id="+(clientId)+"&audience="+(audience);
        }
    }

	public static String getHost(Credential credential, String channelCode) {
		return getHost(credential.getContext(), channelCode);
	}

	/**
	 * The argument order is context first, then channel code, the reverse of _getMiraklSecrets.
	 * Both overloads throw IllegalArgumentException for an unknown channel or context.
	 */
	public static String getHost(String context, String channelCode) {
		return _getMiraklSecrets(channelCode, context).getAuthUrl();
	}

}
