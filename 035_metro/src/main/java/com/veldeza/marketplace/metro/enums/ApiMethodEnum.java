/*
 * Lists the Metro web-service calls. Each constant fixes an HTTP method, a relative endpoint path
 * and the MarketplaceSetting URL type it belongs to. Lombok's @Getter exposes the three final
 * fields, which the constructor fills once per constant.
 */
package com.veldeza.marketplace.metro.enums;

import com.veldeza.common.model.json.MarketplaceSetting;

import lombok.Getter;

import org.springframework.http.HttpMethod;

/**
 * Operazioni web service Metro
 */
@Getter
public enum ApiMethodEnum {
    /**
     * getMarkets is the only call declared without a URL type, so getUrlType returns null for it.
     */
    getMarkets(HttpMethod.GET, "openapi/v1/markets", null),

    feedUpload(HttpMethod.POST, "openapi/v1/uploads", MarketplaceSetting.WsParameters.UrlType.products),
    /**
     * Brace segments such as {id} here and {orderLineId} or {sku} below are path templates, not
     * literal path text.
     */
    feedStatus(HttpMethod.GET, "openapi/v1/uploads/{id}", MarketplaceSetting.WsParameters.UrlType.products),

    submitOffer(HttpMethod.POST, "openapi/v2/offers", MarketplaceSetting.WsParameters.UrlType.inventory),
    /**
     * submitOffer, deleteOffer and getOffers share the path "openapi/v2/offers" and differ only by
     * HTTP method.
     */
    deleteOffer(HttpMethod.DELETE, "openapi/v2/offers", MarketplaceSetting.WsParameters.UrlType.inventory),

    getOrders(HttpMethod.GET, "openapi/v2/orders", MarketplaceSetting.WsParameters.UrlType.orders),
    getOrder(HttpMethod.GET, "openapi/v2/orders/{orderId}", MarketplaceSetting.WsParameters.UrlType.orders),
    confirmOrderLine(HttpMethod.POST, "openapi/v2/order-lines/{orderLineId}/confirm", MarketplaceSetting.WsParameters.UrlType.orders),
    shipOrderLine(HttpMethod.PUT, "openapi/v2/order-lines/{orderLineId}/ship", MarketplaceSetting.WsParameters.UrlType.orders),
    cancelOrderLine(HttpMethod.POST, "openapi/v2/order-lines/{orderLineId}/cancel", MarketplaceSetting.WsParameters.UrlType.orders),

    updateStockQuantity(HttpMethod.PATCH, "openapi/v3/inventory/{sku}", MarketplaceSetting.WsParameters.UrlType.inventory),

    /**
     * This is the only path under "public/api" rather than "openapi", and it is parameterised by
     * {channel_code}.
     */
    getCategories(HttpMethod.GET, "public/api/v1/{channel_code}/categories", MarketplaceSetting.WsParameters.UrlType.categories),

    getOffers(HttpMethod.GET, "openapi/v2/offers", MarketplaceSetting.WsParameters.UrlType.inventory),
    /**
     * Unlike the upload calls, getProducts is grouped under the service URL type rather than
     * products.
     */
    getProducts(HttpMethod.GET, "openapi/v1/product-uploads/approved", MarketplaceSetting.WsParameters.UrlType.service);

    ApiMethodEnum(HttpMethod httpMethod, String endpoint, MarketplaceSetting.WsParameters.UrlType urlType) {
        this.httpMethod = httpMethod;
        this.endpoint = endpoint;
        this.urlType = urlType;
    }

    private final HttpMethod httpMethod;
    private final String endpoint;
    private final MarketplaceSetting.WsParameters.UrlType urlType;

}
