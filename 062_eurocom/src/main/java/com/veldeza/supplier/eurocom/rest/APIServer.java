/*
 * Calls the Eurocom order API over HTTP with NTLM authentication, building on RestProvider.
 * createOrder builds a request through buildRequest, attaches the success, status, throttling and
 * error consumers held as fields, runs it through callService and wraps the parsed ApiOrder in an
 * ApiResponse. buildCloseableHttpClient is overridden to add NTLM credentials, taken from the
 * request or from the class defaults. callServiceWithRetry repeats a call while the server
 * throttles, waiting as long as each ThrottlingException asks, and responseIdMap supplies the id
 * that buildResponse puts next to the result.
 */
package com.veldeza.supplier.eurocom.rest;

import com.google.common.io.CharStreams;
import com.veldeza.common.SrHttpError;
import com.veldeza.common.rest.RestProvider;
import com.veldeza.common.rest.RestRequest;
import com.veldeza.common.rest.RestUtils;
import com.veldeza.common.rest.exceptions.RestException;
import com.veldeza.common.rest.exceptions.ThrottlingException;
import com.veldeza.common.utils.GenericCacheWithExpiration;
import com.veldeza.supplier.eurocom.enums.ApiMethodEnum;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

public class APIServer extends RestProvider {

    /**
     * Base URL for the no-argument constructor; %28 and %29 are percent-encoded parentheses around
     * the company segment.
     */
    private final static String wsUri = "https://api.supplier.example:7848/MKP/api/LS/MKPDoc/v2.0/companies%28COMPANY_ID%29/mkpCards?expand=products";

    /**
     * Fallback credentials used when the request carries none; the part before the backslash
     * becomes the NTLM domain in buildCloseableHttpClient.
     */
    private final String credentialApiUsername = "DOMAIN\\API_USERNAME";
    private final String credentialApiPassword = "API_PASSWORD";
    private final String context = "Eurocom api";

    /**
     * Allowed requests per second, keyed by URI path and read by throttlingConsumer; a path with
     * no entry gets the one-minute default.
     */
    private final ConcurrentMap<String, Double> rateLimitMap = new ConcurrentHashMap<>();
    /**
     * Response ids keyed by "/" plus the request path; on a first lookup with no entry,
     * buildResponse stores "not found", so later lookups for that path see that value too.
     */
    private final ConcurrentMap<String, String> responseIdMap = new ConcurrentHashMap<>();

    private final Long antiThrottlingWaitingTime = 60 * 1000L; // default: try again after 1 minute
    private final Long maxThrottlingWaitingTime = 60 * 60 * 1000L; // max waiting time 1 hour

    private final GenericCacheWithExpiration<Object> cachedTokens = new GenericCacheWithExpiration<>();

    public enum TokenTypeEnum {
        authenticationToken;
    }

    // default consumers

    private <T> RestRequest.SuccessConsumer<T> createSuccessConsumer(Class<T> clazz) {
        // The consumer reads the whole body into a string (InputStreamReader here uses the
        // platform default charset) and maps it onto clazz with the inherited om;
        // try-with-resources closes the stream, and an IOException is rethrown unchecked to fit
        // the consumer signature.
        return response -> {

            try (InputStream is = response.getEntity().getContent()) {

                String resultAsString = CharStreams.toString(new InputStreamReader(is));
                return om.readValue(resultAsString, clazz);
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }

        };
    }

    public APIServer() {
        super(wsUri);
    }

    public APIServer(String uri) {
        super(uri);
    }

