/*
 * Adapts an MWS lowest-offer listing to ApiOfferDetail. Amounts are converted from BigDecimal to
 * double, and isMyOffer always returns false.
 */
package com.veldeza.marketplace.amazon.mws;

import com.amazonservices.mws.products.model.LowestOfferListingType;
import com.veldeza.marketplace.amazon.ApiOfferDetail;

public class MWSLowestOfferListing extends ApiOfferDetail<LowestOfferListingType> {

	public MWSLowestOfferListing(LowestOfferListingType object) {
		super(object);
	}

	@Override
	public Boolean isSetPrice() {
		return getObject().isSetPrice();
	}

	@Override
	public Double getListingPrice() {
		// Dereferences the price without a check, so call isSetPrice first. isSetShipping and
		// getShippingAmount also go through getPrice.
		return getObject().getPrice().getListingPrice().getAmount().doubleValue();
	}

	@Override
	public Boolean isSetShipping() {
		return getObject().getPrice().isSetShipping();
	}

	@Override
	public Double getShippingAmount() {
		return getObject().getPrice().getShipping().getAmount().doubleValue();
	}

	@Override
	public Boolean isMyOffer() {
		return false;
	}
}
