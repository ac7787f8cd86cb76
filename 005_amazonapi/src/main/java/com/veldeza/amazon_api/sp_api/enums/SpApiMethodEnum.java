/*
 * Catalogs the Selling Partner API operations this module calls, pairing each with its HTTP verb,
 * a relative path template, a restricted flag, a signature flag and the restricted resource
 * elements that apply. Each constant's constructor stores these five values unchanged and the
 * getters return them, so callers pick an operation by constant and read its request shape from
 * here. Only the four entries flagged restricted carry an element list; every other entry passes
 * null.
 */
package com.veldeza.amazon_api.sp_api.enums;

import java.util.Arrays;
import java.util.List;

import org.springframework.http.HttpMethod;

public enum SpApiMethodEnum {
	/**
	 * Path templates have no leading slash, and brace segments such as {orderId} are template
	 * variables that must be filled before a request is sent.
	 */
	authorize(HttpMethod.GET, "authorization/v1/authorizationCode", false, true, null),
	authorizeUri(HttpMethod.GET, "apps/authorize/consent", false, true, null),
	/**
	 * token and getMarketplaceParticipations are the only two entries with needSignature set to
	 * false.
	 */
	token(HttpMethod.POST, "auth/o2/token", false, false, null),
	restricted_token(HttpMethod.POST, "tokens/2021-03-01/restrictedDataToken", false, true, null),

	// Orders
	getOrder(HttpMethod.GET, "orders/v0/orders/{orderId}", true, true,
			Arrays.asList(RestrictedResourceElementEnum.buyerInfo, RestrictedResourceElementEnum.shippingAddress)),
	/**
	 * Order lookups are restricted and list buyerInfo and shippingAddress, while getOrderItems
	 * lists buyerInfo alone.
	 */
	getOrders(HttpMethod.GET, "orders/v0/orders", true, true,
			Arrays.asList(RestrictedResourceElementEnum.buyerInfo, RestrictedResourceElementEnum.shippingAddress)),
	getOrderItems(HttpMethod.GET, "orders/v0/orders/{orderId}/orderItems", true, true,
			Arrays.asList(RestrictedResourceElementEnum.buyerInfo)),
	/**
	 * Shares the orders path prefix but is not flagged restricted, so it has no element list.
	 */
	updateShipmentStatus(HttpMethod.POST, "orders/v0/orders/{orderId}/shipment", false, true, null),

	// Reports
	createReport(HttpMethod.POST, "reports/2021-06-30/reports", false, true, null),
	getReports(HttpMethod.GET, "reports/2021-06-30/reports", false, true, null),
	getReport(HttpMethod.GET, "reports/2021-06-30/reports/{reportId}", false, true, null),
	/**
	 * The only report call flagged restricted, and its list is the widest here, adding
	 * buyerTaxInformation to the two order elements.
	 */
	getReportDocument(HttpMethod.GET, "reports/2021-06-30/documents/{reportDocumentId}", true, true, Arrays.asList(
			RestrictedResourceElementEnum.buyerInfo, RestrictedResourceElementEnum.buyerTaxInformation,
			RestrictedResourceElementEnum.shippingAddress)),

	createFeed(HttpMethod.POST, "feeds/2021-06-30/feeds", false, true, null),
	getFeed(HttpMethod.GET, "feeds/2021-06-30/feeds/{feedId}", false, true, null),
	createFeedDocument(HttpMethod.POST, "feeds/2021-06-30/documents", false, true, null),
	getFeedDocument(HttpMethod.GET, "feeds/2021-06-30/documents/{feedDocumentId}", false, true, null),
	getFeeds(HttpMethod.GET, "feeds/2021-06-30/feeds", false, true, null),
	/**
	 * getFeed and cancelFeed share one path and differ only by verb, so the verb must be read with
	 * the path to tell them apart.
	 */
	cancelFeed(HttpMethod.DELETE, "feeds/2021-06-30/feeds/{feedId}", false, true, null),

	// Finance
	listFinancialEvents(HttpMethod.GET, "finances/v0/financialEvents", false, true, null),
	listFinancialEventsByOrderId(HttpMethod.GET, "finances/v0/orders/{orderId}/financialEvents", false, true, null),

	// Catalog
	searchCatalogItems(HttpMethod.GET, "catalog/2022-04-01/items", false, true, null),

