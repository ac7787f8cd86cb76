package com.veldeza.marketplace.enums;

/**
 * Capabilities a marketplace driver can declare; each constant fixes the Java type its value must
 * have.
 */
public enum MarketplaceFeature {
	shopCategoryMapRequired(Boolean.class),
	wholeListingFeedRequired(Boolean.class),
	lowestPriceSupported(Boolean.class),
	//Tells if a file has to be uploaded to create
	//an offer for a product
	exchangeFileRequired(Boolean.class),
	//tells if a marketplace driver support fetch of the complete catalog
	inventoryDownloadSupported(Boolean.class),
	preSaleSupported(Boolean.class),
	postSaleSupported(Boolean.class),
	getOrdersItemsInfosSupported(Boolean.class),
	getFeedbacksSupported(Boolean.class),
	getMessagesSupported(Boolean.class),
	//tells if relevance is supported
	relevanceSupported(Boolean.class),
	relevanceMandatory(Boolean.class),
	productTaxCodeSupported(Boolean.class),
	//tells if the exchange handle in different way an error
	//during product creation and errors in offer on product creation
	createProductOnOfferErrorSupported(Boolean.class),
	/**
	 * The only non-Boolean feature: its value is an Integer.
	 */
	preferredListingBatchSize(Integer.class),
	listingUploadSerial(Boolean.class),
	//tells if a marketplace driver support the getCatalogCategories for a driverMarketplaceCategory
	getChannelCategoriesSupported(Boolean.class);

	/**
	 * Value class of the feature, so callers can tell which features are flags and which, like the
	 * batch size, carry an Integer.
	 */
	private final Class<?> type;

	private MarketplaceFeature(Class<?> type) {
		this.type = type;
	}

	public Class<?> getType() {
		return type;
	}
}
