/*
 * Wraps the ManoMano partner API in typed calls. Each public method builds a RestRequest through
 * buildRequest, which sets the JSON and x-api-key headers, the 2xx success test and the
 * Retry-After wait. Methods that return data add a success consumer that parses the body with
 * readAs. Every request then goes through call, which runs it with callService and turns any
 * failure that is not already a RestException into one named after the request. Order calls carry
 * sellerContractId, either as a query parameter or inside the JSON payload.
 */
package com.veldeza.marketplace.manomano.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.veldeza.common.rest.RestProvider;
import com.veldeza.common.rest.RestRequest;
import com.veldeza.common.rest.exceptions.RestException;
import com.veldeza.marketplace.CredentialBundle;

import java.io.InputStream;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;
import org.springframework.http.HttpMethod;

import lombok.Getter;
import lombok.Setter;

/**
 * Client of the ManoMano partner REST API: orders, shippings, category tree, feed fields and
 * brands. Authenticates with the credential's api_key; the credential's merchant_id is the seller
 * contract id.
 */
public class ManomanoRestEndpoint extends RestProvider {

    /**
     * Base URL used by the first constructor; the second constructor takes any other base, such as
     * a local server.
     */
    public static final String API_SERVER = "https://partnersapi.manomano.com";

    private static final String ORDERS = "/orders/v1/orders";
    private static final String ORDER = "/orders/v1/orders/{order_reference}";
    private static final String ACCEPT_ORDERS = "/orders/v1/accept-orders";
    private static final String REFUSE_ORDERS = "/orders/v1/refuse-orders";
    private static final String SHIPPINGS = "/orders/v1/shippings";
    private static final String CATEGORIES_TREE = "/api/v1/categories/tree";
    private static final String FEEDS_FIELDS = "/api/v1/feeds/fields";
    private static final String BRANDS = "/api/v1/brands";

    /**
     * Page size for orders, feed fields and brands; callers pass page numbers starting at 1.
     */
    private static final int PAGE_LIMIT = 50;
    private static final long THROTTLING_WAIT_MS = 1000L;

    /**
     * Used as the RestRequest context and as the prefix of wrapped exception names, for example
     * "Manomano api.getOrders".
     */
    private final String context = "Manomano api";
    private final String apiKey;
    private final String sellerContractId;

