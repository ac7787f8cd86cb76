/*
 * Client for a marketplace seller REST API. Each public request method builds a request and
 * attaches the shared throttling, status and error consumers. Except for the two order updates, it
 * also attaches a success consumer that deserializes the JSON body with the inherited mapper, then
 * runs the request through the overridden callService. Fixed operations come from buildRequest,
 * keyed by an ApiMethodEnum entry; follow-up pages use buildRequestByUrl with an absolute URL the
 * API returned earlier, either a stored Link header or an offers cursor. callService stamps every
 * request with the seller id and with credentials: a subscription-key header on the sandbox
 * channel, otherwise a bearer token cached in accessToken, fetched with client credentials and
 * renewed once after a 401. A 200 whose reason phrase reports an exceeded quota becomes a
 * ThrottlingException whose wait is parsed from the body.
 */
package com.veldeza.marketplace.cdiscount;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.common.base.Strings;
import com.google.common.io.CharStreams;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.SrHttpError;
import com.veldeza.common.driver.DriverLogger;
import com.veldeza.common.guava.MemoizingSupplierWithInvalidation;
import com.veldeza.common.rest.RestProvider;
import com.veldeza.common.rest.RestRequest;
import com.veldeza.common.rest.exceptions.RestException;
import com.veldeza.common.rest.exceptions.ThrottlingException;
import com.veldeza.marketplace.cdiscount.json.GetDiscussionsResponse;
import com.veldeza.marketplace.cdiscount.json.GetOrdersResponse;
import com.veldeza.marketplace.cdiscount.json.GetProductsResponse;
import com.veldeza.marketplace.cdiscount.json.OctopiaOrder;
import com.veldeza.marketplace.cdiscount.json.OctopiaProduct;
import com.veldeza.marketplace.cdiscount.json.OctopiaSearchDiscussion;
import com.veldeza.marketplace.cdiscount.json.OctopiaSearchOffersRequest;
import com.veldeza.marketplace.cdiscount.json.OctopiaSearchOffersResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * Extends RestProvider, which supplies the shared mapper om, the base URL urlApiServer and the
 * underlying callService that this class wraps.
 */
public class CdiscountAPIServer extends RestProvider {
    private static final Logger logger = LoggerFactory.getLogger(CdiscountAPIServer.class);

    /**
     * Base URL used by the four-argument constructor; the five-argument constructor takes its base
     * URL from the caller instead.
     */
    private static final String wsUri = "https://api.octopia-io.net/seller/v2";
    /**
     * Constant returned by throttlingConsumer for every request, whatever the response says.
     */
    private static final Long throttlingWaitingTime = 1000L;

    /**
     * Statuses that responseConsumer reports as success (200, 201, 202, 204); any other status
     * makes it return false.
     */
    private static final Set<Integer> setStatusOk = Set.of(HttpStatus.SC_OK,
            HttpStatus.SC_CREATED,
            HttpStatus.SC_ACCEPTED,
            HttpStatus.SC_NO_CONTENT);

    /**
     * Shared by every request, including the token request, so the quota check and the status set
     * apply to all calls of this instance.
     */
    private RestRequest.ResponseConsumer responseConsumer = (request, response) -> {

        // a 200 with reason "quota exceeded" is treated as throttling
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK &&
                response.getStatusLine().getReasonPhrase().toLowerCase().contains("quota exceeded")) {
            // The wait time comes from the body's message, so a quota notice carrying a clock
            // value such as 00:00:42 yields a 42000 wait.
            throw createThrottlingException(request, response);
        }

