/*
 * Sends authenticated GET requests with Apache HttpClient and hands the successful response entity
 * to a caller-supplied consumer. get builds a request config from the timeout fields, opens a new
 * client, adds a bearer header from the token and delegates to executeOnInputStream.
 * executeOnInputStream checks the status and either throws or calls the consumer. The consumer
 * runs while the response is still open; once it returns, the response and then the client are
 * closed. Status 429 surfaces as BigBuyTooManyRequest, 401 and 403 as OriginUnauthorizedException,
 * and any other status than 200 as IllegalStateException.
 */
package com.veldeza.supplier.bigbuy.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.veldeza.common.SrHttpError;
import com.veldeza.supplier.origin.OriginUnauthorizedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class BigBuyRestEndpointImpl implements BigBuyRestEndpoint {

    /**
     * Used here only to parse non-200 response bodies into a Map; JavaTimeModule is registered in
     * the constructor.
     */
    private final ObjectMapper om;

    private final BigBuyToken token;

    /**
     * Milliseconds allowed to establish the connection; 60000 is 60 seconds.
     */
    private int connectTimeout = 60000;

    /**
     * Milliseconds to wait for a connection from the client's pool; 60000 is 60 seconds.
     */
    private int connectionRequestTimeout = 60000;

    /**
     * Milliseconds of silence allowed between incoming data while reading; 900000 is 15 minutes,
     * and the limit applies to each gap, not to the whole transfer.
     */
    private int socketTimeout = 900000;

    /**
     * Wraps the API key; the field and getToken are package-private, so only classes in this
     * package can read the key back.
     */
    public static class BigBuyToken {
        String token;

        /**
         * @param token the property of {@link BigBuyToken#token}
         */
        public BigBuyToken(String token) {
            super();
            this.token = token;
        }

        String getToken() {
            return this.token;
        }
    }

    public BigBuyRestEndpointImpl(BigBuyToken token) {
        this.token = token;
        this.om = new ObjectMapper();
        om.registerModule(new JavaTimeModule());
    }

    /**
     * Takes effect on the next get, because the request config is rebuilt from the fields on every
     * call.
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    /**
     * Reads the whole body into one string, joining its lines with "\n"; an IOException becomes an
     * IllegalStateException.
     */
    private String readResponseAsString(HttpEntity entity) {
        try (InputStream is = entity.getContent();) {
            return new BufferedReader(new InputStreamReader(is)).lines()
                    .collect(Collectors.joining("\n"));
        } catch (IOException ioe) {
            throw new IllegalStateException("readResponseAs: bigbuy failed reading response as String", ioe);
        }
    }

    protected void executeOnInputStream(CloseableHttpClient httpclient, HttpRequestBase request, Consumer<HttpEntity> consumer) throws OriginUnauthorizedException {
        try (CloseableHttpResponse response = httpclient.execute(request)) {
            HttpEntity entity = response.getEntity();
            // The null-entity check runs before any status check, so a 429 or 401 reply with no
            // body is reported as "no response".
            if (entity == null) {
                throw new IllegalStateException("bigbuy return no response");
            }
            // 429 is tested first and throws the unchecked BigBuyTooManyRequest, naming only the
            // URI path without host or query.
            if (response.getStatusLine().getStatusCode() == 429) {
                throw new BigBuyTooManyRequest("429 Too Many Requests for " + request.getURI().getPath());
            }
            // 401 and 403 both throw OriginUnauthorizedException carrying an SrHttpError built
            // from the request and the response.
            if (response.getStatusLine().getStatusCode() == 401) {
                final SrHttpError srHttpError = new SrHttpError(request, response);
                throw new OriginUnauthorizedException("Unable to connect to bigbuy (401). Verify Api key of the catalog", srHttpError);
            }
            if (response.getStatusLine().getStatusCode() == 403) {
                final SrHttpError srHttpError = new SrHttpError(request, response);
                throw new OriginUnauthorizedException("Unable to connect to bigbuy (403). Verify Api key of the catalog", srHttpError);
            }
            // Every status except 200, including other 2xx codes such as 204, ends here. The body
            // is read as text first so it can be parsed as a JSON object for a "Message" field or
            // quoted whole.
            if (response.getStatusLine().getStatusCode() != 200) {
                String resultAsString = this.readResponseAsString(entity);
                try {
                    Map<String, Object> resultAsMap = (Map<String, Object>) this.om.readValue(resultAsString, Map.class);
                    String message = (String) resultAsMap.get("Message");
                    throw new IllegalStateException("bigbuy returned " + response.getStatusLine().getStatusCode() + " with message: " + message);
                } catch (IOException | RuntimeException e) {
                    throw new IllegalStateException("bigbuy returned " + response.getStatusLine().getStatusCode() + " with response: " + resultAsString, e);
                }
            }
            // The entity must be consumed fully inside accept, because closing the response at the
            // end of this try ends access to its stream.
            consumer.accept(response.getEntity());
        } catch (IOException e) {
            // IOException from executing the request or closing the response is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void get(String endpoint, Consumer<HttpEntity> consumer) throws OriginUnauthorizedException {
        final RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(connectionRequestTimeout)
                .setSocketTimeout(socketTimeout)
                .build();
        // A new client is built for each call and closed afterwards, so no connections are reused
        // between calls.
        try (CloseableHttpClient httpclient = HttpClientBuilder.create()
                .setDefaultRequestConfig(config)
                .build();) {
            HttpGet getProducts = new HttpGet(endpoint);
            // The token is sent as a bearer credential on every request.
            getProducts.addHeader("Authorization", "Bearer " + this.token.getToken());
            getProducts.addHeader("Host", "api.bigbuy.eu");

            this.executeOnInputStream(httpclient, getProducts, consumer);
        } catch (ClientProtocolException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
