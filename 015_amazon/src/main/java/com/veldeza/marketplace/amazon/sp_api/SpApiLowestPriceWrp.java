/*
 * Adapts an SP-API lowest-price entry to the offer-detail interface, converting listing and
 * shipping amounts to double. The amount getters read without null checks, so each needs its isSet
 * method to be true first. isMyOffer is fixed at false for every entry.
 */
package com.veldeza.marketplace.amazon.sp_api;

import com.veldeza.amazon_api.sp_api.SpApiLowestPrice;
import com.veldeza.marketplace.amazon.ApiOfferDetail;

public class SpApiLowestPriceWrp extends ApiOfferDetail<SpApiLowestPrice> {

	public SpApiLowestPriceWrp(SpApiLowestPrice object) {
		super(object);
	}

	@Override
	public Boolean isSetPrice() {
		return this.getObject().getListingPrice() != null;
	}

	@Override
	public Double getListingPrice() {
		return this.getObject().getListingPrice().getAmount().doubleValue();
	}

	@Override
	public Boolean isSetShipping() {
		return this.getObject().getShipping() != null;
	}

	@Override
	public Double getShippingAmount() {
		return this.getObject().getShipping().getAmount().doubleValue();
	}

	@Override
	public Boolean isMyOffer() {
		return false;
	}

}
