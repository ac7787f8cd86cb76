/*
 * Sends JSON, CSV-report and multipart CSV-upload requests to a Mirakl marketplace REST API under
 * "<server>/api/". It authenticates either with an OAuth bearer token kept in the credential's
 * extra info or with the credential token as an api_key query parameter, and the constructor fixes
 * that choice once. buildHttpURLConnection is the shared entry for all three request kinds: it
 * adds authentication and refreshes an expired token before the request goes out. Each kind
 * retries once after a 401 by refreshing the token and calling itself again, guarded by the shared
 * justRefreshedToken flag. Only the JSON path uses a per-endpoint throttling map that sleeps and
 * retries on HTTP 429.
 */
package com.veldeza.marketplace.mirakl;

import com.google.common.base.Joiner;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.SrHttpError;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.MarketplaceHttpException;
import com.veldeza.marketplace.MpUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MiraklRestService {
    private static final Logger logger = LoggerFactory.getLogger(MiraklRestService.class);
    /**
     * Gets the constructor's timeouts; it refreshes the bearer token and produces the updated
     * extra info written back into the credential.
     */
    private MiraklOAuthRestService miraklOAuthRestService;
    /**
     * Base URL used only when the credential holds no OAuth response; token-based calls take the
     * marketplace URL from the OAuth response instead.
     */
    private final String _apiServer;
    private final int connectionTimeout;
    private final int communicationTimeout;
    private final CredentialBundle credentialBundle;
    /**
     * True when the credential held an OAuth response at construction; it is never re-evaluated,
     * so later changes to the credential do not switch the authentication mode.
     */
    private final boolean tokenBased;
    /**
     * Set after a 401-triggered token refresh so the retried call does not refresh again; any
     * other response resets it. One flag is shared by rest, restGetCSVReport and restPostCsv.
     */
    private boolean justRefreshedToken = false;
    /**
     * Keyed by the endpoint string alone, so query parameters do not split a throttling window; an
     * entry lives from the first 429 until a later success or 429 finds its window over.
     */
    private final ConcurrentHashMap<String, MiraklThrottling> mapEndpointToThrottling =
            new ConcurrentHashMap<String, MiraklThrottling>();

    /**
     * The timeouts go to HttpURLConnection, so they are in milliseconds. The credential is read
     * here to decide tokenBased, so it must already carry its OAuth data if bearer authentication
     * is wanted.
     */
    public MiraklRestService(String host, int connectionTimeout, int communicationTimeout, CredentialBundle credentialBundle) {
        this.miraklOAuthRestService = new MiraklOAuthRestService(host);
        miraklOAuthRestService.setConnectTimeout(connectionTimeout);
        miraklOAuthRestService.setSocketTimeout(communicationTimeout);
        this._apiServer = host;
        this.connectionTimeout = connectionTimeout;
        this.communicationTimeout = communicationTimeout;
        this.credentialBundle = credentialBundle;
        Optional<OAuthResponse> oAuthResponse = getMiraklOAuth(credentialBundle.credential);
        if (oAuthResponse.isPresent()) {
            tokenBased = true;
        } else {
            tokenBased = false;
        }
    }

    /**
     * Re-reads the OAuth response from the credential on each call, so a refresh that updates the
     * credential's extra info also changes the returned URL; throws IllegalStateException if a
     * token-based credential no longer holds OAuth data.
     */
    public String getApiServer() {
        if (tokenBased) {
            OAuthResponse oAuthResponse = getMiraklOAuth(credentialBundle.credential)
                    .orElseThrow(() -> new IllegalStateException("cannot found oauthResponse inside credential " + credentialBundle.credential.getId()));
            return oAuthResponse.getMarketplaceUrl();
        } else {
            return _apiServer;
        }
    }

    protected CredentialBundle getCredentialBundle() {
        return credentialBundle;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public int getCommunicationTimeout() {
        return communicationTimeout;
    }

    public boolean isTokenBased() {
        return tokenBased;
    }

    public JSONObject rest(String endpoint) {
        return rest(endpoint, null);
    }

    /**
     * Same as the four-argument form with no body and a null method, which _rest treats as GET.
     */
    public JSONObject rest(String endpoint, JSONObject params) {
        return rest(endpoint, params, null, null);
    }

    /**
     * Repeats the request until it succeeds, fails with a status other than 429, or one throttling
     * window has counted 100 rate-limited calls. Other exceptions from _rest, such as
     * UncheckedIOException, pass straight through.
     */
    protected JSONObject rest(String endpoint, JSONObject params, JSONObject payload, String method) {
        logger.info("call for endpoint {}", endpoint);

        while (true) {
            try {
                JSONObject res = _rest(endpoint, params, payload, method);

                // A success ends throttling for the endpoint only when the window has run out;
                // while it is still open the entry stays so other callers keep waiting.
                MiraklThrottling throttling = mapEndpointToThrottling.get(endpoint);
                if (throttling != null) {
                    synchronized (this) {
                        // Read again under the lock because another thread may have removed the
                        // entry since the first lookup.
                        throttling = mapEndpointToThrottling.get(endpoint);
                        if (throttling != null && !throttling.mustWait()) {
                            mapEndpointToThrottling.remove(endpoint);
                            logger.info("for endpoint {} after success removed MiraklThrottling", endpoint);
                        } else {
                            logger.info("for endpoint {} after succes found MiraklThrottling with mustWait true", endpoint);
                        }
                    }
                }
                return res;
            } catch (ApiHttpError httpException) {
                // A 429 response may carry a Retry-After header with the seconds to wait,
                // e.g. {"httpHeaders":{"Retry-After":["60"], ...},"httpCode":429, ...}
                if (httpException.getResponseCode() != 429) {
                    throw httpException;
                }

                MiraklThrottling throttling;
                // computeIfAbsent makes the first 429 per endpoint open the window; later 429s
                // from any thread reuse it and share its counter and start time.
                synchronized (MiraklRestService.class) {
                    throttling = mapEndpointToThrottling.computeIfAbsent(endpoint, k -> {
                        // Used when the header is missing or its first value is not an integer; a
                        // Retry-After of "120" gives 120, a missing header gives 60.
                        int retryAfterSec = 60;
                        try {
                            if (httpException.getSrHttpError().getHeaderFields().containsKey("Retry-After")) {
                                String secToRetryAsString = httpException.getSrHttpError().getHeaderFields().get("Retry-After").get(0);
                                retryAfterSec = Integer.valueOf(secToRetryAsString);
                            }
                        } catch (Exception e) {
                            retryAfterSec = 60;
                        }
                        logger.info("for endpoint {} created MiraklThrottling with retry of {} for {}", endpoint, retryAfterSec, System.identityHashCode(mapEndpointToThrottling));
                        return new MiraklThrottling(retryAfterSec);
                    });
                }

                // The window has already passed, for example an old entry that no success has
                // cleared yet. The stale entry is dropped so the next 429 opens a new window, and
                // the call is retried at once without waiting or counting towards the limit.
                if (!throttling.mustWait()) {
                    mapEndpointToThrottling.remove(endpoint, throttling);
                    logger.info("for endpoint {} with throttling we skip wait cause mustWait returned false", endpoint);
                    continue;
                }

                // The counter belongs to the window, so it counts 429s from every thread on this
                // endpoint, not just this call.
                int seq = throttling.incrementThrottling();
                // The 100th 429 inside one window ends the loop with the last error.
                if (seq >= 100) {
                    logger.info("for endpoint {} and seq {} we return the original httpException", endpoint, seq);
                    throw httpException;
                }

                try {
                    // For Retry-After 60 and a window opened 20 seconds ago this is 60 - 20 + 5 =
                    // 45 seconds; after the sleep the loop calls _rest again.
                    long secondToWait = throttling.getSecondToWait();
                    logger.info("for endpoint {} and seq {} waiting {} seconds", endpoint, seq, secondToWait);
                    Thread.sleep(secondToWait * 1000L);
                    logger.info("for endpoint {} and seq {} waited {} seconds", endpoint, seq, secondToWait);
                } catch (InterruptedException interruptedException) {
                }
            }
        }
    }

    /**
     * Makes a single HTTP request and returns the parsed JSON body of a 2xx response, or throws
     * ApiHttpError for any other status; retrying on 429 is left to rest.
     */
    protected JSONObject _rest(String endpoint, JSONObject params, JSONObject payload, String method) {
        JSONObject ret = null;
        String sUrl = getApiServer() + "/api/" + endpoint;

        List<String> paramsList = new ArrayList<String>();
        if (params != null) {
            // Only values are URL-encoded; names go into the query as given, in the order
            // JSONObject.names returns them.
            for (int i = 0; i < params.length(); i++) {
                String paramName = params.names().getString(i);
                try {
                    paramsList.add(paramName + "=" + URLEncoder.encode(params.get(paramName).toString(), "UTF-8"));
                } catch (UnsupportedEncodingException uee) {
                    throw new RuntimeException("Unable to urlencode param " + paramName + " with value " + params.get(paramName).toString(), uee);
                }
            }
        }
        // Every GET asks for the full result in one response; params {"max":10} give
        // "<server>/api/<endpoint>?max=10&paginate=false".
        if (method == null || "GET".equals(method)) {
            paramsList.add("paginate=false");
        }
        if (paramsList.size() > 0) {
            sUrl += "?" + Joiner.on("&").join(paramsList);
        }

        HttpURLConnection conn;
        String s;
        try {
            conn = buildHttpURLConnection(sUrl);
            // A null method means GET, so it matches the paginate rule above.
            s = method == null ? "GET" : method;
        } catch (IOException e) {
            throw new UncheckedIOException("IOException during HttpURLConnection build for url " + sUrl, e);
        }

        try {
            conn.setRequestMethod(s);
        } catch (ProtocolException e) {
            throw new RuntimeException("Error with http method " + method, e);
        }
        if (payload != null) {
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        }

        Map<String, List<String>> requestProperties = null;
        // A PUT without payload still sends an empty body with Content-Length 0.
        if (payload != null || "PUT".equals(method)) {
            byte[] postData;

            if (payload != null) {
                postData = payload.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                postData = new byte[0];
            }

            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Length", Integer.toString(postData.length));
            // Captured before getOutputStream connects, because
            // HttpURLConnection.getRequestProperties throws IllegalStateException once connected;
            // the map feeds the error report below.
            requestProperties = conn.getRequestProperties();

            try (OutputStream os = conn.getOutputStream()) {
                os.write(postData);
            } catch (IOException ioe) {
                throw new UncheckedIOException("IOException while writing postData for url " + sUrl, ioe);
            }
        } else {
            requestProperties = conn.getRequestProperties();
        }


        int responseCode;
        try {
            responseCode = conn.getResponseCode();
        } catch (IOException ioe) {
            throw new UncheckedIOException("IOException while reading response for url " + sUrl, ioe);
        }


        // Only a token-based credential can be refreshed; an api_key credential gets the 401 as an
        // ApiHttpError.
        if (responseCode == 401
                && !justRefreshedToken
                && tokenBased) {
            refreshOauthToken(credentialBundle.getCredential());
            justRefreshedToken = true;
            // The retry goes back through rest, so it also gets 429 handling. If it sees 401
            // again, the flag is already set, the else branch clears it and the 401 is thrown.
            return rest(endpoint, params, payload, method);
        } else {
            justRefreshedToken = false;
        }

        if (responseCode >= 200 && responseCode <= 299) {
            try {
                String buffer = MpUtils.getHttpResponseMessage(conn);
                // An empty 2xx body becomes an empty JSONObject rather than a parse error.
                ret = buffer.isEmpty() ? new JSONObject() : new JSONObject(buffer);
            } catch (IOException ioe) {
                throw new UncheckedIOException("IOException while reading response content for url " + sUrl, ioe);
            }
        } else {
            SrHttpError srHttpError = new SrHttpError(conn, payload != null ? payload.toString() : null, requestProperties, null);
            // The response body is handed to extractMiraklErrorMessage to pick Mirakl's own error
            // text.
            String errorMessage = srHttpError.printAsHttpErrorMessage(responseContent -> {
                return extractMiraklErrorMessage(responseContent);
            });
            // rest reads the response code from the attached SrHttpError to decide whether to
            // retry.
            throw new ApiHttpError("MP_SYS_ERROR", "rest", errorMessage, srHttpError);
        }

        return ret;
    }


    /**
     * Hook for subclasses to add headers; it runs last in buildHttpURLConnection, after
     * authentication is set.
     */
    protected void setRequestHeaders(HttpURLConnection conn) {

    }

    /**
     * Opens but does not connect; callers set the method and body afterwards.
     */
    protected HttpURLConnection buildHttpURLConnection(String inUrl) throws MalformedURLException, IOException {
        Credential credential = credentialBundle.getCredential();

        String sUrl;
        if (tokenBased) {
            sUrl = inUrl;
        } else {
            // Uses "&" when the URL already has a query, so "...?paginate=false" becomes
            // "...?paginate=false&api_key=<token>".
            sUrl = inUrl + (inUrl.contains("?") ? "&" : "?") + "api_key=" + credential.getToken();
        }

        URL url = new URL(sUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(connectionTimeout);
        conn.setReadTimeout(communicationTimeout);
        // Redirects are not followed, so a 3xx reaches the caller's status check as a non-2xx
        // error.
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(false);


        if (tokenBased) {
            OAuthResponse oAuthResponse = getMiraklOAuth(credential)
                    .orElseThrow(() -> new IllegalStateException("cannot found oauthResponse inside credential " + credential.getId()));
            // An OAuth response with neither an expiry time nor an expires-in value gets one
            // through withExpireDate before the comparison below.
            if (oAuthResponse.get_expireDateTime() == null
                    && oAuthResponse.getExpireIn() == 0) {
                oAuthResponse = oAuthResponse.withExpireDate();
            }
            // The token is reused until 10 seconds past its recorded expiry; after that it is
            // refreshed before the request.
            if (LocalDateTime.now().isAfter(oAuthResponse.get_expireDateTime().plusSeconds(10))) {
                oAuthResponse = refreshOauthToken(credential);
            }
            conn.setRequestProperty("Authorization", "Bearer " + oAuthResponse.getAccessToken());
        }
        setRequestHeaders(conn);

        return conn;
    }

    /**
     * Fetches a new token for the channel's code and writes it into the in-memory credential's
     * extra info, which later getMiraklOAuth and getApiServer calls read.
     */
    private OAuthResponse refreshOauthToken(Credential credential) {
        OAuthResponse oAuthResponse = miraklOAuthRestService.refreshToken(
                credentialBundle.getChannel().getChannel_code(),
                credential
        );

        // Without this write-back getMiraklOAuth would keep returning the old token, and
        // buildHttpURLConnection would keep sending it.
        String updatedCredentialExtraInfo = miraklOAuthRestService.updateCredentialExtraInfo(credential, oAuthResponse);
        credential.setExtra_info(updatedCredentialExtraInfo);
        return oAuthResponse;
    }

    private Optional<OAuthResponse> getMiraklOAuth(Credential credential) {
        return MiraklOAuthRestService.getOAuthToken(credential);
    }

    public String restGetCSVReport(String endpoint) throws Exception {
        return restGetCSVReport(endpoint, null);
    }

    /**
     * Returns the whole body as text with each line ended by "\n", so "\r\n" line ends come back
     * as "\n". There is no 429 retry here; a rate-limited call throws MarketplaceHttpException.
     */
    public String restGetCSVReport(String endpoint, JSONObject params)
            throws Exception {
        int i;
        String ret = "";

        String sUrl = getApiServer() + "/api/" + endpoint;
        String qoe = "?";
        if (params != null) {
            for (i = 0; i < params.length(); i++) {
                String paramName = params.names().getString(i);
                // The first parameter gets "?" and each later one "&"; paginate=false is always
                // appended last.
                sUrl += qoe
                        + paramName
                        + "="
                        + URLEncoder.encode(params.get(paramName).toString(),
                        "UTF-8");
                qoe = "&";
            }
        }
        sUrl += qoe + "paginate=false";


        HttpURLConnection conn = null;
        try {
            conn = buildHttpURLConnection(sUrl);
            conn.setRequestMethod("GET");

            // getResponseCode sends the request; later calls return the same cached code.
            if (conn.getResponseCode() == 401
                    && !justRefreshedToken
                    && tokenBased) {
                refreshOauthToken(credentialBundle.getCredential());
                justRefreshedToken = true;
                // The retry opens a new connection; this one is still disconnected by the finally
                // block.
                return restGetCSVReport(endpoint, params);
            } else {
                justRefreshedToken = false;
            }

            if ((conn.getResponseCode() < 200) || (conn.getResponseCode() > 299)) {
                throw new MarketplaceHttpException("MP_SYS_ERROR", "restGetCSVReport", conn);
            }

            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));) {
                String passo;
                while ((passo = br.readLine()) != null) {
                    ret += passo + "\n";
                }
            }
        } finally {
            // Disconnect
            if (conn != null) {
                // Runs on success, on error and on the 401 retry path alike.
                conn.disconnect();
            }
        }

        return ret;
    }


    public JSONObject restPostCsv(String endpoint, String csv)
            throws MalformedURLException, IOException {
        return restPostCsv(endpoint, csv, null);
    }

    public JSONObject restPostCsv(String endpoint, String csv, JSONObject params)
            throws MalformedURLException, IOException {
        return restPostCsv(endpoint, csv, params, null);
    }

    /**
     * Sends csv as a multipart upload named "file.csv", with params as extra form fields and
     * queryParams in the URL, and returns the parsed JSON response. Like restGetCSVReport it has
     * no 429 retry.
     */
    public JSONObject restPostCsv(String endpoint, String csv, JSONObject params, JSONObject queryParams)
            throws MalformedURLException, IOException {
        int i;

        String sUrl = getApiServer() + "/api/" + endpoint;
        String qoe = "?";
        // paginate=false comes first here, so the query parameters below are joined with "&"
        // rather than "?".
        sUrl += qoe + "paginate=false";

        List<String> paramsList = new ArrayList<String>();
        if (queryParams != null) {
            for (i = 0; i < queryParams.length(); i++) {
                String paramName = queryParams.names().getString(i);
                try {
                    paramsList.add(paramName + "=" + URLEncoder.encode(queryParams.get(paramName).toString(), "UTF-8"));
                } catch (UnsupportedEncodingException uee) {
                    throw new RuntimeException("Unable to urlencode param " + paramName + " with value " + queryParams.get(paramName).toString(), uee);
                }
            }
        }

        if (paramsList.size() > 0) {
            sUrl += "&" + Joiner.on("&").join(paramsList);
        }

        // Built before the body and method are set, since it adds the Authorization header or
        // api_key.
        HttpURLConnection conn = buildHttpURLConnection(sUrl);

        // Boundary string
        String boundaryString = "----" + UUID.randomUUID().toString().replace("-", "");

        // Multipart body: one part per form param, then the CSV file part
        String stringOutputBuffer = new String();
        // Each form value is URL-encoded before it goes into its part.
        if (params != null) {
            for (i = 0; i < params.length(); i++) {
                String paramName = params.names().getString(i);
                stringOutputBuffer += "--" + boundaryString + "\r\n";
                stringOutputBuffer += "Content-Disposition: form-data; name=\"" + paramName + "\"\r\n\r\n";
                stringOutputBuffer += URLEncoder.encode(params.get(paramName).toString(), "UTF-8") + "\r\n";
            }
        }

        // The file part comes last, and the closing delimiter ends with "--" as
        // multipart/form-data requires.
        stringOutputBuffer += "--" + boundaryString + "\r\n";
        stringOutputBuffer += "Content-Disposition: form-data; name=\"file\"; filename=\"file.csv\"\r\n";
        stringOutputBuffer += "Content-Type: text/csv\r\n\r\n";
        stringOutputBuffer += csv;
        stringOutputBuffer += "\r\n--" + boundaryString + "--\r\n";

        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundaryString);

        try (OutputStream outputStreamToRequestBody = conn.getOutputStream();) {
            // getBytes() without an argument uses the platform default charset for both the form
            // fields and the CSV.
            outputStreamToRequestBody.write(stringOutputBuffer.getBytes());

            outputStreamToRequestBody.flush();
        }

        // A retry rebuilds the whole body with a new boundary on a fresh connection.
        if (conn.getResponseCode() == 401
                && !justRefreshedToken
                && tokenBased) {
            refreshOauthToken(credentialBundle.getCredential());
            justRefreshedToken = true;
            return restPostCsv(endpoint, csv, params, queryParams);
        } else {
            justRefreshedToken = false;
        }

        if ((conn.getResponseCode() < 200) || (conn.getResponseCode() > 299)) {
            throw new MarketplaceHttpException("MP_SYS_ERROR", "restPostCsv", conn);
        }

        String buffer = MpUtils.getHttpResponseMessage(conn);

        // Same empty-body rule as _rest.
        return buffer.isEmpty() ? new JSONObject() : new JSONObject(buffer);
    }

    /**
     * Returns null when responseContent is not JSON, after logging it; that null is what the
     * caller receives as the message.
     */
    private static String extractMiraklErrorMessage(String responseContent) throws Exception {
        String res = null;

        try {
            JSONObject json = new JSONObject(responseContent);
            // The raw content is passed as the fallback for a JSON body without a "message" field.
            res = CommonUtils.getStringIfSet(json, "message", responseContent);
        } catch (Exception ex) {
            logger.error("Error deserializing mirakl error {}", responseContent, ex);
        }

        return res;
    }

    /**
     * One rate-limit window for an endpoint: the seconds from Retry-After, the moment the first
     * 429 arrived, and a thread-safe count of the 429s seen in it.
     */
    public record MiraklThrottling(AtomicInteger seqOfErrors, int retryAfterSec, LocalDateTime throttlingDateTime) {
        public MiraklThrottling(int retryAfterSec) {
            this(new AtomicInteger(0), retryAfterSec, LocalDateTime.now());
        }

        int incrementThrottling() {
            return seqOfErrors.incrementAndGet();
        }

        public boolean mustWait() {
            return getSecondToWait() > 0;
        }

        /**
         * Retry-After plus a 5-second margin, minus whole seconds elapsed; mustWait turns false
         * once this reaches 0, so Retry-After 30 stops waiting 35 seconds after the window opened.
         */
        public long getSecondToWait() {
            return retryAfterSec - ChronoUnit.SECONDS.between(throttlingDateTime, LocalDateTime.now()) + 5;
        }
    }

}