    private RestRequest.ResponseConsumer responseConsumer = (request, response) -> {

        try {

            // Only 200, 201 and 202 count as success; any other code, such as 204, makes this
            // return false.
            return Arrays.asList(200, 201, 202).contains(response.getStatusLine().getStatusCode());

        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

    };

    /**
     * Special management of throttling errors
     */
    private RestRequest.ThrottlingConsumer throttlingConsumer = (request, response) -> {

        // The limit is keyed by the path alone, so requests to one path with different query
        // strings share one rate.
        String path = request.getURI().getPath();

        long waitingTime = antiThrottlingWaitingTime;

        // Any failure while reading the limit leaves waitingTime at the one-minute default.
        try {

            if (rateLimitMap.containsKey(path)) {

                Double rateLimitPerSecond = rateLimitMap.get(path);

                // A zero or negative rate would make 1/rate infinite or negative, so it is clamped
                // to a small positive value first.
                if (rateLimitPerSecond <= 0) {
                    rateLimitPerSecond = 0.0083; // about 0.5 requests per minute
                }

                // The cast applies to the ceiling before scaling, so waits are whole seconds: 0.5
                // per second gives ceil(2) = 2, so 2000 ms, and the 0.0083 floor gives
                // ceil(120.48) = 121, so 121000 ms.
                waitingTime = (long) Math.ceil((1d / rateLimitPerSecond)) * 1000L;
            }

        }
        catch (Exception e) {
            // just set antiThrottlingWaitingTime
        }

        return waitingTime;
    };

    private SrHttpError.FormatErrorsCustom<ApiHttpError> formatErrorsCustom = (ApiHttpError httpError) -> {

        // Returns empty text, so errorsConsumer appends nothing before the generic HTTP error
        // details.
        return "";
    };

    private RestRequest.ErrorsConsumer errorsConsumer = (request, response) -> {

        ApiHttpError httpError = new ApiHttpError(request, response);

        String responseError = formatErrorsCustom.apply(httpError);

        // RestException message details management

        String msg = context + " " + request.getURI().getPath() + " request failed:\n";

        if (StringUtils.isNotBlank(responseError))
            msg += responseError;

        msg += httpError.printAsHttpErrorMessage();

        // Every error ends in this RestException, with context as both code and source and a
        // message naming the failing path; createOrder rethrows it unchanged.
        throw new RestException(context, context, msg, httpError);

    };

    // override this taking into account the NTLM authorization requirements
    @Override
    protected HttpClientBuilder buildCloseableHttpClient(RestRequest requestParams) {
        // The cast expects an EurocomRestRequest; any other RestRequest type fails here with
        // ClassCastException.
        EurocomRestRequest params = (EurocomRestRequest) requestParams;

        BasicCredentialsProvider provider = new BasicCredentialsProvider();

        // Blank request credentials fall back to the class defaults, and username and password are
        // checked separately.
        String username = StringUtils.isNotBlank(params.getUsername()) ? params.getUsername() : credentialApiUsername;
        String password = StringUtils.isNotBlank(params.getPassword()) ? params.getPassword() : credentialApiPassword;
        String domain = "EUROCOMN";
        String user = username;

        // The name is split at the first backslash, so DOMAIN\API_USERNAME gives domain DOMAIN and
        // user API_USERNAME; a name without a backslash keeps the EUROCOMN domain.
        if (username.contains("\\")) {
            domain = username.substring(0, username.indexOf("\\"));
            user = username.substring(username.indexOf("\\") + 1);
        }

        NTCredentials ntCred = new NTCredentials(user, password, "WORKSTATION", domain);
        // AuthScope.ANY offers these credentials to any host and port the client contacts.
        provider.setCredentials(AuthScope.ANY, ntCred);

        // Only NTLM is registered and preferred, so the client answers NTLM challenges with the
        // credentials above.
        Registry<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider>create()
                .register("NTLM", new NTLMSchemeFactory())
                .build();

        RequestConfig requestConfig = RequestConfig.custom()
                .setTargetPreferredAuthSchemes(Arrays.asList("NTLM"))
                .build();

        try {

            SSLConnectionSocketFactory sslsf = SSLConnectionSocketFactory.getSocketFactory();

            // If anything in this block throws, the catch builds the same client again without
            // setting the SSL socket factory explicitly.
            return super.buildCloseableHttpClient(requestParams)
                    .setSSLSocketFactory(sslsf)
                    .setDefaultAuthSchemeRegistry(authSchemeRegistry)
                    .setDefaultRequestConfig(requestConfig)
                    .setDefaultCredentialsProvider(provider);
        } catch (Exception e) {

            return super.buildCloseableHttpClient(requestParams)
                    .setDefaultAuthSchemeRegistry(authSchemeRegistry)
                    .setDefaultRequestConfig(requestConfig)
                    .setDefaultCredentialsProvider(provider);
        }
    }

    public static void main(String[] args) throws Exception {

        APIServer server = new APIServer();

        ApiOrder payload = new ApiOrder();

        // Builds a create request for an empty ApiOrder against urlApiServer and sends it; it also
        // passes through the inherited buildRequest(RestRequest) overload, and no consumers are
        // attached.
        EurocomRestRequest request = server.buildRequest(ApiMethodEnum.createOrder, server.urlApiServer, new RequestParameters(), null, null, payload);

        server.buildRequest(request);

        server.callService(request);
    }

    // Executes a call, retrying on throttling until the max waiting time is reached
    protected <T> T callServiceWithRetry(RequestParameters params, EurocomRestRequest request) throws Exception {

        // waitingTime sums the waits already taken; lastPartial is added at the top of each pass,
        // so the wait after a throttled call counts before the next check.
        Long waitingTime = 0L;
        Long lastPartial = 0L;

        // With a constant 60000 ms wait, attempts start at totals 0, 60000, and so on up to
        // 3600000. That makes 61 calls and 60 waits, and no wait follows the last throttled call
        // because the inner check fails.
        while (waitingTime < maxThrottlingWaitingTime) {
            waitingTime += lastPartial;

            try {

                // Headers are rebuilt on every attempt before executeCall.
                List<Header> headers = buildRequestHeaders(request.getMethod(), params);

                request.setHeaders(headers);

                // The cast to T is unchecked, so a wrong T only fails where the caller uses the
                // value.
                return (T) super.executeCall(request);
            }
            catch (ThrottlingException te) {

                if (waitingTime < maxThrottlingWaitingTime) {
                    lastPartial = te.getMilliSecondsToWait();

                    // manageThrottling is handed the wait carried by the exception, the same
                    // amount added to the total on the next pass.
                    manageThrottling(request, te.getMilliSecondsToWait());
                }

                // retry the call until the max waiting time has expired

            }

        }

        // Reached only once the summed waits reach the one-hour cap; the message reports that sum
        // in whole seconds.
        throw new RestException(RestException.CODE.TIMEOUT, request.getContext(), request.getEndPoint() + " throttling max retry reached (waited " + waitingTime / 1000 + " sec. without response)");
    }

    private EurocomRestRequest buildRequest(ApiMethodEnum method, String host, RequestParameters params, JSONObject pathParams, Object queryParams, Object payload) throws Exception {

        // Payload and path params are set only when non-null; query params may be a JSONObject
        // used as is, or any object that om serializes.
        EurocomRestRequest request = new EurocomRestRequest(context, getMethodName(1), method, host);

        List<Header> headers = buildRequestHeaders(method, params);

        request.setHeaders(headers);

        if (queryParams != null) {
            if (queryParams instanceof JSONObject) {
                request.setQueryParams((JSONObject) queryParams);
            }
            else {
                // The object is serialized with om and parsed back, so it must serialize to a JSON
                // object; an array or scalar makes the JSONObject constructor throw.
                request.setQueryParams(new JSONObject(om.writeValueAsString(queryParams)));
            }
        }

        if (payload != null) {
            request.setPayload(payload);
        }

        if (pathParams != null) {
            request.setPathParams(pathParams);
        }

        return request;
    }

    /**
     * The same two JSON headers are returned whatever method and params are passed.
     */
    private List<Header> buildRequestHeaders(ApiMethodEnum method, RequestParameters params) {

        List<Header> headers = new ArrayList<>();
        headers.add(new BasicHeader("Accept", "application/json"));
        headers.add(new BasicHeader("Content-Type", "application/json"));

        return headers;

    }

    private <T> ApiResponse<T> buildResponse(EurocomRestRequest request, T responseObj) {

        // Fills the endpoint's placeholders from the request's path params, then looks up the
        // response id under "/" plus that path.
        String path = RestUtils.replaceParamsPlaceholder(request.getEndPoint(), request.getPathParams());

        return new ApiResponse<T>(
                request.getConsumerTransactionId(),
                responseIdMap.computeIfAbsent("/" + path, key -> "not found"),
                responseObj
        );
    }

    /**
     * Looks up the id by "/" plus the raw endpoint, without filling any path placeholders.
     */
    private <T> ApiResponse<T> buildResponse(ApiMethodEnum method, T responseObj) {

        return new ApiResponse<T>(
                responseIdMap.computeIfAbsent("/" + method.getEndPoint(), key -> "not found"),
                responseObj
        );
    }

    private <T> ApiResponse<T> buildResponse(String responseId, T responseObj) {

        return new ApiResponse<T>(
                responseId,
                responseObj
        );
    }

    public ApiResponse<ApiOrder> createOrder(RequestParameters params, ApiOrder payload) {

        try {

            EurocomRestRequest request = this.buildRequest(ApiMethodEnum.createOrder, urlApiServer, params, null, null, payload);

            request.setSuccessConsumer(createSuccessConsumer(ApiOrder.class));
            // The class-level consumers are attached here, so status checks, throttling waits and
            // error messages follow the lambdas above.
            request.setThrottlingConsumer(throttlingConsumer);
            request.setResponseConsumer(responseConsumer);
            request.setErrorsConsumer(errorsConsumer);

            ApiOrder res = this.callService(request);

            return buildResponse(request, res);
        }
        catch (RestException re) {
            // RestException, including the one built by errorsConsumer, passes through unchanged;
            // any other failure is wrapped with this method's name and context.
            throw re;
        }
        catch (Exception e) {
            throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
        }
    }

}