        if (setStatusOk.contains(response.getStatusLine().getStatusCode()))
            return true;
        else
            return false;
    };


    /**
     * Ignores both the request and the response and always returns throttlingWaitingTime.
     */
    private static RestRequest.ThrottlingConsumer throttlingConsumer = (request, response) -> {
        return throttlingWaitingTime;
    };

    /**
     * Reads the body as a JSON object and returns its "message" field; a body that is not a JSON
     * object is logged and yields null, so the caller simply leaves that line out of its message.
     */
    private static SrHttpError.FormatErrorsCustom<SrHttpError> formatErrorsCustom = (httpError) -> {

        String res = null;

        try {
            final JSONObject json = new JSONObject(httpError.getResponse());
            res = CommonUtils.getStringIfSet(json, "message");
        } catch (Exception ex) {
            logger.error("Error deserializing vida xl error {}", httpError.getResponse(), ex);
        }

        return res;
    };

    /**
     * Always throws a RestException, never returns. For a failed call to /orders with body
     * {"message":"Not found"}, the text begins "Cdiscount /orders request failed:\nNot found\n",
     * followed by the full HTTP error dump.
     */
    private RestRequest.ErrorsConsumer errorsConsumer = (request, response) -> {
        final SrHttpError httpError = new SrHttpError(request, response);

        final String responseError = formatErrorsCustom.apply(httpError);

        // Refers to the static context field declared further down; this works because static
        // constants are set before any instance initializer runs.
        String msg = context + " " + request.getURI().getPath() + " request failed:\n";

        if (StringUtils.isNotBlank(responseError))
            msg += responseError + "\n";

        msg += httpError.printAsHttpErrorMessage();
        throw new RestException(context,
                context,
                msg,
                httpError);
    };


    /**
     * Used only by isSandbox to choose the authentication mode in callService.
     */
    private final String salesChannelId;
    /**
     * Sent as the SellerId header on every request that passes through callService.
     */
    private final String sellerId;
    /**
     * Serves two roles: the client_secret of the token request and, on the sandbox channel, the
     * subscription-key header.
     */
    private final String subscriptionKey;
    /**
     * Receives the throttling notices and the trimmed response logs of the offer searches.
     */
    private DriverLogger driverLogger;
    /**
     * Label passed to every request and exception built here, and the first word of every error
     * message from errorsConsumer.
     */
    private static final String context = "Cdiscount";


    /**
     * Turns a quota response into a ThrottlingException. It parses the body as JSON and converts
     * the clock value in its "message" into milliseconds. If any step fails, for example because
     * the body is not JSON, it falls back to a wait of 999.
     */
    private ThrottlingException createThrottlingException(HttpUriRequest request, HttpResponse response) {
        try {
            final SrHttpError httpError = new SrHttpError(request, response);

            final JsonNode responseAsJson = om.readTree(httpError.getResponse());

            final String message = responseAsJson.path("message").asText("");

            final long waitingTime = messateToWaitingTime(message);

            // Integer division runs before Math.floor, so 90000 ms logs as 90.0 seconds and 1500
            // ms logs as 1.0.
            this.driverLogger.info("throttling for {} for {} seconds", request.getURI().getPath(), Math.floor(waitingTime / 1000));

            return new ThrottlingException(context, request.getURI().getPath(), waitingTime);
        } catch (Exception e) {
            return new ThrottlingException(context, request.getURI().getPath(), 999L);
        }
    }


    /**
     * matches() needs the whole message to match, and the lazy prefix picks the first HH:MM:SS in
     * it. "Try again in 00:01:30." gives 90 s, so 90000. A message with no clock value, or one
     * spanning lines (dot skips newlines), gives 999. An invalid clock such as 25:00:00 throws
     * from LocalTime.parse; createThrottlingException catches that and also uses 999.
     */
    private static long messateToWaitingTime(String message) {
        final Pattern pattern = Pattern.compile(".*?(\\d\\d:\\d\\d:\\d\\d).*?");
        final Matcher matcher = pattern.matcher(message);

        if (!matcher.matches()) {
            return 999L;
        }

        final String group = matcher.group(1);
        // toSecondOfDay is at most 86399, so the int product (at most 86399000) cannot overflow
        // before widening to long.
        return LocalTime.parse(group).toSecondOfDay() * 1000;
    }

    /**
     * Reads the entire entity body into a string and maps it to clazz with om. It therefore relies
     * on the JavaTimeModule registered in the constructors for java.time fields. An IOException is
     * rethrown unchecked.
     */
    private <T> RestRequest.SuccessConsumer<T> createSuccessConsumer(Class<T> clazz) {
        return (response) -> {
            try (final InputStream is = response.getEntity().getContent()) {
                final String resultAsString =
                        CharStreams.toString(new InputStreamReader(is));
                return om.readValue(resultAsString, clazz);
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        };
    }

    /**
     * Deserializes like createSuccessConsumer, and also logs a shortened copy of the result
     * through driverLogger. The copy is re-serialized by a separate mapper whose
     * "lightSerialization" filter drops the "items" property, so large item lists stay out of the
     * log.
     */
    private <T> RestRequest.SuccessConsumer2<T> createSuccessConsumerWithLog(Class<T> clazz) {
        return (request, response) -> {

            try (final InputStream is = response.getEntity().getContent()) {
                final String resultAsString =
                        CharStreams.toString(new InputStreamReader(is));
                final T res = om.readValue(resultAsString, clazz);

                try {
                    final SimpleFilterProvider filterProvider = new SimpleFilterProvider()
                            .addFilter("lightSerialization",
                                    SimpleBeanPropertyFilter.serializeAllExcept(new String[]{"items"}))
                            .setFailOnUnknownId(false);

                    final ObjectMapper lightMapper = new ObjectMapper().setFilterProvider(filterProvider);

                    final String lightResponse = lightMapper.writeValueAsString(res);

                    final SrHttpError httpError = new SrHttpError(request, response, lightResponse);
                    driverLogger.info(httpError.printAsHttpErrorMessage());
                } catch (Exception e) {
                    logger.error("error logging light response for {} {}",
                            request.getMethod(),
                            request.getURI().getPath(),
                            e);
                }

                return res;
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        };
    }


    /**
     * Targets the default base URL. The JavaTimeModule is registered on the inherited mapper so
     * that java.time fields in responses deserialize.
     */
    public CdiscountAPIServer(String salesChannelId,
                              String sellerId,
                              String subscriptionKey,
                              DriverLogger driverLogger) {
        super(wsUri);
        om.registerModule(new JavaTimeModule());
        this.salesChannelId = salesChannelId;
        this.sellerId = sellerId;
        this.subscriptionKey = subscriptionKey;
        this.driverLogger = driverLogger;
    }

    /**
     * Same setup as the other constructor but with a caller-supplied base URL; every path-based
     * request from buildRequest is resolved against it.
     */
    public CdiscountAPIServer(String uri,
                              String salesChannelId,
                              String sellerId,
                              String subscriptionKey,
                              DriverLogger driverLogger) {
        super(uri);
        om.registerModule(new JavaTimeModule());
        this.salesChannelId = salesChannelId;
        this.sellerId = sellerId;
        this.subscriptionKey = subscriptionKey;
        this.driverLogger = driverLogger;
    }

    /**
     * salesChannelId must be non-null. A match with the fixed value switches callService to the
     * subscription-key header and turns off the token refresh on 401.
     */
    private boolean isSandbox() {
        return salesChannelId.equals("SELLZZ");
    }

    /**
     * Builds a request for an absolute URL returned by the API, used for Link-header pages and
     * offer cursors. Only the Accept header is set here; callService adds SellerId and
     * credentials.
     */
    private RestRequest buildRequestByUrl(HttpMethod httpMethod,
                                          String url) {
        final RestRequest request = new RestRequest(
                context,
                getMethodName(1),
                httpMethod,
                url,
                null,
                urlApiServer
        );

        final List<Header> headers = buildHeaderList();

        request.setHeaders(headers);

        return request;
    }

    /**
     * Token cache shared by all calls of this instance. It is filled lazily on the first
     * non-sandbox call and invalidated by callService after a 401, so the next get() fetches a
     * fresh token.
     */
    private MemoizingSupplierWithInvalidation<String> accessToken = new MemoizingSupplierWithInvalidation<>(() -> _getAccessToken());

    /**
     * Fetches a bearer token with the OAuth client-credentials grant: a form POST to a separate
     * auth host with a fixed client id and subscriptionKey as the secret. A response without
     * access_token, or any non-REST failure, ends as a RestException.
     */
    private String _getAccessToken() {
        try {
            final String urlServer = "https://auth.octopia-io.net";
            final String endpoint = "auth/realms/maas/protocol/openid-connect/token";

            final CdiscountRestRequest request = new CdiscountRestRequest(context,
                    "_getAccessToken",
                    HttpMethod.POST,
                    endpoint,
                    null,
                    urlServer);

            final List<Header> headers = new ArrayList<>();
            headers.add(new BasicHeader(HttpHeaders.ACCEPT, "application/json"));

            request.setHeaders(headers);

            final List<NameValuePair> bodyMap = new ArrayList<>();
            bodyMap.add(new BasicNameValuePair("client_id", "veldeza"));
            bodyMap.add(new BasicNameValuePair("client_secret", this.subscriptionKey));
            bodyMap.add(new BasicNameValuePair("grant_type", "client_credentials"));

            final UrlEncodedFormEntity payload = new UrlEncodedFormEntity(bodyMap, "utf-8");
            request.setPayload(payload);
            request.setSuccessConsumer(createSuccessConsumer(ObjectNode.class));
            request.setThrottlingConsumer(throttlingConsumer);
            request.setResponseConsumer(responseConsumer);
            request.setErrorsConsumer(errorsConsumer);

            // Calls the parent callService directly. Going through this class's override would add
            // a SellerId header and call accessToken.get() again while the token is still being
            // computed.
            ObjectNode response = super.callService(request);

            final String res = response.path("access_token").asText("");

            // A success status with an empty or missing access_token is not accepted; the whole
            // JSON is put in the message to show what came back.
            if (Strings.isNullOrEmpty(res)) {
                throw new RuntimeException("on getAccessToken"
                        + " we get this json without access_token:"
                        + response.toString());
            }

            return res;
        } catch (RestException re) {
            // REST errors, including those thrown by errorsConsumer, pass through unwrapped so
            // their HTTP details survive.
            throw re;
        } catch (Exception e) {
            throw new RestException("_getAccessToken",
                    context,
                    e.getLocalizedMessage(),
                    e);
        }
    }

    /**
     * Returns a new mutable list on each call. callService appends to it and, on retry, removes
     * the Authorization header, so requests must not share one list.
     */
    private List<Header> buildHeaderList() {

        final List<Header> headers = new ArrayList<>();
        headers.add(new BasicHeader(HttpHeaders.ACCEPT, "application/json"));

        return headers;
    }

    /**
     * Builds a request for a fixed API operation. queryParams may be a JSONObject (used as is), a
     * Jackson JsonNode (converted through its text) or any other object. Any other object is
     * serialized with om and must produce a JSON object, or a RuntimeException naming the method
     * and type is thrown. pathParams and payload are set only when non-null.
     */
    private CdiscountRestRequest buildRequest(ApiMethodEnum method,
                                              JSONObject pathParams,
                                              Object queryParams,
                                              Object payload) {
        final CdiscountRestRequest request = new CdiscountRestRequest(context, getMethodName(1), method, urlApiServer);

        final List<Header> headers = buildHeaderList();

        request.setHeaders(headers);

        if (queryParams != null) {
            if (queryParams instanceof JSONObject) {
                request.setQueryParams((JSONObject) queryParams);
            } else if (queryParams instanceof JsonNode) {
                request.setQueryParams(new JSONObject(((JsonNode) queryParams).toString()));
            } else {

                try {
                    request.setQueryParams(new JSONObject(om.writeValueAsString(queryParams)));
                } catch (Exception e) {
                    throw new RuntimeException("for " + method +
                            " unable to write value as json string for object of type " + queryParams.getClass(), e);
                }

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
     * The URL is sent as a JSON string literal: it is wrapped in double quotes, so the body for
     * a/b.xml is "a/b.xml" with the quotes. The reply is read with String.class, so it must itself
     * be a JSON string.
     */
    public String offersIntegrationPackages(String url) throws RestException {
        try {
            final CdiscountRestRequest request = buildRequest(ApiMethodEnum.createOffersXml,
                    null,
                    null,
                    new StringEntity("\"" + url + "\"", ContentType.APPLICATION_JSON));

            request.setSuccessConsumer(createSuccessConsumer(String.class));
            request.setThrottlingConsumer(throttlingConsumer);
            request.setResponseConsumer(responseConsumer);
            request.setErrorsConsumer(errorsConsumer);

            return callService(request);
        } catch (RestException re) {
            throw re;
        } catch (Exception e) {
            throw new RestException(getMethodName(0),
                    context,
                    e.getLocalizedMessage(),
                    e);
        }
    }


    /**
     * requestId fills the packageId path parameter. page and limit go out as the $page and $limit
     * query parameters.
     */
    public GetOffersXmlResponse getOffersFromIntegrationPackage(String requestId, int page, int limit) {
        try {
            final JSONObject pathParams = new JSONObject();

            pathParams.put("packageId", requestId);

            final JSONObject queryParams = new JSONObject();
            queryParams.put("$page", page);
            queryParams.put("$limit", limit);

            final CdiscountRestRequest request = buildRequest(ApiMethodEnum.getOffersXml,
                    pathParams,
                    queryParams,
                    null);

            request.setSuccessConsumer(createSuccessConsumer(GetOffersXmlResponse.class));
            request.setThrottlingConsumer(throttlingConsumer);
            request.setResponseConsumer(responseConsumer);
            request.setErrorsConsumer(errorsConsumer);

            return callService(request);
        } catch (RestException re) {
            throw re;
        } catch (Exception e) {
            throw new RestException(getMethodName(0),
                    context,
                    e.getLocalizedMessage(),
                    e);
        }
    }

    public OctopiaOrder getOrder(String orderId) {
        try {

            final JSONObject pathParams = new JSONObject();

            pathParams.put("orderId", orderId);

            final CdiscountRestRequest request = buildRequest(ApiMethodEnum.getOrderById,
                    pathParams,
                    null,
                    null);

            request.setSuccessConsumer(createSuccessConsumer(OctopiaOrder.class));
            request.setThrottlingConsumer(throttlingConsumer);
            request.setResponseConsumer(responseConsumer);
            request.setErrorsConsumer(errorsConsumer);

            return callService(request);
        } catch (RestException re) {
            throw re;
        } catch (Exception e) {
            throw new RestException(getMethodName(0),
                    context,
                    e.getLocalizedMessage(),
                    e);
        }
    }

    /**
     * Each filter is optional: a null or empty channel and null dates leave their query parameter
     * out, so a call with all three empty applies no filter.
     */
    public GetOrdersResponse getOrders(Date dateMin, Date dateMax, String _salesChannelId) {
        try {
            final JSONObject queryParams = new JSONObject();
            if (!Strings.isNullOrEmpty(_salesChannelId)) {
                queryParams.put("salesChannelId", _salesChannelId);
            }

            if (dateMin != null)
                queryParams.put("updatedAtMin", dateToRFC3339(dateMin));

            if (dateMax != null)
                queryParams.put("updatedAtMax", dateToRFC3339(dateMax));

            final CdiscountRestRequest request = buildRequest(ApiMethodEnum.getOrders,
                    null,
                    queryParams,
                    null);

            request.setSuccessConsumer((response) -> {
                final GetOrdersResponse res = createSuccessConsumer(GetOrdersResponse.class).apply(response);

                // Keeps the raw value of the first Link header so the caller can pass the
                // next-page URL to getOrdersFromPage; without the header the field is left unset.
                if (response.containsHeader(HttpHeaders.LINK)) {
                    res.setLinkForMoreElements(response.getFirstHeader(HttpHeaders.LINK).getValue());
                }

                return res;
            });
            request.setThrottlingConsumer(throttlingConsumer);
            request.setResponseConsumer(responseConsumer);
            request.setErrorsConsumer(errorsConsumer);

            return callService(request);
        } catch (RestException re) {
            throw re;
        } catch (Exception e) {
            throw new RestException(getMethodName(0),
                    context,
                    e.getLocalizedMessage(),
                    e);
        }
    }


    /**
     * Every request of this class goes through here, so auth needs no per-method code. After a 401
     * on a non-sandbox channel it fetches a new token, swaps the Authorization header and retries
     * exactly once. A failure on that retry propagates, as does any other RestException.
     */
    @Override
    public <T> T callService(RestRequest requestParams) throws Exception {
        try {
            // Headers are appended to the request's own list. Every public method builds a new
            // request per call, so they are not doubled; SellerId is still present for the retry.
            requestParams.getHeaders().add(new BasicHeader("SellerId", this.sellerId));

            if (isSandbox()) {
                requestParams.getHeaders().add(new BasicHeader("Ocp-Apim-Subscription-Key", this.subscriptionKey));
            } else {
                String currentAccessToken = accessToken.get();
                requestParams.getHeaders().add(new BasicHeader("Authorization", "Bearer " + currentAccessToken));
            }

            return super.callService(requestParams);
        } catch (RestException re) {

            if (re.getHttpError() != null && re.getHttpError().getResponseCode() == HttpStatus.SC_UNAUTHORIZED && !isSandbox()) {
                accessToken.invalidate();
                final String currentAccessToken = accessToken.get();
                // The stale bearer header is removed first so the retried request carries exactly
                // one Authorization header.
                requestParams.getHeaders().removeIf(h -> h.getName().equals("Authorization"));
                requestParams.getHeaders().add(new BasicHeader("Authorization", "Bearer " + currentAccessToken));
                return super.callService(requestParams);
            } else {
                throw re;
            }
        }
    }

    /**
     * Formats the instant in UTC with ISO_DATE_TIME, so the epoch start becomes
     * 1970-01-01T00:00:00Z, and 500 ms past it becomes 1970-01-01T00:00:00.5Z.
     */
    private String dateToRFC3339(Date date) {
        return DateTimeFormatter.ISO_DATE_TIME.format(date.toInstant().atOffset(ZoneOffset.UTC));
    }


    /**
     * Follows a Link value saved by getOrders or by an earlier page. It stores the next Link in
     * the same way, so callers loop until a response has none.
     */
    public GetOrdersResponse getOrdersFromPage(String url) {
        try {
            final RestRequest request = buildRequestByUrl(HttpMethod.GET, url);
            request.setSuccessConsumer((response) -> {
                final GetOrdersResponse res = createSuccessConsumer(GetOrdersResponse.class).apply(response);

                if (response.containsHeader(HttpHeaders.LINK)) {
                    res.setLinkForMoreElements(response.getFirstHeader(HttpHeaders.LINK).getValue());
                }

                return res;
            });
            request.setThrottlingConsumer(throttlingConsumer);
            request.setResponseConsumer(responseConsumer);
            request.setErrorsConsumer(errorsConsumer);

            return callService(request);
        } catch (RestException re) {
            throw re;
        } catch (Exception e) {
            throw new RestException(getMethodName(0),
                    context,
                    e.getLocalizedMessage(),
                    e);
        }
    }

    /**
     * fields must be non-null. An empty list omits the parameter, while ["title","brand"] is sent
     * as fields=title,brand. Returns only the first matching product, or null when the search
     * finds none.
     */
    public OctopiaProduct getProductByGtin(String gtin, List<String> fields) {
        try {
            final JSONObject queryParams = new JSONObject();
            queryParams.put("gtin", gtin);
            if (fields.size() > 0) {
                queryParams.put("fields", fields.stream().collect(Collectors.joining(",")));
            }

            final CdiscountRestRequest request = buildRequest(ApiMethodEnum.getProducts,
                    null,
                    queryParams,
                    null);

            request.setSuccessConsumer(createSuccessConsumer(GetProductsResponse.class));
            request.setThrottlingConsumer(throttlingConsumer);
            request.setResponseConsumer(responseConsumer);
            request.setErrorsConsumer(errorsConsumer);

            final GetProductsResponse res = callService(request);

            if (res.getItems().size() == 0)
                return null;
            else
                return res.getItems().get(0);
        } catch (RestException re) {
            throw re;
        } catch (Exception e) {
            throw new RestException(getMethodName(0),
                    context,
                    e.getLocalizedMessage(),
                    e);
        }
    }


    /**
     * Dates are sent as yyyy-MM-dd with no time or offset; a null bound is left out of the query.
     */
    public GetDiscussionsResponse getDiscussions(LocalDate updatedAtMin,
                                                 LocalDate updatedAtMax) {
        try {
            final JSONObject queryParams = new JSONObject();

            if (updatedAtMin != null)
                queryParams.put("updatedAtMin", DateTimeFormatter.ISO_DATE.format(updatedAtMin));

            if (updatedAtMax != null)
                queryParams.put("updatedAtMax", DateTimeFormatter.ISO_DATE.format(updatedAtMax));

            final CdiscountRestRequest request = buildRequest(ApiMethodEnum.getDiscussions,
                    null,
                    queryParams,
                    null);

            request.setSuccessConsumer((response) -> {
                final GetDiscussionsResponse res = createSuccessConsumer(GetDiscussionsResponse.class).apply(response);

                // Same paging contract as getOrders: the first Link header, when present, is kept
                // for getDiscussionsFromPage.
                if (response.containsHeader(HttpHeaders.LINK)) {
                    res.setLinkForMoreElements(response.getFirstHeader(HttpHeaders.LINK).getValue());
                }

                return res;
            });
            request.setThrottlingConsumer(throttlingConsumer);
            request.setResponseConsumer(responseConsumer);
            request.setErrorsConsumer(errorsConsumer);

            return callService(request);
        } catch (RestException re) {
            throw re;
        } catch (Exception e) {
            throw new RestException(getMethodName(0),
                    context,
                    e.getLocalizedMessage(),
                    e);
        }
    }


    /**
     * GET on an absolute Link URL from an earlier discussions response; the next Link, if any, is
     * stored on the result.
     */
    public GetDiscussionsResponse getDiscussionsFromPage(String url) {
        try {
            final RestRequest request = buildRequestByUrl(HttpMethod.GET, url);
            request.setSuccessConsumer((response) -> {
                final GetDiscussionsResponse res = createSuccessConsumer(GetDiscussionsResponse.class).apply(response);

                if (response.containsHeader(HttpHeaders.LINK)) {
                    res.setLinkForMoreElements(response.getFirstHeader(HttpHeaders.LINK).getValue());
                }

                return res;
            });
            request.setThrottlingConsumer(throttlingConsumer);
            request.setResponseConsumer(responseConsumer);
            request.setErrorsConsumer(errorsConsumer);

            return callService(request);
        } catch (RestException re) {
            throw re;
        } catch (Exception e) {
            throw new RestException(getMethodName(0),
                    context,
                    e.getLocalizedMessage(),
                    e);
        }
    }

    /**
     * discussionId fills the path parameter of the single-discussion endpoint.
     */
    public OctopiaSearchDiscussion getDiscussion(String discussionId) {
        try {
            final JSONObject pathParams = new JSONObject();
            pathParams.put("discussionId", discussionId);

            final CdiscountRestRequest request = buildRequest(ApiMethodEnum.getDiscussionById,
                    pathParams,
                    null,
                    null);

            request.setSuccessConsumer(createSuccessConsumer(OctopiaSearchDiscussion.class));
            request.setThrottlingConsumer(throttlingConsumer);
            request.setResponseConsumer(responseConsumer);
            request.setErrorsConsumer(errorsConsumer);

            return callService(request);
        } catch (RestException re) {
            throw re;
        } catch (Exception e) {
            throw new RestException(getMethodName(0),
                    context,
                    e.getLocalizedMessage(),
                    e);
        }
    }

    /**
     * Manda a cdiscount lo stato di approvazione dell'ordine.
     *
     * @param orderId
     * @param approval_status
     */
    public void setOrderApprovalStatus(String orderId, String approval_status) {
        try {

            final JSONObject pathParams = new JSONObject();
            pathParams.put("orderId", orderId);

            final JSONObject payload = new JSONObject();
            // The status string is sent unchanged under the snake_case key approval_status.
            payload.put("approval_status", approval_status);


            final CdiscountRestRequest request = buildRequest(ApiMethodEnum.setOrderApprovalStatus,
                    pathParams,
                    null,
                    payload);

            // The reply body is ignored; success means only that the status was in setStatusOk and
            // no error was thrown.
            request.setSuccessConsumer((response) -> null);
            request.setThrottlingConsumer(throttlingConsumer);
            request.setResponseConsumer(responseConsumer);
            request.setErrorsConsumer(errorsConsumer);

            callService(request);

        } catch (RestException re) {
            throw re;
        } catch (Exception e) {
            throw new RestException(getMethodName(0),
                    context,
                    e.getLocalizedMessage(),
                    e);
        }
    }

    /**
     * Sends one parcel as a one-element JSON array. org.json drops a key whose value is null, so a
     * null carrier name or parcel number leaves that key out. An empty or null tracking URL is
     * skipped explicitly.
     */
    public void setOrderShipment(String orderId, String carrierName, String parcelNumber, String trackingUrl) {
        try {

            final JSONObject pathParams = new JSONObject();
            pathParams.put("orderId", orderId);

            final JSONArray payload = new JSONArray();
            final JSONObject parcel = new JSONObject();
            parcel.put("carrierName", carrierName);
            parcel.put("parcelNumber", parcelNumber);
            if (!Strings.isNullOrEmpty(trackingUrl))
                parcel.put("trackingUrl", trackingUrl);

            payload.put(parcel);

            final CdiscountRestRequest request = buildRequest(ApiMethodEnum.setOrderShipments,
                    pathParams,
                    null,
                    payload);

            request.setSuccessConsumer((response) -> null);
            request.setThrottlingConsumer(throttlingConsumer);
            request.setResponseConsumer(responseConsumer);
            request.setErrorsConsumer(errorsConsumer);

            callService(request);

        } catch (RestException re) {
            throw re;
        } catch (Exception e) {
            throw new RestException(getMethodName(0),
                    context,
                    e.getLocalizedMessage(),
                    e);
        }
    }

    /**
     * A limit of zero or less leaves $limit out so the server default applies. The search criteria
     * travel as the POST body. The reply is logged in shortened form by
     * createSuccessConsumerWithLog.
     */
    public OctopiaSearchOffersResponse getOffers(int limit, OctopiaSearchOffersRequest searchOffersRequest) {
        try {

            final JSONObject queryParams = new JSONObject();

            if (limit > 0)
                queryParams.put("$limit", limit);

            final CdiscountRestRequest request = buildRequest(ApiMethodEnum.offersSearch,
                    null,
                    queryParams,
                    searchOffersRequest);

            request.setSuccessConsumer2(createSuccessConsumerWithLog(OctopiaSearchOffersResponse.class));
            request.setThrottlingConsumer(throttlingConsumer);
            request.setResponseConsumer(responseConsumer);
            request.setErrorsConsumer(errorsConsumer);

            return callService(request);

        } catch (RestException re) {
            throw re;
        } catch (Exception e) {
            throw new RestException(getMethodName(0),
                    context,
                    e.getLocalizedMessage(),
                    e);
        }
    }

    /**
     * POSTs to the absolute cursor URL from an earlier search. The same search body must be sent
     * again, because buildRequestByUrl sets no payload of its own.
     */
    public OctopiaSearchOffersResponse getOffersForCursor(String next, OctopiaSearchOffersRequest searchOffersRequest) {
        try {
            final RestRequest request = buildRequestByUrl(HttpMethod.POST, next);
            request.setPayload(searchOffersRequest);
            request.setSuccessConsumer2(createSuccessConsumerWithLog(OctopiaSearchOffersResponse.class));
            request.setThrottlingConsumer(throttlingConsumer);
            request.setResponseConsumer(responseConsumer);
            request.setErrorsConsumer(errorsConsumer);

            return callService(request);
        } catch (RestException re) {
            throw re;
        } catch (Exception e) {
            throw new RestException(getMethodName(0),
                    context,
                    e.getLocalizedMessage(),
                    e);
        }
    }


    /**
     * The query object stays empty, so the subscriptions endpoint is called with no filter.
     */
    public List<OctopiaSubscription> getSubscription() {
        try {

            final JSONObject queryParams = new JSONObject();

            final CdiscountRestRequest request = buildRequest(ApiMethodEnum.getSubscriptions,
                    null,
                    queryParams,
                    null);

            request.setSuccessConsumer(createSuccessConsumer(OctopiaGetSubscriptionResponse.class));
            request.setThrottlingConsumer(throttlingConsumer);
            request.setResponseConsumer(responseConsumer);
            request.setErrorsConsumer(errorsConsumer);

            final OctopiaGetSubscriptionResponse res = callService(request);

            // Returns null, not an empty list, when the response has no items key, because the
            // field is never initialized.
            return res.getItems();
        } catch (RestException re) {
            throw re;
        } catch (Exception e) {
            throw new RestException(getMethodName(0),
                    context,
                    e.getLocalizedMessage(),
                    e);
        }
    }


    /**
     * Used only by getSubscription. Unknown response properties are ignored, so only items is
     * read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class OctopiaGetSubscriptionResponse {
        /**
         * Left null when the response carries no "items".
         */
        private List<OctopiaSubscription> items;

        public List<OctopiaSubscription> getItems() {
            return items;
        }
    }
}