	// Pricing
	getPricing(HttpMethod.GET, "products/pricing/v0/price", false, true, null),
	/**
	 * Placeholder names keep their exact case, e.g. {SellerSKU} and {Asin}, so substitution keys
	 * must match them exactly.
	 */
	getListingOffers(HttpMethod.GET, "products/pricing/v0/listings/{SellerSKU}/offers", false, true, null),
	getItemOffers(HttpMethod.GET, "products/pricing/v0/items/{Asin}/offers", false, true, null),
	/**
	 * Batch variants are POST calls under a separate batches/ prefix rather than the single-item
	 * paths.
	 */
	getItemOffersBatch(HttpMethod.POST, "batches/products/pricing/v0/itemOffers", false, true, null),
	getListingOffersBatch(HttpMethod.POST, "batches/products/pricing/v0/listingOffers", false, true, null),

	// FBA Inventory
	getInventorySummaries(HttpMethod.GET, "fba/inventory/v1/summaries", false, true, null),

	// FBA Outbound
	cancelFulfillmentOrder(HttpMethod.PUT, "fba/outbound/2020-07-01/fulfillmentOrders/{sellerFulfillmentOrderId}/cancel", false, true, null),
	getFulfillmentOrder(HttpMethod.GET, "fba/outbound/2020-07-01/fulfillmentOrders/{sellerFulfillmentOrderId}", false, true, null),
	getPackageTrackingDetails(HttpMethod.GET, "fba/outbound/2020-07-01/tracking", false, true, null),
	createFulfillmentOrder(HttpMethod.POST, "fba/outbound/2020-07-01/fulfillmentOrders", false, true, null),

	// Listings
	getListingItem(HttpMethod.GET, "listings/2021-08-01/items/{sellerId}/{sku}", false, true, null),
	/**
	 * The same listings item path serves GET, PUT, DELETE and PATCH.
	 */
	putListingsItem(HttpMethod.PUT, "listings/2021-08-01/items/{sellerId}/{sku}", false, true, null),
	deleteListingsItem(HttpMethod.DELETE, "listings/2021-08-01/items/{sellerId}/{sku}", false, true, null),
	patchListingsItem(HttpMethod.PATCH, "listings/2021-08-01/items/{sellerId}/{sku}", false, true, null),
	
	// Sellers API
	getMarketplaceParticipations(HttpMethod.GET, "sellers/v1/marketplaceParticipations", false, false, null),

	// Product Type Definitions API
	getDefinitionsProductType(HttpMethod.GET, "definitions/2020-09-01/productTypes/{productType}", false, true, null),
	
	// Applications API
	rotateApplicationClientSecret(HttpMethod.POST, "applications/2023-11-30/clientSecret", false, true, null),
	
	// Notifications v1 API
	createDestination(HttpMethod.POST, "notifications/v1/destinations", false, true, null),
	getDestination(HttpMethod.GET, "notifications/v1/destinations/{destinationId}", false, true, null),
	createSubscription(HttpMethod.POST, "notifications/v1/subscriptions/{notificationType}", false, true, null),
	getSubscriptionById(HttpMethod.GET, "notifications/v1/subscriptions/{notificationType}/{subscriptionId}", false, true, null);

	final private HttpMethod httpMethod;
	final private String endPoint;
	/**
	 * These boxed Boolean fields never hold null, because every constant passes a literal.
	 */
	final private Boolean restricted;
	final private Boolean needSignature;
	/**
	 * Null for unrestricted entries, so callers must null-check before iterating.
	 */
	final private List<RestrictedResourceElementEnum> restrictedResources;

	SpApiMethodEnum(HttpMethod httpMethod, String endpoint, Boolean restricted, Boolean needSignature,
			List<RestrictedResourceElementEnum> restrictedResources) {
		this.httpMethod = httpMethod;
		this.endPoint = endpoint;
		this.restricted = restricted;
		this.needSignature = needSignature;
		this.restrictedResources = restrictedResources;
	}

	public Boolean getRestricted() {
		return this.restricted;
	}

	public String getEndPoint() {
		return this.endPoint;
	}

	public HttpMethod getHttpMethod() {
		return this.httpMethod;
	}

	/**
	 * Returns the same Arrays.asList instance to every caller: it is fixed-size, so add or remove
	 * throws, and a set call would change it for everyone.
	 */
	public List<RestrictedResourceElementEnum> getRestrictedResources() {
		return restrictedResources;
	}

	public Boolean getNeedSignature() {
		return needSignature;
	}

}
