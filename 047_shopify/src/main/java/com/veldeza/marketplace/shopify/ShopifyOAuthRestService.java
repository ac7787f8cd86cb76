/*
 * Talks to a shop's OAuth endpoints over HTTP and keeps the resulting token inside a credential's
 * extra_info JSON. Each token request builds a JSON body and calls post, which opens a short-lived
 * client and hands the request to executeOnInputStream. That method turns any non-200 reply into a
 * MarketplaceHttpException and passes a 200 body to a consumer that parses it into a
 * ShopifyOAuthResponse, which then gets an absolute expiry. getOAuthToken reads a stored token
 * back from extra_info, and updateCredentialExtraInfo writes one into it.
 */
package com.veldeza.marketplace.shopify;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.common.base.Strings;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.marketplace.MarketplaceHttpException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShopifyOAuthRestService {
    private static final Logger logger = LoggerFactory.getLogger(ShopifyOAuthRestService.class);
    /**
     * The base URL given at construction; only the refresh-token request and the error messages
     * use it, while the other requests build URLs from the credential's merchant_id.
     */
    private final String host;
    /**
     * Shared by every instance and static method; the static block registers JavaTimeModule so the
     * LocalDateTime expiry field can be read and written.
     */
    private static final ObjectMapper om = new ObjectMapper();

    /**
     * Timeouts in milliseconds: 60 s to connect, 60 s to get a pooled connection and 15 min
     * between socket reads; the connection-request timeout has no setter.
     */
    private int connectTimeout = 60 * 1000;
    private int connectionRequestTimeout = 60 * 1000;
    private int socketTimeout = 15 * 60 * 1000;

    static {
        // Register JavaTimeModule
        om.registerModule(new JavaTimeModule());
    }

    public ShopifyOAuthRestService(String host) {
        this.host = host;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    /**
     * Exchanges the authorization code held in the credential's token field for an access token at
     * merchant_id + /admin/oauth/access_token.
     */
    public ShopifyOAuthResponse getAuthorizationCodeToken(Credential credential) {
        try {
            String clientId = credential.getApi_key();
            String clientSecret = credential.getApi_key_secret();
            String authorizationCode = credential.getToken();

            String url = credential.getMerchant_id() + "/admin/oauth/access_token?grant_type=authorization_code";

            AtomicReference<ShopifyOAuthResponse> res = new AtomicReference<>();
            // A lambda cannot assign a local, so the parsed reply is captured in the
            // AtomicReference; it is set only when post saw a 200, and otherwise post throws
            // first.
            Consumer<HttpEntity> consumer = e -> res.set(readResponseAs(e, ShopifyOAuthResponse.class));

            // rest request post
            String jsonBody = String.format("{ \"client_id\": \"%s\", \"client_secret\": \"%s\", \"code\": \"%s\" }", clientId, clientSecret, authorizationCode);
            post(url, jsonBody, consumer);
            return res.get().withExpireDate();
        }
        catch (RuntimeException re) {
            // MarketplaceHttpException is unchecked too, so HTTP errors are also wrapped here and
            // callers find the status only in the cause.
            throw new RuntimeException("Error getToken for " + credential.getApi_key() + " using url " + host, re);
        }
    }

    /**
     * Asks for a token with only the client id and secret; building the body as an ObjectNode lets
     * Jackson escape the values.
     */
    public ShopifyOAuthResponse getClientCredentialsToken(Credential credential) {
        try {
            String clientId = credential.getApi_key();
            String clientSecret = credential.getApi_key_secret();

            String url = credential.getMerchant_id() + "/admin/oauth/access_token?grant_type=client_credentials";

            AtomicReference<ShopifyOAuthResponse> res = new AtomicReference<>();
            Consumer<HttpEntity> consumer = e -> res.set(readResponseAs(e, ShopifyOAuthResponse.class));

            ObjectNode body = om.createObjectNode();
            body.put("client_id", clientId);
            body.put("client_secret", clientSecret);

            // rest request post
            post(url, writeJson(body), consumer);
            return res.get().withExpireDate();
        }
        catch (RuntimeException re) {
            throw new RuntimeException("Error getToken for  " + credential.getContext() + " using url " + host, re);
        }
    }

    /**
     * Turns Jackson's checked exception into an unchecked one, so callers need no throws clause.
     */
    private static String writeJson(ObjectNode node) {
        try {
            return om.writeValueAsString(node);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each call builds and closes its own HttpClient, so no connections are reused between
     * requests; a null body sends the POST without an entity.
     */
    private void post(String url, String body, Consumer<HttpEntity> consumer) {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(connectionRequestTimeout)
                .setSocketTimeout(socketTimeout)
                .build();
        try (
                CloseableHttpClient httpclient = HttpClientBuilder.create()
                        .setDefaultRequestConfig(config)
                        .build()) {
            HttpPost post = new HttpPost(url);
            post.addHeader("Content-Type", "application/json");
            post.addHeader("Accept", "application/json");
            if (body!=null) {
               post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
            }
            executeOnInputStream(httpclient, post, consumer);
        } catch (ClientProtocolException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * On status 200 the consumer reads the entity while the response is still open; any other
     * status reads the body as text and throws MarketplaceHttpException with code MP_SYS_ERROR and
     * context rest.
     */
    protected void executeOnInputStream(CloseableHttpClient httpclient, HttpRequestBase request, Consumer<HttpEntity> consumer) {
        try (CloseableHttpResponse response = httpclient.execute(request)) {
            HttpEntity entity = response.getEntity();
            // A missing entity fails even on a 200, because the consumer would have nothing to
            // parse.
            if (entity == null) {
                throw new IllegalStateException("shopify return no response");
            }
            if (response.getStatusLine().getStatusCode() != 200) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8))) {
                    String resultAsString = br.lines().collect(Collectors.joining("\n"));
                    String code = "MP_SYS_ERROR";
                    String context = "rest";
                    int responseCode = response.getStatusLine().getStatusCode();
                    String requestMethod = request.getMethod();
                    URI url = request.getURI();
                    try {
                        // Error bodies are tried as a JSON object with error and
                        // error_description. For example, a 401 with {"error":"invalid_client"}
                        // gives: shopify returned 401 with error:[invalid_client] message[null].
                        Map<String, Object> resultAsMap = om.readValue(resultAsString, Map.class);
                        String error = (String) resultAsMap.get("error");
                        String message = (String) resultAsMap.get("error_description");
                        String errorMessage;
                        if (!Strings.isNullOrEmpty(error) || !Strings.isNullOrEmpty(message)) {
                            errorMessage = "shopify returned " + response.getStatusLine().getStatusCode() + " with error:[" + error + "] message[" + message + "]";
                        } else {
                            errorMessage = "shopify returned " + response.getStatusLine().getStatusCode() + " with response:" + resultAsString;
                        }
                        throw new MarketplaceHttpException(code, context, errorMessage, responseCode, requestMethod, url);
                    } catch (MarketplaceHttpException mhe) {
                        // Rethrown as is, because the catch below would otherwise take this
                        // unchecked exception and replace its message.
                        throw mhe;
                    } catch (IOException | RuntimeException e) { // in case of any mapping error it is converted to a marketplace exception
                        String errorMessage = "shopify returned " + response.getStatusLine().getStatusCode() + " with response:" + resultAsString;
                        // A body that is not a JSON object, or an error field that is not a
                        // string, lands here and is reported with the raw text.
                        throw new MarketplaceHttpException(code, context, errorMessage, responseCode, requestMethod, url, e);
                    }
                }
            }
            consumer.accept(response.getEntity());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Closes the entity stream after parsing; parse errors become an IllegalStateException naming
     * the target class.
     */
    private <T> T readResponseAs(HttpEntity entity, Class<T> clazz) {
        try (InputStream is = entity.getContent()) {
            return om.readValue(is, clazz);
        } catch (IOException ioe) {
            throw new IllegalStateException("readResponseAs: shopify failed reading response for " + clazz, ioe);
        }
    }

    /**
     * Returns a saved token without any network call. Otherwise it fetches one using the default
     * timeouts, or returns null when the key or secret is blank. A fetched token is not written
     * back to the credential.
     */
    public static ShopifyOAuthResponse getOAuthToken(Credential credential) {

        try {
            ObjectNode extraInfoAsObjectNode = getExtraInfoAsObjectNode(credential);
            // path gives a missing node rather than null when the key is absent, and an explicit
            // JSON null is treated the same way.
            JsonNode oAuthResponseAsObjectNode = extraInfoAsObjectNode.path("oAuthResponse");
            if (oAuthResponseAsObjectNode.isMissingNode() || oAuthResponseAsObjectNode.isNull()) {
                // no stored token: request a new one with the client credentials, if present
                if (!credential.getApi_key().isBlank() && !credential.getApi_key_secret().isBlank()) {
                    ShopifyOAuthRestService shopifyOAuthRestService =  new ShopifyOAuthRestService(credential.getMerchant_id());
                    return shopifyOAuthRestService.getClientCredentialsToken(credential);
                }
                else {
                    return null;
                }
            }
            return om.treeToValue(oAuthResponseAsObjectNode, ShopifyOAuthResponse.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Stores the response under oAuthResponse, replacing an older one and keeping every other key;
     * the credential itself is left unchanged, so the caller must store the returned string.
     */
    public String updateCredentialExtraInfo(Credential credential, ShopifyOAuthResponse ShopifyOAuthResponse) {
        ObjectNode extraInfo = getExtraInfoAsObjectNode(credential);
        try {
            String oAuthResponseAsString = om.writeValueAsString(ShopifyOAuthResponse);
            // The write-then-read round trip applies the same snake_case naming and LocalDateTime
            // string format that getOAuthToken later reads back.
            JsonNode oAuthResponseAsJsonNode = om.readTree(oAuthResponseAsString);
            extraInfo.set("oAuthResponse", oAuthResponseAsJsonNode);
            return om.writeValueAsString(extraInfo);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * extra_info must hold a JSON object; an array or a scalar fails the cast with a
     * ClassCastException.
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
     * Fetches a client-credentials token first and then exchanges its refresh token, so two
     * requests go out and the first access token is thrown away.
     */
    public ShopifyOAuthResponse refreshToken(Credential credential) {
        ShopifyOAuthResponse shopifyOAuthResponse = getClientCredentialsToken(credential);
        return getTokenByRefreshToken(credential, shopifyOAuthResponse.getRefreshToken());
    }

    private ShopifyOAuthResponse getTokenByRefreshToken(Credential credential, String refreshToken) {
        String clientId = credential.getApi_key();
        String clientSecret = credential.getApi_key_secret();

        // Unlike the other requests, this URL starts from host and uses a different path.
        String url = host + "/oauth/token?grant_type=refresh_token";

        ObjectNode body = om.createObjectNode();
        body.put("client_id", clientId);
        body.put("client_secret", clientSecret);
        body.put("refresh_token", refreshToken);
        String jsonBody = writeJson(body);

        AtomicReference<ShopifyOAuthResponse> res = new AtomicReference<>();
        Consumer<HttpEntity> consumer = e -> res.set(readResponseAs(e, ShopifyOAuthResponse.class));
        // errorCount is checked before it grows, so the seventh 400 in a row is thrown after six
        // retries spaced 2 s apart. Any other status or failure ends the loop at once.
        int errorCount = 0;
        while (true) {
            try {
                // rest request post
                post(url, jsonBody, consumer);
                return res.get().withExpireDate();
            } catch (MarketplaceHttpException httpException) {
                // a 400 is retried a few times after a short pause
                if (httpException.getResponseCode() != 400) {
                    throw httpException;
                }
                if (errorCount > 5) {
                    logger.error("on getTokenByRefreshToken for {} we received 5 time in a row a response code of 400, so we propagate the error", clientId);
                    throw httpException;
                }
                errorCount++;
                logger.info("on getTokenByRefreshToken for {} we received {} time in a row a 400, so we sleep some time and retry", clientId, errorCount);
                try {
                    // An interrupted sleep is logged and the retry goes on.
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                    logger.warn("error during getTokenByRefreshToken.sleep", ie);
                }
            }
        }
    }


    /**
     * Builds the authorize URL on merchant_id with the client id, a fixed callback page and the
     * session id as state; the values are joined into the URL as given.
     */
    public String getSigninUrl(Credential credential, String sessionId) {
        String apiAuthCallbackPage = "https://app.vendorhub.example/sr_company_ws/marketplace/shopify/settoken";
        String clientId = credential.getApi_key();
        String oauthHost = credential.getMerchant_id();

        String queryString = oauthHost+"/admin/oauth/authorize?response_type=code&client_id="+ clientId +"&redirect_uri=" + apiAuthCallbackPage + "&state="+ sessionId +"&view=web&sp=ae";
        return queryString;
    }
}