    /**
     * Formats instants in UTC, so a Date at 10:00 in a +02:00 zone is sent with the time
     * 08:00:00Z.
     */
    private final DateTimeFormatter dateFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneOffset.UTC);

    public ManomanoRestEndpoint(CredentialBundle credentialBundle, int connectionTimeout, int communicationTimeout) {
        this(credentialBundle, API_SERVER, connectionTimeout, communicationTimeout);
    }

    public ManomanoRestEndpoint(CredentialBundle credentialBundle, String apiServerUrl, int connectionTimeout, int communicationTimeout) {
        super(apiServerUrl);
        // Needed so Jackson can read ManomanoOrder.createdAt as a ZonedDateTime; om is the mapper
        // inherited from RestProvider.
        om.registerModule(new JavaTimeModule());
        // The key and contract id are read once here and kept in final fields for every later
        // request.
        this.apiKey = credentialBundle.getCredential().getApi_key();
        this.sellerContractId = credentialBundle.getCredential().getMerchant_id();
        setConnectionTimeout(connectionTimeout);
        setSocketTimeout(communicationTimeout);
    }

    public String getSellerContractId() {
        return sellerContractId;
    }

    /**
     * Mirrors the pagination block of a paged answer; its int fields stay 0 when the JSON leaves
     * them out.
     */
    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Pagination {
        private int page;
        private int pages;
        private int items;
        private int limit;
    }

    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class GetOrdersResponse {
        /**
         * Both start as empty objects, so an answer without these keys still yields an empty list
         * and a zeroed Pagination rather than null.
         */
        private List<ManomanoOrder> content = new ArrayList<>();
        private Pagination pagination = new Pagination();
    }

    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class GetOrderResponse {
        private ManomanoOrder content;
    }

    /**
     * One page (from 1) of the orders created between the two dates.
     */
    public GetOrdersResponse getOrders(Date fromDate, Date toDate, int page) {
        RestRequest request = buildRequest("getOrders", HttpMethod.GET, ORDERS)
                .withQueryParam("seller_contract_id", sellerContractId)
                .withQueryParam("created_at_start", dateFormatter.format(fromDate.toInstant()))
                .withQueryParam("created_at_end", dateFormatter.format(toDate.toInstant()))
                .withQueryParam("page", Integer.toString(page))
                .withQueryParam("limit", Integer.toString(PAGE_LIMIT));
        // readAs closes the response stream once the body is parsed.
        request.setSuccessConsumer(response -> readAs(response.getEntity().getContent(), GetOrdersResponse.class));
        return call(request);
    }

    /**
     * The order with this reference, or null when ManoMano does not know it (404).
     */
    public GetOrderResponse getOrder(String orderReference) {
        RestRequest request = buildRequest("getOrder", HttpMethod.GET, ORDER)
                .withPathParam("order_reference", orderReference)
                .withQueryParam("seller_contract_id", sellerContractId);
        // Replaces the 2xx-only test set by buildRequest so that a 404 is accepted as a normal
        // answer; the success consumer then returns null for it instead of reading a body.
        request.setResponseConsumer((req, response) -> isSuccess(response.getStatusLine().getStatusCode())
                || response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND);
        request.setSuccessConsumer(response -> response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND ? null
                : readAs(response.getEntity().getContent(), GetOrderResponse.class));
        return call(request);
    }

    public void acceptOrder(String orderReference) {
        // The body is the one-element array built by orderReferencePayload; refuseOrder sends the
        // same shape to the refuse endpoint.
        call(buildRequest("acceptOrder", HttpMethod.POST, ACCEPT_ORDERS).withPayload(orderReferencePayload(orderReference)));
    }

    public void refuseOrder(String orderReference) {
        call(buildRequest("refuseOrder", HttpMethod.POST, REFUSE_ORDERS).withPayload(orderReferencePayload(orderReference)));
    }

    /**
     * Sends one shipping (carrier, order_reference, seller_contract_id, tracking, products) in the
     * list the API takes.
     */
    public void createShippings(ObjectNode orderToShip) {
        // Unlike accept and refuse, nothing is added to the object here, so the caller must
        // already have put the seller contract id and every other field in it.
        ArrayNode payload = JsonNodeFactory.instance.arrayNode();
        payload.add(orderToShip);
        call(buildRequest("createShippings", HttpMethod.POST, SHIPPINGS).withPayload(payload));
    }

    public ObjectNode callCategoriesTree() {
        RestRequest request = buildRequest("callCategoriesTree", HttpMethod.GET, CATEGORIES_TREE);
        request.setSuccessConsumer(response -> readAs(response.getEntity().getContent(), ObjectNode.class));
        return call(request);
    }

    /**
     * One page (from 1) of the feed fields of a category; all fields when category_id is null.
     */
    public JsonNode callFeedsFieldsForCategoryAndPage(String category_id, int page) {
        RestRequest request = buildRequest("callFeedsFieldsForCategoryAndPage", HttpMethod.GET, FEEDS_FIELDS)
                .withQueryParam("page", Integer.toString(page))
                .withQueryParam("limit", Integer.toString(PAGE_LIMIT));
        // Without a category, the category_id parameter is left out entirely rather than sent
        // empty.
        if (category_id != null) {
            request.withQueryParam("category_id", category_id);
        }
        request.setSuccessConsumer(response -> readAs(response.getEntity().getContent(), JsonNode.class));
        return call(request);
    }

    /**
     * One page (from 1) of the brands ManoMano accepts.
     */
    public JsonNode callBrands(int page) {
        RestRequest request = buildRequest("callBrands", HttpMethod.GET, BRANDS)
                .withQueryParam("page", Integer.toString(page))
                .withQueryParam("limit", Integer.toString(PAGE_LIMIT));
        request.setSuccessConsumer(response -> readAs(response.getEntity().getContent(), JsonNode.class));
        return call(request);
    }

    /**
     * Builds [{"order_reference": ..., "seller_contract_id": <number>}]; the id goes out as a JSON
     * number, so Long.valueOf throws NumberFormatException for a non-numeric merchant_id before
     * any request is made.
     */
    private ArrayNode orderReferencePayload(String orderReference) {
        ObjectNode order = JsonNodeFactory.instance.objectNode();
        order.put("order_reference", orderReference);
        order.put("seller_contract_id", Long.valueOf(sellerContractId));
        ArrayNode payload = JsonNodeFactory.instance.arrayNode();
        payload.add(order);
        return payload;
    }

    private RestRequest buildRequest(String name, HttpMethod method, String endpoint) {
        RestRequest request = new RestRequest(context, name, method, endpoint, "");
        List<Header> headers = new ArrayList<>();
        headers.add(new BasicHeader("Accept", "application/json"));
        headers.add(new BasicHeader("Content-Type", "application/json"));
        headers.add(new BasicHeader("x-api-key", apiKey));
        request.setHeaders(headers);
        // Default rule: only statuses 200 to 299 count as success; getOrder replaces it to accept
        // 404.
        request.setResponseConsumer((req, response) -> isSuccess(response.getStatusLine().getStatusCode()));
        // A 429 waits the seconds of Retry-After (one second without it) and tries again.
        request.setThrottlingConsumer((req, response) -> {
            // For example "Retry-After: 3" gives 3000 ms; an absent header gives 1000 ms, and a
            // value that is not a whole number of seconds, such as an HTTP date, fails parsing and
            // also gives 1000 ms.
            Header retryAfter = response.getFirstHeader("Retry-After");
            try {
                return retryAfter != null ? Long.parseLong(retryAfter.getValue().trim()) * 1000L : THROTTLING_WAIT_MS;
            } catch (NumberFormatException nfe) {
                return THROTTLING_WAIT_MS;
            }
        });
        return request;
    }

    private static boolean isSuccess(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }

    private <T> T readAs(InputStream is, Class<T> type) throws Exception {
        // try-with-resources closes the stream even when Jackson fails on a malformed body.
        try (InputStream in = is) {
            return om.readValue(in, type);
        }
    }

    private <T> T call(RestRequest request) {
        try {
            return callService(request);
        } catch (RestException re) {
            throw re;
        } catch (Exception e) {
            throw new RestException(context, context + "." + request.getName(), e.getMessage(), e);
        }
    }
}
