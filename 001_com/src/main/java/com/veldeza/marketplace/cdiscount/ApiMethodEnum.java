/*
 * Lists each remote API call as an HTTP verb paired with a path relative to the server URL, and
 * CdiscountRestRequest reads both from the constant it is handed. Paths with braces are templates
 * whose variables are not expanded here.
 */
package com.veldeza.marketplace.cdiscount;

import org.springframework.http.HttpMethod;

public enum ApiMethodEnum {
    createOffersXml(HttpMethod.POST, "offer-integration-packages"),
    getOffersXml(HttpMethod.GET, "offer-integration-packages/{packageId}"),

    getOrderById(HttpMethod.GET, "orders/{orderId}"), // single order
    getOrders(HttpMethod.GET, "orders"), // multiple orders

    getProducts(HttpMethod.GET, "products"),

    getDiscussions(HttpMethod.GET, "discussions"), // multiple discussions
    getDiscussionById(HttpMethod.GET, "discussions/{discussionId}"), // single discussion

    setOrderApprovalStatus(HttpMethod.POST, "orders/{orderId}/approval-status"),
    setOrderShipments(HttpMethod.POST, "orders/{orderId}/shipments"),

    offersSearch(HttpMethod.POST, "offers/search"),

    getSubscriptions(HttpMethod.GET, "sellers/subscriptions")
    ;

    private final HttpMethod httpMethod;
    private final String endpoint;

    ApiMethodEnum(HttpMethod httpMethod, String endpoint) {
        this.httpMethod = httpMethod;
        this.endpoint = endpoint;
    }

    /**
     * Returns the template as declared, braces included (for example orders/{orderId}), so
     * substituting the id is left to the caller.
     */
    public String getEndPoint() {
        return endpoint;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

}
